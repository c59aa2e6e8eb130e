/*
 * XOR of each character of the text with the key's characters in turn; the same call encodes and
 * decodes.
 */
package com.renroto.tools;

public class XOREncryption {

    public static String encryptDecrypt(String key, String text) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            output.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return output.toString();
    }
}

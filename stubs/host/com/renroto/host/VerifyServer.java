/*
 * Stand-in for the game's purchase-verify server (verify.example and iap-api.example, not in this
 * project). It listens on this machine's HTTPS port with the build's key (target/verify.p12), which
 * stubs/hosts and the runs' trust store point the code's host names at. For each posted purchase
 * it answers success when the request carries productId, token and packageName; verified when the
 * purchase is for this app with a product id and a token; consumed when the token was verified
 * before, as a server that already granted its credit would.
 */
package com.renroto.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VerifyServer {

    public static final String PACKAGE_NAME = "com.bradaza.peanuts";

    private static HttpsServer server;
    private static final Set<String> verifiedTokens = new HashSet<>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/iap/google_verify", exchange -> {
            JSONObject reply = new JSONObject();
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String productId = request.optString("productId");
                String token = request.optString("token");
                String packageName = request.optString("packageName");
                boolean success = request.has("productId") && request.has("token") && request.has("packageName");
                boolean verified = success && PACKAGE_NAME.equals(packageName) && !productId.isEmpty() && !token.isEmpty();
                boolean consumed;
                synchronized (verifiedTokens) {
                    consumed = verified && !verifiedTokens.add(token);
                }
                reply.put("success", success).put("verified", verified).put("consumed", consumed);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            System.out.println("verify server: " + reply);
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}

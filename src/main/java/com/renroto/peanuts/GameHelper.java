/*
 * Declares only a sign-in listener interface, with failure and success callbacks.
 */
package com.renroto.peanuts;

public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }
}

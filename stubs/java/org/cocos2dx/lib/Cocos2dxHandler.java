/*
 * Stand-in for the Cocos2d-x engine's handler class: only the activity handle that the game
 * sets on it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHandler {
    public static Activity ACTIVITY_CONTEXT;
}

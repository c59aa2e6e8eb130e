/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not in this project). Its content
 * is one view, mGLSurfaceView, standing for the engine's GL view, and runOnGLThread runs work in
 * order on one thread of its own that stands for the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;

public class Cocos2dxActivity extends Activity {

    private static Handler sGLHandler;

    protected SurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = new SurfaceView(this);
        mGLSurfaceView.setFocusable(true);
        setContentView(mGLSurfaceView);
    }

    public void runOnGLThread(Runnable r) {
        synchronized (Cocos2dxActivity.class) {
            if (sGLHandler == null) {
                HandlerThread thread = new HandlerThread("GLThread");
                thread.start();
                sGLHandler = new Handler(thread.getLooper());
            }
        }
        sGLHandler.post(r);
    }
}

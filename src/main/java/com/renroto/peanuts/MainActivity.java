/*
 * Hosts the Cocos2d-x game. The first creation in a process only starts the splash activity and
 * finishes. A later creation wires this activity into Misc and Cocos2dxHandler and forwards
 * lifecycle events to the BigFat, Facebook and video helpers. GL work posted while the activity is
 * not resumed is queued and run on the GL thread at the next onResume. An intro video with a skip
 * button ends on completion, on skip or on pause.
 */
package com.renroto.peanuts;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bradaza.lib.android.facebook.FacebookInterface;
import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Device;
import com.bradaza.tools.IABInterface;
import com.bradaza.tools.Misc;
import com.bradaza.tools.NotificationInterface;
import com.renroto.tools.VideoInterface;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;

public class MainActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener {

    /**
     * Static, so the splash redirect happens once per process.
     */
    private static boolean sShowSplash = false;
    /**
     * True from onResume until the next onPause or onStop, and decides whether runOnGLThread posts
     * or queues.
     */
    public static boolean sRunning = false;
    /**
     * Null until an onCreate gets past the splash check; each such onCreate replaces it with an
     * empty list.
     */
    public static ArrayList<Runnable> runnables ;
    public static int requestCode;
    /**
     * Stops the video from starting twice and lets the teardown in disableVideo run once per
     * playback.
     */
    public static boolean sVideoRunning = false;

    private VideoInterface _videoInterface = null;
    private VideoView introVideo;
    private ImageView skipButton;

    protected void setFullscreen(){
        try {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mGLSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
	        } else {
                mGLSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // On the first pass this returns before runnables is created or Misc is wired to this
        // activity.
        if (this.pushSplashScreenIfNeccesary()) {
            return;
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        MainActivity.runnables = new ArrayList<>();
        Misc.ACTIVITY_CONTEXT = this;
        Cocos2dxHandler.ACTIVITY_CONTEXT = this;
        BigFatInterface.init();

        NotificationInterface.init(this);
        getWindow().getDecorView().setKeepScreenOn(true);

        // Facebook 
        FacebookInterface.onCreate();

        // Video
        VideoInterface.onCreate(this);

        // Intro video and its skip button lie hidden over the game view until playVideo; the button
        // is laid out while invisible so that playVideo can place it by its size
        introVideo = new VideoView(this);
        introVideo.setVisibility(View.GONE);
        addContentView(introVideo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        skipButton = new ImageView(this);
        skipButton.setImageResource(R.drawable.btn_skip);
        skipButton.setVisibility(View.INVISIBLE);
        addContentView(skipButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


    }


    // Video interface
    public void playVideo() {
        if (sVideoRunning) {
            return;
        }
        sVideoRunning = true;

        // Skip button position
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Places the button at the bottom-right corner, e.g. a 1080x1920 display and a 120x60
        // button give (960, 1860).
        skipButton.setX(dm.widthPixels - skipButton.getWidth());
        skipButton.setY(dm.heightPixels - skipButton.getHeight());
        skipButton.setVisibility(View.VISIBLE);

        introVideo.setVisibility(View.VISIBLE);
        introVideo.setMediaController(null);
        introVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
        skipButton.setImageURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.skip));

        // Listener
        introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                disableVideo();
            }
        });

        // Start the video
        introVideo.start();
        introVideo.requestFocus();

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableVideo();
            }
        });
    }

    /**
     * Completion, skip and onPause all land here, but native code hears of the end at most once
     * per playback.
     */
    private void disableVideo() {
        if (sVideoRunning) {
            introVideo.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            mGLSurfaceView.requestFocus();
            Misc.nativeOnVideoFinished();
            sVideoRunning = false;
        }
    }
    

	@Override
    public Resources getResources() {
		return BigFatInterface.getResources(super.getResources());
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            setFullscreen();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // From here on, runOnGLThread queues work instead of posting it.
        sRunning = false;
        BigFatInterface.onPause();

        // Facebook 
        FacebookInterface.onPause();

        // Video Interface
        VideoInterface.onPause();
        // Leaving the activity ends any intro video and reports it as finished to native code.
        disableVideo();
    }

    @Override
    protected void onStart(){
        super.onStart();

        Device.sendAppClassLoaderToC(GameApplication.APP_CONTEXT.getClassLoader());

        BigFatInterface.onStart();

        setFullscreen();
    }

    @Override
    protected void onStop(){
        super.onStop();
        sRunning = false;
        BigFatInterface.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setFullscreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BigFatInterface.onResume();
        // Facebook 
        FacebookInterface.onResume();

        // Video Interface
        VideoInterface.onResume();

        // Must be true before the drain below, because each runnable goes back through
        // runOnGLThread, which would otherwise queue it again.
        MainActivity.sRunning = true;
        NotificationInterface.flushAllPendingNotifications();
        // Amazon billing setup runs on every resume.
        if(Misc.isAmazonIAP()){
            IABInterface.startSetup();
        }

        setFullscreen();
        // Run pending runnables
        // Under the lock that runOnGLThread holds, so no runnable is added between copy and clear
        ArrayList<Runnable> tmp;
        synchronized (this) {
            tmp = new ArrayList<>(MainActivity.runnables);
            MainActivity.runnables.clear();
        }
        for (int i = 0; i < tmp.size(); i++) {
            Runnable r = tmp.get(i);
            ((Cocos2dxActivity)  Misc.ACTIVITY_CONTEXT).runOnGLThread(r);
        }
        tmp.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MainActivity.requestCode = requestCode;
        FacebookInterface.onActivityResult(requestCode, resultCode, data);
    }

    // Queue GL work while the activity is not running
    @Override
    public synchronized void runOnGLThread(Runnable r){
        if(MainActivity.sRunning) {
            super.runOnGLThread(r);
        } else {
            runnables.add(r);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        BigFatInterface.setContentView(layoutResID);
    }

    private boolean pushSplashScreenIfNeccesary(){
        // The first call in a process starts the splash activity, finishes this one and returns
        // true; later calls return false so that onCreate continues.
        if(!MainActivity.sShowSplash){
            Intent splash_intent = new Intent(this, SplashScreenActivity.class);
            startActivity(splash_intent);
            finish();
            MainActivity.sShowSplash = true;
            return true;
        }
        return false;
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
    }
}

/*
 * Fetches one image from a URL on a background thread and decodes it to a bitmap. On the GL thread
 * it then writes the bitmap as a PNG into the Resources folder under the device storage path,
 * naming the file from the user id and the requested size. When the delegate flag is set, each
 * outcome is reported through FacebookInterface.facebookProfilePictureDidFinishDownloading, which
 * passes it on to native code.
 */
package com.bradaza.lib.android.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bradaza.tools.Device;
import com.bradaza.tools.Misc;
import com.renroto.peanuts.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final String UserId;
    private final int Width;
    private final int Height;
    /**
     * When false, the task still downloads and writes the file, but it reports no success or
     * failure.
     */
    private final boolean CallDelegate;

    public DownloadImageTask(String userId, int width, int height, boolean callDelegate) {
        UserId = userId;
        Width = width;
        Height = height;
        CallDelegate = callDelegate;
    }

    private void sendResult(boolean didFinish) {
        if (CallDelegate) {
            FacebookInterface.facebookProfilePictureDidFinishDownloading(UserId, didFinish);
        }
    }

    /**
     * The file goes to <storage>/Resources/<name>. Any exception while opening, compressing or
     * closing the stream reports false; otherwise true is reported once the file is closed.
     */
    private void compressBitmap(Bitmap bitmap, String name) {
        String path = Device.getStoragePath() + "/Resources/" + name;
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            sendResult(false);
            return;
        }
        sendResult(true);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL passed to execute is used. A network exception or an undecodable
        // image reports false here and leaves the result null.
        String url = urls[0];
        Bitmap bmp = null;
        try {
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)u.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
            if (bmp == null) {
                sendResult(false);
            }
        } catch (Exception e) {
            sendResult(false);
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // A failed download has been reported already, and no file is written for it.
        if (bmp == null) {
            return;
        }
        // For example, user 42 at 100 by 100 gives 42_100x100, so each requested size of one
        // user's picture is stored in its own file.
        String name = UserId + "_" + Width + "x" + Height;
        MainActivity activity =  (MainActivity)Misc.ACTIVITY_CONTEXT;
        // The PNG write and its result callback run on the GL thread, not the UI thread that
        // onPostExecute runs on.
        activity.runOnGLThread(new Runnable() {
            public void run() {
                compressBitmap(bmp, name);
            }
        });
    }
}

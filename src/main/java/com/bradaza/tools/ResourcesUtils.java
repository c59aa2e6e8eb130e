/*
 * Scales an image from one path to another under the app's external files area and saves it as
 * PNG; every failure is printed and swallowed, so callers get no signal.
 */
package com.bradaza.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renroto.peanuts.GameApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ResourcesUtils {

    public static void resizeImageOnDeviceStorage(String pathFrom, String pathTo, float scale) {

        Log.w("Garfield JAVA", "resize image on device storage : (" + pathFrom + ") -> (" + pathTo + ") || scale = " + scale);

        try {
            File app_path = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), pathFrom);
            Bitmap bitmap;
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(app_path))) {
                bitmap = BitmapFactory.decodeStream(in);
            }

            // The int cast truncates the sizes, e.g. 101x50 at scale 0.5 gives 50x25; filtering is
            // off, so pixels are sampled without smoothing.
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);

            if (resized == null) {
                Log.e("Garfield JAVA", "[ResourcesUtils.resizeImageOnDeviceStorage] Resized bitmap is NULL");
            }

            File newImage = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), pathTo);

            // An existing file at the target is overwritten; an error while writing is printed
            // and the method returns normally.
            try (FileOutputStream fOut = new FileOutputStream(newImage)) {

                resized.compress(Bitmap.CompressFormat.PNG, 90, fOut);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

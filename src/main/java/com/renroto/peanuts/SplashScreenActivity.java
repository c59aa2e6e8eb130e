/*
 * Shows a splash layout for three seconds, then runs a one-time migration step and sends the
 * player either to an age gate dialog or straight to MainActivity. Control runs from onCreate to
 * the delayed startMigration. After an optional storage permission request it reaches doReadFile,
 * which copies an identifier from a file on external storage into preferences and then checks
 * whether an age is stored. The age gate dialog fragment saves the computed age and starts the
 * game. Its terms and privacy buttons open a URL, and onActivityResult shows the gate again
 * afterwards. skipPogIdRead is static, so its value is shared by every instance of this activity
 * in one process.
 */
package com.renroto.peanuts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.core.app.ActivityCompat;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.renroto.tools.XOREncryption;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class SplashScreenActivity extends Activity {
    public static final String INTENT_EXTRA_COPPA_SHOWN = "from_coppa";
    static final int AGEGATE_MAX_YEAR_DIFF = 100;
    static final int OPEN_URL_ACTIVITY = 1000;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Passed to requestPermissions; the answer comes back in onRequestPermissionsResult under
     * REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * Set when the migration file must not be read; doReadFile checks it first. Because it is
     * static, once it is true it stays true for later instances in the same process.
     */
    private static boolean skipPogIdRead = false;
    private final int SPLASH_DELAY_MS = 3000;
    /**
     * Set to this in onCreate; doReadFile and both startGame methods use it as the context for
     * launching MainActivity.
     */
    SplashScreenActivity mActivity = null;
    /**
     * Built with the thread that creates the activity, which is the main thread, so the delayed
     * startMigration runs on the main thread.
     */
    private final Handler splashHandler = new Handler();

    /**
     * Hides the status and navigation bars. From JELLY_BEAN on, the sticky immersive flag lets a
     * swipe show the bars briefly before they hide again. Any failure is only printed, and the
     * window keeps its normal bars.
     */
    protected void setFullscreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Keeps the display on while this window is visible, which covers both the splash delay
        // and the age gate.
        getWindow().getDecorView().setKeepScreenOn(true);
        setFullscreen();

        mActivity = this;

        // Replaces the default activity transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // This call will cause the splash screen
        // to be shown for SPLASH_DELAY_MS milliseconds.
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMigration();
            }
        }, SPLASH_DELAY_MS);
    }

    // Leaving the splash screen before its delay ends starts neither the migration nor the game
    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashHandler.removeCallbacksAndMessages(null);
    }

    // Show the agegate again
    // after coming back from an opened URL
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only openUrl uses this request code. The gate's buttons close the dialog when clicked,
        // so it has to be shown again here.
        if (requestCode == OPEN_URL_ACTIVITY) {
            showCoppaDialog();
        }
    }

    protected void showCoppaDialog() {
        // Show agegate if not shown
        try {
            // The tag lookup keeps a second gate from being added while one with the same tag is
            // already attached.
            if (getFragmentManager().findFragmentByTag("datePicker") == null) {
                DialogFragment agegateDlg = new AgeGateDialogFragment();
                // Not cancelable, so pressing back or tapping outside cannot close the gate
                // without a choice.
                agegateDlg.setCancelable(false);
                agegateDlg.show(getFragmentManager(), "datePicker");
            }
        } catch (Exception e) {
            Log.e("SplashScreenActivity", e.getMessage());
        }
    }

    /**
     * The extra tells MainActivity whether the gate was shown in this run. finish() removes the
     * splash from the back stack, so pressing back in the game does not return here.
     */
    protected void startGame(boolean coppaShown) {
        Intent mainActivity = new Intent(mActivity, MainActivity.class);
        mainActivity.putExtra(INTENT_EXTRA_COPPA_SHOWN, coppaShown);
        startActivity(mainActivity);
        finish();
    }

    /**
     * Used when an age is already stored, so the extra is not sent.
     */
    protected void startGame() {
        Intent mainActivity = new Intent(mActivity, MainActivity.class);
        startActivity(mainActivity);
        finish();
    }

    protected void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Launching only when some activity can handle the URI avoids ActivityNotFoundException.
        // With no handler nothing starts, and onActivityResult is not called.
        if (i.resolveActivity(getPackageManager()) != null)
            startActivityForResult(i, OPEN_URL_ACTIVITY);
    }

    public void startMigration() {
        // If we have already migrated (or this is not an Amazon build) skip reading the migration file
        if ((Preferences.inPreferences("_migration_done") == true && Preferences.inPreferences("_migration_first_time") == true) || !Misc.isAmazonIAP() ) {
            // doReadFile still runs so that the age gate check happens; the flag only stops the
            // file read.
            skipPogIdRead = true;
            doReadFile();
            return;
        }

        // If be reach this block, we are running migration on this device for the first time
        // Save in preferences to not run again
        Preferences.saveInPreferences("_migration_first_time", "yes", true);

        // Check for storage permissions and read migration file
        // Check if we have read permission to the external storage, if not, request permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Insufficient permission. Request permissions
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        } else {
            // The permission is already granted, so the file is read without a prompt. Otherwise
            // the answer arrives in onRequestPermissionsResult.
            doReadFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Checks the current permission state instead of grantResults, which also covers a
            // request that came back with an empty result array.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                doReadFile();
            } else {
                // Denied: the save stays unread, and the splash goes on to the age gate or the game
                skipPogIdRead = true;
                doReadFile();
            }
        }
    }

    public void doReadFile() {
        if (skipPogIdRead == false) {
            // The file is looked up in the root of external storage, not in app-private storage.
            String appPath = Environment.getExternalStorageDirectory().toString();
            try {
                // Read file .peanuts_migration_save file
                FileInputStream fIn = new FileInputStream(new File(appPath + "/.peanuts_migration_save"));

                // Read contents from file into String
                StringBuffer save = new StringBuffer("");
                // Reads 1024-byte chunks until read returns -1 and appends each chunk, decoded
                // with the platform default charset.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = fIn.read(buffer)) != -1) {
                    save.append(new String(buffer, 0, bytesRead));
                }
                fIn.close();

                // Save POGId in preferences
                Preferences.saveInPreferences("pogid", XOREncryption.encryptDecrypt("RENROTO", save.toString()), true);
                // Reached only after the file was read and pogid was saved. A missing or
                // unreadable file throws past both saves, so startMigration tries again on a later
                // launch.
                Preferences.saveInPreferences("_migration_done", "yes", true);

                // Rename save file
                new File(appPath + "/.peanuts_migration_save").renameTo(new File(appPath + "/.data_tmp"));
            } catch (Exception e) {
                // A failed read is only printed; the age check below runs either way.
                e.printStackTrace();
            }
        }
        // The age gate comes first on a run with no age stored yet
        if (Preferences.inPreferences(Preferences.PREF_AGEGATE)) {
            // A stored age means the gate was answered on an earlier run, so the game starts
            // without the INTENT_EXTRA_COPPA_SHOWN extra.
            mActivity.startGame();
        } else {
            mActivity.showCoppaDialog();
        }
    }

    /**
     * Static so the framework can recreate it from its class. It reaches the activity through
     * getActivity, which must be a SplashScreenActivity for the cast to succeed.
     */
    public static class AgeGateDialogFragment extends DialogFragment {
        SplashScreenActivity mActivity = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            this.mActivity = ((SplashScreenActivity) getActivity());

            // The current date is the latest selectable date in the picker
            final Calendar calendar = Calendar.getInstance();
            // Captured once, when the dialog is built; the accept handler compares against this
            // same calendar.
            final int currentYear = calendar.get(Calendar.YEAR);

            // Create date picker dialog
            int dialogTheme;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialogTheme = android.R.style.Theme_Material_Dialog;
            } else {
                dialogTheme = android.R.style.Theme_Holo_Dialog_MinWidth;
            }

            // The themed context is used both to inflate the picker layout and to build the
            // dialog, so both follow the same dialog theme.
            final ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), dialogTheme);
            LayoutInflater li = getActivity().getLayoutInflater().cloneInContext(ctw);
            View dateElementLayout = li.inflate(R.layout.dialog_agegate, null);
            final DatePicker pickerYear = dateElementLayout.findViewById(R.id.agegate_picker);
            // Shows spinners only, with no calendar grid. Blocking descendant focus keeps the
            // spinner text fields from taking focus and opening the keyboard.
            pickerYear.setCalendarViewShown(false);
            pickerYear.setSpinnersShown(true);
            pickerYear.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
            // No date after the moment the dialog was built can be picked.
            pickerYear.setMaxDate(calendar.getTimeInMillis());

            // Create builder and customize dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
            builder.setTitle(R.string.agegate_title);
            builder.setView(dateElementLayout);
            // The negative and neutral buttons open the terms and privacy URLs. The click closes
            // the dialog, and onActivityResult shows it again.
            builder.setNegativeButton(R.string.agegate_terms_of_use, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = mActivity.getApplicationContext().getString(R.string.terms_of_use_url);
                    mActivity.openUrl(url);
                }
            });
            builder.setNeutralButton(R.string.agegate_privacy_policy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = mActivity.getApplicationContext().getString(R.string.privacy_policy_url);
                    mActivity.openUrl(url);
                }
            });
            builder.setPositiveButton(R.string.agegate_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    int currentMonth = calendar.get(Calendar.MONTH);
                    // DatePicker months count from 0, as Calendar.MONTH does, so the two compare
                    // directly.
                    int selectedMonth = pickerYear.getMonth();
                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int selectedDay = pickerYear.getDayOfMonth();

                    int selectedYear = pickerYear.getYear();
                    int selectedAge;
                    // Starts one below the year difference and adds one back once this year's
                    // birthday is reached. Picking a date 10 years back in a later month gives 10
                    // - 1 = 9. The same month and day, or an earlier one, gives 10.
                    selectedAge = (currentYear - selectedYear) - 1;
                    if (currentMonth > selectedMonth || (currentMonth == selectedMonth && currentDay >= selectedDay)) {
                        // add to age if current date is same or over
                        selectedAge += 1;
                    }

                    // Treat an age of -1 as 0
                    if (selectedAge == -1) selectedAge = 0;

                    // Save selected age in preferences
                    Preferences.saveInPreferences(Preferences.PREF_AGEGATE, Integer.toString(selectedAge), true);

                    // Finally start the game
                    mActivity.startGame(true);
                }
            });
            return builder.create();
        }
    }
}

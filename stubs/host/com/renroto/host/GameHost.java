/*
 * Plays the part of the device and of the native Cocos2d-x game, neither of which is in this
 * project. Under Robolectric it boots the app as a device would: the application from the
 * manifest, then the LAUNCHER activity, the splash screen and its delay, and the age gate, where a
 * fixed birth date is entered and Accept pressed, into the game. It then reads the native game's
 * calls to the Java entry points from the file named on the command line, one per line
 * ("com.bradaza.tools.IABInterface.purchase coins"; an instance method runs on the game activity),
 * runs each on the main thread and idles the loopers; the log and the native library's output go
 * to standard output. Lines "pause", "resume" and "wait SECONDS" are the device's own doings.
 */
package com.renroto.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.DatePicker;

import com.bradaza.tools.IABInterface;
import com.bradaza.tools.Misc;
import com.renroto.peanuts.MainActivity;
import com.renroto.peanuts.R;
import com.renroto.peanuts.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

    public static final int BIRTH_YEAR = 1990;

    public static void main(String[] args) {
        System.setProperty("calls", args.length > 0 ? args[0] : "stubs/calls.txt");
        Result result = JUnitCore.runClasses(GameHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        VerifyServer.start();
        ActivityController<MainActivity> game = startGame(BIRTH_YEAR);
        long waited = 0;
        System.out.println("< Misc: version " + Misc.appVersion + ", build " + Misc.buildVersion + ", bundle " + Misc.bundleId
                + ", store " + Misc.androidStore + "; billing ready " + IABInterface.isInAppInterfaceReady());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> words = split(line);
            try {
                if (words.get(0).equals("pause")) {
                    game.pause();
                } else if (words.get(0).equals("resume")) {
                    game.resume();
                } else if (words.get(0).equals("wait")) {
                    long seconds = Long.parseLong(words.get(1));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
                    // The alarms that came due go off; the app sets them by the real clock, which
                    // Robolectric doesn't move on
                    waited += seconds * 1000;
                    ShadowAlarmManager alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
                    for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                        if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + waited) {
                            alarms.fireAlarm(alarm);
                        }
                    }
                } else {
                    Object answer = call(game.get(), words.get(0), words.subList(1, words.size()));
                    if (answer != null) {
                        System.out.println("< " + (answer instanceof Object[] ? String.join(",", (String[]) answer) : answer));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            idle();
            for (Intent started; (started = shadowOf(game.get()).getNextStartedActivity()) != null; ) {
                System.out.println("< started " + started);
            }
        }
    }

    /**
     * Boots the app as a device would and answers the age gate, if it shows, with the first of
     * January of the given year; returns the game activity, created and resumed.
     */
    public static ActivityController<MainActivity> startGame(int birthYear) throws Exception {
        // A device's runtime logs what a background thread throws; without a handler, Crashlytics
        // ends the process for the messenger that Firebase Sessions can't reach under Robolectric
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace(System.out));
        Application app = RuntimeEnvironment.getApplication();
        // Granted at install, as a normal permission
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The manifest's content providers, which a device starts with the application
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // Finished in onCreate, so a device goes straight on to onDestroy
        Activity launcher = Robolectric.buildActivity(MainActivity.class).create().destroy().get();
        Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idle();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
            ((DatePicker) gate.findViewById(R.id.agegate_picker)).updateDate(birthYear, 0, 1);
            gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent gameIntent = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, gameIntent).setup();
        idle();
        return game;
    }

    /** Runs what the main looper, the other loopers and the background threads have queued. */
    public static void idle() throws InterruptedException {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Thread.sleep(100);
        }
    }

    private static Object call(Activity game, String name, List<String> words) throws Exception {
        int dot = name.lastIndexOf('.');
        Class<?> owner = Class.forName(name.substring(0, dot));
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name.substring(dot + 1)) || method.getParameterCount() != words.size()) {
                continue;
            }
            Object[] args = new Object[words.size()];
            try {
                for (int i = 0; i < args.length; i++) {
                    args[i] = value(method.getParameterTypes()[i], words.get(i));
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : game, args);
        }
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments of these values");
    }

    /** A word as the given type: numbers, true or false, a comma list for String[], key=value pairs for a Bundle. */
    private static Object value(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        if (type == boolean.class) {
            if (!word.equals("true") && !word.equals("false")) throw new IllegalArgumentException(word);
            return Boolean.parseBoolean(word);
        }
        if (type == String[].class) return word.isEmpty() ? new String[0] : word.split(",");
        if (type == Bundle.class) {
            Bundle bundle = new Bundle();
            for (String pair : word.split(",")) {
                if (pair.contains("=")) bundle.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            return bundle;
        }
        if (type == String.class) return word;
        throw new IllegalArgumentException(type.getName());
    }

    /** Words split on spaces, where "double quotes" hold one word, spaces and all. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }
}

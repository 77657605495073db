/*
 * Runs the app end to end from system properties and prints what each screen shows, and holds the
 * helpers AppTest reuses. It starts a local Backend with the given accounts, stores the user, sets
 * the sensor, launches the app's launcher activity, then presses the settings button, reads a
 * wrong finger or reads a matching one according to "finger". Registration runs afterwards,
 * because it needs MainActivity.UID, which only the launch fills.
 */
package id.mime.pro.bolatangkas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import backend.Backend;
import id.mime.pro.bolatangkas.storage.BLTKDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The start: runs the app under Robolectric, its host here, as a user would, and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Writes the stored fingerprint user where the app reads it: the settings screen that writes it is not in these files. */
    static void storeUser(String username, String password, String flag, String device) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so an activity built right after this already sees the user.
        app.getSharedPreferences("fp_username", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", password).commit();
        ContentValues row = new ContentValues();
        row.put("username", username);
        row.put("password", password);
        row.put("flag", flag);
        row.put("device", device);
        BLTKDB bltkdb = new BLTKDB(app);
        // Inserts a new row on every call instead of replacing the earlier one.
        bltkdb.getWritableDatabase().insert("fingerprint", null, row);
        bltkdb.close();
    }

    /** The device's fingerprint sensor, with a finger enrolled or none. */
    static ShadowFingerprintManager sensor(boolean enrolled) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware is always present, so only the enrolled-finger count changes the path the
        // screen takes.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(enrolled ? 1 : 0);
        return sensor;
    }

    /** Starts the manifest's launcher activity as Android does, on a device with this id, and follows it to the screen it opens. */
    static FingerPrintActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes MainActivity.UID predictable; it has to be set before the
        // launch because MainActivity reads it in onCreate.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Resolves to MainActivity, which immediately starts FingerPrintActivity, the activity
        // follow then returns.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (FingerPrintActivity) follow(open(launcher));
    }

    /** The activity that the given one started, or null when it started none. */
    static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    private static Activity open(Intent intent) throws Exception {
        // The intent must name its component; an action-only intent such as the security settings
        // one has none to build from.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so the fingerprint screen is
        // already listening when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String message(Activity screen) {
        return ((TextView) screen.findViewById(R.id.auth_message_tv)).getText().toString();
    }

    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one still showing counts; otherwise
        // null.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String loaded(Activity browser) {
        // BrowseActivity sets its WebView as the whole content view, so it is the first child of
        // the content frame.
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void show(FingerPrintActivity screen) {
        System.out.println("screen: " + message(screen));
        if (screen.findViewById(R.id.go_to_settings_btn).getVisibility() == View.VISIBLE) {
            System.out.println("button shown: Go to settings");
        }
        String dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog: " + dialog);
        }
    }

    /** Puts the finger on the sensor; false when the sensor is not listening, so the finger is not read. */
    private static boolean touch(Runnable finger) {
        try {
            // Robolectric's sensor throws IllegalStateException when no authentication is in
            // progress.
            finger.run();
            return true;
        } catch (IllegalStateException notListening) {
            System.out.println("sensor: not listening, so the finger is not read");
            return false;
        }
    }

    @Test
    public void run() throws Exception {
        Map<String, String> accounts = new HashMap<>();
        // The accounts property is "name:password" pairs separated by commas, for example
        // "alice:se+cret,bob:a:b" gives bob the password "a:b", because the split stops after the
        // first colon; entries without a colon, and the empty default, are skipped.
        for (String account : System.getProperty("accounts", "").split(",")) {
            String[] nameAndPassword = account.split(":", 2);
            if (nameAndPassword.length == 2) {
                accounts.put(nameAndPassword[0], nameAndPassword[1]);
            }
        }
        // Maintenance is on only when the "maintenance" system property is "true", ignoring case.
        Backend backend = new Backend(accounts, Boolean.getBoolean("maintenance"));
        String finger = System.getProperty("finger", "match");
        storeUser(System.getProperty("user", ""), System.getProperty("password", ""),
                "off".equals(System.getProperty("fingerprint")) ? "disable" : "enable", Build.MODEL);
        // finger=none leaves no finger enrolled, which should bring up the settings button.
        ShadowFingerprintManager sensor = sensor(!"none".equals(finger));
        FingerPrintActivity screen = launch();
        show(screen);
        View settings = screen.findViewById(R.id.go_to_settings_btn);
        // The button is pressed only if the screen actually shows it.
        if ("none".equals(finger) && settings.getVisibility() == View.VISIBLE) {
            settings.performClick();
            System.out.println("pressed, opens: " + shadowOf(screen).getNextStartedActivity().getAction());
        } else if ("wrong".equals(finger)) {
            if (touch(sensor::authenticationFails)) {
                show(screen);
            }
        } else if (touch(sensor::authenticationSucceeds)) {
            Activity browser = follow(screen);
            // No started activity means the login was refused and the reason is in a dialog.
            if (browser == null) {
                show(screen);
            } else {
                System.out.println("browser loads: " + loaded(browser));
            }
        }
        String location = System.getProperty("register");
        if (location != null) {
            Connection connection = new Connection();
            connection.RegisterDevice(MainActivity.UID);
            connection.RegisterDeviceType(Build.MODEL + "&" + MainActivity.UID);
            connection.RegisterDeviceLocation(location + "&" + MainActivity.UID);
            connection.RegisterAPILocation(location + "&" + MainActivity.UID);
            // Waits for the four registrations, up to 10 seconds each, so the server prints them
            // before it stops.
            for (int i = 0; i < 4; i++) {
                backend.registrations.poll(10, TimeUnit.SECONDS);
            }
        }
        backend.stop();
    }
}

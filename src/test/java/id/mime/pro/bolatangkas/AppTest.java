/*
 * Robolectric tests that drive the fingerprint login as a user would. Each test stores a
 * fingerprint user through Start, sets the shadow sensor with or without an enrolled finger,
 * builds FingerPrintActivity and reads its message, button, dialog or the browser it opens. Login
 * and registration requests go to a local Backend server, which @After stops.
 */
package id.mime.pro.bolatangkas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Expected whenever the stored row does not allow fingerprint login on this device: no row, a
     * "disable" flag or another device model.
     */
    private static final String ENABLE_FIRST = "Enable the login with fingerprint first on the setting of the app";
    private Backend backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Also overwrites the username and password in the preferences, so the screen built next reads
     * this user.
     */
    private static ActivityController<FingerPrintActivity> screenOf(String username, String flag, String device) {
        Start.storeUser(username, "secret", flag, device);
        return Robolectric.buildActivity(FingerPrintActivity.class).setup();
    }

    /**
     * Returns the URL the browser loads when the app opened one, otherwise the text of the dialog
     * shown; the '+' in the account's password checks it reaches the server unchanged.
     */
    private String loginReply(String password, boolean maintenance) throws Exception {
        backend = new Backend(Collections.singletonMap("alice", "se+cret"), maintenance);
        Start.storeUser("alice", password, "enable", Build.MODEL);
        ShadowFingerprintManager sensor = Start.sensor(true);
        FingerPrintActivity screen = Start.launch();
        sensor.authenticationSucceeds();
        // The login reply has already arrived by now, so only the started activity or the dialog
        // remains to be read.
        backend.stop();
        Activity browser = Start.follow(screen);
        return browser == null ? Start.dialog() : Start.loaded(browser);
    }

    @Test
    public void launcherFillsLoginValuesAndOpensFingerprintScreen() throws Exception {
        // No user is stored in this test, so the screen asks to enable fingerprint login first.
        Start.sensor(true);
        FingerPrintActivity screen = Start.launch();
        assertEquals(ENABLE_FIRST, Start.message(screen));
        assertEquals("id.mime.pro.bolatangkas", MainActivity.PACKAGE);
        // Equal to the ANDROID_ID that Start.launch writes before opening the launcher.
        assertEquals("a1b2c3d4e5f60718", MainActivity.UID);
    }

    @Test
    public void promptFollowsStoredFlagAndDeviceModel() {
        ShadowFingerprintManager sensor = Start.sensor(true);
        assertEquals(ENABLE_FIRST, Start.message(screenOf("bob", "disable", Build.MODEL).get()));
        assertEquals(ENABLE_FIRST, Start.message(screenOf("carol", "enable", "another model").get()));
        // Robolectric's sensor throws IllegalStateException when no authentication is running,
        // which proves the refused screens never started listening.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        FingerPrintActivity enabled = screenOf("alice", "enable", Build.MODEL).get();
        assertEquals("Scan your finger", Start.message(enabled));
        // With a finger enrolled the settings button stays hidden.
        assertEquals(View.GONE, enabled.findViewById(R.id.go_to_settings_btn).getVisibility());
    }

    @Test
    public void sensorListensOnlyWhileScreenIsResumed() {
        ShadowFingerprintManager sensor = Start.sensor(true);
        // Pausing must stop listening, shown by the next call throwing; after resume the same call
        // succeeds.
        ActivityController<FingerPrintActivity> screen = screenOf("alice", "enable", Build.MODEL).pause();
        assertThrows(IllegalStateException.class, sensor::authenticationFails);
        screen.resume();
        sensor.authenticationFails();
    }

    @Test
    public void noFingerEnrolledShowsButtonToSecuritySettings() {
        // No finger enrolled takes the no-fingerprint-registered path, which shows the settings
        // button.
        Start.sensor(false);
        FingerPrintActivity screen = screenOf("alice", "enable", Build.MODEL).get();
        assertEquals("There are no finger prints registered on this device. Please register your finger from settings.",
                Start.message(screen));
        View button = screen.findViewById(R.id.go_to_settings_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Pressing it starts the system security settings action.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void unrecognizedFingerAndRecoverableErrorShowTheirMessages() {
        ShadowFingerprintManager sensor = Start.sensor(true);
        FingerPrintActivity screen = screenOf("alice", "enable", Build.MODEL).get();
        // A failed read is reported with code 456, and the screen shows its own text rather than
        // the message that came with it.
        sensor.authenticationFails();
        assertEquals("Cannot recognize your finger print. Please try again.", Start.message(screen));
        // Code 843 shows the given message word for word.
        screen.onAuthFailed(843, "Too fast");
        assertEquals("Too fast", Start.message(screen));
    }

    @Test
    public void matchingFingerLogsInAndOpensTheGamePage() throws Exception {
        assertEquals("http://app.backend.example/play/alice", loginReply("se+cret", false));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app.getDatabasePath("notif_alice.db").exists());
        // A successful login also writes "false" under RUNNING in the preferences file named
        // "true".
        assertEquals("false", app.getSharedPreferences("true", 0).getString("RUNNING", null));
    }

    @Test
    public void refusedOrMaintenanceReplyShowsDialogAndNoBrowser() throws Exception {
        // The server answers "0" for a wrong password and "3" under maintenance, and the app turns
        // these into the dialog texts.
        assertEquals("USERNAME ATAU PASSWORD TIDAK COCOK", loginReply("wrong", false));
        assertEquals("BOLATANGKAS SEDANG MAINTENANCE MOHON DICOBA SESAAT LAGI", loginReply("se+cret", true));
    }

    @Test
    public void registrationCallsPostTheirFields() throws Exception {
        backend = new Backend(Collections.emptyMap(), false);
        Connection connection = new Connection();
        connection.RegisterDevice("dev1");
        // Each argument is "value&deviceid": "phone&dev1" posts devicetype phone for dev1, and
        // "phone&" further down posts an empty deviceid.
        connection.RegisterDeviceType("phone&dev1");
        connection.RegisterDeviceLocation("Jakarta&dev1");
        connection.RegisterAPILocation("Bandung&dev1");
        connection.RegisterDeviceType("phone&");
        // Registrations are compared in the order they were sent.
        assertEquals("{\"deviceid\":\"dev1\",\"code\":\"bltk\",\"action\":\"register\"}", next());
        assertEquals("{\"deviceid\":\"dev1\",\"code\":\"bltk\",\"devicetype\":\"phone\",\"action\":\"devicetype\"}", next());
        assertEquals("{\"deviceid\":\"dev1\",\"code\":\"bltk\",\"location\":\"Jakarta\",\"action\":\"location\"}", next());
        assertEquals("{\"deviceid\":\"dev1\",\"code\":\"bltk\",\"location\":\"Bandung\",\"action\":\"gapi\"}", next());
        assertEquals("{\"deviceid\":\"\",\"code\":\"bltk\",\"devicetype\":\"phone\",\"action\":\"devicetype\"}", next());
    }

    private String next() throws InterruptedException {
        // Waits up to 10 seconds for each; on timeout null becomes the string "null", which fails
        // the comparison.
        return String.valueOf(backend.registrations.poll(10, java.util.concurrent.TimeUnit.SECONDS));
    }
}

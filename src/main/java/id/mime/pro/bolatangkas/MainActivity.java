/*
 * Launcher step that fills the static login values other screens read (game id and name from
 * Constant, the package name and the device's ANDROID_ID), then starts FingerPrintActivity and
 * closes itself.
 */
package id.mime.pro.bolatangkas;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * These statics are set only in onCreate, so they stay null in a process where this activity
     * has not yet run.
     */
    public static String PACKAGENUMBER;
    public static String PACKAGENAME;
    public static String PACKAGE;
    public static String UID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGENUMBER = Constant.GAME_ID;
        PACKAGENAME = Constant.GAME_NAME;
        PACKAGE = getPackageName();
        UID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        startActivity(new Intent(this, FingerPrintActivity.class));
        // Finishing here keeps this blank step out of the back stack, so Back from the fingerprint
        // screen leaves the app.
        finish();
    }
}

/*
 * Logs a user in by fingerprint with the credentials saved earlier in the "fp_username"
 * preferences. onCreate loads those credentials and builds the auth helper. Each onResume looks up
 * the user's row in BLTKDB and starts scanning only if its flag and device columns match this
 * phone, and onPause stops the scan. A successful scan sends the saved credentials through
 * Connection.getConfiguration. Depending on the reply, it either shows an error dialog or opens
 * BrowseActivity with the server's answer.
 */
package id.mime.pro.bolatangkas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.multidots.fingerprintauth.FingerPrintAuthCallback;
import com.multidots.fingerprintauth.FingerPrintAuthHelper;
import com.multidots.fingerprintauth.FingerPrintUtils;

import id.mime.pro.bolatangkas.storage.BLTKDB;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class FingerPrintActivity extends AppCompatActivity implements FingerPrintAuthCallback {

    private RelativeLayout login_loading;
    private TextView mAuthMsgTv;
    private ViewSwitcher mSwitcher;
    private Button mGoToSettingsBtn;
    /**
     * Created once in onCreate, while startAuth and stopAuth are paired across onResume and
     * onPause.
     */
    private FingerPrintAuthHelper mFingerPrintAuthHelper;
    /**
     * Loaded in onCreate and reused by onAuthSuccess; both are empty strings when nothing was
     * saved.
     */
    String username;
    String password;
    Cursor cursor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        SharedPreferences fp_username = getSharedPreferences("fp_username", Context.MODE_PRIVATE);
        username = fp_username.getString("username", "");
        password = fp_username.getString("password", "");
        mGoToSettingsBtn = findViewById(R.id.go_to_settings_btn);
        mGoToSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FingerPrintUtils.openSecuritySettings(FingerPrintActivity.this);
            }
        });
        mSwitcher = findViewById(R.id.main_switcher);
        mAuthMsgTv = findViewById(R.id.auth_message_tv);
        login_loading = findViewById(R.id.login_loading);
        initAuthHelper();
    }

    private void initAuthHelper() {
        mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this,this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoToSettingsBtn.setVisibility(View.GONE);
        // Reset on every resume, so a message left by an earlier failed scan does not linger.
        mAuthMsgTv.setText("Enable the login with fingerprint first on the setting of the app");
        BLTKDB bltkdb = new BLTKDB(FingerPrintActivity.this);
        bltkdb.openDatabase();
        String Model = Build.MODEL;
        cursor = bltkdb.getUserFingerPrint(username);
        // Only the first row is examined. With no row, scanning never starts and the default
        // message stays.
        if (cursor.getCount() != 0){
            if (cursor.moveToFirst()){
                String Flag = cursor.getString(3);
                String Device = cursor.getString(4);
                // Both are substring checks. A flag such as "enabled" passes, and the stored
                // device value only has to contain Build.MODEL, not equal it.
                if(Flag.contains("enable") && Device.contains(Model)){
                    mAuthMsgTv.setText("Scan your finger");
                    mFingerPrintAuthHelper.startAuth();
                }else {
                    mAuthMsgTv.setText("Enable the login with fingerprint first on the setting of the app");
                }
            }
        }
        // The database is opened on each resume and closed here, so it is not left open between
        // resumes.
        cursor.close();
        bltkdb.close();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan started in onResume; the next onResume restarts it if the checks still
        // pass.
        mFingerPrintAuthHelper.stopAuth();
    }

    /**
     * Left empty, so the default message set in onResume stays on screen.
     */
    @Override
    public void onNoFingerPrintHardwareFound() {

    }

    @Override
    public void onNoFingerPrintRegistered() {
        mAuthMsgTv.setText("There are no finger prints registered on this device. Please register your finger from settings.");
        mGoToSettingsBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty as well, so below Marshmallow the screen keeps the default message.
     */
    @Override
    public void onBelowMarshmallow() {

    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        // Uses the credentials read in onCreate rather than anything from the scan, and the crypto
        // object is ignored.
        LoginFunc(username, password);
    }

    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {

            // Codes other than these two leave the current message unchanged.
            switch (errorCode) {
                // finger not recognized
                case 456:
                    mAuthMsgTv.setText("Cannot recognize your finger print. Please try again.");
                    break;

                // recoverable error, show the library's message
                case 843:
                    mAuthMsgTv.setText(errorMessage);
                    break;
            }

    }


    /**
     * Runs on the calling thread and waits for the network reply before the dialog or the next
     * screen appears.
     */
    private void LoginFunc(String Username, String Password){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        login_loading.setVisibility(View.VISIBLE);
        // The order matters: getConfiguration reads indices 2 to 5 as package, user name, password
        // and device id, and it never reads the first two entries.
        String[] input = {MainActivity.PACKAGENUMBER, MainActivity.PACKAGENAME, MainActivity.PACKAGE,
                Username, Password, MainActivity.UID};
        Connection connection = new Connection();
        String configuration = null;
        // getConfiguration wraps its result in String.valueOf, so it never returns null. The loop
        // repeats only when get() throws, and each repeat retries the whole request.
        while (configuration == null){
            try {
                configuration = connection.getConfiguration(input);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("CONFIGURATION", configuration);
        // "0" stands for wrong credentials, a non-2xx reply and a network failure alike, so all
        // three show the credentials message.
        if(Objects.equals(configuration, "0")){
            login_loading.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(FingerPrintActivity.this);
            builder.setMessage("USERNAME ATAU PASSWORD TIDAK COCOK")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else if(Objects.equals(configuration, "3")){
            login_loading.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(FingerPrintActivity.this);
            builder.setMessage("BOLATANGKAS SEDANG MAINTENANCE MOHON DICOBA SESAAT LAGI")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        } else {
            // A failure while creating the notification database is printed, and the login
            // continues anyway.
            try {
                CreateDB(Username);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent=new Intent(FingerPrintActivity.this, BrowseActivity.class);
            // Any other reply is taken as the login configuration and passed to BrowseActivity
            // under "loginprompt".
            intent.putExtra("loginprompt", configuration);
            intent.putExtra("Username", Username);
            LoginAct(Username);

            // finish is called before the next activity starts, so this screen closes behind it.
            // overridePendingTransition(0, 0) turns off the switch animation.
            finish();

            startActivityForResult(intent, 0);
            overridePendingTransition(0, 0);
        }
    }
private void CreateDB(String username) throws Exception {
        BLTKDB bltkdb = new BLTKDB(FingerPrintActivity.this);
        bltkdb.CreateNotifDb(getApplicationContext(), username);
    }
    private void LoginAct(String username) {
        String isLogin = "true";
        // The preferences file is named by the value of isLogin, which is "true". RUNNING is
        // written as "false" there, and apply saves it asynchronously.
        SharedPreferences loginPrefs = getSharedPreferences(isLogin, MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPrefs.edit();
        editor.putString("RUNNING", "false");
        editor.apply();
    }
}

// Stand-in for the fingerprint library that the app calls (no registry here serves it): what it tells its caller.
package com.multidots.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerPrintAuthCallback {
    void onNoFingerPrintHardwareFound();

    void onNoFingerPrintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    /** errorCode: 456 finger not recognized, 843 recoverable error with the system's message. */
    void onAuthFailed(int errorCode, String errorMessage);
}

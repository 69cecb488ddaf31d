/*
 * Wraps a biometric library for the PIN dialog. Two checks tell whether the device can scan a
 * fingerprint and whether the user has also turned it on. authenticate shows the prompt, and
 * composeBiometricCallback turns the library's many outcomes into a single TwoWayHandler call.
 */
package com.melrevia.mobile.android.befrank.manager;

import android.content.Context;

import com.an.biometric.BiometricCallback;
import com.an.biometric.BiometricManager;
import com.an.biometric.BiometricUtils;
import com.melrevia.mobile.android.befrank.R;
import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

public class FingerprintManager {

    /**
     * The stored preference is checked first. The && chain stops there when it is off, so the
     * device is queried only when fingerprint was turned on.
     */
    public static boolean fingerprintEnabled(Context context, SecuredPreferenceStore prefStore) {
        return  KeystoreService.isFingerprintEnabled(prefStore)  &&
                BiometricUtils.isSdkVersionSupported() &&
                BiometricUtils.isHardwareSupported(context) &&
                BiometricUtils.isFingerprintAvailable(context) &&
                BiometricUtils.isPermissionGranted(context);
    }

    /**
     * Device capability alone: the SDK level, the hardware, an available fingerprint and the
     * permission must all hold.
     */
    public static boolean hasFingerprint(Context context) {
        return  BiometricUtils.isSdkVersionSupported() &&
                BiometricUtils.isHardwareSupported(context) &&
                BiometricUtils.isFingerprintAvailable(context) &&
                BiometricUtils.isPermissionGranted(context);
    }

    public static void authenticate(Context context, BiometricCallback biometricCallback) {
        // Each call builds a new prompt titled with the app name and starts it; the result arrives
        // only through the given callback.
        new BiometricManager.BiometricBuilder(context)
                .setTitle(context.getString(R.string.app_name))
                .setSubtitle(context.getString(R.string.fingerprint_subtitle))
                .setDescription(context.getString(R.string.fingerprint_description))
                .setNegativeButtonText(context.getString(R.string.cancel_button))
                .build()
                .authenticate(biometricCallback);
    }

    /**
     * Only success maps to positive. Failure, cancel, errors and every unsupported or unavailable
     * state map to negative. Help is only a hint while the scan goes on, so it maps to neither.
     */
    public static BiometricCallback composeBiometricCallback(final TwoWayHandler twoWayHandler) {
        // Each callback is bound to the handler passed in, so the same mapping serves both the
        // login button and the settings switch.
        return new BiometricCallback() {
            @Override
            public void onSdkVersionNotSupported() { twoWayHandler.negative(); }
            @Override
            public void onBiometricAuthenticationNotSupported() { twoWayHandler.negative(); }
            @Override
            public void onBiometricAuthenticationNotAvailable() { twoWayHandler.negative(); }
            @Override
            public void onBiometricAuthenticationPermissionNotGranted() { twoWayHandler.negative(); }
            @Override
            public void onBiometricAuthenticationInternalError(String error) { twoWayHandler.negative(); }
            @Override
            public void onAuthenticationFailed() { twoWayHandler.negative(); }
            @Override
            public void onAuthenticationCancelled() { twoWayHandler.negative(); }
            @Override
            public void onAuthenticationSuccessful() { twoWayHandler.positive(); }
            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) { }
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) { twoWayHandler.negative(); }
        };
    }
}

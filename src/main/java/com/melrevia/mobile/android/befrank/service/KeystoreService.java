/*
 * Wraps a SecuredPreferenceStore. init sets up the store with a fixed file name, key prefix and
 * seed, and static getters and setters read and write the auth token, username, password, PIN
 * code, fingerprint flag and an exchanged token under fixed keys. Missing strings read as empty,
 * and callers clear values by writing empty strings. isDeviceSecure asks the KeyguardManager
 * whether the device has a lock.
 */
package com.melrevia.mobile.android.befrank.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import com.melrevia.mobile.android.befrank.application.GlobalApplication;

import devliving.online.securedpreferencestore.DefaultRecoveryHandler;
import devliving.online.securedpreferencestore.SecuredPreferenceStore;

public class KeystoreService {

    // Keystore configuration variables
    private final static String STORE_FILE_NAME = "BefrankKeyStore";
    private final static String KEY_PREFIX = "Befrank";
    private final static String SECURE_SEED = "BefrankSecureSeed";

    public static boolean isDeviceSecure() {
        KeyguardManager keyguardManager = (KeyguardManager) GlobalApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceSecure exists only from API 23 (M), so older devices fall back to
        // isKeyguardSecure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure();
        } else {
            return keyguardManager.isKeyguardSecure();
        }
    }

    /**
     * Must succeed before SecuredPreferenceStore.getSharedInstance is used, as ExchangeTokenUtil
     * does. It reports a setup failure as false instead of throwing.
     */
    public static boolean init( Context context ) {
        byte[] secureSeedBytes = SECURE_SEED.getBytes();

        try {
            SecuredPreferenceStore.init(context, STORE_FILE_NAME, KEY_PREFIX, secureSeedBytes, new DefaultRecoveryHandler());
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    // This checks if the user is logged in, by checking the auth token
    public static boolean isLoggedIn( SecuredPreferenceStore prefStore ) {
        // Login state rests only on a non-empty auth token; username and password are not checked.
        return getAuthToken(prefStore).length() > 0;
    }

    public static String getAuthToken( SecuredPreferenceStore prefStore ) {
        return prefStore.getString("authToken", "") ;
    }

    public static void setAuthToken( SecuredPreferenceStore prefStore, String token ) {
        prefStore.edit().putString("authToken", token).apply();
    }

    public static String getUsername( SecuredPreferenceStore prefStore ) {
        return prefStore.getString("username", "") ;
    }

    public static void setUsername( SecuredPreferenceStore prefStore, String username ) {
        prefStore.edit().putString("username", username).apply();
    }

    public static String getPassword( SecuredPreferenceStore prefStore ) {
        return prefStore.getString("password", "") ;
    }

    public static void setPassword( SecuredPreferenceStore prefStore, String password ) {
        prefStore.edit().putString("password", password).apply();
    }

    public static String getPincode( SecuredPreferenceStore prefStore ) {
        return prefStore.getString("pincode", "") ;
    }

    public static void setPincode( SecuredPreferenceStore prefStore, String pincode ) {
        prefStore.edit().putString("pincode", pincode).apply();
    }

    public static boolean isFingerprintEnabled( SecuredPreferenceStore prefStore ) {
        return prefStore.getBoolean("fingerprintEnabled", false) ;
    }

    public static void setFingerprintEnabled( SecuredPreferenceStore prefStore, boolean fingerprintEnabled ) {
        prefStore.edit().putBoolean("fingerprintEnabled", fingerprintEnabled).apply();
    }

    /**
     * The "token" key is separate from "authToken". It holds the token stored by
     * ExchangeTokenUtil, which FileDownloader appends to download URLs.
     */
    public static void setToken( SecuredPreferenceStore prefStore, String token) {
        prefStore.edit().putString("token", token).apply();
    }

    public static String getToken( SecuredPreferenceStore prefStore) {
        return prefStore.getString("token", "");
    }

    public static void invalidateToken( SecuredPreferenceStore prefStore) {
        // Removes the entry rather than blanking it; getToken then returns the "" default.
        prefStore.edit().remove("token").apply();
    }
}

/*
 * Two checks on the lock screen and preferences. isDeviceSecure asks KeyguardManager whether a
 * secure lock such as a PIN, pattern or password is set. isDeviceAuthenticationEnabled needs both
 * that and the stored activation flag, and it short-circuits so storage is read only on a secure
 * device.
 */
package com.mivimex.sdk.internal.authentication.device.authentication

import android.app.KeyguardManager
import android.content.Context
import com.mivimex.sdk.internal.commons.ApplicationConstants
import com.mivimex.sdk.internal.commons.StorageUtils

internal class DeviceAuthenticationUtils private constructor() {

    companion object {
        fun isDeviceSecure(originalContext: Context): Boolean {
            val keyguardManager = originalContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguardManager.isDeviceSecure
        }

        fun isDeviceAuthenticationEnabled(context: Context) =
            isDeviceSecure(context) &&
                    StorageUtils(
                        context.getSharedPreferences(
                            StorageUtils.MY_PREFS_NAME,
                            Context.MODE_PRIVATE
                        )
                    ).getBooleanFromStorage(ApplicationConstants.IS_DEVICE_AUTHENTICATION_ACTIVATED)
    }
}

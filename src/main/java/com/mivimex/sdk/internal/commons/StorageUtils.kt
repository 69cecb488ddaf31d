/*
 * Thin wrapper over one SharedPreferences instance for string and boolean values. Writes use
 * apply(), so they are visible in memory at once and reach disk later. A missing string reads as
 * null and a missing boolean as false. TokensUtil opens MY_PREFS_NAME in private mode.
 */
package com.mivimex.sdk.internal.commons

import android.content.SharedPreferences

class StorageUtils(private val sharedPreferences: SharedPreferences) {

    fun saveDataToStorage(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun saveBooleanToStorage(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getDataFromStorage(key: String) : String? {
        return sharedPreferences.getString(key, null)
    }

    fun getBooleanFromStorage(key: String) : Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    fun removeData(key: String) {
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
    }

    companion object {
        const val MY_PREFS_NAME = "com.mivimex.sdk.userdata"
    }
}

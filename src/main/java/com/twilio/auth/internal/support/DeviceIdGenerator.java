/*
 * Derives a device id by hashing the package name joined with the device's ANDROID_ID, so the same
 * device gives a different hashed input under each package name.
 */
package com.twilio.auth.internal.support;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.authy.commonandroid.internal.util.HexEncoder;
import com.authy.commonandroid.internal.util.ValidationUtils;

public class DeviceIdGenerator {

    @SuppressLint("HardwareIds")
    public static String computeDeviceId(@NonNull ContentResolver contentResolver, @NonNull String packageName) {
        ValidationUtils.throwIfNull(contentResolver, "Content resolver can't be null");
        ValidationUtils.throwIfNull(packageName, "Package name can't be null");
        String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        // The package name comes first in the hashed string; androidId is concatenated as is, so a
        // null value contributes the text "null".
        return HexEncoder.computeHash(packageName + androidId);
    }
}

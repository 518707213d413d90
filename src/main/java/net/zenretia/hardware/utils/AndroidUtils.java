/*
 * Turns the device's ANDROID_ID into a stable UUID string.
 */
package net.zenretia.hardware.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AndroidUtils {

    /**
     * 由 ANDROID_ID 生成本机的 UUID，没有 ANDROID_ID 时返回空串
     */
    @SuppressLint("HardwareIds")
    public static String getUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            return "";
        }
        // nameUUIDFromBytes builds a version 3 (MD5) UUID from the id's UTF-8 bytes, so the same
        // id always gives the same string.
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }
}

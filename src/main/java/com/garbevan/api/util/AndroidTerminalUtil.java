package com.garbevan.api.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class AndroidTerminalUtil {

    /**
     * The device's IMEI; where the platform withholds it, the Android id. With a null activity the
     * controller's app context is used.
     */
    public static String getImei(Activity activity) {
        // With a null activity, the controller must already hold an app context.
        Context context = activity != null ? activity : GarbevanController.getInstance().getAppContext();
        String id = null;
        try {
            // getDeviceId throws SecurityException without the phone-state permission. It can also
            // return null, for example on devices without telephony.
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            PNLog.w(LogFilter.DEVICE, "IMEI not readable: " + e.getMessage());
        }
        // Falls back to ANDROID_ID only when no IMEI was read, whether through the exception or a
        // null result.
        return id != null ? id : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

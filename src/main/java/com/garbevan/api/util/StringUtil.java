package com.garbevan.api.util;

import android.text.TextUtils;

public class StringUtil {

    /**
     * Cuts s to at most maxLength characters; null stays null.
     */
    public static String truncateString(String s, int maxLength) {
        // maxLength must not be negative: substring throws for any non-null s then.
        return (s == null || s.length() <= maxLength) ? s : s.substring(0, maxLength);
    }

    /**
     * Comma-separated values, e.g. "1,2,3".
     */
    public static String join(Iterable<?> values) {
        // An empty iterable gives "".
        return TextUtils.join(",", values);
    }

    public static String join(Object[] values) {
        return TextUtils.join(",", values);
    }
}

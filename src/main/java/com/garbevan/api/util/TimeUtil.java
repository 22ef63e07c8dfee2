package com.garbevan.api.util;

import java.util.Date;

public class TimeUtil {

    /**
     * The current instant; getTime() is epoch milliseconds (UTC).
     */
    public static Date getUTC() {
        // A Date carries no zone; UTC or local appears only when formatting.
        return new Date();
    }
}

package com.wellenor.android.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Reads the server's UTC date text, e.g. "2026-11-02T10:20:30.000Z", and returns epoch
     * milliseconds. Anything after the seconds is ignored.
     */
    public static long parseDate(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date).getTime();
    }
}

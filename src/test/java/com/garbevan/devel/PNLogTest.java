package com.garbevan.devel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J21: PNLog writes warnings and errors whatever the filter (every LogFilter is off), with the
 * caller's place in logcat, and hands the bare message to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PNLogTest {

    @Test
    public void warningsAndErrorsPassTheDisabledFilter() {
        List<String> heard = new ArrayList<String>();
        // The listener is set through a static call, so the test clears it at the end.
        PNLog.setListener(heard::add);
        PNLog.d(LogFilter.MISC, "debug");
        PNLog.i(LogFilter.MISC, "info");
        PNLog.w(LogFilter.MISC, "warning");
        PNLog.e(LogFilter.MISC, "error");
        // Debug and info never reach the listener. Each message it gets ends in a newline.
        assertEquals("[warning\n, error\n]", heard.toString());

        // The filter's name is the logcat tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MISC");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
        String warning = logs.get(0).msg;
        // The logcat message starts with the caller's file, line, class.method and thread, with
        // the message on the next line.
        assertTrue(warning, warning.startsWith("[[FILE:PNLogTest.java, LINE:"));
        assertTrue(warning, warning.contains(", CLASS:PNLogTest.warningsAndErrorsPassTheDisabledFilter, THREAD:"));
        assertTrue(warning, warning.endsWith("]]\nwarning"));

        // a throwable is written with its stack trace
        PNLog.e(LogFilter.MISC, new IllegalStateException("boom"));
        assertTrue(heard.get(2), heard.get(2).startsWith("java.lang.IllegalStateException: boom\n\tat com.garbevan.devel.PNLogTest."));

        // Cleared so no later test inherits it. The warning after it shows a null listener is
        // accepted.
        PNLog.setListener(null);
        PNLog.w(LogFilter.MISC, "unheard");
        assertEquals(3, heard.size());
    }
}

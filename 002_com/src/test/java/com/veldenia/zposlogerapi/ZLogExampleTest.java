package com.veldenia.zposlogerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static stubs.zpos.LoggerStandInService.commands;
import static stubs.zpos.LoggerStandInService.lines;

import android.app.Application;

import com.veldenia.OtherApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.zpos.LoggerStandInService;

/**
 * Example: ZLog sends its lines to a stand-in of the logger app, bound as a Messenger service,
 * and asks it for its app data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZLogExampleTest {

    static final String LOGGER_APP = "com.veldenia.zpos.loger";

    @Test
    public void linesAndAppDataGoThroughTheLoggerApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        lines.clear();
        commands.clear();

        OtherApp.serve(LOGGER_APP, "LogService", Robolectric.setupService(LoggerStandInService.class));
        // another app whose name begins with the logger's, installed beside it
        OtherApp.install(LOGGER_APP + ".updater");

        ZLog.init(app);
        ZLog.add("Example", "card payment started");
        ZLog.add("Example", "request", new byte[]{0x02, 0x41, 0x42, 0x03});

        // getAppInfo waits for the answer on ZLog's reply thread; the stand-in logger runs on the
        // main looper, so ask off the main thread and let the main looper run meanwhile
        LogerInfo info = OtherApp.offMainThread(ZLog::getAppInfo);

        assertNotNull(info);
        assertEquals(3, commands.size());
        assertEquals(Integer.valueOf(3), commands.get(2));
        assertTrue(lines.get(0).endsWith("Example\tcard payment started"));
        assertTrue(lines.get(1).contains("00000000 02 41 42 03 "));
    }
}

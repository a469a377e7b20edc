package com.veldenia.zposlogerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.veldenia.OtherApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Example: ZLog sends its lines to a stand-in of the logger app, bound as a Messenger service,
 * and asks it for its app data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZLogExampleTest {

    static final String LOGGER_APP = "com.veldenia.zpos.loger";

    /** Log lines and commands the stand-in got, in order. */
    static final List<String> lines = new ArrayList<>();
    static final List<Integer> commands = new ArrayList<>();

    /**
     * Stand-in of the logger app: keeps the lines it is sent (command 1) and answers the request
     * for its app data (command 3).
     */
    public static class LoggerStandInService extends Service {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                commands.add(msg.what);
                if (msg.what == 1) {
                    lines.add(msg.getData().getString("data"));
                } else if (msg.what == 3) {
                    Bundle rs = new Bundle();
                    rs.putString(Utils.APP_NAME_KEY, "Stand-in logger");
                    rs.putString(Utils.APP_VER_KEY, "1.0");
                    rs.putString(Utils.APP_HASH_KEY, "00112233");
                    rs.putString(Utils.APP_INFO_KEY, "");
                    Message reply = Message.obtain(null, 3, msg.arg1, msg.arg2);
                    reply.setData(rs);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        @Override
        public IBinder onBind(Intent intent) {
            return messenger.getBinder();
        }
    }

    @Test
    public void linesAndAppDataGoThroughTheLoggerApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        lines.clear();
        commands.clear();

        OtherApp.serve(LOGGER_APP, "LogService", Robolectric.setupService(LoggerStandInService.class));

        ZLog.init(app);
        ZLog.add("Example", "card payment started");
        ZLog.add("Example", "request", new byte[]{0x02, 0x41, 0x42, 0x03});

        // getAppInfo waits for the answer, which comes in on the main looper: ask off the main
        // thread and let the main looper run meanwhile
        LogerInfo info = OtherApp.offMainThread(ZLog::getAppInfo);

        assertNotNull(info);
        assertEquals(3, commands.size());
        assertEquals(Integer.valueOf(3), commands.get(2));
        assertTrue(lines.get(0).endsWith("Example\tcard payment started"));
        assertTrue(lines.get(1).contains("00000000 02 41 42 03 "));
    }
}

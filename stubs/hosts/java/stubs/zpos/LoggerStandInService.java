// Stands in for the logger app of the zPOS family (com.veldenia.zpos.loger): its Messenger service,
// which com.veldenia.zposlogerapi.ZLog binds. It keeps the lines it is sent (command 1) and answers
// the request for its app data (command 3). commands and lines keep what it got, in order.

package stubs.zpos;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.veldenia.zposlogerapi.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoggerStandInService extends Service {

    public static final List<String> lines = new CopyOnWriteArrayList<>();
    public static final List<Integer> commands = new CopyOnWriteArrayList<>();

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

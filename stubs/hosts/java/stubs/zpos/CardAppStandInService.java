// Stands in for the bank payment app of the zPOS family (com.veldenia.zpos.card.BPC): its IPC service,
// which com.veldenia.zposapi.Operation binds and sends each operation to as a Messenger message.
// It answers GetAppInfo with its name and approves every other operation: the check text is made of
// the operation and the amount ("Amt") sent, and a TrnRefId, CATI or AuthCode sent comes back as
// sent (else its own). requests keeps the request bundles it got, in order.

package stubs.zpos;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.veldenia.zposextlib.ipc.AppInfo;
import com.veldenia.zposextlib.ipc.OperationType;
import com.veldenia.zposextlib.ipc.server.IPCServerService;
import com.veldenia.zposlogerapi.ZLog;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardAppStandInService extends IPCServerService {

    public static final List<Bundle> requests = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // the library logs through ZLog on both sides: a serving app inits it at its start
        ZLog.init(this);
        setOnHandleMessage(this);
    }

    @Override
    public void onHandleMessage(Message msg) {
        Bundle rq = msg.getData();
        requests.add(rq);
        Bundle rs = new Bundle();
        if (rq.getSerializable("opType") == OperationType.GetAppInfo) {
            AppInfo appInfo = new AppInfo();
            appInfo.setApplicationName("Stand-in bank");
            rs.putSerializable("appInfo", appInfo);
        } else {
            rs.putString("StatusCode", "0");
            rs.putString("StatusDesc", "Одобрено");
            rs.putString("TrnRefId", rq.getString("TrnRefId", "000000123456"));
            rs.putString("CATI", rq.getString("CATI", "T0000001"));
            rs.putString("Check", String.format(Locale.ROOT, "%s %.2f BYN", rq.getSerializable("opType"), rq.getDouble("Amt")));
            rs.putString("Bank", "Stand-in bank");
            rs.putString("DocumentNumber", String.valueOf(requests.size()));
            rs.putString("AuthCode", rq.getString("AuthCode", "A1B2C3"));
        }
        Message reply = Message.obtain(null, msg.what);
        reply.arg2 = msg.arg2;
        reply.setData(rs);
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}

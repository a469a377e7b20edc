/*
 * Opens a plain TCP connection to the configured host and port for BaseSocketProtocol. Any connect
 * failure becomes a MappException with code 589825 and a localized message, while disconnecting is
 * left to the base class.
 */
package com.veldenia.zpossharedlib.connectivity;

import android.content.Context;

import com.veldenia.zposlogerapi.ZLog;
import com.veldenia.zpossharedlib.R;
import com.veldenia.zpossharedlib.exception.MappException;

import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPSocketProtocol extends BaseSocketProtocol {

    private String mServerIP;
    private int mServerPort;
    private Context mContext;

    public TCPSocketProtocol(String ip, int port, Context context){
        mServerIP = ip;
        mServerPort = port;
        mContext = context;
    }

    @Override
    protected Socket connectImpl(int timeout) throws MappException {
        Socket sock = null;
        try {
            // Created unconnected so connect can apply the caller's timeout.
            sock = new Socket();
            sock.connect(new InetSocketAddress(mServerIP, mServerPort), timeout);
        } catch (Exception ex) {
            ZLog.add(TAG, "Error TCP connection: ", ex);
            throw new MappException(589825, mContext.getString(R.string.error_tcp_con));
        }
        return sock;
    }

    @Override
    protected void disconnectImpl() {
        super.disconnectImpl();
    }
}

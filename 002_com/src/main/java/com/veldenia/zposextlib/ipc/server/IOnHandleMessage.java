/*
 * Callback that receives the service messages IPCServerService forwards to it.
 */
package com.veldenia.zposextlib.ipc.server;

import android.os.Message;

public interface IOnHandleMessage {
    void onHandleMessage(Message msg);
}

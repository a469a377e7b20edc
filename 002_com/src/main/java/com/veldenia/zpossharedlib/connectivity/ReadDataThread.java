/*
 * Reads a fixed number of bytes from a socket input stream on a background thread and appends them
 * to a shared ByteArrayOutputStream. Afterwards it publishes the byte count and a "got" flag on
 * DataExchange. A static field holds a single instance: getInstance with streams creates it only
 * while the field is null, and cancel clears the field so the next call builds a new thread. The
 * constructor resets the DataExchange length and flag before the thread runs. A cancelled thread
 * that wakes up late writes neither to the buffer nor to DataExchange.
 */
package com.veldenia.zpossharedlib.connectivity;

import com.veldenia.zposlogerapi.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ReadDataThread extends Thread{
    final String TAG = this.getClass().getSimpleName();
    private static ReadDataThread sInstance = null;
    private int length_ = 0;
    private ReadDataThread(InputStream socketInStream, ByteArrayOutputStream readArrayBytes, int lenRead){
        super();
        socketInStream_ = socketInStream;
        readArray_ = readArrayBytes;
        length_ = lenRead;
        DataExchange.getInstance().setResponseDataLength(0);
        DataExchange.getInstance().setResponseGot(false);
    }

    public static ReadDataThread getInstance(InputStream socketInStream, ByteArrayOutputStream readArray){
        if(sInstance == null){
            sInstance = new ReadDataThread(socketInStream, readArray);
        }
        return sInstance;
    }

    public static ReadDataThread getInstance(InputStream socketInStream, ByteArrayOutputStream readArray, int lenRead){
        if(sInstance == null){
            sInstance = new ReadDataThread(socketInStream, readArray, lenRead);
        }
        return sInstance;
    }

    public static ReadDataThread getInstance(){
        return sInstance;
    }

    private InputStream socketInStream_ = null;
    private ByteArrayOutputStream readArray_ = null;
    private volatile boolean cancelled_ = false;

    private ReadDataThread(InputStream socketInStream, ByteArrayOutputStream readArrayBytes){
        // The count to read defaults to the buffer's current size, e.g. a buffer already holding 4
        // bytes makes this thread read 4 more.
        this(socketInStream, readArrayBytes, readArrayBytes.size());
    }

    @Override
    public void run(){
        int bytesWasRead = 0;
        int bytesTotalRead = 0;
        try {
            byte[] outData = new byte[length_];
            do {
                // Fills the array from the last position with only the remaining count, e.g.
                // length 100 and a first read of 40 asks next for 60 at offset 40.
                bytesWasRead = socketInStream_.read(outData, bytesTotalRead, length_ - bytesTotalRead);
                // End of stream stops the loop early, keeping the partial count already read.
                if(bytesWasRead == -1) break;
                bytesTotalRead += bytesWasRead;
            } while ((length_ - bytesTotalRead) > 0);
            ZLog.add(TAG,"ResponseLength read " + bytesTotalRead);
            // A cancelled thread leaves the output buffer untouched.
            if(cancelled_) return;
            readArray_.write(outData, 0, bytesTotalRead);
            if(bytesTotalRead <= 0){
                ZLog.add(TAG, "Receive socket data: empty");
            }
        } catch (Exception ex) {
            try {
                ZLog.add(TAG, "ERROR socketOutStream (ResponseLength =" +  bytesTotalRead + "): " , ex );
            } catch (Exception e) {
            }
        }
        // Runs even after an exception, so a waiter on DataExchange is always released, with the
        // partial byte count. A cancelled thread leaves the shared state to its successor.
        if(cancelled_) return;
        try {
            DataExchange.getInstance().setResponseDataLength(bytesTotalRead);
            DataExchange.getInstance().setResponseGot(true);
        } catch (Exception ex) { }
    }

    public void cancel() {
        // note: interrupt does not unblock socketInStream.read(outData); cancelled_ keeps a late read off the shared state
        if(sInstance != null) {
            ReadDataThread cancelled = sInstance;
            // Clearing the field first lets getInstance create a fresh thread at once.
            sInstance = null;
            cancelled.cancelled_ = true;
            cancelled.interrupt();
        }
    }

}

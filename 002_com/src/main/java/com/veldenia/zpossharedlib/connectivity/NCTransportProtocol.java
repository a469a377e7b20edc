package com.veldenia.zpossharedlib.connectivity;

import com.veldenia.zposlogerapi.ZLog;

import java.io.ByteArrayOutputStream;

/**
 * POSNC transport protocol:
 * 1. Two bytes (big-endian) = length marker
 * 2. Message type: 1 byte
 * 3. Message data: 0 or more bytes
 * 
 * 
 */
public class NCTransportProtocol extends BinLenProtocol 
{

    /**
     * Client side reads no length marker, server side sends none, and the server side reads no
     * status byte.
     */
    private Mode mMode;

    public static enum Mode {
	
	NormalMode,

	RDVendorClientSide, 
	
	RDVendorServerSide
	
    }

    /**
     * Конструктор класса
     * 
     */
    public NCTransportProtocol(Mode mode) {
	super(BinLenProtocol.TypeFormat.Integer2Bytes_BE);
	mMode = mode;
    }

    @Override
    public int send(byte[] data, int offset, int length)
    {
	int result = 0;
	
	if (length < 1)
	{
	    ZLog.add(TAG, "Message length is not positive!");
	    return 1;
	}
		
	// The marker is the length plus 2, so a 10-byte body is announced as 12.
	if (Mode.RDVendorServerSide != mMode)
	    result = super.sendLengthMarker(length + 2);

	if (result == 0)
	{
	    result = getNext().send(data, offset, length);
	}
	return result;
    }
    
    
    /**
     * Принимает набор данных 
     * 
     * Параметры:
     * 				ByteArrayOutputStream data - набор принимаемых данных
     * 				int readBytes - не используется
     * 				int timeout - время ожидания приема в мс.
     */

    @Override
    public int receive(ByteArrayOutputStream data, int readBytes, int timeout) {

	int lengthValue = 0;

	if (Mode.RDVendorClientSide != mMode) {
	
	    lengthValue = super.receiveLengthMarker(timeout);
	    // The marker counts 3 bytes more than the data read at the end; marker 8 leaves 5 data
	    // bytes.
	    lengthValue -= 3;
	    if ((lengthValue < 0) || ((0 == lengthValue) && (Mode.RDVendorServerSide == mMode))) {
		ZLog.add(TAG, "POSNC protocol: length indicator value is incorrect: " + lengthValue);
		return 589827;
	    }
	}

	if (Mode.RDVendorServerSide != mMode) {
	    // Status response code
	    int lenRespCode = 1;
	    if (getNext().receive(data, lenRespCode, timeout) != 0)
	    {
		ZLog.add(TAG, "POSNC protocol: status response code failed to read!");
		return 589827;
	    }

	    // Takes byte 0 of data, so data must be empty on entry for this to be the status byte.
	    byte respCode = (data.toByteArray())[0];

	    ZLog.add(TAG, "BinLen protocol: status response code = " + respCode);

	    // A nonzero status, or an empty message outside client side, returns 0 with only the
	    // status byte in data.
	    if ((respCode != 0) || ((0 == lengthValue) && (Mode.RDVendorClientSide != mMode))) {
		// Ненулевой код ответа или пустое сообщение: данные не читаем
		ZLog.add(TAG, "POSNC protocol: message is empty!");
		return 0;
	    }
	}

	// On client side lengthValue is still 0 here.
	return getNext().receive(data, lengthValue, timeout);
    }

}

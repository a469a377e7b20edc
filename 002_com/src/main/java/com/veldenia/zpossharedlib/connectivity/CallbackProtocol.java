package com.veldenia.zpossharedlib.connectivity;

import com.veldenia.zposlogerapi.ZLog;
import com.veldenia.zpossharedlib.exception.MappException;

import java.io.ByteArrayOutputStream;

/**
 * Протокол, передающий данные через callback интерфейс ICommCallback
 * 
 */
public class CallbackProtocol extends BaseProtocol 
{
	private ICommCallback mCallback;
	/**
	 * Response to the last request. Null means the next receive must first pass the buffered
	 * request to the callback.
	 */
	private byte[] mReceivedBuffer;
	/**
	 * Read position inside mReceivedBuffer.
	 */
	private int mMarkerRead;
	private ByteArrayOutputStream mSendStream;
	
	/**
	 * Constructor
	 * 
	 * Записывает callback интерфейс для коммуникаций
	 */

	public CallbackProtocol(ICommCallback callback)
	{
		mCallback = callback;
		mReceivedBuffer = null;
		mSendStream = new ByteArrayOutputStream();
	}
	
	/*
	 * Соединение
	 * 
	 * Здесь ничего не выполняем (оставляем заглушку)
	 * 
	 * Параметры:
	 * 				int timeout - таймаут для связи
	 */


	@Override
	public void connect (int timeout) throws MappException
	{

	}
	
	/*
	 * Разрыв соединения
	 * 
	 * Сбрасывается буфер на отсылку и прием
	 */

	@Override
	public void disconnect ()
	{
		mSendStream.reset();
		mReceivedBuffer = null;
	}
	
	/*
	 * Отсылает заданный набор данных
	 * 
	 * Не отсылается (для сохранения интерфейса), данные сохраняются в буфере на отсылку
	 * 
	 * Параметры:
	 * 				byte []data - набор отсылаемых данных
	 * 				int offset - позиция начала в исходном массиве (от 0)
	 * 				int length - длина отсылаемых данных
	 */

	@Override
	public int send (byte[] data, int offset, int length)
	{
		mSendStream.write(data, offset, length);
		// A new send discards any unread part of the previous response, so the next receive calls
		// the callback again.
		mReceivedBuffer = null;
		return 0;
	}
	
	/**
	 * Отсылает накопленные данные через callback и читает полученную инфу
	 *  
	 * Параметры:
	 * 				ByteArrayOutputStream data - набор принимаемых данных
	 * 				int readBytes - 0 означает, что надо прочитать все
	 * 				int timeout - время ожидания приема в мс.
	 */

	@Override
	public int receive (ByteArrayOutputStream data, int readBytes, int timeout)
	{
		if (mReceivedBuffer == null)
		{
			if (mSendStream.size() < 1)
			{
				ZLog.add(TAG, "Receiving data is not expected: empty send buffer");
				return 589827;
			}
			
			// One callback per batch of sends. The send buffer is cleared so the same request is
			// not passed twice.
			mReceivedBuffer = mCallback.commSendRecv(mSendStream.toByteArray());
			mSendStream.reset();
			
			if (mReceivedBuffer == null)
			{
				ZLog.add(TAG, "Received null buffer");
				return 589827;
			}
			mMarkerRead = 0;
		}
		
		if (readBytes < 0)
		{
			ZLog.add(TAG, "Invalid readBytes parameter");
			return 589827;
		}
		
		// Zero reads the rest of the response. If nothing is left, the call fails with 589827.
		if (readBytes == 0)
			readBytes = mReceivedBuffer.length - mMarkerRead;
		
		// A read past the end returns 589827 and leaves the position unchanged.
		if ((readBytes > 0) && ((mMarkerRead + readBytes) <= mReceivedBuffer.length))
		{
			data.write(mReceivedBuffer, mMarkerRead, readBytes);  
			mMarkerRead += readBytes;
		}
		else
		{
			return 589827;
		}

		return 0;
	}

}

package com.veldenia.zpossharedlib.connectivity;

import com.veldenia.zposlogerapi.ZLog;
import com.veldenia.zpossharedlib.exception.MappException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;

/**
 * Базовый класс сокетного протокола
 * Должен использоваться как транспортный. Не должен подключаться в стэки
 *
 */


abstract class BaseSocketProtocol extends BaseProtocol {
	private Socket mSocket;

	/**
	 * Соединение
	 * 
	 * Вызывает connectImpl для создания соединения
	 */
	@Override
	public void connect (int timeout) throws MappException
	{
		mSocket = connectImpl(timeout);
	}

	protected abstract Socket connectImpl (int timeout)
	throws MappException;
	protected void disconnectImpl ()
	{
	}

	/**
	 * Ignored because a socket protocol is the bottom of a stack and has no next protocol.
	 */
	@Override
	public void setNext(IProtocol protocol)
    {

    }

	/*
	 * Отключение от сокета
	 * 
	 * Вызывает методы:
	 * 			disconnectImpl - освобождение ресурсов
	 * 			socket.close() - закрывает сокет
	 * 
	 * См. также:
	 * 			disconnectImpl, connectImpl
	 */

	@Override
	public void disconnect ()
	{
		// disconnectImpl runs before the socket closes. mSocket is cleared even if close fails.
		disconnectImpl();
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				ZLog.add(TAG, "ERROR mSocket: " + e);
			}
		}
		mSocket = null;
	}

	/*
	 * Отсылает заданный набор данных через сокет
	 * 
	 * Проверка на правильное задание сокета отсутствует (нужно использовать после метода connect)
	 * 
	 * Параметры:
	 * 				byte []data - набор отсылаемых данных
	 * 				int offset - позиция начала в исходном массиве (от 0)
	 * 				int length - длина отсылаемых данных
	 */

	@Override
	public int send (byte[] data, int offset, int length)
	{
		// Returns 0, or 589826 when writing to the socket fails.
		int result = 0;
		try {
			OutputStream socketOutStream;
			socketOutStream = mSocket.getOutputStream();
			socketOutStream.write(data, offset, length);
			socketOutStream.flush();
		} catch (IOException e) {

			ZLog.add(TAG, "ERROR send: ", e);
			result = 589826;
		}
		return result;
	}
	
	private static long getTimeInMillis(){

   	    final Calendar c = Calendar.getInstance();
   	    return c.getTimeInMillis();
   	}
	
	/*
	 * Принимает заданный набор данных из сокета
	 * 
	 * Параметры:
	 * 				ByteArrayOutputStream data - набор принимаемых данных
	 * 				int readBytes - число байт для приема
	 * 				int timeout - время ожидания приема в мс.
	 */

    @Override
    public int receive (ByteArrayOutputStream data, int readBytes, int timeout)
	{
		// The read itself runs on ReadDataThread while this thread waits. Returns 0 only when
		// exactly readBytes bytes arrived, otherwise 589827.
		InputStream socketInStream;
		try {
			socketInStream = mSocket.getInputStream();
			
			ZLog.add(TAG, "Waiting response...");

			// Запускаем поток на чтение данных.
            ReadDataThread.getInstance(socketInStream, data, readBytes);
            ReadDataThread.getInstance().start();
            
            long startTime = getTimeInMillis();
            // Spins without sleeping, so the caller stays busy for up to timeout ms unless
            // DataExchange reports a response.
            while ((getTimeInMillis() - startTime < timeout) && (!DataExchange.getInstance().isResponseGot()))
            {
            	//ждем. Наверное можно и более эффективно реализовать...                        			
            }
            // Выходим по таймауту или при получении ответа...
            ReadDataThread.getInstance().cancel();

			// The count comes from the shared DataExchange instance, not from this call's stream.
			int nReceivedBytes = DataExchange.getInstance().getResponseDataLength();
			ZLog.add(TAG, "Response: read " + nReceivedBytes + " bytes of " + readBytes + " bytes");

			if (nReceivedBytes != readBytes)
			{
				return 589827;
			}
		}
		catch (Exception e) {
			ZLog.add(TAG, "Socket error: " + e);
			ReadDataThread.getInstance().cancel();
			return 589827;
		}

		return 0;
	}

}

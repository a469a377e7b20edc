package com.veldenia.zpossharedlib.connectivity;

import com.veldenia.zposlogerapi.ZLog;
import com.veldenia.zpossharedlib.exception.MappException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Класс обертка ключевого протокола
 * Предназначается для бинарного протокола с двоичной маркировкой поля длины
 * 
 * (2-х или 4-х байтовое значение)
 * 
 */
public class BinLenProtocol extends BaseProtocol 
{
	/**
	 * Sets the size and byte order of the length marker for both sending and receiving.
	 */
	private TypeFormat mFormat;
	/*
	 * Задает тип величины для отсылки/приема маркера (длина блока данных/команды)
	 */
	
	public enum TypeFormat
	{
		Integer4Bytes_BE,
		Integer4Bytes_LE,
		Integer2Bytes_BE,
		Integer2Bytes_LE
	}
	
	/*
	 * Конструктор класса
	 * 
	 */
	public BinLenProtocol(TypeFormat format)
	{
		mFormat = format;
	}
	
	/*
	 * Соединение
	 * 
	 * Вызывает метод стэка
	 * 
	 * Параметры:
	 * 		int timeout - таймаут для связи
	 */

	@Override
	public void connect (int timeout) throws MappException
	{
		if (getNext() != null)
			getNext().connect(timeout);
	}
	
	/*
	 * Отключение
	 * 
	 * Вызывает метод стэка
	 * 
	 */

	@Override
	public void disconnect ()
	{
		if (getNext() != null)
			getNext().disconnect();
	}
	

	/*
	 * Отсылает маркер длины через следующий протокол стэка
	 * 
	 * Маркер передается в задаваемом формате
	 * 
	 * Параметры:
	 * 				int length - длина сообщения
	 */

	protected int sendLengthMarker (int length)
	{
		// Zero or negative lengths are refused with 1, so empty messages cannot be sent.
		if (length < 1)
		{
			ZLog.add(TAG, "Length indicator is not positive!");
			return 1;
		}
		
		ByteBuffer lenIndicator;
		
		if (TypeFormat.Integer4Bytes_BE == mFormat)
		{
			lenIndicator = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
			lenIndicator.putInt(length);
		}
		else if (TypeFormat.Integer4Bytes_LE == mFormat)
		{
			lenIndicator = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			lenIndicator.putInt(length);
		}
		else 
		{
		    // Two-byte markers are signed shorts, so the largest length is 32767; 40000 returns 1.
		    if (length > 32767)
		    {
			ZLog.add(TAG, "Length indicator is out of range!");
			return 1;
		    }

		    if (TypeFormat.Integer2Bytes_BE == mFormat)
		    	lenIndicator = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
		    else if (TypeFormat.Integer2Bytes_LE == mFormat)
		    	lenIndicator = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
		    else
		    {
			ZLog.add(TAG, "Unexpected format to send!");
			return -1;
		    }
		    lenIndicator.putShort((short) length);
		}
		
		
		// Only the marker is sent here; the caller sends the body next.
		return getNext().send(lenIndicator.array());
	}
	
	/*
	 * Отсылает заданный набор данных через следующий протокол стэка
	 * 
	 * Добавляется вспомогательный маркер (длина блока данных) к сообщению
	 * 
	 * Параметры:
	 * 				byte []data - набор отсылаемых данных
	 * 				int offset - позиция начала в исходном массиве (от 0)
	 * 				int length - длина отсылаемых данных
	 */

	@Override
	public int send (byte[] data, int offset, int length)
	{
		// The body is sent only if the marker went out.
		int result = sendLengthMarker(length);
		if (result == 0)
		{
			result = getNext().send(data, offset, length);
		}
		return result;

	}
	
	/*
	 * Принимает маркер длины через следующий протокол стэка
	 * 
	 * Параметры:
	 * 	
	 * 		int timeout - таймаут для связи
	 */

	protected int receiveLengthMarker (int timeout)
	{
		// Returns 0 on any failure, so a failure cannot be told apart from a zero-length marker.
		ByteBuffer lenIndicator;
		int lenIndicatorSize;
		
		if (TypeFormat.Integer4Bytes_BE == mFormat)
		{
			lenIndicator = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
			lenIndicatorSize = 4;
		}
		else if (TypeFormat.Integer4Bytes_LE == mFormat)
		{
			lenIndicator = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			lenIndicatorSize = 4;
		}
		else if (TypeFormat.Integer2Bytes_BE == mFormat)
		{
			lenIndicator = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
			lenIndicatorSize = 2;
		}
		else if (TypeFormat.Integer2Bytes_LE == mFormat)
		{
			lenIndicator = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
            lenIndicatorSize = 2;
		}
		else
		{
			ZLog.add(TAG, "Unexpected format to receive!");
			return 0;
		}

	        
        ByteArrayOutputStream lenData = new ByteArrayOutputStream(lenIndicatorSize);
        if (getNext().receive(lenData, lenIndicatorSize, timeout) != 0)
        {            
        	ZLog.add(TAG, "Unexpected length indicator on reading: read " + lenIndicator.array());
			return 0;
        }
        // Starts at position 0, so the absolute reads below use the chosen byte order.
        lenIndicator.put(lenData.toByteArray()); 
		
		
		if (TypeFormat.Integer4Bytes_BE == mFormat || TypeFormat.Integer4Bytes_LE == mFormat) {
			return lenIndicator.getInt(0);
		}
		else if (TypeFormat.Integer2Bytes_BE == mFormat || TypeFormat.Integer2Bytes_LE == mFormat) {
			// getShort is signed, so a marker of 0x8000 reads as -32768.
			return lenIndicator.getShort(0);
		}
		else
		{
			ZLog.add(TAG, "Unexpected format to read length indicator:" + lenIndicator.array());
			return 0;
		}
	}

	/**
	 * Принимает набор данных, длина которого задается принятым маркером
	 * 
	 * Параметры:
	 * 				ByteArrayOutputStream data - набор принимаемых данных
	 * 				int readBytes - не используется
	 * 				int timeout - время ожидания приема в мс.
	 */

	@Override
	public int receive (ByteArrayOutputStream data, int readBytes, int timeout)
	{
		// readBytes is ignored and the marker sets the length. A zero marker or a read failure
		// returns 1.
		int lengthValue = receiveLengthMarker(timeout);
		if (lengthValue == 0)
			return 1;
		return getNext().receive(data, lengthValue, timeout);
	}

}

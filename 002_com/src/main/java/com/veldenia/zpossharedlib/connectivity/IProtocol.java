package com.veldenia.zpossharedlib.connectivity;

import com.veldenia.zpossharedlib.exception.MappException;

import java.io.ByteArrayOutputStream;

/**
 * Интерфейс базового или частного протокола (используется транспортом или вложенным ключевым протоколом)
 *
 * Различия:  базовый протокол переходит в другое состояние и открывает (или передает)
 * 			  свой следующий протокол для связи.
 * 			  вложенный стэк использует другой транспортный протокол на базе которого и начинает
 * 			  разобарться и обрабатывать пришедшее и уходящее сообщение.
 *
 */

public interface IProtocol
{
	/**
	 * соединение с хостом
	 */
	void connect (int timeout)
	throws MappException
	;

	/**
	 * Отключение
	 */
	void disconnect ();

	/**
	 * Отсылает заданный набор данных через транспортный протокол
	 *
	 * Параметры:
	 * 				byte []data - набор отсылаемых данных
	 * 				int offset - позиция начала в исходном массиве (от 0)
	 * 				int length - длина отсылаемых данных
	 */
	int send (byte[] data, int offset, int length);

	/**
	 * Отсылает заданный набор данных через транспортный протокол
	 *
	 * По сути эта функция вызывает очень часто используемую:
	 * 				public int send (byte[] data, 0, data.length)
	 */
	int send (byte[] data);

	/**
	 * Принимает набор данных через транспортный протокол
	 *
	 * Параметры:
	 * 				ByteArrayOutputStream data - набор принимаемых данных
	 * 				int readBytes - число байт для приема
	 * 				int timeout - время ожидания приема в мс.
	 */
	int receive (ByteArrayOutputStream data, int readBytes, int timeout);

	/**
	 * Добавить следующий протокол к стэку
	 */
	void setNext(IProtocol protocol);
}

/*
 * Serves as the base for chained protocols. It keeps the next protocol set by setNext, maps
 * send(data) to the full-array ranged send, and leaves connect, disconnect, ranged send and
 * receive to subclasses.
 */
package com.veldenia.zpossharedlib.connectivity;

import java.io.ByteArrayOutputStream;

/**
 * Базовый класс транспортного протокола
 *
 */
public abstract class BaseProtocol implements IProtocol 
{

	private IProtocol mNext;


	protected final String TAG = this.getClass().getSimpleName();

	public BaseProtocol()
	{

	}

	@Override
	public int send (byte[] data)
	{
		return send(data, 0, data.length);
	}

	@Override
	public void setNext(IProtocol protocol)
    {
		mNext = protocol;
    }

    /**
     * Returns null until setNext is called.
     */
    protected IProtocol getNext()
    {
    	return mNext;
    }

    @Override
    public abstract int receive (ByteArrayOutputStream data, int readBytes, int timeout);

}

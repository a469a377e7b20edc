package com.veldenia.zpossharedlib.connectivity;

/**
 * Обмен данными
 *
 */
public class DataExchange {

	/**
	 * Shared instance; BaseSocketProtocol.receive polls it for the result of the reading thread.
	 */
	private static DataExchange instance = null;
	private int responseDataLength = 0;
	/**
	 * While false, BaseSocketProtocol.receive keeps waiting until its timeout.
	 */
	private boolean isResponseGot = false;
	
	//prevent instance creation by new
	private DataExchange()
	{
		
	}
	
	public static DataExchange getInstance()
	{
		if (instance==null)
		{
			instance = new DataExchange();
		}
        return instance;
	}
	
    /**
	 * @return the responseDataLength
	 */
	public int getResponseDataLength() {
		return responseDataLength;
	}

	/**
	 * @param responseDataLength the responseDataLength to set
	 */
	public void setResponseDataLength(int responseDataLength) {
		this.responseDataLength = responseDataLength;
	}

	/**
	 * @return the isResponseGot
	 */
	public boolean isResponseGot() {
		return isResponseGot;
	}

	/**
	 * @param isResponseGot the isResponseGot to set
	 */
	public void setResponseGot(boolean isResponseGot) {
		this.isResponseGot = isResponseGot;
	}

}

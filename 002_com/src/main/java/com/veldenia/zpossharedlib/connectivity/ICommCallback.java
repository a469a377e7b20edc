package com.veldenia.zpossharedlib.connectivity;

/**
 * Callback для отправки запроса и получения ответа.
 */
public interface ICommCallback {
	  
	    /**
	     * Gets the whole request and returns the whole response. A null response makes
	     * CallbackProtocol.receive fail with 589827.
	     */
	    byte[] commSendRecv(byte[] request);
	
}

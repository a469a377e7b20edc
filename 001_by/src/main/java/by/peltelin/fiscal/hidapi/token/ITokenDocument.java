/*
 * Token-produced document with its id, content bytes, signature and a counter value.
 */
package by.peltelin.fiscal.hidapi.token;

public interface ITokenDocument {

	byte[] getId();

	byte[] getDocument();

	byte[] getSign();
	
	long getCounter();

}

/*
 * Package-private session contract: open and close a session, authorize it with a role and PIN,
 * and send TokenPacket objects through the inherited send. isOpened and isAuthorized report the
 * two states separately.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

interface ITokenSession extends IPacketSender<TokenPacket> {

	void open() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	void close() throws IOException, DeviceNotConnectedException, FiscalTokenException;

	void authorize(Authorizible authorizible) throws IOException, DeviceNotConnectedException, FiscalTokenException, IncorrectPinException, IllegalMesssageException;

	boolean isOpened();

	boolean isAuthorized();

	/**
	 * Immutable role and PIN pair handed to authorize.
	 */
	public final static class Authorizible {

		private final int role;
		private final String pinCode;

		public Authorizible(int role, String pinCode) {
			this.role = role;
			this.pinCode = pinCode;
		}

		public int getRole() {
			return role;
		}

		public String getPinCode() {
			return pinCode;
		}

	}

}

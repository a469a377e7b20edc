package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

/**
 * Sends one packet and returns the reply bytes.
 */
public interface IPacketSender<P extends IPacket> {

    /**
     * One call sends one packet and gives back the raw reply bytes for the caller to parse.
     */
    byte[] send(P packet) throws IOException, DeviceNotConnectedException, FiscalTokenException;
}

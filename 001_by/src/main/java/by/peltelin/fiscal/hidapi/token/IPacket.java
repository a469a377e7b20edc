package by.peltelin.fiscal.hidapi.token;

/**
 * Marker for anything a packet sender can send.
 */
public interface IPacket {
}

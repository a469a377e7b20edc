/*
 * Read-only registration state of a token, with organization details and certificate bytes.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface TokenRegistrationInfo {
    boolean isRegistered();
    String  getOrganizationName();
    String  getDeviceId();
    String  getUnp();
    byte[]  getCertificate();
}

/*
 * Read-only view of a token certificate: its raw bytes, subject and extension fields, and validity
 * dates.
 */
package by.peltelin.fiscal.hidapi.token;

import java.util.Date;

public interface IHidFiscalTokenInfo {

	byte[] getCertificate();

	String getDeviceId();

	String getOrganizationName();

	String getUnp();

	String getSerialNumber();

	Date getNotBefore();

	Date getNotAfter();

}

/*
 * Reads a token certificate once, at construction, and keeps the fields callers need. The JDK
 * certificate factory parses the bytes. Its DER re-encoding is then walked with the ASN.1 classes
 * to reach the subject, and two extensions are read through the JDK extension lookup. There are no
 * setters, so an instance is fixed once createFrom returns, and certificate errors reach the
 * caller as an IOException.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.asn1.ASN1InputStream;
import by.peltelin.fiscal.asn1.ASN1ObjectIdentifier;
import by.peltelin.fiscal.asn1.ASN1Primitive;
import by.peltelin.fiscal.asn1.ASN1Sequence;
import by.peltelin.fiscal.asn1.ASN1String;
import by.peltelin.fiscal.asn1.DEROctetString;
import by.peltelin.fiscal.asn1.x500.RDN;
import by.peltelin.fiscal.cert.TBSCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class HidFiscalTokenInfo implements IHidFiscalTokenInfo {

	private static final String OID_DEVICEID = "1.3.6.1.4.1.12656.106.201.4";
	private static final String OID_UNP = "1.3.6.1.4.1.12656.106.201.8";

	/**
	 * Subject attribute types looked up by getValue: the standard X.500 organization name and
	 * common name.
	 */
	private static final ASN1ObjectIdentifier ORGANIZATION_OID = (new ASN1ObjectIdentifier("2.5.4.10")).intern();
	private static final ASN1ObjectIdentifier CN = (new ASN1ObjectIdentifier("2.5.4.3")).intern();

	private byte[] certificateBlob;

	private String organizationName;
	private String unp;
	private String deviceid;
	private String serialNumber;

	private Date notBefore;
	private Date notAfter;

	public static HidFiscalTokenInfo createFrom(byte[] data) throws IOException {
		return new HidFiscalTokenInfo(data);
	}

	private HidFiscalTokenInfo(byte[] data) throws IOException {
		try {
			init(data);
		} catch (CertificateException e) {
			throw new IOException("Can't read token info attributes", e);
		}
	}

	private void init(byte[] data) throws CertificateException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
		ASN1Sequence seq = ASN1Sequence.getInstance(certificate.getEncoded());
		// An X.509 Certificate is a SEQUENCE of tbsCertificate, signatureAlgorithm and
		// signatureValue, so any other element count is rejected before element 0 is read as the
		// TBS part.
		if (seq.size() != 3) {
			throw new CertificateException("Invalid certificate content");
		}
		TBSCertificate tbs = TBSCertificate.getInstance(seq.getObjectAt(0));
		organizationName = getValue(tbs, ORGANIZATION_OID);
		// deviceid comes from the subject common name, while serialNumber below comes from the
		// extension under OID_DEVICEID.
		deviceid = getValue(tbs, CN);

		unp = getExtensionValue(certificate, OID_UNP);
		serialNumber = getExtensionValue(certificate, OID_DEVICEID);

		notBefore = certificate.getNotBefore();
		notAfter = certificate.getNotAfter();

		// The caller's array is kept without a copy, and getCertificate returns that same
		// reference.
		certificateBlob = data;
	}

	/**
	 * Takes the first RDN with the given type and the text of its first value, so a subject of
	 * O=Shop, CN=42 with the organization type gives "Shop". A missing attribute gives "", unlike
	 * getExtensionValue, which gives null.
	 */
	private String getValue(TBSCertificate tbs, ASN1ObjectIdentifier oid) {
		String value = null;
		RDN[] rdNs = tbs.getSubject().getRDNs(oid);
		if (rdNs != null && rdNs.length > 0) {
			value = rdNs[0].getFirst().getValue().toString();
		}
		return value != null ? value : "";
	}

	public byte[] getCertificate() {
		return certificateBlob;
	}

	public String getDeviceId() {
		return deviceid;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public String getUnp() {
		return unp;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	/**
	 * X509Certificate.getExtensionValue wraps the value in a DER OCTET STRING, so the code decodes
	 * twice: first the outer octet string, then its octets as an ASN.1 string. The result is null
	 * if the extension is absent or either layer has another type.
	 */
	private String getExtensionValue(X509Certificate cert, String oid) throws IOException {
		String decoded = null;
		byte[] extensionValue = cert.getExtensionValue(oid);
		if (extensionValue != null) {
			ASN1Primitive derObject = toDERObject(extensionValue);
			if (derObject instanceof DEROctetString) {
				DEROctetString derOctetString = (DEROctetString) derObject;
				derObject = toDERObject(derOctetString.getOctets());
				if (derObject instanceof ASN1String) {
					ASN1String s = (ASN1String) derObject;
					decoded = s.getString();
				}
			}
		}
		return decoded;
	}

	/**
	 * Decodes only the first ASN.1 object, and the stream is closed even when decoding throws.
	 */
	private ASN1Primitive toDERObject(byte[] data) throws IOException {
		ASN1InputStream asnInputStream = new ASN1InputStream(new ByteArrayInputStream(data));
		try {
			return asnInputStream.readObject();
		} finally {
			asnInputStream.close();
		}
	}

}

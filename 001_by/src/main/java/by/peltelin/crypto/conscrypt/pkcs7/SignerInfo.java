/*
 * Wraps a native PKCS#7 signer-info handle held in pkcs7SICtx. The package constructor adopts a
 * handle read from a parsed block, and the public constructor creates and fills a new one for
 * signing. For signing, the certificate, key and digest are converted to native form and bound to
 * the handle, and only then are the signed and unsigned attribute lists copied into it. Getters
 * for signing time, content type, issuer, serial and key identifier read straight from the handle.
 * verify picks the attached or detached path from the block and the data argument. Only the public
 * constructor registers a finalizer, so only handles this class allocates are freed by it.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLBIOInputStream;
import by.peltelin.crypto.conscrypt.OpenSSLKey;
import by.peltelin.crypto.conscrypt.OpenSSLKeyHolder;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateHolder;
import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;
import by.peltelin.crypto.conscrypt.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SignerInfo implements OpenSSLContext {
	/**
	 * For a parsed signer info this holds only the message-digest and content-type entries found
	 * natively; for a built one it is the caller's list as passed.
	 */
	private List<PKCS9Attribute> signedAttributes;
	private List<PKCS9Attribute> attributes;
	private AlgorithmId digestAlgorithmId;
	private OpenSSLKey privateKey;
	private OpenSSLX509CertificateHolder issuerCert;
	boolean need_del;
	/**
	 * Native handle; zero means none, and the package constructor then loads nothing.
	 */
	private transient long pkcs7SICtx;
	/**
	 * Supplied by the builder and returned by getDigest; it stays null for parsed signer infos
	 * because only the public constructor sets it.
	 */
	byte[] prehashedDigest;

	/**
	 * Wraps an existing native signer info and loads its signed attributes.
	 */
	SignerInfo(long signerinfoRef) {
		pkcs7SICtx = signerinfoRef;

		// A zero reference skips attribute loading, which leaves signedAttributes null.
		if (signerinfoRef != 0) {
			loadSignedAttributes();
			dummyTouch();
		}
	}

	/**
	 * Rebuilds signedAttributes from the native handle but checks only message digest and content
	 * type. Each one present is wrapped, with attribute type 4 or 6 respectively, around its
	 * native reference, so other signed attributes such as signing time never appear in the list.
	 */
	public void loadSignedAttributes() {
		signedAttributes = new ArrayList<>();
		long mdattr = NativeCrypto.PKCS7_get_signed_attribute(pkcs7SICtx, PKCS9Attribute.MESSAGE_DIGEST_OID.getNid());

		if (mdattr != 0) {
			signedAttributes.add(
				new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID,
				4,
				mdattr));
		}

		long ctattr = NativeCrypto.PKCS7_get_signed_attribute(pkcs7SICtx, PKCS9Attribute.CONTENT_TYPE_OID.getNid());

		if (ctattr != 0) {
			signedAttributes.add(
				new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID,
				6,
				ctattr));
		}
	}

	public SignerInfo(X509Certificate issuerCert,
		PrivateKey privateKey,
		AlgorithmId digestAlgorithmId,
		List<PKCS9Attribute> signedAttributes,
		List<PKCS9Attribute> attributes,
		byte[] prehashedDigest) throws CertificateEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		// The certificate holder and native key must exist before the native set call below reads
		// their contexts; the handle is still zero here, so setIssuerCert only stores the holder.
		setIssuerCert(issuerCert);
		setPrivateKey(privateKey);
		setDigestAlgorithmId(digestAlgorithmId);
		this.prehashedDigest = prehashedDigest;

		// The finalizer is registered right after allocation, so the handle is still freed if a
		// later step throws.
		pkcs7SICtx = NativeCrypto.PKCS7_SIGNER_INFO_new();
		new MyResourceFinalizer(this);

		long evpMd = NativeCrypto.EVP_get_digestbynid(digestAlgorithmId.getOID().getNid());

		// A zero digest handle means the NID of the OID has no native digest, and this is reported
		// as NoSuchAlgorithmException.
		if (evpMd == 0) {
			throw new NoSuchAlgorithmException("Can not find message digest " + digestAlgorithmId);
		}

		NativeCrypto.PKCS7_SIGNER_INFO_set(pkcs7SICtx, this.issuerCert.getContext(), this.privateKey.getNativeRef().getNativeRef(), evpMd);
		// The key and certificate are touched after the native call so that neither can be
		// finalized while it runs.
		this.privateKey.getNativeRef().dummyTouch();
		this.issuerCert.dummyTouch();
		// Both lists are pushed into the handle one entry at a time; a null list would throw
		// NullPointerException here.
		setSignedAttributes(signedAttributes);
		setAttribues(attributes);

		dummyTouch();
	}

	/**
	 * Static so the finalizer can free a raw handle without the SignerInfo; a zero handle is
	 * ignored.
	 */
	private static void free(final long context) throws Throwable {
		if (context != 0) {
			NativeCrypto.PKCS7_SIGNER_INFO_free(context);
		}
	}

	public X509Certificate getIssuerCert() {
		return issuerCert;
	}

	private void setDigestAlgorithmId(AlgorithmId digestAlgorithmId) {
		this.digestAlgorithmId = digestAlgorithmId;
	}

	/**
	 * Returns null unless the signing-time attribute exists, has ASN.1 type code 23 and yields a
	 * time. The time is read into a UTC Calendar, so the resulting Date does not depend on the
	 * local zone.
	 */
	public Date getSigningTime() {
		Date date = null;
		long attribute = NativeCrypto.PKCS7_get_signed_attribute(pkcs7SICtx, PKCS9Attribute.SIGNING_TIME_OID.getNid());

		if ((attribute != 0) && (NativeCrypto.ASN1_TYPE_get(attribute) == 23)) {
			long asn1Time = NativeCrypto.ASN1_TYPE_get_ASN1_UTCTIME(attribute);

			if (asn1Time != 0) {
				Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				NativeCrypto.ASN1_TIME_to_Calendar(asn1Time, time);
				date = time.getTime();
			}
		}

		dummyTouch();
		return date;
	}

	/**
	 * Requires type code 6, converts the object to a NID and maps it through
	 * PKCS7ContentType.getByNid; it returns null when the attribute is absent or has another type.
	 */
	public PKCS7ContentType getContentType() {
		PKCS7ContentType type = null;
		long attribute = NativeCrypto.PKCS7_get_signed_attribute(pkcs7SICtx, PKCS9Attribute.CONTENT_TYPE_OID.getNid());

		if ((attribute != 0) && (NativeCrypto.ASN1_TYPE_get(attribute) == 6)) {
			long asn1Obj = NativeCrypto.ASN1_TYPE_get_ASN1_OBJECT(attribute);
			type = PKCS7ContentType.getByNid(NativeCrypto.OBJ_obj2nid(asn1Obj));
		}

		dummyTouch();
		return type;
	}

	public List<PKCS9Attribute> getSignedAttributes() {
		return signedAttributes;
	}

	public List<PKCS9Attribute> getAttributes() {
		return attributes;
	}

	public AlgorithmId getDigestAlgorithmId() {
		return digestAlgorithmId;
	}

	public byte[] getDigest() {
		return prehashedDigest;
	}

	/**
	 * The certificate set lives in the block, so the lookup is delegated to it.
	 */
	public X509Certificate getCertificate(PKCS7 block) {
		return block.getCertificate(this);
	}

	/**
	 * Issuer, serial and subject key identifier are byte arrays produced natively from the handle,
	 * each followed by dummyTouch to keep this object alive across the call.
	 */
	public byte[] getSubjectKeyIdentifier() {
		byte[] value = NativeCrypto.PKCS7_skid_from_signer_info(pkcs7SICtx);

		dummyTouch();
		return value;
	}

	@Override
	public long getContext() {
		return pkcs7SICtx;
	}

	public byte[] getIssuer() {
		byte[] value = NativeCrypto.PKCS7_issuer_from_signer_info(pkcs7SICtx);

		dummyTouch();
		return value;
	}

	public byte[] getSerialNumber() {
		byte[] value = NativeCrypto.PKCS7_serial_from_signer_info(pkcs7SICtx);

		dummyTouch();
		return value;
	}

	/**
	 * Also callable after construction. When a handle exists, the native signer identifier is
	 * rewritten from the new certificate.
	 */
	public void setIssuerCert(X509Certificate issuerCert) throws CertificateEncodingException {
		this.issuerCert = new OpenSSLX509CertificateHolder(issuerCert);

		if (pkcs7SICtx != 0) {
			NativeCrypto.PKCS7_SIGNER_INFO_set_signer_identifier(pkcs7SICtx, this.issuerCert.getContext());
		}

		this.issuerCert.dummyTouch();
	}

	/**
	 * A key already backed by OpenSSL reuses its native key; any other key is converted, which may
	 * throw InvalidKeyException.
	 */
	private void setPrivateKey(PrivateKey privateKey) throws InvalidKeyException {
		if (privateKey instanceof OpenSSLKeyHolder) {
			this.privateKey = ((OpenSSLKeyHolder) privateKey).getOpenSSLKey();
		} else {
			this.privateKey = OpenSSLKey.fromPrivateKey(privateKey);
		}
	}

	private void setSignedAttributes(List<PKCS9Attribute> signedAttributes) {
		this.signedAttributes = signedAttributes;

		for (PKCS9Attribute attr : signedAttributes) {
			// Нужно преобразовать OID, чтоб было, что вставлять в нативную функцию
			NativeCrypto.PKCS7_add_signed_attribute(pkcs7SICtx, attr.getOid().getNid(), attr.getAttributeType(), attr.getDataRef());
		}

		dummyTouch();
	}

	private void setAttribues(List<PKCS9Attribute> attributes) {
		this.attributes = attributes;

		for (PKCS9Attribute attr : attributes) {
			NativeCrypto.PKCS7_add_attribute(pkcs7SICtx, attr.getOid().getNid(), attr.getAttributeType(), attr.getDataRef());
		}

		dummyTouch();
	}

	/**
	 * PKCS7_dataInit with a zero BIO reads the block's own embedded content. Only a native result
	 * of exactly 1 returns this; any other result returns null. The BIO chain is freed in finally
	 * whenever one was created.
	 */
	private SignerInfo verifyAttached(PKCS7 block) {
		long bioRef = 0;

		try {
			OpenSSLX509CertificateHolder openSslCert = OpenSSLX509CertificateHolder.getCertificateHolder(getCertificate(block));
			bioRef = NativeCrypto.PKCS7_dataInit(block.getPKCS7Context(), 0);
			int ret = NativeCrypto.PKCS7_signatureVerify(bioRef, block.getPKCS7Context(), pkcs7SICtx, openSslCert.getContext());

			openSslCert.dummyTouch();
			block.getPKCS7Context().dummyTouch();
			dummyTouch();
			return ret == 1 ? this : null;
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException("Can not parse certificate from passed PKCS7", e);
		} finally {
			if (bioRef != 0) {
				NativeCrypto.BIO_free_all(bioRef);
			}
		}
	}

	/**
	 * The external bytes are streamed through a BIO into PKCS7_dataInit, so the digest is computed
	 * over them. A certificate already in OpenSSL form is used directly and any other is
	 * converted. A certificate encoding failure yields null rather than an exception.
	 */
	private SignerInfo verifyDetached(PKCS7 block, byte[] data) throws PKCS7Exception {
		long bioRef = 0;
		OpenSSLBIOInputStream bioIS = null;

		try {
			bioIS = new OpenSSLBIOInputStream(new ByteArrayInputStream(data), true);
			bioRef = NativeCrypto.PKCS7_dataInit(block.getPKCS7Context(), bioIS.getBioContext());

			X509Certificate cert = getCertificate(block);
			OpenSSLX509CertificateHolder openSslCert;

			if (cert instanceof OpenSSLX509CertificateHolder) {
				openSslCert = (OpenSSLX509CertificateHolder) cert;
			} else {
				openSslCert = new OpenSSLX509CertificateHolder(cert);
			}

			int ret = NativeCrypto.PKCS7_signatureVerify(bioRef, block.getPKCS7Context(), pkcs7SICtx, openSslCert.getContext());

			openSslCert.dummyTouch();

			block.getPKCS7Context().dummyTouch();
			dummyTouch();
			return ret == 1 ? this : null;
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				bioIS.close();
				NativeCrypto.BIO_free_all(bioRef);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Mirrors the attached path but calls the native variant that checks the signature without
	 * comparing the content hash. A certificate whose version reads 999 returns null whatever the
	 * native result.
	 */
	SignerInfo verifyWithoutHashComparing(PKCS7 block) {
		long bioRef = 0;

		try {
			OpenSSLX509CertificateHolder openSslCert = OpenSSLX509CertificateHolder.getCertificateHolder(getCertificate(block));
			bioRef = NativeCrypto.PKCS7_dataInit(block.getPKCS7Context(), 0);
			int ret = NativeCrypto.PKCS7_signatureVerifyWithoutHashComparing(bioRef, block.getPKCS7Context(), pkcs7SICtx, openSslCert.getContext());

			openSslCert.dummyTouch();
			block.getPKCS7Context().dummyTouch();
			dummyTouch();

			int version = openSslCert.getVersion();

			if (version == 999) {
				return null;
			}

			return ret == 1 ? this : null;
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException("Can not parse certificate from passed PKCS7", e);
		} finally {
			NativeCrypto.BIO_free_all(bioRef);
		}
	}

	/**
	 * Detached blocks need data and attached blocks must have none; a mismatch throws before any
	 * native call. For example, verify(detachedBlock, null) throws IllegalArgumentException. The
	 * method returns this on success and null on failure.
	 */
	SignerInfo verify(PKCS7 block, byte[] data) throws PKCS7Exception, SignatureException {
		if (block.isDetached() && data == null) {
			throw new IllegalArgumentException("No data to verify signature. Data can not be null with detached sign");
		} else if (!block.isDetached() && data != null) {
			throw new IllegalArgumentException("Two sets of data. Data should be null with attached sign");
		} else if (data == null) {
			return verifyAttached(block);
		} else {
			return verifyDetached(block, data);
		}
	}

	/**
	 * Shortcut for attached blocks; on a detached block it throws because data is null.
	 */
	SignerInfo verify(PKCS7 block) throws PKCS7Exception, SignatureException {
		return verify(block, null);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality rest only on the native handle, so two wrappers of the same signer
		// info are equal. The handle is folded the way Long.hashCode does, giving 31 plus that
		// value.
		result = prime * result + (int) (pkcs7SICtx ^ (pkcs7SICtx >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		SignerInfo other = (SignerInfo) obj;

		return pkcs7SICtx == other.pkcs7SICtx;
	}

	// Костыль для предотвращения уничтожения сборщиком мусора
	void dummyTouch() {
		// Passing the handle through a native call and storing the result keeps this object
		// reachable up to this point; callers place it after their last native use.
		pkcs7SICtx = NativeCrypto.DUMMY_touch(pkcs7SICtx);
	}

	/**
	 * Ties the native free to the collection of a SignerInfo; resourceFree receives only the raw
	 * handle.
	 */
	private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {
		public MyResourceFinalizer(SignerInfo referent) {
			super(referent);
		}

		@Override
		public void resourceFree(final long context) throws Throwable {
			SignerInfo.free(context);
		}
	}
}

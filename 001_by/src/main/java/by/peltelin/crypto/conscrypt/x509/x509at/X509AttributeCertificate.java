/*
 * Wraps a native attribute-certificate handle kept as a long and exposes parsing from DER or PEM
 * streams, field accessors, signature checks, validity checks and a small DER walker that pulls
 * out attribute values. Nearly every accessor passes mContext to a NativeCrypto call and then
 * calls dummyTouch before returning. Ownership is set at construction: an owning instance
 * registers a finalizer, and close frees the handle, sets mContext to 0 and clears that finalizer.
 */
package by.peltelin.crypto.conscrypt.x509.x509at;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLBIOInputStream;
import by.peltelin.crypto.conscrypt.OpenSSLKey;
import by.peltelin.crypto.conscrypt.OpenSSLKeyHolder;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateFactory;
import by.peltelin.crypto.conscrypt.Platform;
import by.peltelin.crypto.conscrypt.ref.OpenSSLContext;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceFinalizer;
import by.peltelin.crypto.conscrypt.ref.OpenSSLNativeResourceReaper;
import by.peltelin.crypto.conscrypt.x500.AvX500Principal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

public class X509AttributeCertificate implements OpenSSLContext, AutoCloseable {

	/**
	 * Native handle used by every accessor; set to 0 by close, and reassigned by dummyTouch.
	 */
	private transient long mContext;

	/**
	 * Cached result of hashCode; null until the first call.
	 */
	private transient Integer mHashCode;

	/**
	 * Null when the instance was built with needDelete false, so close has no finalizer to clear.
	 */
	private MyResourceFinalizer fin;

	/**
	 * The instance takes ownership of the handle.
	 */
	public X509AttributeCertificate(long ctx) {
		this(ctx, true);
	}

	/**
	 * With needDelete false no finalizer is registered, so the handle is freed only if close is
	 * called.
	 */
	public X509AttributeCertificate(long ctx, boolean needDelete) {
		OpenSSLNativeResourceReaper.reap();
		mContext = ctx;
		if (needDelete) {
			fin = new MyResourceFinalizer(this);
		}

	}

	/**
	 * Shared by close and the finalizer; a zero handle is skipped, so closing twice only frees
	 * once.
	 */
	private static void free(long context) {
		if (context != 0L) {
			NativeCrypto.X509AT_free(context);
		}
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return NativeCrypto.i2d_X509AT(mContext);
	}

	public byte[] getAttributeDER(String oid) {
		return NativeCrypto.X509AT_get_attr_oid(mContext, oid);
	}

	/**
	 * Returns null when the native parser yields a zero handle; any exception is wrapped in
	 * ParsingException, and the BIO is released on every path.
	 */
	public static X509AttributeCertificate fromX509DerInputStream(InputStream is)
			throws OpenSSLX509CertificateFactory.ParsingException {
		OpenSSLBIOInputStream bis = new OpenSSLBIOInputStream(is, true);
		try {
			long certCtx = NativeCrypto.d2i_X509AT_bio(bis.getBioContext());
			if (certCtx == 0) {
				return null;
			}
			return new X509AttributeCertificate(certCtx);
		} catch (Exception e) {
			throw new OpenSSLX509CertificateFactory.ParsingException(e);
		} finally {
			bis.release();
		}
	}

	/**
	 * PEM counterpart of fromX509DerInputStream, with the same null, exception and release rules.
	 */
	public static X509AttributeCertificate fromX509PemInputStream(InputStream is)
			throws OpenSSLX509CertificateFactory.ParsingException {
		OpenSSLBIOInputStream bis = new OpenSSLBIOInputStream(is, true);
		try {
			long certCtx = NativeCrypto.PEM_read_bio_X509AT(bis.getBioContext());
			if (certCtx == 0) {
				return null;
			}
			return new X509AttributeCertificate(certCtx);
		} catch (Exception e) {
			throw new OpenSSLX509CertificateFactory.ParsingException(e);
		} finally {
			bis.release();
		}
	}

	/**
	 * Walks the Attribute DER as SEQUENCE, then OBJECT IDENTIFIER, then SET, and returns the SET's
	 * content bytes. Example: 30 0B 06 03 a b c 31 04 1E 02 00 41 enters the sequence (cur=2),
	 * skips the 3 OID bytes (cur=7), reads the SET header (cur=9) and returns 1E 02 00 41. Returns
	 * null when the attribute is absent or a parsed element has length 0.
	 */
	private byte[] getFirstAttributeValue_int(String oid) throws CertificateException {
		byte[] derEncoded = getAttributeDER(oid);
		if (derEncoded == null) {
			return null;
		}
		int SEQ_TAG = 0x30;
		int SET_TAG = 0x31;
		int OBJ_TAG = 0x6;

		int cur = 0;
		boolean need_save = false;
		int cur_tag = SEQ_TAG;
		boolean need_skip = false;
		// Each pass needs at least a tag byte and a length byte left.
		while (derEncoded.length > cur + 1) {
			int len = 0;
			if (derEncoded[cur] != cur_tag) {
				throw new CertificateException("Error parse der encoded Attribute: expectd "
						+ cur_tag + " recieved " + derEncoded[cur]);
			}
			cur++;
			if ((derEncoded[cur] & 0x80) == 0) {
				len = derEncoded[cur];
				cur++;
			} else {
				// Long form: the low 7 bits give the count of big-endian length bytes, so 82 01 00
				// means 256.
				int len_of_len = (derEncoded[cur] & 0xFF) ^ 0x80;
				cur++;
				int i = 0;
				while (i < len_of_len) {
					if (derEncoded.length <= cur) {
						throw new CertificateException("Error parse der encoded Attribute");
					}
					len *= 256;
					len += derEncoded[cur] & 0xFF;
					i++;
					cur++;
				}
			}
			// The declared content must fit inside the buffer.
			if (cur + len > derEncoded.length) {
				throw new CertificateException("Error parse der encoded Attribute");
			}
			if (need_save) {
				byte[] res = new byte[len];
				System.arraycopy(derEncoded, cur, res, 0, res.length);
				return res;
			}
			// Only the OID content is skipped; the SEQUENCE is entered, so the next tag read is
			// its first child.
			if (need_skip) {
				cur += len;
			}
			// Advance the expected tag: SEQUENCE to OID, then OID to SET, after which the next
			// pass copies and returns.
			if (cur_tag == SEQ_TAG) {
				cur_tag = OBJ_TAG;
				need_skip = true;
			} else {
				if (cur_tag == OBJ_TAG) {
					cur_tag = SET_TAG;
					need_save = true;
				}
			}
			// A zero-length element ends the walk, e.g. an empty SEQUENCE 30 00 gives null.
			if (len == 0) {
				return null;
			}
		}
		// Reached when the bytes run out before the SET is copied.
		throw new CertificateException("Error parse der encoded Attribute");
	}

	/**
	 * Decodes the first value as a BMPString; any other tag throws. With the example bytes 1E 02
	 * 00 41 it reads length 2 and decodes 00 41 as "A", since Java's UTF-16 decoder assumes
	 * big-endian without a byte-order mark.
	 */
	public String getFirstAttributeValueAsString(String oid)
			throws CertificateException, UnsupportedEncodingException {
		byte[] derEncoded = getFirstAttributeValue_int(oid);
		if (derEncoded == null) {
			return null;
		}
		// A value shorter than a tag and length byte gives null rather than an error.
		if (derEncoded.length < 2) {
			return null;
		}
		int BMP_TAG = 0x1E; // BMPString
		int cur = 0;
		int len = 0;
		if (derEncoded[cur] != BMP_TAG) {
			throw new CertificateException("Only BMPString supported");
		}
		cur++;
		if ((derEncoded[cur] & 0x80) == 0) {
			len = derEncoded[cur];
			cur++;
		} else {
			int len_of_len = (derEncoded[cur] & 0xFF) ^ 0x80;
			cur++;
			int i = 0;
			while (i < len_of_len) {
				if (derEncoded.length <= cur) {
					throw new CertificateException("Error parse der encoded Attribute");
				}
				len *= 256;
				len += derEncoded[cur] & 0xFF;
				i++;
				cur++;
			}

		}
		if (cur + len > derEncoded.length) {
			throw new CertificateException("Error parse der encoded Attribute");
		}
		byte[] res = new byte[len];
		System.arraycopy(derEncoded, cur, res, 0, res.length);
		String result = new String(res, "UTF-16");
		return result;
	}

	/**
	 * Native verification path; runtime exceptions from the native call become
	 * CertificateException.
	 */
	private void verifyOpenSSL(OpenSSLKey pkey)
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		try {
			NativeCrypto.X509AT_verify(mContext, pkey.getNativeRef());
			pkey.getNativeRef().dummyTouch();
			dummyTouch();
		} catch (RuntimeException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * Falls back to the raw OID when no algorithm name is known for it.
	 */
	public String getSigAlgName() {
		String oid = getSigAlgOID();
		String algName = Platform.oidToAlgorithmName(oid);
		if (algName != null) {
			return algName;
		}
		return oid;
	}

	public BigInteger getSerialNumber() {
		byte[] serial = NativeCrypto.X509AT_get_serialNumber(mContext);
		dummyTouch();
		// BigInteger(byte[]) reads the bytes as big-endian two's complement.
		return new BigInteger(serial);
	}

	public Principal getIssuerDN() {
		byte[] issuer = NativeCrypto.X509AT_get_issuer_name(mContext);
		dummyTouch();
		if (issuer == null) {
			return null;
		}
		return new X500Principal(issuer);
	}

	/**
	 * Unlike getIssuerDN, the bytes go through AvX500Principal and its getReversedName result is
	 * used, so the two methods may return different principals.
	 */
	public X500Principal getIssuerX500Principal() {
		byte[] issuer = NativeCrypto.X509AT_get_issuer_name(mContext);
		dummyTouch();
		if (issuer == null) {
			return null;
		}
		AvX500Principal parser = new AvX500Principal(issuer);
		return new X500Principal(parser.getReversedName());
	}

	public String getSigAlgOID() {
		String sigAlg = NativeCrypto.get_X509_sig_alg_oid(mContext);
		dummyTouch();
		return sigAlg;
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		byte[] tbs = NativeCrypto.get_X509AT_cert_info_enc(mContext);
		dummyTouch();
		return tbs;
	}

	public byte[] getSignature() {
		byte[] sign = NativeCrypto.get_X509AT_signature(mContext);
		dummyTouch();
		return sign;
	}

	public byte[] getExtensionValue(String oid) {
		byte[] result = NativeCrypto.X509AT_get_ext_oid(mContext, oid);
		dummyTouch();
		return result;
	}

	/**
	 * JCA path: signs over the TBS bytes with the algorithm named by getSigAlgName; a null
	 * provider uses the default lookup, and a false result becomes SignatureException.
	 */
	private void verifyInternal(PublicKey key, String sigProvider)
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		Signature sig;
		if (sigProvider == null) {
			sig = Signature.getInstance(getSigAlgName());
		} else {
			sig = Signature.getInstance(getSigAlgName(), sigProvider);
		}
		sig.initVerify(key);
		sig.update(getTBSCertificate());
		if (!sig.verify(getSignature())) {
			throw new SignatureException("signature did not verify");
		}
	}

	/**
	 * Keys backed by a native key use the native verifier; all others go through
	 * java.security.Signature.
	 */
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		if (key instanceof OpenSSLKeyHolder) {
			OpenSSLKey pkey = ((OpenSSLKeyHolder) key).getOpenSSLKey();
			verifyOpenSSL(pkey);
		} else {
			verifyInternal(key, null);
		}
	}

	@Override
	public long getContext() {
		return mContext;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	/**
	 * Both bounds are inclusive: a date equal to notBefore or notAfter passes.
	 */
	public void checkValidity(Date date)
			throws CertificateExpiredException, CertificateNotYetValidException {
		if (getNotBefore().compareTo(date) > 0) {
			throw new CertificateNotYetValidException("Attribute Certificate not valid until "
					+ getNotBefore().toString() + " (compared to " + date.toString() + ")");
		}
		if (getNotAfter().compareTo(date) < 0) {
			throw new CertificateExpiredException("Attribute Certificate expired at "
					+ getNotAfter().toString() + " (compared to " + date.toString() + ")");
		}
	}

	public Date getNotBefore() {
		// Milliseconds are cleared because getInstance starts from the current time, whose
		// milliseconds could otherwise remain in the result.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.MILLISECOND, 0);
		NativeCrypto.ASN1_GENERALIZEDTIME_to_Calendar(
				NativeCrypto.X509AT_get_notBefore(mContext), calendar);

		dummyTouch();
		return calendar.getTime();
	}

	public Date getNotAfter() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.MILLISECOND, 0);
		NativeCrypto.ASN1_GENERALIZEDTIME_to_Calendar(
				NativeCrypto.X509AT_get_notAfter(mContext), calendar);
		dummyTouch();
		return calendar.getTime();
	}

	/**
	 * Prints into an in-memory BIO; the BIO is freed even if printing throws, and the bytes are
	 * decoded with the platform default charset.
	 */
	@Override
	public String toString() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		long bioCtx = NativeCrypto.create_BIO_OutputStream(os);
		try {
			NativeCrypto.X509AT_print_ex(bioCtx, mContext, 0, 0);
			dummyTouch();
			return os.toString();
		} finally {
			NativeCrypto.BIO_free_all(bioCtx);
		}
	}

	/**
	 * Equality is the native comparison result; objects of other types fall back to Object
	 * identity.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof X509AttributeCertificate) {
			X509AttributeCertificate o = (X509AttributeCertificate) other;
			boolean b = NativeCrypto.X509AT_cmp(mContext, o.mContext) == 0;
			this.dummyTouch();
			return b;
		}
		return super.equals(other);
	}

	/**
	 * Computed once from the encoding and cached; an encoding failure hashes as 0.
	 */
	@Override
	public int hashCode() {
		Integer mHashCode = this.mHashCode;
		if (mHashCode != null) {
			return mHashCode;
		}
		int h;
		try {
			h = Arrays.hashCode(getEncoded());
		} catch (CertificateEncodingException e) {
			h = 0;
		}
		dummyTouch();
		return this.mHashCode = h;
	}

	/**
	 * Frees the handle, zeroes mContext so later calls see 0, then clears the finalizer registered
	 * by the constructor.
	 */
	@Override
	public void close() throws Exception {
		free(mContext);
		mContext = 0;
		if (fin != null) {
			fin.clearFinalizer();
		}
	}

	/**
	 * Replaces mContext with the value returned by DUMMY_touch.
	 */
	public void dummyTouch() {
		mContext = NativeCrypto.DUMMY_touch(mContext);
	}

	/**
	 * Finalizer for owning instances; resourceFree frees the given handle through the same
	 * zero-guarded free as close.
	 */
	private static class MyResourceFinalizer extends OpenSSLNativeResourceFinalizer {

		public MyResourceFinalizer(X509AttributeCertificate referent) {
			super(referent);
		}

		@Override
		public void resourceFree(long context) throws Throwable {
			X509AttributeCertificate.free(context);
		}

	}
}

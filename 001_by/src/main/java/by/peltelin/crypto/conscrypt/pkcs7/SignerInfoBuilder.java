/*
 * Collects signing inputs through chainable setters and turns them into a SignerInfo in build.
 * Signing time and content type become PKCS9 attributes that are appended to the signed list as
 * soon as they are set, so calling either setter twice adds two entries. Both attribute lists are
 * handed to the SignerInfo as the same objects. build checks digest algorithm, certificate and key
 * in that order and throws BuilderException for the first one missing; the digest and attributes
 * are optional.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.x509.AlgorithmId;
import by.peltelin.crypto.conscrypt.x509.AlgotithmAliase;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Constructs SignerInfo instances for generating a digital signature
 */
public class SignerInfoBuilder {
	private Date signingTime;
	private PrivateKey privateKey;
	private X509Certificate signerCertificate;
	private AlgorithmId digestAlgorithm;
	private PKCS7ContentType contentType;
	private byte[] prehashedDigest;
	/**
	 * Both lists start empty and are only appended to, so they are never null when SignerInfo
	 * iterates them.
	 */
	private List<PKCS9Attribute> signedAttributes = new ArrayList<>();
	private List<PKCS9Attribute> attributes = new ArrayList<>();

	private SignerInfoBuilder() {
	}

	public static SignerInfoBuilder newBuilder() {
		return new SignerInfoBuilder();
	}

	public SignerInfoBuilder withCredentials(PrivateKey privateKey, X509Certificate signerCertificate) {
		withPrivateKey(privateKey);
		withCertificate(signerCertificate);
		return this;
	}

	public SignerInfoBuilder withCertificate(X509Certificate signerCertificate) {
		this.signerCertificate = signerCertificate;
		return this;
	}

	public SignerInfoBuilder withPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
		return this;
	}

	public SignerInfoBuilder withDigestAlgorithm(AlgorithmId algorithm) {
		digestAlgorithm = algorithm;
		return this;
	}

	public SignerInfoBuilder withDigestAlgorithm(String algorithmName) throws NoSuchAlgorithmException {
		// The name is resolved through AlgotithmAliase.aliaseToName before AlgorithmId.get looks
		// it up.
		return withDigestAlgorithm(AlgorithmId.get(AlgotithmAliase.aliaseToName(algorithmName)));
	}

	public SignerInfoBuilder withDigest(byte[] md) throws NoSuchAlgorithmException {
		// Stored as given and returned unchanged by SignerInfo.getDigest; it is not checked
		// against the digest algorithm.
		prehashedDigest = md;

		return this;
	}

	public SignerInfoBuilder withCurrentSigningTime() {
		// Uses the clock at call time, not at build time.
		return withSigningTime(new Date());
	}

	public SignerInfoBuilder withSigningTime(Date time) {
		signingTime = time;
		// The signingTime field only feeds the getter; the attribute added here is what reaches
		// the SignerInfo.
		signedAttributes.add(PKCS9AttributeBuilder.buildSigningTime(time));
		return this;
	}

	public SignerInfoBuilder withContentType(PKCS7ContentType contentType) {
		this.contentType = contentType;
		signedAttributes.add(PKCS9AttributeBuilder.buildContentType(contentType));
		return this;
	}

	public SignerInfoBuilder withSignedAttributes(List<PKCS9Attribute> signedAttributes) {
		// Appends rather than replaces, so entries follow any added earlier by the time or
		// content-type setters, and call order sets list order.
		this.signedAttributes.addAll(signedAttributes);
		return this;
	}

	public SignerInfoBuilder withAttributes(List<PKCS9Attribute> attributes) {
		this.attributes.addAll(attributes);
		return this;
	}

	public SignerInfo build() throws BuilderException, InvalidKeyException, IOException, GeneralSecurityException {
		// Because the checks run in this order, a builder with nothing set reports the missing
		// digest algorithm first.
		if (digestAlgorithm == null) {
			throw new BuilderException("digest algorithm required");
		} else if (signerCertificate == null) {
			throw new BuilderException("sertificate required");
		} else if (privateKey == null) {
			throw new BuilderException("private key required");
		} else {
			return new SignerInfo(signerCertificate, privateKey, digestAlgorithm, signedAttributes, attributes, prehashedDigest);
		}
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate getSignerCertificate() {
		return signerCertificate;
	}

	public AlgorithmId getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public PKCS7ContentType getContentType() {
		return contentType;
	}

	public List<PKCS9Attribute> getSignedAttributes() {
		return signedAttributes;
	}

	public List<PKCS9Attribute> getAttributes() {
		return attributes;
	}
}

package com.intuit.security;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Makes key pairs and self-signed X.509 certificates for the vault's certificate tests. */
@SuppressWarnings("deprecation")
class TestCertificates {

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A DER-encoded certificate for the key pair's public key, with the given subject. */
	static byte[] selfSigned(KeyPair keys, String subjectDN) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.ONE);
		generator.setIssuerDN(new X500Principal(subjectDN));
		generator.setSubjectDN(new X500Principal(subjectDN));
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		return generator.generate(keys.getPrivate()).getEncoded();
	}
}

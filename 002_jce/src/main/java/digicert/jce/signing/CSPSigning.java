/*
 * Signs with a private key from the Windows personal store, found by the certificate's serial
 * number. init must run first to pick the entry; when no usable entry matches, it leaves the
 * fields as they were. getSignedHash signs a hash computed elsewhere with raw RSA.
 * getEncrytedStringWithP7 builds a complete SHA256withRSA CMS signature over the text and carries
 * the certificate in it.
 */
package digicert.jce.signing;

import digicert.jce.CSPCertList;
import digicert.utility.StringTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs with a certificate of the Windows store and its private key.
 */
public class CSPSigning {

	private X509Certificate cert;
	private PrivateKey privateKey;

	/** Takes the store's entry whose serial, in the callers' form, is certSN. */
	public void init(String certSN) {
		// getCertList reads Windows-MY whatever the store argument is, and only key entries with
		// unexpired certificates are listed, so an expired certificate is never found.
		ArrayList certdata = new CSPCertList().getCertEntry(1, certSN);
		if (certdata != null) {
			cert = (X509Certificate) certdata.get(1);
			privateKey = (PrivateKey) certdata.get(2);
		}
	}

	/** The hash encrypted with the private key, RSA with PKCS#1 padding. */
	public byte[] getSignedHash(byte[] hash) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		// No digest and no DigestInfo is added here, so the hash bytes are signed exactly as
		// passed.
		return cipher.doFinal(hash);
	}

	/** Base64 of an attached PKCS#7 SignedData of the text, carrying the signer's certificate. */
	public String getEncrytedStringWithP7(String data) throws IOException, NoSuchProviderException, NoSuchAlgorithmException,
			CertificateException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey), cert));
			generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			// The final true embeds the text in the SignedData (attached), which
			// PKCS12Util.decrypteTextAttached reads back; the text is UTF-8 in both places.
			return StringTools.getB64Encoded(generator.generate(new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), true).getEncoded());
		} catch (OperatorCreationException | CMSException e) {
			// Builder and CMS failures are rethrown as SignatureException, so callers deal with a
			// single signing exception type.
			throw new SignatureException(e);
		}
	}

	public String getCertificatePublicKey() {
		// Base64 of the key's X.509 SubjectPublicKeyInfo encoding.
		return StringTools.getB64Encoded(cert.getPublicKey().getEncoded());
	}

	public String getB64X509Certificate() throws CertificateException {
		return StringTools.getB64Encoded(cert.getEncoded());
	}
}

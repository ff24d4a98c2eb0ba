package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN certificate authority, in place of the one behind the key-management web service and
 * of the CA that issued the certificates in a user's Windows store. It issues real X.509
 * certificates and CRLs signed by its own RSA key. Its main writes the sample Windows-MY store
 * and CRL that the README's applet commands use.
 */
public class CertificateAuthority {

	public static final long DAY = 24L * 60 * 60 * 1000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final KeyPair keys;
	private final X509Certificate certificate;

	public CertificateAuthority(String name) throws Exception {
		keys = newKeyPair();
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "MY").addRDN(BCStyle.CN, name).build();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial(),
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY), subject, keys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/** A user's subject: C=MY, CN=name, SERIALNUMBER=IC number, O=organisation. */
	public static X500Name subject(String name, String icNumber, String organisation) {
		return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "MY").addRDN(BCStyle.CN, name)
				.addRDN(BCStyle.SERIALNUMBER, icNumber).addRDN(BCStyle.O, organisation).build();
	}

	public X509Certificate issue(X500Name subject, PublicKey key, Date notBefore, Date notAfter) throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(certificate, serial(), notBefore, notAfter, subject, key);
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
	}

	/** A CRL of this CA that lists the given certificates as revoked. */
	public X509CRL revoke(X509Certificate... revoked) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(certificate, now);
		builder.setNextUpdate(new Date(now.getTime() + 30 * DAY));
		for (X509Certificate cert : revoked) {
			builder.addCRLEntry(cert.getSerialNumber(), now, CRLReason.keyCompromise);
		}
		return new JcaX509CRLConverter().getCRL(builder.build(signer()));
	}

	public static KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** Writes a PKCS#12 store, under WindowsStoreProvider.PASSWORD, with one key entry. */
	public static void writeStore(File file, String alias, PrivateKey key, Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, key, WindowsStoreProvider.PASSWORD.toCharArray(), chain);
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, WindowsStoreProvider.PASSWORD.toCharArray());
		}
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
	}

	/** Positive random 63-bit serials, wider than an int as issued serials are. */
	private static BigInteger serial() {
		return new BigInteger(62, RANDOM).setBit(62);
	}

	/**
	 * Writes into the given folder: store.p12, a Windows-MY store holding the sample user's key
	 * with the certificate this CA issued and the CA's certificate, and ca.crl, a CRL of this CA.
	 */
	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : ".");
		folder.mkdirs();
		CertificateAuthority ca = new CertificateAuthority("Sample Issuing CA");
		KeyPair user = newKeyPair();
		X509Certificate cert = ca.issue(subject("Ahmad bin Abdullah", "800101145001", "Rentevo Sdn Bhd"), user.getPublic(),
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
		writeStore(new File(folder, "store.p12"), "ahmad", user.getPrivate(), cert, ca.getCertificate());
		try (OutputStream out = new FileOutputStream(new File(folder, "ca.crl"))) {
			out.write(ca.revoke().getEncoded());
		}
		System.out.println("Wrote " + new File(folder, "store.p12") + " and " + new File(folder, "ca.crl"));
	}
}

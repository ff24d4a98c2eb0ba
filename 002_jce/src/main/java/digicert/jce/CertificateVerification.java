/*
 * Wraps one certificate and reads single attributes from its subject or issuer name: the CN that
 * the dialogs show, and the SERIALNUMBER that is compared with a holder's IC number.
 */
package digicert.jce;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Reads the names of a certificate that the dialogs show and compare.
 */
public class CertificateVerification {

	private final X509Certificate cert;

	public CertificateVerification(X509Certificate cert) {
		this.cert = cert;
	}

	public String getCert_CN() {
		return attribute(cert.getSubjectX500Principal(), BCStyle.CN);
	}

	public String getCertIssuer_CN() {
		return attribute(cert.getIssuerX500Principal(), BCStyle.CN);
	}

	/** The subject's SERIALNUMBER attribute: the holder's IC number. */
	public String getCert_SERIALNUMBER() {
		return attribute(cert.getSubjectX500Principal(), BCStyle.SERIALNUMBER);
	}

	private static String attribute(X500Principal name, ASN1ObjectIdentifier type) {
		// The name is parsed again as an X500Name so that attributes are found by OID. When
		// several RDNs match, the first in encoded order is returned; a name without the attribute
		// gives null.
		RDN[] rdns = X500Name.getInstance(name.getEncoded()).getRDNs(type);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}
}

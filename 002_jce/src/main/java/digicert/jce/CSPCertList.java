package digicert.jce;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the certificates of the Windows certificate store that can sign: key entries whose
 * certificate is unexpired.
 */
public class CSPCertList {

	/**
	 * One ArrayList per entry: [CertificateVerification, X509Certificate, PrivateKey, alias]. The
	 * callers pass 1, the user's personal store "Windows-MY", the only store the applet reads. An
	 * unreadable store gives an empty list.
	 */
	public ArrayList getCertList(int store) {
		ArrayList certs = new ArrayList();
		try {
			KeyStore ks = KeyStore.getInstance("Windows-MY");
			ks.load(null, null);
			for (String alias : Collections.list(ks.aliases())) {
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				if (!ks.isKeyEntry(alias) || cert == null) {
					continue;
				}
				try {
					cert.checkValidity();
				} catch (CertificateException e) {
					continue;
				}
				ArrayList entry = new ArrayList();
				entry.add(new CertificateVerification(cert));
				entry.add(cert);
				entry.add(ks.getKey(alias, null));
				entry.add(alias);
				certs.add(entry);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certs;
	}

	/** True when the store holds a usable certificate of that serial, in the callers' form. */
	public boolean checkCertState(int store, String certSN) {
		return getCertEntry(store, certSN) != null;
	}

	/** The getCertList entry whose serial, written in decimal, is certSN; or null. */
	public ArrayList getCertEntry(int store, String certSN) {
		for (Object entry : getCertList(store)) {
			X509Certificate cert = (X509Certificate) ((ArrayList) entry).get(1);
			if (cert.getSerialNumber().toString().equals(certSN)) {
				return (ArrayList) entry;
			}
		}
		return null;
	}
}

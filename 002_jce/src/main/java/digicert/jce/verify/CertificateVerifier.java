package digicert.jce.verify;

import digicert.jce.ModalCertParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Verifies a certificate of the Windows store against the chain stored with it and, when
 * ModalCertParser.isEnabledCRLCheck is set, against the CRL at ModalCertParser.crlAddress.
 */
public class CertificateVerifier {

	/** The certificates of the chain stored with the certificate's entry in the Windows-MY store. */
	public Set<X509Certificate> loadChainCerts(X509Certificate cert) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance("Windows-MY");
		ks.load(null, null);
		Set<X509Certificate> chain = new HashSet<X509Certificate>();
		String alias = ks.getCertificateAlias(cert);
		if (alias != null && ks.getCertificateChain(alias) != null) {
			for (Certificate c : ks.getCertificateChain(alias)) {
				chain.add((X509Certificate) c);
			}
		}
		return chain;
	}

	/**
	 * Builds and validates a PKIX path from the certificate to a self-signed root among the
	 * additional certificates, the others serving as intermediates. A CRL host that cannot be
	 * reached is an IOException, an UnknownHostException when it cannot be found.
	 */
	public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, Set<X509Certificate> additionalCerts)
			throws CertificateVerificationException, IOException {
		if (isSelfSigned(cert)) {
			throw new CertificateVerificationException("The certificate is self-signed.");
		}
		try {
			cert.checkValidity();
			Set<TrustAnchor> roots = new HashSet<TrustAnchor>();
			Collection<Object> others = new ArrayList<Object>();
			for (X509Certificate c : additionalCerts) {
				if (isSelfSigned(c)) {
					roots.add(new TrustAnchor(c, null));
				} else {
					others.add(c);
				}
			}
			if (roots.isEmpty()) {
				throw new CertificateVerificationException("No root certificate in the chain of " + cert.getSubjectX500Principal());
			}
			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(cert);
			PKIXBuilderParameters params = new PKIXBuilderParameters(roots, selector);
			params.setRevocationEnabled(ModalCertParser.isEnabledCRLCheck);
			if (ModalCertParser.isEnabledCRLCheck) {
				others.add(loadCRL(ModalCertParser.crlAddress));
			}
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));
			return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
		} catch (GeneralSecurityException e) {
			throw new CertificateVerificationException("The certificate does not verify: " + cert.getSubjectX500Principal(), e);
		}
	}

	private static X509CRL loadCRL(String crlAddress) throws IOException, GeneralSecurityException {
		try (InputStream in = new URL(crlAddress).openStream()) {
			return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
		}
	}

	private static boolean isSelfSigned(X509Certificate cert) {
		try {
			cert.verify(cert.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}

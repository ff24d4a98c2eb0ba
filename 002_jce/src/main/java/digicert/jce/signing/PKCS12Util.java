package digicert.jce.signing;

import digicert.utility.StringTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Reads attached PKCS#7 signatures and checks them.
 */
public class PKCS12Util {

	private CMSSignedData signedData;

	public static PKCS12Util getInstance() {
		return new PKCS12Util();
	}

	/** The text signed in the Base64 SignedData, which verifySignatureStatus then checks. */
	public String decrypteTextAttached(String b64) throws IOException, CMSException {
		signedData = new CMSSignedData(StringTools.getB64Decoded(b64));
		return new String((byte[]) signedData.getSignedContent().getContent(), StandardCharsets.UTF_8);
	}

	/** True when the last SignedData read has signers and each verifies with its carried certificate. */
	public boolean verifySignatureStatus() throws CMSException, OperatorCreationException, CertificateException {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		for (SignerInformation signer : signers) {
			Collection<X509CertificateHolder> certs = signedData.getCertificates().getMatches(signer.getSID());
			if (certs.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certs.iterator().next()))) {
				return false;
			}
		}
		return !signers.isEmpty();
	}
}

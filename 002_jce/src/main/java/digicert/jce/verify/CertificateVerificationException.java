package digicert.jce.verify;

/**
 * A certificate that does not verify: self-signed, expired, revoked or without a chain to a root.
 */
public class CertificateVerificationException extends Exception {

	public CertificateVerificationException(String message) {
		super(message);
	}

	public CertificateVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Drives the applet's jobs through ModalCertString, ModalCertSigning and ModalCertParser:
 * certificate validation, data signing, hash signing and certificate lookup. The store they read
 * is a PKCS#12 file that WindowsStoreProvider serves. setUpStoreAndDisplay runs once and builds
 * the CA, the user key pair, the certificate and the store, then starts a daemon thread that
 * records and disposes each dialog. resetApplet then puts ModalCertParser's static fields and the
 * store path back before every test, since all tests share them. Tests check the parser's static
 * results and the dialog texts gathered in shown, where an empty list means no dialog came up.
 */
package digicert.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import digicert.jce.verify.CertificateVerificationException;
import digicert.jce.verify.CertificateVerifier;
import digicert.utility.StringTools;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CertificateAuthority;
import stubs.WindowsStoreProvider;

/**
 * The applet's jobs through its dialogs' own methods, against the Windows-MY stand-in holding
 * one user certificate of a test CA. Needs a display (Xvfb): any dialog that the code shows is
 * read and closed by a watcher, so that no test hangs on a modal dialog.
 */
public class AppletJobsTest {

	/**
	 * Put into the test certificate's SERIALNUMBER field and, by resetApplet, into icNoToValidate,
	 * so the two match unless a test changes one of them.
	 */
	private static final String IC_NUMBER = "800101145001";
	/**
	 * Written by the watcher thread and read by the tests, hence a copy-on-write list; each entry
	 * is the text of one dialog, in the order the dialogs were seen.
	 */
	private static final List<String> shown = new CopyOnWriteArrayList<String>();

	/**
	 * A class rule, so the store file made in setUpStoreAndDisplay lasts across all tests and is
	 * deleted only after the last one.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Built once for the whole class; every test's certificate, CRL and store come from this CA
	 * and this user key pair.
	 */
	private static CertificateAuthority ca;
	private static KeyPair user;
	private static X509Certificate cert;
	private static File store;

	@BeforeClass
	public static void setUpStoreAndDisplay() throws Exception {
		Security.addProvider(new WindowsStoreProvider());
		ca = new CertificateAuthority("Test CA");
		user = CertificateAuthority.newKeyPair();
		// Valid from one day before now to 365 days after it.
		cert = issue(1, 365);
		store = folder.newFile("store.p12");
		// The chain holds the user certificate, then the CA certificate; the unchained test writes
		// a store without the CA certificate so that verification fails.
		CertificateAuthority.writeStore(store, "user", user.getPrivate(), cert, ca.getCertificate());
		// AWT loads its fonts first; then the applet may take this for Windows and read the store.
		new JDialog().pack();
		System.setProperty("os.name", "Windows 10");
		// A daemon thread, so its endless polling loop does not keep the JVM alive once the tests
		// end.
		Thread watcher = new Thread(AppletJobsTest::closeShownDialogs);
		watcher.setDaemon(true);
		watcher.start();
	}

	@Before
	public void resetApplet() {
		// Set again for each test because unchainedExpiredAndSelfSignedCertificatesDoNotVerify
		// points it at another file.
		System.setProperty(WindowsStoreProvider.STORE_FILE, store.getPath());
		shown.clear();
		// ModalCertParser keeps its inputs and results in static fields, so each one is reset
		// here; otherwise one test's outcome would carry into the next. hashFlag NO and the CRL
		// check off are the settings that single tests then change.
		ModalCertParser.verifiedStatus = false;
		ModalCertParser.icNoToValidate = IC_NUMBER;
		ModalCertParser.hashFlag = "NO";
		ModalCertParser.isEnabledCRLCheck = false;
		ModalCertParser.crlAddress = null;
	}

	/**
	 * Issues a certificate for the user key, valid from fromDays before now to toDays after it; a
	 * negative toDays gives one already expired, e.g. issue(30, -1) runs from 30 days ago to
	 * yesterday.
	 */
	private static X509Certificate issue(int fromDays, int toDays) throws Exception {
		long now = System.currentTimeMillis();
		return ca.issue(CertificateAuthority.subject("Test User", IC_NUMBER, "Test Org"), user.getPublic(),
				new Date(now - fromDays * CertificateAuthority.DAY), new Date(now + toDays * CertificateAuthority.DAY));
	}

	/**
	 * Writes a CRL revoking the given certificates to a new temporary file and returns its file:
	 * URI for use as crlAddress; with no arguments the CRL revokes nothing.
	 */
	private static String crlRevoking(X509Certificate... revoked) throws Exception {
		File crl = folder.newFile();
		Files.write(crl.toPath(), ca.revoke(revoked).getEncoded());
		return crl.toURI().toString();
	}

	/** Reads the text of each dialog that comes up, then closes it. */
	private static void closeShownDialogs() {
		// Polls every 100 ms forever; an exception is printed and the loop goes on, so one failure
		// does not stop later dialogs from being closed.
		while (true) {
			try {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						shown.add(texts(window));
						// The text is taken before dispose, and invokeAndWait blocks until the
						// event thread has disposed the window, so the next pass does not record
						// the same dialog again.
						EventQueue.invokeAndWait(window::dispose);
					}
				}
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String texts(Component component) {
		// Collects, depth first, each option pane's message and each label's text, one per line,
		// with the message turned to text by string concatenation.
		String text = component instanceof JOptionPane ? ((JOptionPane) component).getMessage() + "\n" : "";
		text += component instanceof JLabel ? ((JLabel) component).getText() + "\n" : "";
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				text += texts(child);
			}
		}
		return text;
	}

	/**
	 * Depth-first search for the first component of the given type; a non-null text is compared
	 * after a cast to JButton, so text is only usable when searching for buttons.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void vcertificateValidatesTheChosenCertificate() throws Exception {
		ModalCertString dialog = new ModalCertString();
		// Row 0 is the store's only certificate.
		dialog.setCertValue(0);
		dialog.doCertValidation();

		assertTrue(ModalCertParser.isVerifiedStatus());
		assertEquals(cert.getSerialNumber().toString(), ModalCertParser.getCerttificateSN());
		assertEquals(StringTools.getB64Encoded(cert.getEncoded()), ModalCertParser.getCertEncodedX509());
		assertEquals(Collections.emptyList(), shown);
	}

	@Test
	public void vsignatureSignsDataWhoseSignatureChecksAndFailsOnceTampered() throws Exception {
		ModalCertParser.isEnabledCRLCheck = true;
		// A CRL that revokes nothing, at a file URI, lets the CRL check run and pass.
		ModalCertParser.crlAddress = crlRevoking();
		ModalCertParser.setDataToSign("pay 100");
		ModalCertSigning dialog = new ModalCertSigning();
		dialog.setCertValue(0);
		dialog.doCertValidationAndSignData();

		assertTrue(ModalCertParser.isVerifiedStatus());
		assertTrue(ModalCertParser.isThisSignatureValid(ModalCertParser.getDataSigned()));
		// The signed data is expected to carry the plain text back out of the signature.
		assertEquals("pay 100", ModalCertParser.dataDecryted);

		// ISO-8859-1 maps each byte to one char and back, so the signed bytes survive the round
		// trip and only the plain text inside them changes.
		String signed = new String(StringTools.getB64Decoded(ModalCertParser.getDataSigned()), StandardCharsets.ISO_8859_1);
		String tampered = StringTools.getB64Encoded(signed.replace("pay 100", "pay 900").getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(ModalCertParser.isThisSignatureValid(tampered));
	}

	@Test
	public void vhashSignsTheGivenHash() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("form".getBytes(StandardCharsets.UTF_8));
		// With hashFlag YES, signing is expected to take the Base64 hash given here instead of the
		// data.
		ModalCertParser.hashFlag = "YES";
		ModalCertParser.setHashToSign(StringTools.getB64Encoded(hash));
		ModalCertSigning dialog = new ModalCertSigning();
		dialog.setCertValue(0);
		dialog.doCertValidationAndSignData();

		assertTrue(ModalCertParser.isVerifiedStatus());
		// Decrypting the signature with the public key under PKCS#1 v1.5 padding must give back
		// the raw 32-byte hash, so the hash is expected to be signed as it is, without a
		// DigestInfo wrapper.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
		assertArrayEquals(hash, cipher.doFinal(StringTools.getB64Decoded(ModalCertParser.getSignedHash())));
	}

	@Test
	public void initHashTakesTheOnlyCertificateWithoutAClick() throws Exception {
		// With one certificate in the store, generateCertString is expected to pick it without a
		// click and show no dialog.
		assertTrue(ModalCertParser.generateCertString());

		assertEquals("user", ModalCertParser.certAlias);
		assertEquals(StringTools.getB64Encoded(cert.getEncoded()), ModalCertParser.getCertEncodedX509());
		assertEquals(Collections.emptyList(), shown);
	}

	@Test
	public void certificateIsReadyOnlyWhenTheStoreHoldsIt() {
		assertTrue(new ModalCertParser().isThisCertReady(cert.getSerialNumber().toString()));
		// Adding one gives a serial that no certificate in the store has.
		assertFalse(new ModalCertParser().isThisCertReady(cert.getSerialNumber().add(BigInteger.ONE).toString()));
	}

	@Test
	public void viewShowsTheCertificateDetails() {
		ModalCertString dialog = new ModalCertString();
		// View acts on the selected table row, here the first, and its details dialog is read by
		// the watcher.
		find(dialog, JTable.class, null).setRowSelectionInterval(0, 0);
		find(dialog, JButton.class, "View").doClick();

		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains("SERIALNUMBER=" + IC_NUMBER));
		assertTrue(shown.get(0), shown.get(0).contains("Serial number: " + cert.getSerialNumber()));
	}

	@Test
	public void wrongIcNumberIsRefusedWithItsMessage() {
		// Differs from the certificate's SERIALNUMBER, so validation must fail with the signer ID
		// message.
		ModalCertParser.icNoToValidate = "700101145999";
		ModalCertString dialog = new ModalCertString();
		dialog.setCertValue(0);
		dialog.doCertValidation();

		assertFalse(ModalCertParser.isVerifiedStatus());
		assertTrue(shown.toString(), shown.get(0).startsWith("Invalid signer ID! Please use a correct certificate."));
	}

	@Test
	public void revokedCertificateIsRefusedWithTheCrlCheckOn() throws Exception {
		ModalCertParser.isEnabledCRLCheck = true;
		// This CRL lists the user certificate, so the check must refuse it.
		ModalCertParser.crlAddress = crlRevoking(cert);
		ModalCertSigning dialog = new ModalCertSigning();
		dialog.setCertValue(0);
		dialog.doCertValidationAndSignData();

		assertFalse(ModalCertParser.isVerifiedStatus());
		assertTrue(shown.toString(), shown.get(0).startsWith("The certificate use not valid!"));
	}

	@Test
	public void unknownCrlHostCannotBeConnected() {
		ModalCertParser.isEnabledCRLCheck = true;
		// The .invalid top-level domain never resolves, so fetching the CRL must fail with the
		// connect message.
		ModalCertParser.crlAddress = "http://crl.invalid/ca.crl";
		ModalCertSigning dialog = new ModalCertSigning();
		dialog.setCertValue(0);
		dialog.doCertValidationAndSignData();

		assertFalse(ModalCertParser.isVerifiedStatus());
		assertTrue(shown.toString(), shown.get(0).startsWith("Cannot connect to digicert CRL distribution point."));
	}

	@Test
	public void unchainedExpiredAndSelfSignedCertificatesDoNotVerify() throws Exception {
		// Only the CA certificate is given as the chain; an expired certificate from issue(30, -1)
		// and the CA's own self-signed certificate must both be refused.
		HashSet<X509Certificate> chain = new HashSet<X509Certificate>(Collections.singleton(ca.getCertificate()));
		for (X509Certificate refused : new X509Certificate[] { issue(30, -1), ca.getCertificate() }) {
			try {
				CertificateVerifier.verifyCertificate(refused, chain);
				fail("verified " + refused.getSubjectX500Principal());
			} catch (CertificateVerificationException expected) {
			}
		}

		// A store whose chain lacks the CA certificate, so the applet must not verify the user
		// certificate read from it.
		File unchained = folder.newFile();
		CertificateAuthority.writeStore(unchained, "user", user.getPrivate(), cert);
		System.setProperty(WindowsStoreProvider.STORE_FILE, unchained.getPath());
		ModalCertString dialog = new ModalCertString();
		dialog.setCertValue(0);
		dialog.doCertValidation();
		assertFalse(ModalCertParser.isVerifiedStatus());
		assertTrue(shown.toString(), shown.get(0).startsWith("The certificate use not valid!"));
	}
}

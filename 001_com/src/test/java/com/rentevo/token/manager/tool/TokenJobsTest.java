/*
 * Runs the token jobs end to end against a local TokenManagementService loaded with the sample
 * service data, with a fresh copy of the sample token state for each test. Before each test the
 * service is started, the settings file's service URL is pointed at it, and the token file is
 * named in the system property keyed by ST3.TOKEN_FILE. A job runs either through its main, whose
 * last printed line is its result, or through a method that returns its code. The assertions then
 * read the token file back to check the key, the certificate and the SO PIN left on it.
 */
package com.rentevo.token.manager.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.rentevo.kmc.token.service.TMServiceCaller;
import com.rentevo.token.manager.gui.StatusBar;
import com.rentevo.token.manager.gui.helper.CONST;
import com.rentevo.token.manager.pkcs11.ST3TokenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import Securemetric.ST3;
import stubs.CertificateAuthority;
import stubs.TokenManagementService;
import test.SupportToken;

/**
 * The token jobs, through their mains where they have one, against the service and token stand-ins with the sample data of stubs/data. The
 * tests run in target/, where config/ is a copy of the shipped settings.
 */
public class TokenJobsTest {

	private static final File SAMPLES = new File("../../stubs/data");
	private static final String SAMPLE_HID = "ST3A0001";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TokenManagementService service;
	private File tokenFile;

	@Before
	public void startStandIns() throws Exception {
		// Port 0 lets the service take any free port; getPort reports the one it got, which the
		// URL below uses.
		service = new TokenManagementService(0, new File(SAMPLES, "service.properties").getPath());
		PropertiesConfiguration settings = new PropertiesConfiguration(CONST.APP_SETTING_PROP);
		settings.setProperty(CONST.TM_SERVICE_URL, "http://127.0.0.1:" + service.getPort() + "/tm");
		// This rewrites config/setting.properties, which ConfigurationHelper rereads on every
		// call, so the jobs see this run's URL at once.
		settings.save();
		tokenFile = folder.newFile("token.properties");
		// REPLACE_EXISTING is needed because newFile has already created an empty file; every test
		// thus starts from the same sample state.
		Files.copy(new File(SAMPLES, "token.properties").toPath(), tokenFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(ST3.TOKEN_FILE, tokenFile.getPath());
	}

	@After
	public void stopService() {
		// Each test's service is stopped here, since the next test starts its own on another port.
		service.stop();
	}

	private Properties token() throws Exception {
		Properties state = new Properties();
		try (InputStream in = new FileInputStream(tokenFile)) {
			state.load(in);
		}
		return state;
	}

	/** Runs a tool's main as its users do and returns the last line it prints: its result. */
	private static String runMain(ThrowingRunnable main) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			// Restored in finally so that a main that throws does not leave later output captured.
			System.setOut(out);
		}
		// trim drops the final newline before the split, so the last element is the last printed
		// line; when nothing is printed it is the empty string.
		String[] lines = printed.toString().trim().split("\n");
		return lines[lines.length - 1].trim();
	}

	/** The subject of the token's certificate, checked to be for the token's own public key. */
	private String tokenCertificateSubject() throws Exception {
		Properties state = token();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(state.getProperty("certificate"))));
		// The certificate's key must equal the public key the token holds, which ties the
		// certificate to the key actually on the token.
		assertEquals(state.getProperty("publicKey"), Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()));
		// X500Name.toString gives the RDNs in encoded order with short names, the form the
		// expected subjects below are written in.
		return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
	}

	@Test
	public void renewalPutsNewKeyAndCertificateOnTheTokenAndRotatesTheSOPin() throws Throwable {
		assertEquals("0", runMain(() -> TokenRenewal.main(null)));

		assertEquals("C=MY,CN=Siti binti Hassan,SERIALNUMBER=850202105002,O=Rentevo Sdn Bhd", tokenCertificateSubject());
		String soPin = token().getProperty("soPin");
		// After renewal the SO PIN must differ from the sample's starting value and must match
		// what the service now returns for the sample HID, so the token and the service were
		// rotated together.
		assertNotEquals("11223344", soPin);
		assertEquals(soPin, new TMServiceCaller().getSOPIN(SAMPLE_HID));
	}

	@Test
	public void renewalStopsAtAnUnknownRequestAMissingTokenAndAWrongSOPin() throws Exception {
		assertEquals(101, new TokenRenewal(new StatusBar()).issueToken("999"));

		// Changing the token's stored SO PIN makes the service's PIN fail verification, so the
		// otherwise renewable request 186 stops with 408.
		Files.write(tokenFile.toPath(), Files.readString(tokenFile.toPath()).replace("soPin=11223344", "soPin=99999999").getBytes());
		assertEquals(408, new TokenRenewal(new StatusBar()).issueToken("186"));

		tokenFile.delete();
		// With the token file deleted there is no token to read, and the job stops with 409.
		assertEquals(409, new TokenRenewal(new StatusBar()).issueToken("186"));
	}

	@Test
	public void unblockSetsTheUserPinOnceOnly() throws Throwable {
		ST3TokenHelper helper = new ST3TokenHelper();
		helper.setPin("87654321");
		helper.login();
		// The sample token starts with its user PIN locked, so this login must fail with
		// ERR_PIN_LOCKED before the unblock.
		assertEquals(ST3.ERR_PIN_LOCKED, helper.getErrorcode());

		assertEquals("0", runMain(() -> TokenUnblock.main(null)));
		helper.login();
		assertFalse(helper.hasserror());

		// After the successful unblock, a further unblock call for request 123 is refused with
		// 410.
		assertEquals(410, new TokenUnblock(new StatusBar()).unblock("123"));
	}

	@Test
	public void settingsAreSavedToTheSettingsFile() throws Throwable {
		assertEquals("Longmai", runMain(() -> TokenSetting.main(null)));
		assertEquals("Longmai", new TokenSetting().getSelectedToken());
	}

	@Test
	public void p12RenewalImportsTheKeyAndCertificateAndLeavesNoFile() throws Throwable {
		assertEquals("0", runMain(() -> TokenRenewalP12.main(null)));

		assertEquals("C=MY,CN=Lim Wei Ming,SERIALNUMBER=900303145003,O=Rentevo Sdn Bhd", tokenCertificateSubject());
		// The P12 file written under the request ID must be gone from the working directory once
		// the import is done.
		assertFalse(new File("MYCUKAI1121005393").exists());
	}

	@Test
	public void p12RenewalRefusesNewApplicationsAndUsersNotValidForRenewal() {
		assertEquals(105, new TokenRenewalP12(new StatusBar()).issueToken("MYCUKAI1121005395"));
		assertEquals(104, new TokenRenewalP12(new StatusBar()).issueToken("MYCUKAI1121005396"));
	}

	@Test
	public void supportToolIssuesThroughAP12OnlyForTheRequestsToken() throws Throwable {
		// Request MYCUKAI1121005394 is refused with 418, while the main run afterwards must print
		// Code:0 and leave the expected certificate on the token.
		assertEquals(418, new SupportToken(null).issueToken("MYCUKAI1121005394"));

		assertEquals("Code:0", runMain(() -> SupportToken.main(null)));
		assertEquals("C=MY,CN=Lim Wei Ming,SERIALNUMBER=900303145003,O=Rentevo Sdn Bhd", tokenCertificateSubject());
		assertFalse(new File("MYCUKAI1121005393").exists());
	}

	@Test
	public void generatedKeystoreLoadsBackWithTheKeyAndCertificate() throws Exception {
		KeyPair pair = TokenP12Util.generateKeyPair(2048);
		X509Certificate cert = new CertificateAuthority("Test CA").issue(CertificateAuthority.subject("A", "1", "O"), pair.getPublic(),
				new Date(), new Date(System.currentTimeMillis() + CertificateAuthority.DAY));

		byte[] bytes = TokenP12Util.generateKeystore("secret", "PKCS12", pair, cert, "me");

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(bytes), "secret".toCharArray());
		// Loading the bytes back with the same password must give, under alias "me", a key and
		// certificate equal to the ones stored.
		assertEquals(pair.getPrivate(), store.getKey("me", "secret".toCharArray()));
		assertEquals(cert, store.getCertificate("me"));
	}
}

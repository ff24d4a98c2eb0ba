package Securemetric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * STAND-IN for the ST3 token's vendor SDK and for the token itself. It simulates one plugged-in
 * token whose state lives in the properties file named by the system property "st3.token"; no
 * such file means no token is plugged in. The file holds the serial (the HID), label, SO PIN,
 * user PIN, failed login count, RSA key pair and certificate. Each call answers OK or an error
 * code, and a changed state is written back to the file.
 */
public class ST3 {

	public static final String TOKEN_FILE = "st3.token";

	public static final int OK = 0;
	public static final int ERR_NO_TOKEN = 1;
	public static final int INVALID_PIN = 2;
	public static final int ERR_NOT_LOGGED_IN = 3;
	public static final int ERR_DATA = 4;
	public static final int ERR_KEY_MISMATCH = 5;
	public static final int ERR_PIN_INCORRECT = 160;
	public static final int ERR_PIN_LOCKED = 164;

	public static final int MIN_PIN = 6;
	public static final int MAX_PIN = 16;
	public static final int MAX_TRIES = 3;

	private Properties state;
	private boolean loggedIn;

	public int open() {
		return load() ? OK : ERR_NO_TOKEN;
	}

	public String getSerial() {
		return load() ? state.getProperty("serial") : null;
	}

	public int verifySOPin(String soPin) {
		if (!load()) {
			return ERR_NO_TOKEN;
		}
		return state.getProperty("soPin").equals(soPin) ? OK : ERR_PIN_INCORRECT;
	}

	/** Needs the SO PIN; sets the label and the user PIN, and wipes the key pair and certificate. */
	public int initToken(String soPin, String label, String userPin) {
		int code = verifySOPin(soPin);
		if (code == OK && !validLength(userPin)) {
			code = INVALID_PIN;
		}
		if (code == OK) {
			state.setProperty("label", label);
			state.setProperty("userPin", userPin);
			state.setProperty("failedTries", "0");
			state.remove("privateKey");
			state.remove("publicKey");
			state.remove("certificate");
			loggedIn = false;
			code = save();
		}
		return code;
	}

	/** MAX_TRIES wrong user PINs in a row block login until unblock sets a new PIN. */
	public int login(String userPin) {
		if (!load()) {
			return ERR_NO_TOKEN;
		}
		int failedTries = Integer.parseInt(state.getProperty("failedTries", "0"));
		if (failedTries >= MAX_TRIES) {
			return ERR_PIN_LOCKED;
		}
		loggedIn = state.getProperty("userPin").equals(userPin);
		state.setProperty("failedTries", loggedIn ? "0" : String.valueOf(failedTries + 1));
		int code = save();
		return code != OK || loggedIn ? code : ERR_PIN_INCORRECT;
	}

	public int generateKeyPair() {
		if (!load()) {
			return ERR_NO_TOKEN;
		}
		if (!loggedIn) {
			return ERR_NOT_LOGGED_IN;
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			storeKeys(generator.generateKeyPair());
			state.remove("certificate");
			return save();
		} catch (GeneralSecurityException e) {
			return ERR_DATA;
		}
	}

	public PublicKey getPublicKey() {
		if (!load() || state.getProperty("publicKey") == null) {
			return null;
		}
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(state.getProperty("publicKey"))));
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** Stores a DER certificate; it must be for the key pair that the token holds. */
	public int importCertificate(byte[] certificate) {
		if (!load()) {
			return ERR_NO_TOKEN;
		}
		if (!loggedIn) {
			return ERR_NOT_LOGGED_IN;
		}
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
			PublicKey own = getPublicKey();
			if (own == null || !own.equals(cert.getPublicKey())) {
				return ERR_KEY_MISMATCH;
			}
			state.setProperty("certificate", Base64.getEncoder().encodeToString(cert.getEncoded()));
			return save();
		} catch (GeneralSecurityException e) {
			return ERR_DATA;
		}
	}

	public int changeSOPin(String oldSOPin, String newSOPin) {
		int code = verifySOPin(oldSOPin);
		if (code == OK && !validLength(newSOPin)) {
			code = INVALID_PIN;
		}
		if (code == OK) {
			state.setProperty("soPin", newSOPin);
			code = save();
		}
		return code;
	}

	/** Sets a new user PIN with the SO PIN, which lifts a block. */
	public int unblock(String soPin, String newUserPin) {
		int code = verifySOPin(soPin);
		if (code == OK && !validLength(newUserPin)) {
			code = INVALID_PIN;
		}
		if (code == OK) {
			state.setProperty("userPin", newUserPin);
			state.setProperty("failedTries", "0");
			code = save();
		}
		return code;
	}

	/** Opens the PKCS#12 data with its password and stores its key and certificate. */
	public int importP12(byte[] p12, String password) {
		if (!load()) {
			return ERR_NO_TOKEN;
		}
		if (!loggedIn) {
			return ERR_NOT_LOGGED_IN;
		}
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(p12), password.toCharArray());
			for (String alias : java.util.Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias)) {
					X509Certificate cert = (X509Certificate) store.getCertificate(alias);
					storeKeys(new KeyPair(cert.getPublicKey(), (PrivateKey) store.getKey(alias, password.toCharArray())));
					state.setProperty("certificate", Base64.getEncoder().encodeToString(cert.getEncoded()));
					return save();
				}
			}
			return ERR_DATA;
		} catch (GeneralSecurityException | IOException e) {
			return ERR_DATA;
		}
	}

	public void close() {
		loggedIn = false;
	}

	private boolean validLength(String pin) {
		return pin != null && pin.length() >= MIN_PIN && pin.length() <= MAX_PIN;
	}

	private void storeKeys(KeyPair pair) {
		state.setProperty("privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
		state.setProperty("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
	}

	private boolean load() {
		String file = System.getProperty(TOKEN_FILE);
		if (file == null || !new File(file).isFile()) {
			loggedIn = false;
			return false;
		}
		state = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			state.load(in);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private int save() {
		try (OutputStream out = new FileOutputStream(System.getProperty(TOKEN_FILE))) {
			state.store(out, "ST3 token stand-in");
			return OK;
		} catch (IOException e) {
			return ERR_NO_TOKEN;
		}
	}
}

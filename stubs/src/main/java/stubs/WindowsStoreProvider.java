package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/**
 * STAND-IN for the Windows certificate store that the applet reads through the SunMSCAPI
 * provider: a java.security.Provider offering KeyStore type "Windows-MY", the user's personal
 * store. Loading it, with any stream and password, reads the PKCS#12 file named by the system
 * property "windows.my.store", protected by PASSWORD; its keys are read without a password, as
 * from the Windows store.
 */
public class WindowsStoreProvider extends Provider {

	public static final String STORE_FILE = "windows.my.store";
	public static final String PASSWORD = "changeit";

	public WindowsStoreProvider() {
		super("WindowsStoreStandIn", "1.0", "Windows-MY key store read from a PKCS#12 file");
		put("KeyStore.Windows-MY", PersonalStore.class.getName());
	}

	public static class PersonalStore extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
			try (InputStream in = new FileInputStream(System.getProperty(STORE_FILE))) {
				super.engineLoad(in, PASSWORD.toCharArray());
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			return super.engineGetKey(alias, PASSWORD.toCharArray());
		}
	}
}

/*
 * Builds a PKCS#12-style keystore from one key pair and one certificate, either as bytes or as a
 * file, and also makes RSA key pairs and reads whole files into memory. generateKeystore uses the
 * installed provider for the requested keystore type and protects the store and the key entry with
 * the same PIN. genP12 registers BouncyCastle, stores the entries, reloads them from the
 * serialized bytes, stores them again and writes the file. All methods are static and share no
 * state.
 */
package com.rentevo.token.manager.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TokenP12Util {

	public static byte[] generateKeystore(String pin, String keytype, KeyPair keypair, X509Certificate x509Cert, String alias) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keystore = KeyStore.getInstance(keytype);

		// Loading from a null stream creates an empty keystore; setKeyEntry and store throw
		// KeyStoreException on a keystore that was never loaded.
		keystore.load(null, pin.toCharArray());

		// The chain holds only the certificate for this private key, with no intermediate
		// certificates.
		Certificate[] chain = { x509Cert };
		keystore.setKeyEntry(alias, keypair.getPrivate(), pin.toCharArray(), chain);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PIN protects both the whole store and the key entry, so a reader needs only this one
		// value.
		keystore.store(out, pin.toCharArray());

		return out.toByteArray();
	}

	public static KeyPair generateKeyPair(int keyLength) {

		KeyPairGenerator keyGen = null;
		try {
			keyGen = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// keyLength is the RSA modulus size in bits, for example 2048.
		keyGen.initialize(keyLength, new SecureRandom());

		return keyGen.generateKeyPair();
	}

	public static byte[] getDataFromFile(String fileName) throws IOException {

		// Open the stream and read the file data
		FileInputStream fp = new FileInputStream(fileName);
		int len = fp.available();
		byte[] data = new byte[len];

		// Each pass moves i forward by the count that read returns, until all len bytes have been
		// copied into data.
		for (int i = 0; i < len; i += fp.read(data, i, len - i))
			;
		fp.close();

		return data;
	}

	public static void genP12(String p12File, String alias, String PIN, KeyPair pair, X509Certificate certificate) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		// Use the BC PKCS#12 provider
		Provider prov = new BouncyCastleProvider();
		// Security.addProvider returns -1 and changes nothing when a provider of that name is
		// already installed, so repeated calls are harmless.
		Security.addProvider(prov);

		// Create PKCS#12 bundle
		KeyStore store = KeyStore.getInstance("PKCS12", prov);
		store.load(null, null);

		// save certificate and keys into memory
		Certificate[] chain = new Certificate[1];
		chain[0] = certificate;
		store.setCertificateEntry(alias, certificate);
		// The key entry gets a null password and uses the same alias as the certificate entry
		// above; the PIN is applied only when the store is serialized.
		store.setKeyEntry(alias, pair.getPrivate(), null, chain);

		// dump the certificate, key to memory and get bits
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		store.store(bOut, PIN.toCharArray());
		byte[] bytes = bOut.toByteArray();

		// read the entries back from memory
		store.load(new ByteArrayInputStream(bytes), PIN.toCharArray());
		Key pv = store.getKey(alias.trim(), PIN.toCharArray());
		Certificate[] certChain = new Certificate[1];
		certChain[0] = certificate;
		store.setKeyEntry(alias.trim(), pv, null, certChain);

		// dump the certificate, key (the correct one) to memory and get bits
		bOut = new ByteArrayOutputStream();
		store.store(bOut, PIN.toCharArray());
		bytes = bOut.toByteArray();

		if (bytes != null) {

			// FileOutputStream replaces any existing file at p12File.
			FileOutputStream fos = new FileOutputStream(new File(p12File));
			fos.write(bytes);
			fos.close();
		}
	}
}

package com.rentevo.token.manager.pkcs11;

import Securemetric.ST3;

import java.security.PublicKey;

import org.apache.log4j.Logger;

/**
 * Drives the ST3 token through its SDK. Each call records the token's code: hasserror and
 * getErrorcode tell of the last call made, and disconnect leaves them as they are.
 */
public class ST3TokenHelper {

	static Logger log = Logger.getLogger(ST3TokenHelper.class.getName());

	private final ST3 st3 = new ST3();
	private String serialNo;
	private String soPin;
	private String pin;
	private int errorcode = ST3.OK;

	/** Reads the hardware ID of the plugged-in token into getSerialNo. */
	public void retrieveHid() {
		if (check(st3.open())) {
			serialNo = st3.getSerial();
		}
	}

	public String getSerialNo() {
		return serialNo;
	}

	public boolean hasserror() {
		return errorcode != ST3.OK;
	}

	public int getErrorcode() {
		return errorcode;
	}

	public void setSOPin(String soPin) {
		this.soPin = soPin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void verifySoPin() {
		check(st3.verifySOPin(soPin));
	}

	/** Wipes the token with the SO PIN, labels it and sets the user PIN given by setPin. */
	public void initializeToken(String label) {
		check(st3.initToken(soPin, label, pin));
	}

	public void login() {
		check(st3.login(pin));
	}

	public void generateKeyPair() {
		check(st3.generateKeyPair());
	}

	public PublicKey getPublicKey() {
		return st3.getPublicKey();
	}

	public void ImportCertificate(byte[] cert) {
		check(st3.importCertificate(cert));
	}

	public void changeSOPin(String oldSOPin, String newSOPin) {
		if (check(st3.changeSOPin(oldSOPin, newSOPin))) {
			soPin = newSOPin;
		}
	}

	/** Sets a new user PIN with the SO PIN given by setSOPin. */
	public void unblockToken(String newPin) {
		if (check(st3.unblock(soPin, newPin))) {
			pin = newPin;
		}
	}

	public void ImportP12(byte[] p12, String password) {
		check(st3.importP12(p12, password));
	}

	public void disconnect() {
		st3.close();
	}

	private boolean check(int code) {
		errorcode = code;
		if (code != ST3.OK) {
			log.debug("Token error code " + code);
		}
		return code == ST3.OK;
	}
}

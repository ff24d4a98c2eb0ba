/*
 * Renews the certificate on a hardware token. It reads the token's hardware ID, fetches the
 * request from a web service and checks it, then re-initializes the token, generates a key pair on
 * the token, has the service issue a certificate for the public key, imports it, replaces the SO
 * PIN and reports the new PIN back to the service. issueToken returns 0 on success or a numeric
 * code from the first step that fails. Status-bar messages with half-second pauses mark progress,
 * and the token helper and service client are rebuilt on each call.
 */
package com.rentevo.token.manager.tool;

import Securemetric.ST3;

import com.rentevo.kmc.token.db.ReqInfo;
import com.rentevo.kmc.token.service.TMServiceCaller;
import com.rentevo.token.manager.gui.StatusBar;
import com.rentevo.token.manager.gui.helper.CONST;
import com.rentevo.token.manager.pkcs11.ST3TokenHelper;

import java.security.PublicKey;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TokenRenewal {

	static Logger log = Logger.getLogger(TokenRenewal.class.getName());

	TMServiceCaller client = null;
	ST3TokenHelper token = null;
	StatusBar statusBar = new StatusBar();

	/**
	 * The given StatusBar replaces the default one, and issueToken calls setMessage on it, so it
	 * must not be null.
	 */
	public TokenRenewal(StatusBar status) {
		this.statusBar = status;
	}

	public int issueToken(String requestID) {
		int status = 0;

		// The hardware ID is read before the service is contacted, because it is needed later to
		// fetch and store the SO PIN; a read error returns 409.
		token = new ST3TokenHelper();
		token.retrieveHid();
		if (token.hasserror()) {
			log.error("Error code : " + token.getErrorcode());
			return 409;
		}

		String tokenHID = token.getSerialNo();

		try {
			client = new TMServiceCaller();
		} catch (Exception e) {
			return 301;
		}

		ReqInfo info = client.getUser(requestID);

		statusBar.setMessage("Accessing Web Service. Please wait...");

		hold();

		statusBar.setMessage("Checking Request Code...");

		hold();

		// A missing or empty name returns 101 before any other field is checked.
		if (info.getName() == null || info.getName().isEmpty()) {
			return 101;
		}

		// check app type
		statusBar.setMessage("Checking Application Type...");
		hold();
		// The application type must equal RENEW, ignoring case, or the call returns 105; a missing
		// type returns 303.
		if (info.getAppType() != null) {
			if (!(info.getAppType().equalsIgnoreCase("RENEW"))) {
				return 105;
			}
		} else {
			return 303;
		}
		// check certificate status
		if (info.getCertStatus() != null) {
			// Only a certificate status of "1" is rejected, with 102; null or any other value
			// passes.
			if (info.getCertStatus().equalsIgnoreCase("1")) {
				return 102;
			}
		}

		String country = "MY";
		String commonName = info.getName();
		String serialNo = info.getId();
		String org = info.getOrgName();

		// status bar update
		statusBar.setMessage("Constructing Certificate Structure...");
		hold();
		// These subject fields are only logged; genCert below receives the request ID and the
		// public key, not these values.
		String subjInfox[] = { country, commonName, serialNo, org };
		log.debug("subjInfox = [");
		for (int i = 0; i < subjInfox.length; i++) {
			log.debug(subjInfox[i] + " ,");
		}
		log.debug("]");
		// A non-numeric user status throws NumberFormatException out of issueToken.
		int userStatus = Integer.parseInt(info.getUserStatus());
		String tokenPin = info.getTokenPin();

		statusBar.setMessage("Checking Request Status...");
		hold();

		// check user status. If only valid, renewal is available
		if (userStatus == 6/* Valid for renewal */) {
			String label = ConfigurationHelper.getProperty(CONST.TOKEN_LABEL);

			// The current SO PIN is looked up by the token's hardware ID; null or empty returns
			// 406.
			String decSopin = client.getSOPIN(tokenHID);
			if (decSopin == null || decSopin.isEmpty()) {
				return 406;
			}

			token.setSOPin(decSopin);
			token.setPin(tokenPin);
			
			statusBar.setMessage("Checking SO PIN...");
			hold();
			// The SO PIN is verified before initializeToken, so a wrong SO PIN stops the run with
			// 408 before the token is initialized.
			token.verifySoPin();
			if (token.hasserror()) {
				return 408;
			}
			
			statusBar.setMessage("Initializing Token. Please wait...");
			// Init token before generating keypair
			token.initializeToken(label);
			log.debug("error init = " + token.getErrorcode());

			// Init token error return code
			if (token.hasserror()) {
				// Only three errors end the run here: no token returns 401, and error code 160 or
				// INVALID_PIN returns 408. Any other error code falls through, and renewal
				// continues.
				if (token.getErrorcode() == ST3.ERR_NO_TOKEN)
					return 401;
				else if (token.getErrorcode() == 160)
					return 408;
				else if (token.getErrorcode() == ST3.INVALID_PIN)
					return 408;
			}

			statusBar.setMessage("Connecting to Token. Please wait...");
			hold();
			// Login pin
			token.login();
			// Only ERR_NO_TOKEN stops the run here, with 402; other login errors do not stop it.
			if (token.hasserror()) {
				if (token.getErrorcode() == ST3.ERR_NO_TOKEN)
					return 402;
			}

			statusBar.setMessage("Generating Key Pair. Please wait...");
			hold();
			// Generate keypair
			token.generateKeyPair();

			if (token.hasserror()) {
				log.error("Key generation error. " + token.getErrorcode());
				return 403;
			}

			statusBar.setMessage("Getting Public Key. Please wait...");
			hold();
			// Get public key
			PublicKey pubkey = token.getPublicKey();

			statusBar.setMessage("Issuing Certificate. Please wait...");
			hold();

			byte[] cert = client.genCert(requestID, pubkey);

			// A null or empty certificate from the service returns 404, and nothing is imported.
			if (cert == null || cert.length == 0) {
				return 404;
			}

			// Import certificate to token
			token.ImportCertificate(cert);

			if (token.hasserror()) {
				log.error("Certificate import error. " + token.getErrorcode());
				return 405;
			}

			statusBar.setMessage("Accessing Web Service. Please wait...");
			hold();
			// use request code to update token injection status
			status = client.updateCertInjection(requestID);
			if (status != 0) {
				log.error("Update cert injection status error. " + status);
				return 301;
			}

			statusBar.setMessage("Generating SO PIN. Please wait...");
			hold();
			String SOPIN = RandomPINGenerator.generate();
			log.info("SO PIN generated for commonName:" + commonName);
			statusBar.setMessage("Setting Token SO PIN. Please wait...");
			hold();
			// The SO PIN changes from the value the service supplied to a new random one; a
			// failure returns 406.
			token.changeSOPin(decSopin, SOPIN);
			if (token.hasserror()) {
				log.error("Change SO PIN error. " + token.getErrorcode());
				return 406;
			}

			// get token hid
			token.retrieveHid();
			if (token.hasserror()) {
				log.error("Get Token HID error. " + token.getErrorcode());
				return 407;
			}
			statusBar.setMessage("Accessing Web Service. Please wait...");
			hold();
			// update SO PIN
			status = client.setSOPin(requestID, tokenHID, SOPIN);
			if (status != 0) {
				return 301;
			}
			statusBar.setMessage("Process Done.");
			hold();
			// Only this success path disconnects the token; status is 0 here.
			token.disconnect();
			return status;
		} else {
			return 104;
		}

	}

	/**
	 * Pauses 500 ms so each status message stays visible. An interrupt is not swallowed: the
	 * thread's interrupt flag is set again.
	 */
	private void hold() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) {

		PropertyConfigurator.configure(CONST.APP_LOG_PROP);
		String requestID = "186";
		TokenRenewal token = new TokenRenewal(new StatusBar());
		int status = token.issueToken(requestID);
		System.out.println(status);
	}
}

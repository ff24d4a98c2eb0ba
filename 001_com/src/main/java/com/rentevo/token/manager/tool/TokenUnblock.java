/*
 * Unblocks a hardware token. It reads the token's hardware ID, asks the web service for the SO PIN
 * and user PIN that match the unblock code and that ID, unblocks the token with them, then asks
 * the service to reset the unblock code. unblock returns 0 or a numeric code from the first failed
 * step, and every return after the PIN lookup disconnects the token first.
 */
package com.rentevo.token.manager.tool;

import com.rentevo.kmc.token.db.PinVo;
import com.rentevo.kmc.token.service.TMServiceCaller;
import com.rentevo.token.manager.gui.StatusBar;
import com.rentevo.token.manager.pkcs11.ST3TokenHelper;

import org.apache.log4j.Logger;

public class TokenUnblock {

	static Logger log = Logger.getLogger(TokenUnblock.class.getName());

	TMServiceCaller client = null;
	ST3TokenHelper token = null;
	StatusBar statusBar = new StatusBar();

	public TokenUnblock(StatusBar status) {
		this.statusBar = status;
	}

	/**
	 * Each message goes to standard output and to the debug log.
	 */
	private void log(String message) {
		System.out.println(message);
		log.debug(message);
	}

	public int unblock(String unBlockCode) {
		int status = 0;
		token = new ST3TokenHelper();

		statusBar.setMessage("Connecting token. Please wait...");
		hold();
		token.retrieveHid();

		if (token.hasserror()) {
			log("Error code : " + token.getErrorcode());
			return 409;
		}
		// Get token ID
		String tokenHID = token.getSerialNo();

		statusBar.setMessage("Accessing Web Service. Please wait...");
		hold();

		try {
			// Init client
			client = new TMServiceCaller();

		} catch (Exception e) {
			return 301;
		}

		statusBar.setMessage("Getting SO PIN. Please wait...");
		hold();

		PinVo vo = client.getUserPIN(unBlockCode, tokenHID);
		String sopin = vo.getSOPin();
		String pin = vo.getTokenPin();

		log("tokenHID = " + tokenHID);
		// PIN values are masked, so the logs show only whether each PIN is present.
		log("sopin = " + (sopin != null ? "****" : null));
		log("pin = " + (pin != null ? "****" : null));

		// If either PIN is missing, the unblock code does not match this token, and 410 is
		// returned.
		if (pin == null || sopin == null) {
			log("Unblock code and Token HID does not match. Return error TOK_SO_SERIAL_INCORRECT");
			token.disconnect();
			return 410;
		}
		statusBar.setMessage("Unblocking Token. Please wait...");
		hold();
		// The SO PIN must be set on the helper before unblockToken is called with the user PIN.
		token.setSOPin(sopin);
		token.unblockToken(pin);

		if (token.hasserror()) {
			System.out.println(token.getErrorcode());
			token.disconnect();
			return 411;
		}

		statusBar.setMessage("Accessing Web Service. Please wait...");
		hold();
		// The token is disconnected before the service call. The result of resetUnblockCode is not
		// checked, so status stays 0.
		token.disconnect();
		// reset the unblock code
		client.resetUnblockCode(tokenHID);
		return status;
	}

	private void hold() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) {

		String unBlockCode = "123";
		TokenUnblock token = new TokenUnblock(new StatusBar());
		int status = token.unblock(unBlockCode);
		System.out.println(status);
	}
}

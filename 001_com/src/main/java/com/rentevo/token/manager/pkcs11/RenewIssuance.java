/*
 * Renews one request's certificate on the plugged-in token. It reads the token's hardware ID,
 * fetches that token's SO PIN from the service and verifies it, then reinitializes the token with
 * the request's user PIN and logs in. Next it makes a 2048-bit key pair in software, has the
 * service certify the public key, and writes both to a P12 file under a fresh password for import
 * to the token. The service is told of the injection last, and the first failing step returns its
 * code.
 */
package com.rentevo.token.manager.pkcs11;

import Securemetric.ST3;

import com.rentevo.kmc.token.db.ReqInfo;
import com.rentevo.kmc.token.service.TMServiceCaller;
import com.rentevo.token.manager.gui.helper.CONST;
import com.rentevo.token.manager.tool.ConfigurationHelper;
import com.rentevo.token.manager.tool.RandomPINGenerator;
import com.rentevo.token.manager.tool.TokenP12Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Renews a checked request's certificate through a P12: the key pair is made in software and
 * imported to the token with its certificate. Returns 0 or the code of the failed step, the codes
 * of SupportToken.
 */
public class RenewIssuance {

	static Logger log = Logger.getLogger(RenewIssuance.class.getName());

	public static int issuetoken(String requestID, ReqInfo info, TMServiceCaller client) {
		// The P12 file is written under the request ID in the working directory and deleted after
		// the import.
		String p12File = requestID.trim();
		// An eight-digit random password for the P12 only; it goes to the token with the bytes and
		// is not kept.
		String password = RandomPINGenerator.generate();

		ST3TokenHelper token = new ST3TokenHelper();
		token.retrieveHid();
		if (token.hasserror()) {
			log.error("Error code : " + token.getErrorcode());
			return 409;
		}
		String tokenHID = token.getSerialNo();

		// The SO PIN is looked up by hardware ID, so retrieveHid must succeed first; null or empty
		// means the service refused or could not be reached.
		String sopin = client.getSOPIN(tokenHID);
		if (sopin == null || sopin.isEmpty()) {
			token.disconnect();
			return 406;
		}
		// Both PINs must be set before these calls: initializeToken wipes the token with the SO
		// PIN and installs the request's user PIN, which login then uses.
		token.setSOPin(sopin);
		token.setPin(info.getTokenPin());
		token.verifySoPin();
		if (token.hasserror()) {
			token.disconnect();
			return 408;
		}

		log.info("Initializing Token. Please wait...");
		token.initializeToken(ConfigurationHelper.getProperty(CONST.TOKEN_LABEL));
		if (token.hasserror()) {
			if (token.getErrorcode() == ST3.ERR_NO_TOKEN) {
				return 401;
			}
			if (token.getErrorcode() == 160 || token.getErrorcode() == ST3.INVALID_PIN) {
				token.disconnect();
				return 408;
			}
		}

		token.login();
		if (token.hasserror() && token.getErrorcode() == ST3.ERR_NO_TOKEN) {
			return 402;
		}

		log.info("Issuing Certificate. Please wait...");
		KeyPair keypair = TokenP12Util.generateKeyPair(2048);
		byte[] certBytes = client.genCert(requestID, keypair.getPublic());
		if (certBytes == null || certBytes.length == 0) {
			token.disconnect();
			return 404;
		}

		byte[] p12Bytes;
		try {
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certBytes));
			TokenP12Util.genP12(p12File, p12File, password, keypair, certificate);
			p12Bytes = TokenP12Util.getDataFromFile(p12File);
		} catch (Exception e) {
			// The file is deleted on this path as well, so a failed run leaves nothing under the
			// request ID.
			new File(p12File).delete();
			token.disconnect();
			log.error("Error happened during P12 generation. " + e.getMessage());
			return 403;
		}

		token.ImportP12(p12Bytes, password);
		// Deleted right after the import whether or not it succeeded; the token has already been
		// given the bytes read from the file.
		new File(p12File).delete();
		if (token.hasserror()) {
			token.disconnect();
			log.error("Certificate import error. " + token.getErrorcode());
			return 405;
		}

		// status gives -1 when the answer has no status, so an unreachable service also ends in
		// 301 even though the import worked.
		int status = client.updateCertInjection(requestID);
		token.disconnect();
		if (status != 0) {
			log.error("Update cert injection status error. " + status);
			return 301;
		}
		return 0;
	}
}

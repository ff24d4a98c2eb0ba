package com.rentevo.kmc.token.service;

import com.rentevo.kmc.token.db.PinVo;
import com.rentevo.kmc.token.db.ReqInfo;
import com.rentevo.token.manager.gui.helper.CONST;
import com.rentevo.token.manager.tool.ConfigurationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Client of the key-management web service at the URL of the settings file. Each call posts its
 * parameters as a form to <URL>/<operation> and reads the answer as properties. When the service
 * refuses or cannot be reached, the answer is empty: objects with null fields, null strings and
 * non-zero codes.
 */
public class TMServiceCaller {

	static Logger log = Logger.getLogger(TMServiceCaller.class.getName());

	private final String serviceURL;

	public TMServiceCaller() throws MalformedURLException {
		serviceURL = new URL(ConfigurationHelper.getProperty(CONST.TM_SERVICE_URL)).toString();
	}

	public ReqInfo getUser(String requestID) {
		return new ReqInfo(call("getUser", "requestID", requestID));
	}

	public String getSOPIN(String tokenHID) {
		return call("getSOPIN", "tokenHID", tokenHID).getProperty("soPin");
	}

	/** Has the service issue a certificate for the request's subject and key; DER, or null. */
	public byte[] genCert(String requestID, PublicKey publicKey) {
		String cert = call("genCert", "requestID", requestID, "publicKey", Base64.getEncoder().encodeToString(publicKey.getEncoded()))
				.getProperty("cert");
		return cert == null ? null : Base64.getDecoder().decode(cert);
	}

	public int updateCertInjection(String requestID) {
		return status(call("updateCertInjection", "requestID", requestID));
	}

	public int setSOPin(String requestID, String tokenHID, String soPin) {
		return status(call("setSOPin", "requestID", requestID, "tokenHID", tokenHID, "soPin", soPin));
	}

	public PinVo getUserPIN(String unblockCode, String tokenHID) {
		return new PinVo(call("getUserPIN", "unblockCode", unblockCode, "tokenHID", tokenHID));
	}

	public void resetUnblockCode(String tokenHID) {
		call("resetUnblockCode", "tokenHID", tokenHID);
	}

	private static int status(Properties answer) {
		return Integer.parseInt(answer.getProperty("status", "-1"));
	}

	/** Posts the name and value pairs to the operation and returns its answer. */
	private Properties call(String operation, String... params) {
		Properties answer = new Properties();
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL + "/" + operation).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try (InputStream in = connection.getInputStream()) {
					answer.load(in);
				}
			} else {
				log.error("Web service refused " + operation + ": HTTP " + connection.getResponseCode());
			}
		} catch (IOException e) {
			log.error("Web service call " + operation + " failed. " + e.getMessage());
		}
		return answer;
	}
}

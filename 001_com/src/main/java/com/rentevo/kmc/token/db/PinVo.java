package com.rentevo.kmc.token.db;

import java.util.Properties;

/**
 * The PINs that the key-management service answers for an unblock code: the token's SO PIN and
 * the new user PIN. Both are null when the service refused.
 */
public class PinVo {

	private final Properties fields;

	public PinVo(Properties fields) {
		this.fields = fields;
	}

	public String getSOPin() {
		return fields.getProperty("soPin");
	}

	public String getTokenPin() {
		return fields.getProperty("tokenPin");
	}
}

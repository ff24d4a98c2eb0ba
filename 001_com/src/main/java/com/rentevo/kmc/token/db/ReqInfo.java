package com.rentevo.kmc.token.db;

import java.util.Properties;

/**
 * A token request as the key-management service answers it. A field the service did not answer
 * is null.
 */
public class ReqInfo {

	private final Properties fields;

	public ReqInfo(Properties fields) {
		this.fields = fields;
	}

	public String getName() {
		return fields.getProperty("name");
	}

	/** The requester's IC number. */
	public String getId() {
		return fields.getProperty("id");
	}

	public String getOrgName() {
		return fields.getProperty("orgName");
	}

	public String getAppType() {
		return fields.getProperty("appType");
	}

	public String getCertStatus() {
		return fields.getProperty("certStatus");
	}

	public String getUserStatus() {
		return fields.getProperty("userStatus");
	}

	public String getTokenPin() {
		return fields.getProperty("tokenPin");
	}

	public String getTokenHID() {
		return fields.getProperty("tokenHID");
	}
}

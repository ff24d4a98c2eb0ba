package com.rentevo.token.manager.gui.helper;

/**
 * Paths of the token manager's files, relative to its working directory, and the keys of its
 * settings file.
 */
public class CONST {

	public static final String APP_LOG_PROP = "config/log4j.properties";
	public static final String APP_SETTING_PROP = "config/setting.properties";

	public static final String TOKEN_LABEL = "token.label";
	public static final String SELECTED_TOKEN = "token.selected";
	public static final String SELECTED_TOKEN_LIB = "token.selected.lib";
	public static final String TOKEN_LIB_LIST = "token.lib.list";
	public static final String TOKEN_NAME_LIST = "token.name.list";
	public static final String TM_SERVICE_URL = "tm.service.url";
}

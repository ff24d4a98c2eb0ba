package com.rentevo.token.manager.tool;

import com.rentevo.token.manager.gui.helper.CONST;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * Reads the settings file named by CONST.APP_SETTING_PROP, afresh on each call.
 */
public class ConfigurationHelper {

	static Logger log = Logger.getLogger(ConfigurationHelper.class.getName());

	/** Returns the key's value, or null when the key or the file is missing. */
	public static String getProperty(String key) {
		try {
			return new PropertiesConfiguration(CONST.APP_SETTING_PROP).getString(key);
		} catch (ConfigurationException e) {
			log.error(e.getMessage());
			return null;
		}
	}
}

/*
 * Reads and writes token choices in a properties file through Commons Configuration: the selected
 * token type, the selected library, and the lists of token names and libraries. Each save sets one
 * property, writes the file back and returns 0, or 300 if writing fails.
 */
package com.rentevo.token.manager.tool;

import com.rentevo.token.manager.gui.helper.CONST;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class TokenSetting {
    static Logger log = Logger.getLogger(TokenSetting.class.getName());
    PropertiesConfiguration config = null;
    
    public TokenSetting() throws ConfigurationException {
        // The file is loaded once here; if it cannot be read, ConfigurationException is thrown to
        // the caller.
        config = new PropertiesConfiguration(CONST.APP_SETTING_PROP);
    }
    
    public int saveSetting(String tokenType){
        int status = 0;
        
        log.info("Saving token setting...");
        
        config.setProperty(CONST.SELECTED_TOKEN, tokenType);
        
        try {
            // save rewrites the whole file from the in-memory configuration, not just the changed
            // key.
            config.save();
        } catch (ConfigurationException e) {
            log.error(e.getMessage());
            status = 300;
        }
        
        return status;
    }
    
    public int saveSelectedLib(String lib){
        int status = 0;
        
        log.info("Saving token setting...");
        
        config.setProperty(CONST.SELECTED_TOKEN_LIB, lib);
        
        try {
            config.save();
        } catch (ConfigurationException e) {
            log.error(e.getMessage());
            status = 300;
        }
        
        return status;
    }
    
    public String getSelectedToken() {
        // Returns null when the key is absent.
        return (String)config.getProperty(CONST.SELECTED_TOKEN);
    }
    
    public String getSelectedLib() {
        return (String)config.getProperty(CONST.SELECTED_TOKEN_LIB);
    }
    
    public String[] getTokenLibs(){
        // getStringArray splits a comma-separated value into elements and returns an empty array
        // when the key is absent.
        return config.getStringArray(CONST.TOKEN_LIB_LIST);
    }
    
    public String[] getTokenNames(){
        return config.getStringArray(CONST.TOKEN_NAME_LIST);
    }
    public static void main(String[] args) throws ConfigurationException {
        TokenSetting save = new TokenSetting();
        save.saveSetting("Longmai");
        System.out.println(save.getSelectedToken());
    }

}

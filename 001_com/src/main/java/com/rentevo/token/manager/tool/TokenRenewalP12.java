/*
 * Checks a renewal request fetched from the web service and, if every check passes, hands issuance
 * to RenewIssuance.issuetoken. It returns that method's status, or a numeric code from the first
 * check that fails. Progress goes to the log instead of a status bar, and the constructor ignores
 * its StatusBar argument.
 */
package com.rentevo.token.manager.tool;

import com.rentevo.kmc.token.db.ReqInfo;
import com.rentevo.kmc.token.service.TMServiceCaller;
import com.rentevo.token.manager.gui.StatusBar;
import com.rentevo.token.manager.gui.helper.CONST;
import com.rentevo.token.manager.pkcs11.RenewIssuance;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TokenRenewalP12 {

	static Logger log = Logger.getLogger(TokenRenewalP12.class.getName());

	TMServiceCaller client = null;
	String appType = "";

	public TokenRenewalP12(StatusBar status) {
	}

	public int issueToken(String requestID) {
		int status = 0;

		try {
			client = new TMServiceCaller();
		} catch (Exception e) {
			return 301;
		}
		ReqInfo info = client.getUser(requestID);

		log.info("Accessing Web Service. Please wait...");

		log.info("Checking Request Code...");

        
        // A missing or empty name returns 101.
        if (info.getName()==null||info.getName().isEmpty())
        {
        	return 101;
        }
        
        //check app type
        log.info("Checking Application Type...");

        // Only a missing type is rejected here, with 303. Whether the type is RENEW is checked
        // later, so a non-RENEW type returns 105 only when the user status is 6.
        if (info.getAppType()!=null)
        {
        	appType = info.getAppType();
        	
        }
        else
        {
        	return 303;
        }
        //check certificate status
        if (info.getCertStatus()!=null)
        {
        	// A certificate status of "1" returns 102.
        	if (info.getCertStatus().equalsIgnoreCase("1"))
        	{
        		return 102;
        	}
        }

        // A non-numeric user status throws NumberFormatException out of issueToken.
        int userStatus = Integer.parseInt(info.getUserStatus());
        log.info("Checking Request Status...");

        // Any user status other than 6 returns 104.
        if (userStatus == 6)
        {

        	log.debug("Application Type : "+appType);
        	if (appType.equalsIgnoreCase("RENEW"))
        	{
        		// The same service client is passed on, so issuance reuses this connection.
        		status = RenewIssuance.issuetoken(requestID, info,client);
        	}
        	else
        	{
        		return 105;
        	}
        }
        else
        {
        	return 104;
        }

        return status;
	}

	public static void main(String[] args) {

		PropertyConfigurator.configure(CONST.APP_LOG_PROP);
		String requestID = "MYCUKAI1121005393 ";
		TokenRenewalP12 token = new TokenRenewalP12(null);
		int status = token.issueToken(requestID);
		System.out.println(status);
	}
}

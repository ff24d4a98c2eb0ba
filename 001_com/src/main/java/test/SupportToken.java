/*
 * Issues a renewed certificate onto a connected ST3 hardware token from a request ID, with no GUI.
 * issueToken reads the token's hardware ID and fetches the request from the backend service. It
 * checks that the hardware ID matches, the application type is RENEW, the certificate status is
 * not "1" and the user status is 6. It then re-initializes the token with the SO PIN from the
 * backend, logs in and generates a key pair. The service signs a certificate, which is bundled
 * with the keys into a P12 file under a random password and imported onto the token. Failures
 * return distinct nonzero codes, mostly after disconnecting the token.
 */
package test;

import Securemetric.ST3;

import com.rentevo.kmc.token.db.ReqInfo;
import com.rentevo.kmc.token.service.TMServiceCaller;
import com.rentevo.token.manager.gui.StatusBar;
import com.rentevo.token.manager.gui.helper.CONST;
import com.rentevo.token.manager.pkcs11.ST3TokenHelper;
import com.rentevo.token.manager.tool.ConfigurationHelper;
import com.rentevo.token.manager.tool.TokenP12Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

//to support issue token without using GUI
public class SupportToken {

    static Logger log = Logger.getLogger(SupportToken.class.getName());
    /**
     * Assigned in step 2 of every issueToken call and used for all later backend requests.
     */
    TMServiceCaller client = null;
    /**
     * Replaced at the start of every issueToken call and disconnected on most of its exits.
     */
    ST3TokenHelper token = null;

    public SupportToken(StatusBar status) {
    }

    /**
     * Returns 0 only when the whole sequence succeeds, and a nonzero code on every other path. The
     * request ID doubles as the P12 file path and the key alias, so the file is created relative
     * to the working directory.
     */
    public int issueToken(String requestID) {
        String p12File = requestID;
        String alias = requestID;
        // A fresh password per call guards the temporary P12 file only between its creation and
        // its import.
        String PIN = generateP12Password();

        int status = 0;

        //Step 1: retrieve tokenHID and check if any token is connected.
        token = new ST3TokenHelper();
        String tokenHID = "";
        // The serial number read after a successful retrieveHid is the hardware ID compared with
        // the one stored for the request.
        token.retrieveHid();
        if (token.hasserror()) {
            token.disconnect();
            log.error("Error code : " + token.getErrorcode());
            return 409;
        }
        tokenHID = token.getSerialNo();

        //Step 2: connect to backend server.
        try {
            client = new TMServiceCaller();
        } catch (Exception e) {
            return 301;
        }

        //Step 3: get user information by ReqID
        ReqInfo info = client.getUser(requestID);

        String commonName = info.getName();
        String serialNo = info.getId();
        String org = info.getOrgName();

        System.out.println(info.getAppType());
        System.out.println(info.getUserStatus());

        System.out.println(commonName);
        System.out.println(serialNo);
        System.out.println(org);

        // A null or empty name means no request was found and gives 101. The checks below run in
        // order, so an HID mismatch is reported before an application-type or revocation problem.
        if (info.getName() != null && !info.getName().isEmpty()) {
            log.debug("tokenHID = " + tokenHID);
            if (info.getTokenHID() == null) {
                log.debug("tokenHID null");
                token.disconnect();
                return 418;
            }
            //TokenHID must match
            if (!info.getTokenHID().equals(tokenHID)) {
                log.debug("tokenHID is not same");
                token.disconnect();
                return 418;
            }

            //APPTYPE must be "RENEW"
            if (info.getAppType() == null) {
                token.disconnect();
                return 303;
            }
            if (!info.getAppType().equalsIgnoreCase("RENEW")) {
                token.disconnect();
                return 105;
            }

            //Step 4: check cert is revoked or not
            if (info.getCertStatus() != null) {
                // Only a status of "1" (any case) stops renewal with 102; a null status passes.
                if (info.getCertStatus().equalsIgnoreCase("1")) {
                    token.disconnect();
                    return 102;

                }
            }

            //Step 5: build subject info (only logged)
            String country = "MY";
            // These come from the same ReqInfo as before, so they equal the values printed above.
            commonName = info.getName();
            serialNo = info.getId();
            org = info.getOrgName();

            String[] subjInfox = new String[4];
            subjInfox[0] = country;//country
            subjInfox[1] = commonName; //common name
            subjInfox[2] = serialNo; //serialnumber
            subjInfox[3] = org; //organization name

            log.debug("subjInfox = [");
            for (int i = 0; i < subjInfox.length; i++) {
                log.debug(subjInfox[i] + " ,");
            }
            log.debug("]");

            // parseInt throws NumberFormatException for a null or non-numeric status. Only status
            // 6 proceeds; any other value returns 104.
            int userStatus = Integer.parseInt(info.getUserStatus());

            String tokenPin = info.getTokenPin();

            //Step 6: get SOPIN from backend server
            if (userStatus == 6) {
                String label = ConfigurationHelper.getProperty(CONST.TOKEN_LABEL);
                // The SO PIN is looked up by the token's hardware ID, not the request ID. A null
                // or empty value returns 406 before the token's PINs are set.
                String decSopin = client.getSOPIN(tokenHID);
                if (decSopin == null || decSopin.isEmpty()) {
                    token.disconnect();
                    return 406;
                }

            //Step 7: verify SOPIN and Pin
                token.setSOPin(decSopin);
                token.setPin(tokenPin);
                token.verifySoPin();
                if (token.hasserror()) {
                    token.disconnect();
                    return 408;
                }

            //Step 8: initialize token
                token.initializeToken(label);
                log.debug("error init = " + token.getErrorcode());
                if (token.hasserror()) {
                    token.disconnect();
                    if (token.getErrorcode() == ST3.ERR_NO_TOKEN) {
                        return 401;
                    }

                    if (token.getErrorcode() == 160) {
                        return 408;
                    }

                    if (token.getErrorcode() == ST3.INVALID_PIN) {
                        return 408;
                    }
                    return 401;
                }

            //Step 9: Do login. 
                token.login();
                if (token.hasserror()) {
                    token.disconnect();
                    if (token.getErrorcode() == ST3.ERR_NO_TOKEN) {
                        return 402;
                    }
                    return 408;
                }

            //Step 10: generate key pair
                KeyPair keypair = TokenP12Util.generateKeyPair(2048);
                PublicKey pubkey = keypair.getPublic();

            //Step 11: request to generate new certificate on CAService      
                byte[] certBytes = null;
                X509Certificate certificate = null;
                try {
                    // Any exception from the service, including a failed signing, returns 404.
                    certBytes = client.genCert(requestID, pubkey);
                } catch (Exception e) {
                    token.disconnect();
                    log.error("Error happened CAService during certificate generation. Please check server log. Error:404. " + e.getMessage());
                    return 404;
                }

            //Step 12: generate P12 file
                try {
                    // The response bytes are parsed as one X.509 certificate. A parse failure and
                    // a P12 write failure both give 403.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
                    TokenP12Util.genP12(p12File, alias, PIN, keypair, certificate);
                } catch (Exception e) {
                    token.disconnect();
                    log.error("Error happened during P12 generation." + e.getMessage());
                    return 403;
                }

                if (certBytes.length < 0) {
                    token.disconnect();
                    return 404;
                }

            //Step 13: get P12 data in byte 
                byte[] p12Bytes = null;
                try {
                    p12Bytes = TokenP12Util.getDataFromFile(p12File);
                } catch (IOException e) {
                    token.disconnect();
                    log.error("Error happened reading the P12 file. " + e.getMessage());
                    // Only a file-not-found message maps to 404; any other read error gives 403.
                    if (e.getMessage().contains("(The system cannot find the file specified)")) {
                        return 404;
                    }
                    return 403;
                }

            //Step 14: import P12 to token
                token.ImportP12(p12Bytes, PIN);

                // A failed import returns 405 with the P12 file still on disk, because deletion
                // happens only after a successful import.
                if (token.hasserror()) {
                    token.disconnect();
                    log.error("Certificate import error. " + token.getErrorcode());
                    return 405;
                }

            //Step 15: delete generated P12 file
                new File(p12File).delete();

            //step 16: update database for generating certificate
                status = client.updateCertInjection(requestID);
                // A nonzero backend result is logged but reported to the caller as 301.
                if (status != 0) {
                    token.disconnect();
                    log.error("Update cert injection status error. " + status);
                    return 301;
                }

            //Step 17: successfully. 
                token.disconnect();
                return status;
            } else {
                token.disconnect();
                return 104;
            }
        } else {
        // return if there is no user info found.
            token.disconnect();
            log.debug("USER_NOT_FOUND");
            return 101;
        }
    }

    private static String generateP12Password() {
        // Sixteen random bytes each become two lowercase hex digits, giving a 32-character
        // password. Masking with 0xff turns a byte such as -1 into 255, printed as "ff".
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void hold() {
        try {
            // Sleeps half a second. On interruption, the interrupt flag is set again so callers
            // can still see it.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        // Logging must be configured before issueToken runs so its log calls use the application's
        // log settings. The result code is printed to standard output.
        PropertyConfigurator.configure(CONST.APP_LOG_PROP);

        String requestID = "MYCUKAI1121005393";
        SupportToken token = new SupportToken(null);
        int status = token.issueToken(requestID);
        System.out.println("Code:" + status);
    }
}

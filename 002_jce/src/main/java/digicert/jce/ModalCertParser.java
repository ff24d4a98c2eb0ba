/*
 * An applet chooses which certificate flow to run from its "verifyType" parameter and passes
 * results to the page. The flows are picking a certificate to prove identity, signing data,
 * signing a supplied hash, or exporting a certificate string. Inputs and outputs travel through
 * public static fields shared with the ModalCertString and ModalCertSigning dialogs. init must
 * fill those inputs (expected id, hashFlag, data or hash) before it opens a dialog, and reads the
 * outputs only after the dialog returns. On success, JSObject writes the result into a hidden
 * field of the page's first form and can submit that form.
 */
package digicert.jce;

import digicert.jce.signing.PKCS12Util;
import digicert.utility.StringTools;

import java.applet.Applet;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class ModalCertParser extends Applet {
    
    /**
     * Outcome of the last certificate flow. The dialogs write it, and it is read back after the
     * dialog closes.
     */
    public static boolean verifiedStatus;
    public static boolean verifiedStatusCompleted = false;
    public static String certtificateSN;
    public static String certtificateICNO;
    /**
     * State shared with the dialogs. dataToSign is signed when hashFlag is not "YES", a successful
     * signing fills dataSigned and certEncodedX509, and icNoToValidate is the id the chosen
     * certificate must carry.
     */
    public static String dataToSign, dataSigned,dataDecryted,
                            certEncodedPublicKey,certEncodedX509,
                            crlAddress, icNoToValidate;
    public static boolean isEnabledCRLCheck;
    /**
     * When this is "YES", signing uses hashToSign and fills signedHash; any other value signs
     * dataToSign into dataSigned. init sets it before every flow that opens a dialog.
     */
    public static String hashFlag;
    public static byte[] hashToSign, signedHash;
    public static boolean certStringStatus;
    public static String certAlias, certificateCN, certificateIssuerCN;
    /**
     * ---------------------------------------- Show Modal ------------------------------------------
     */
    public static boolean isVerified(){
        new ModalCertString().setVisible(true);
        return isVerifiedStatus();
    }

    /**
     * ---------------------------------------- CRL Checking ----------------------------------------
     */
    public void enableCRLCheck(String bool){
        // Only "true" or "false", in any case, change the flag. A null or a value such as "yes"
        // leaves the previous value, which starts as false.
        if("true".equalsIgnoreCase(bool)){
            isEnabledCRLCheck=true;
        }
        if("false".equalsIgnoreCase(bool)){
            isEnabledCRLCheck=false;
        }
    }

    public static void setCRL(String uriForCRL){
        crlAddress=uriForCRL;
    }

    public boolean isThisCertReady(String certtificateSN){
        return new CSPCertList().checkCertState(1, certtificateSN);
    }

    public static void setDataToSign(String data) {
        dataToSign = data;
    }
    
    public static void setHashToSign(String hash){
        try {
            // If decoding fails, the error is logged and hashToSign keeps whatever value it had
            // before.
            hashToSign = StringTools.getB64Decoded(hash);
        } catch (IOException ex) {
            Logger.getLogger(ModalCertParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static boolean isSigned(){
        ModalCertSigning mcs=new ModalCertSigning();
        // Off Windows the dialog leaves certsAL null, so this call throws. The callers in init
        // catch that and record false.
        int size=mcs.certsAL.size();
        System.out.println("SIZE == "+size);
        // ModalCertSigning is modal, so showing it blocks here until it is disposed. With no
        // certificates it is never shown, and the warning explains why.
        mcs.setVisible((size>0));
        if(size==0){
            verifiedStatus=false;
            JOptionPane.showMessageDialog(null, "Please make sure your certificate available and not expired", "Cert Info", JOptionPane.WARNING_MESSAGE);
        }
        // By the time this runs, the dialog (or the empty-list branch) has already written
        // verifiedStatus.
        return isVerifiedStatus();
    }
    
    public static boolean generateCertString(){
        ModalCertString mcs=new ModalCertString();
        int size=mcs.certsAL.size();
        // The picker appears only when there is a real choice. With exactly one certificate, index
        // 0 is selected and validated without showing any dialog.
        mcs.setVisible((size>1));
        if(size==1){
            mcs.setCertValue(0);
            mcs.doCertValidation();
        }else{
            if(size==0){
                JOptionPane.showMessageDialog(null, "Please make sure your certificate available and not expired", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }
        }
        // The result is the shared static, not a local value, so it reflects whatever the
        // validation step stored in certStringStatus.
        return certStringStatus();
    }
    
    public static boolean isThisSignatureValid(String s){
        try {
            PKCS12Util p=PKCS12Util.getInstance();
            // The embedded content is extracted into dataDecryted, then the signature status is
            // read from the same PKCS12Util instance. Any exception yields false.
            dataDecryted=p.decrypteTextAttached(s);
            return p.verifySignatureStatus();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public void init(){
        // Each branch compares against a fixed value, so an unrecognised type runs no flow and
        // reaches only the destroy at the end.
        String verifyType=getParameter("verifyType");
        
        //<<<< verifyType = vcertificate
        if (verifyType.equals("vcertificate")){
            icNoToValidate= getParameter("usericnum");
            hashFlag="NO";
            isVerified();
            // The hidden form field is filled only on success. A cancelled or failed choice leaves
            // the page untouched.
            if(verifiedStatus){
                JSObject appletWindow=JSObject.getWindow(this);
                JSObject mainForm=(JSObject)appletWindow.eval("document.forms[0]");
                //User Certificate
                JSObject hiddenField=(JSObject)mainForm.getMember("usercert");
                hiddenField.setMember("value", getCertEncodedX509());
                if(getParameter("isAutoSubmit").equalsIgnoreCase("true")){
                    appletWindow.eval("document.forms[0].submit()");
                }
            }
        }
        //<<<< verifyType = vsignature
        if (verifyType.equals("vsignature")){
            hashFlag="NO";
            // Parameters are copied into the statics before isSigned because the dialog reads them
            // while it validates and signs.
            enableCRLCheck(getParameter("isCrlEnabled"));
            setCRL(getParameter("crlRepo"));
            setDataToSign(getParameter("dataToBeSigned"));
            icNoToValidate=getParameter("usericnum");
            try{
                verifiedStatus=isSigned();
            }catch(Exception e){
                verifiedStatus=false;
            }
            
            if(verifiedStatus){
                JSObject appletWindow=JSObject.getWindow(this);
                JSObject mainForm=(JSObject)appletWindow.eval("document.forms[0]");
                //User Signature
                JSObject hiddenField=(JSObject)mainForm.getMember("usersignature");
                hiddenField.setMember("value", getDataSigned());
                if(getParameter("isAutoSubmit").equalsIgnoreCase("true")){
                    appletWindow.eval("document.forms[0].submit()");
                }
            }
        }
        //<<<< verifyType = vhash
        if (verifyType.equals("vhash")){
            // An alias is required for hash signing. A missing or empty one stops this flow with a
            // warning instead of opening the dialog.
            if(getParameter("certAlias")!=null && !"".equalsIgnoreCase(getParameter("certAlias"))){
                hashFlag="YES";
                enableCRLCheck(getParameter("isCrlEnabled"));
                setCRL(getParameter("crlRepo"));
                setHashToSign(getParameter("hashToBeSigned"));
                icNoToValidate=getParameter("usericnum");
                certAlias=getParameter("certAlias");
                try{
                    verifiedStatus=isSigned();
                }catch(Exception e){
                    verifiedStatus=false;
                }
                if(verifiedStatus){
                    JSObject appletWindow=JSObject.getWindow(this);
                    JSObject mainForm=(JSObject)appletWindow.eval("document.forms[0]");
                    //Signed hash
                    JSObject hiddenField=(JSObject)mainForm.getMember("signedhash");
                    hiddenField.setMember("value", getSignedHash());
                    if(getParameter("isAutoSubmit").equalsIgnoreCase("true")){
                        appletWindow.eval("document.forms[0].submit()");
                    }
                }
            }else{
                JOptionPane.showMessageDialog(null, "Certificate alias is null", "Cert Info", JOptionPane.WARNING_MESSAGE);
                destroy();
            }
        }
        //<<<< verifyType = initHash
        if(verifyType.equals("initHash")){
            hashFlag="NO";
            icNoToValidate= getParameter("usericnum");
            try{
                // Any exception from listing or validating certificates counts as failure, so the
                // form is not filled.
                certStringStatus=generateCertString();
            }catch(Exception e){
                certStringStatus=false;
            }
            if(certStringStatus){
                JSObject appletWindow=JSObject.getWindow(this);
                JSObject mainForm=(JSObject)appletWindow.eval("document.forms[0]");
                //User Certificate
                JSObject hiddenField=(JSObject)mainForm.getMember("certString");
                hiddenField.setMember("value", getCertEncodedX509());
                JSObject hiddenField2=(JSObject)mainForm.getMember("certAlias");
                hiddenField2.setMember("value", certAlias);
                if(getParameter("isAutoSubmit").equalsIgnoreCase("true")){
                    appletWindow.eval("document.forms[0].submit()");
                }
            }
        }
        destroy();
    }
    
    public boolean isUserIcNumValid(){
        // This is an exact, case-sensitive match, whereas the dialog's own check ignores case.
        return (getCerttificateICNO().equals(icNoToValidate));
    }
    
    public static boolean isVerifiedStatus() {
        return verifiedStatus;
    }

    public static String getCerttificateSN() {
        return certtificateSN;
    }

    public static String getCerttificateICNO() {
        return certtificateICNO;
    }

    public static String getDataSigned() {
        return dataSigned;
    }
    
    public static String getCertEncodedX509(){
        return certEncodedX509;
    }
    
    public static String getSignedHash(){
        // The raw signature bytes are Base64-encoded so they can be placed in a text form field.
        return StringTools.getB64Encoded(signedHash);
    }

    public static boolean certStringStatus() {
        return certStringStatus;
    }
}

/*
 * A modal Swing dialog lets the user pick a certificate from the list CSPCertList returns, then
 * validates it and signs with it. Each list entry holds a CertificateVerification, an
 * X509Certificate and a PrivateKey, in that order. Choose finds the selected row, and setCertValue
 * copies that certificate's identity into ModalCertParser's statics. isCertValid then checks the
 * expected id and the chain, and getSigningByChooseCert signs either the hash or the data. Success
 * sets ModalCertParser.verifiedStatus to true and disposes the dialog. Failures show a message
 * chosen from flags that isCertValid set, and closing the window counts as a refusal.
 */
package digicert.jce;

import digicert.jce.signing.CSPSigning;
import digicert.jce.verify.CertificateVerificationException;
import digicert.jce.verify.CertificateVerifier;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.bouncycastle.util.encoders.Base64;

public class ModalCertSigning extends javax.swing.JDialog {
    /**
     * One entry per certificate, each a list of verification data, certificate and key, indexed 0
     * to 2 as setCertValue reads them. Table rows are added in the same order, so a row index is
     * also a list index. It stays null when not on Windows.
     */
    protected ArrayList certsAL;
    private String certSN;
    private X509Certificate x509cert;
    private CertificateVerification x509verify;
    private PrivateKey privateKey;
    /**
     * Failure markers set during validation. doCertValidationAndSignData reads them to choose
     * which warning to show.
     */
    private boolean bool_CRLVerifierException, bool_CertificateVerificationException, bool_CertificateException,
                    bool_UnknownHostException, bool_Exception, bool_invalidIcNoException,
                    bool_invalidNameException;
    /** Creates new form ModalCertSigning */
    public ModalCertSigning(){
        super();
        setTitle("Choose Certificate");
        // Being modal makes setVisible(true) block the caller (ModalCertParser.isSigned) until
        // dispose, which is how the result is handed back.
        setModal(true);
        initComponents();
        // Must follow initComponents because it fills jTable1 and changes the buttons created
        // there.
        setValues();
        setLocation(50, 50);
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/digicert/security_key.png")));
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();

        setAlwaysOnTop(true);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // A read-only two-column table. Rows are added later by setValues.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Name", "Issuer"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTable1.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(jTable1);

        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 137, 380, 123));

        jButton1.setText("Choose");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 270, -1, -1));

        jButton2.setText("View");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton2, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 270, -1, -1));

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/digicert/PosDigicert.png"))); // NOI18N
        jPanel1.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 40, -1, -1));

        jLabel2.setText("Please choose your certificate and click Choose button");
        jPanel1.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 117, -1, -1));

        jLabel3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/digicert/Secure-icon128.png"))); // NOI18N
        jPanel1.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 0, -1, -1));

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>

    /* -------------------------- BUTTONS CLOSE -------------------------- */
    private void closeDialog(java.awt.event.WindowEvent evt) {
            // Closing the window is treated as declining, so the caller sees false.
            ModalCertParser.verifiedStatus=false;
            System.out.println("## Enter Close button");
            setVisible(false);
            dispose();
    }
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        ListSelectionModel rowSM = jTable1.getSelectionModel();
        int i=0;
        // Finds the first selected row. If nothing is selected, i ends equal to the list size; for
        // example, with 3 certificates and row 1 selected the loop stops at i = 1.
        while(i<certsAL.size() && !rowSM.isSelectedIndex(i) ){
            i++;
        }
        if(i!=certsAL.size()){
            setCertValue(i);
            doCertValidationAndSignData();
        }else{
            JOptionPane.showMessageDialog(rootPane, "Please select your certificate and click Choose button", "Cert Info", JOptionPane.INFORMATION_MESSAGE);
        }
        // These flags are cleared so that a failure from this attempt does not choose the message
        // on the next click.
        bool_CRLVerifierException=false;
        bool_CertificateVerificationException=false;
        bool_CertificateException=false;
        bool_UnknownHostException=false;
        bool_Exception=false;
        bool_invalidIcNoException=false;
    }
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        ListSelectionModel rowSM = jTable1.getSelectionModel();
        int i=0;
        while(i<certsAL.size() && !rowSM.isSelectedIndex(i) ){
            i++;
        }
        // Uses the same selection search as Choose, then opens the details dialog for that
        // certificate without validating or signing.
        if(i!=certsAL.size()){
            setCertValue(i);
            ModalCertDetails certdetail=new ModalCertDetails(ModalCertSigning.this, true);
            certdetail.setCertValues(x509cert);
            certdetail.init();
        }else{
            JOptionPane.showMessageDialog(rootPane, "Please select your certificate and click View button", "Cert Info", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    protected void doCertValidationAndSignData(){
            System.out.println("ENTER SIZE 3");
            // Because of the short-circuit, signing is attempted only after validation passes.
            // Only this success path disposes the dialog; on failure it stays open so another
            // certificate can be tried.
            if(isCertValid() && getSigningByChooseCert()){
                System.out.println("ENTER VALID!!");
                ModalCertParser.verifiedStatusCompleted = true;
                ModalCertParser.verifiedStatus=true;
                ModalCertParser.certtificateSN=certSN;
                dispose();
            }else if(bool_invalidIcNoException){
                ModalCertParser.verifiedStatus=false;
                JOptionPane.showMessageDialog(rootPane, "Invalid signer ID! Please use a correct certificate.", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }else if(bool_invalidNameException){
                ModalCertParser.verifiedStatus=false;
                JOptionPane.showMessageDialog(rootPane, "Invalid signer name! Please use a correct certificate.", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }else if(bool_CertificateException){
                ModalCertParser.verifiedStatus=false;
                JOptionPane.showMessageDialog(rootPane, "Invalid chain certificate(s) found! Please inform your administrator.", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }else if(bool_CRLVerifierException){
                ModalCertParser.verifiedStatus=false;
                JOptionPane.showMessageDialog(rootPane, "This certificate already revoke!", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }else if(bool_CertificateVerificationException){
                ModalCertParser.verifiedStatus=false;
                JOptionPane.showMessageDialog(rootPane, "The certificate use not valid!", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }else if(bool_UnknownHostException){
                ModalCertParser.verifiedStatus=false;
                JOptionPane.showMessageDialog(rootPane, "Cannot connect to digicert CRL distribution point. Please check your internet network.\nGet your administrator for support.", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }else if(bool_Exception){
                ModalCertParser.verifiedStatus=false;
                JOptionPane.showMessageDialog(rootPane, "Certificate verification failed! Please inform your administrator.", "Cert Info", JOptionPane.WARNING_MESSAGE);
            }else{
                System.out.println("ENTER ELSE!!");
                ModalCertParser.verifiedStatus=false;
            }
    }
    
    
    /* ------------------------------------------------------------------------------- */
    private void setValues(){
        CSPCertList c=new CSPCertList();
        // Certificates are listed only when the os.name property contains "Windows"; otherwise
        // certsAL stays null.
        if(System.getProperty("os.name").contains("Windows")){
            certsAL=c.getCertList(1);
        }

        if(certsAL!=null){
            Vector v = null;
            DefaultTableModel dtm = null;
            ArrayList certAL=null;
            CertificateVerification x509v=null;
            for(int i=0;i<certsAL.size();i++){
                certAL=(ArrayList)certsAL.get(i);
                x509v=(CertificateVerification)certAL.get(0);
                v=new Vector();
                v.addElement(x509v.getCert_CN());
                v.addElement(x509v.getCertIssuer_CN());
                dtm=(DefaultTableModel)jTable1.getModel();
                dtm.addRow(v);
            }
            certAL=null;
            x509v=null;
            // An empty list disables both buttons, while a null list hides them. Either way the
            // user can only close the dialog.
            if(certsAL.size()==0){
                jButton1.setEnabled(false);
                jButton2.setEnabled(false);
            }
        }else{
            jButton1.setVisible(false);
            jButton2.setVisible(false);
        }
    }
    
    private boolean isCertValid(){
        CertificateVerifier cv=null;
        // A null expected id counts as a mismatch. The comparison uses the id that setCertValue
        // copied, so setCertValue must run first.
        if(ModalCertParser.icNoToValidate!=null){
                if(!ModalCertParser.icNoToValidate.equalsIgnoreCase(ModalCertParser.certtificateICNO)){
                    bool_invalidIcNoException=true;
                    return false;
                }
                try {
                    // This is set to the Base64 of the public key here, and getSigningByChooseCert
                    // later replaces it with the encoded certificate.
                    ModalCertParser.certEncodedX509=new String(Base64.encode(x509cert.getPublicKey().getEncoded()));
                    cv=new CertificateVerifier();
                    //verifyCertificate(certificate, CA_certificate)
                    CertificateVerifier.verifyCertificate(x509cert, cv.loadChainCerts(x509cert));
                } catch (CertificateException e) {
                    bool_CertificateException=true;
                    e.printStackTrace();
                    return false;
                } catch (CertificateVerificationException e) {
                    bool_CertificateVerificationException=true;
                    e.printStackTrace();
                    return false;
                } catch (UnknownHostException e) {
                    bool_UnknownHostException=true;
                    e.printStackTrace();
                    return false;
                }catch (Exception e) {
                    bool_Exception=true;
                    e.printStackTrace();
                    return false;
                }
        }else{
            // With no expected id supplied, validation fails with the id-mismatch message.
            bool_invalidIcNoException=true;
            return false;
        }
        return true;
    }

    private boolean getSigningByChooseCert(){
        CSPSigning c=new CSPSigning();
        // The signer is initialised with the chosen certificate's serial number before any signing
        // call.
        c.init(certSN);
        try {
            // With hashFlag "YES" the prepared hash bytes are signed; otherwise dataToSign is
            // signed and the result stored as a string.
            if(ModalCertParser.hashFlag.equalsIgnoreCase("YES")){
                ModalCertParser.signedHash=c.getSignedHash(ModalCertParser.hashToSign);
            }else{
                ModalCertParser.dataSigned=c.getEncrytedStringWithP7(ModalCertParser.dataToSign);
            }
            // The public key and certificate are published only after signing succeeds, so the
            // caller reads them together with the signature.
            ModalCertParser.certEncodedPublicKey=c.getCertificatePublicKey();
            ModalCertParser.certEncodedX509=c.getB64X509Certificate();
            return true;
        } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (NoSuchProviderException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (CertificateException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (UnrecoverableKeyException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (InvalidKeyException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (SignatureException ex) {
                System.out.println("ENTER SignatureException !!!!");
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (IllegalBlockSizeException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (NoSuchPaddingException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        } catch (BadPaddingException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(rootPane, ex, "Signing Info", JOptionPane.WARNING_MESSAGE);
        }
        return false;
    }
    
    protected void setCertValue(int certIndex){
        System.out.println("ENTER SIZE 2");
        ArrayList certdata=(ArrayList) certsAL.get(certIndex);
        x509verify=(CertificateVerification)certdata.get(0);
        x509cert=(X509Certificate)certdata.get(1);
        // The serial number is kept in decimal string form. doCertValidationAndSignData hands it
        // to ModalCertParser on success, and the signer is initialised with it.
        certSN=x509cert.getSerialNumber().toString();
        privateKey=(PrivateKey)certdata.get(2);

        // Copies the chosen certificate's id, name and issuer into ModalCertParser's statics,
        // where isCertValid and the applet read them.
        ModalCertParser.certtificateICNO=x509verify.getCert_SERIALNUMBER();
        ModalCertParser.certificateCN=x509verify.getCert_CN();
        ModalCertParser.certificateIssuerCN=x509verify.getCertIssuer_CN();
    }
    
    // Variables declaration - do not modify
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;
    // End of variables declaration

}

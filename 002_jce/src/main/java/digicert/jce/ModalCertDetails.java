/*
 * A fixed-size dialog that lists one certificate's subject, issuer, serial number and validity
 * period. The constructor lays out four labels and a Close button. setCertValues must be called
 * before init, since init shows the modal dialog and blocks until Close disposes it.
 */
package digicert.jce;

import java.awt.Toolkit;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/**
 * Shows a certificate's subject, issuer, serial number and validity dates; the chooser dialogs
 * open it from their View button.
 */
public class ModalCertDetails extends javax.swing.JDialog {

    /** Creates the details dialog; setCertValues fills it and init shows it. */
    public ModalCertDetails(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        setTitle("Certificate Details");
        initComponents();
        setLocation(80, 80);
        // The icon is loaded from the classpath resource /digicert/security_key.png.
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/digicert/security_key.png")));
    }

    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jLabelSubject = new javax.swing.JLabel();
        jLabelIssuer = new javax.swing.JLabel();
        jLabelSerial = new javax.swing.JLabel();
        jLabelValidity = new javax.swing.JLabel();
        jButtonClose = new javax.swing.JButton();

        setAlwaysOnTop(true);
        setResizable(false);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        // Absolute placement: the labels sit at x 10 and y 10, 40, 70 and 100, each 460 wide with
        // its preferred height (-1); the button sits at y 130 with its preferred size.
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        jPanel1.add(jLabelSubject, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 460, -1));
        jPanel1.add(jLabelIssuer, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 460, -1));
        jPanel1.add(jLabelSerial, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 70, 460, -1));
        jPanel1.add(jLabelValidity, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 100, 460, -1));

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Disposing closes the dialog, which lets the modal setVisible call in init
                // return.
                dispose();
            }
        });
        jPanel1.add(jButtonClose, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, -1, -1));

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);
        pack();
    }

    public void setCertValues(X509Certificate cert) {
        // Day, abbreviated month, four-digit year and 24-hour time, in the default locale and time
        // zone.
        SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy HH:mm");
        jLabelSubject.setText("Issued to: " + cert.getSubjectX500Principal());
        jLabelIssuer.setText("Issued by: " + cert.getIssuerX500Principal());
        // The serial number prints in decimal, the same form CSPCertList compares serials in.
        jLabelSerial.setText("Serial number: " + cert.getSerialNumber());
        jLabelValidity.setText("Valid from " + date.format(cert.getNotBefore()) + " to " + date.format(cert.getNotAfter()));
        // pack recomputes the dialog's size now that the label texts are set.
        pack();
    }

    /** Shows the dialog; being modal, it returns once the dialog is closed. */
    public void init() {
        setVisible(true);
    }

    private javax.swing.JButton jButtonClose;
    private javax.swing.JLabel jLabelIssuer;
    private javax.swing.JLabel jLabelSerial;
    private javax.swing.JLabel jLabelSubject;
    private javax.swing.JLabel jLabelValidity;
    private javax.swing.JPanel jPanel1;
}

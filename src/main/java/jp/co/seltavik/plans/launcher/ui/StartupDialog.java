/*
 * Shows a non-modal startup progress window with a message line, a progress bar, an
 * expiration-date line and a cancel button that stays disabled until a handler is armed. It is
 * packed and placed once at construction, centred horizontally and a third of the way down the
 * screen. Callers then update the message, progress and date, and arm or disarm cancel. Each
 * setOnCancel adds listeners without removing earlier ones, and resetOnCancel removes them all.
 */
package jp.co.seltavik.plans.launcher.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import jp.co.seltavik.plans.launcher.Constants;

public final class StartupDialog extends JDialog {

    /**
     * Placement uses the size packed by initComponents with the placeholder texts. For example, a
     * 1920x1080 screen and a 300x100 dialog give (810, 326).
     */
    public StartupDialog() {
        initComponents();
        setTitle(Constants.PRODUCT_NAME);
        setMessage(" ");
        setExpirationDate("");
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        int x = (screenSize.width - size.width) / 2;
        int y = (screenSize.height - size.height) / 3;
        setLocation(x, y);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    /**
     * Equal maximum and value switch the bar to indeterminate animation: (0, 0) or (5, 5) animate,
     * while (10, 3) shows 30 percent from the default minimum of 0.
     */
    public void setProgress(int maximum, int value) {
        progressBar.setMaximum(maximum);
        progressBar.setValue(value);
        progressBar.setIndeterminate(maximum == value);
    }

    /**
     * expirationDate must not be null, and an empty string clears the line. Year-month-day text is
     * reformatted in the default locale's full date style, and text that fails to parse is kept as
     * given. In both cases the bundle's expirationDate prefix is prepended.
     */
    public void setExpirationDate(String expirationDate) {
        if (!expirationDate.isEmpty()) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(expirationDate));
                expirationDate = DateFormat.getDateInstance(DateFormat.FULL).format(c.getTime());
            } catch (ParseException ex) {
            }
            expirationDate = getResources().getString("expirationDate") + expirationDate;
        }
        expirationDateLabel.setText(expirationDate);
    }

    /**
     * The second listener disables the button after a click, so each arming allows one cancel.
     */
    public void setOnCancel(ActionListener listener) {
        cancelButton.addActionListener(listener);
        cancelButton.addActionListener((e) -> {
            cancelButton.setEnabled(false);
        });
        cancelButton.setEnabled(true);
    }

    /**
     * Removes every action listener, including the disabling ones added by setOnCancel, so the
     * next setOnCancel starts from none.
     */
    public void resetOnCancel() {
        cancelButton.setEnabled(false);
        Arrays.stream(cancelButton.getActionListeners()).forEach((l) -> {
            cancelButton.removeActionListener(l);
        });
    }

    private ResourceBundle getResources() {
        return ResourceBundle.getBundle("jp.co.seltavik.plans.launcher.resources.Bundle");
    }

    private void initComponents() {
        messageLabel = new JLabel();
        progressBar = new JProgressBar();
        expirationDateLabel = new JLabel();
        cancelButton = new JButton();

        // The close box does nothing; cancelling works only through the button.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints;

        // messageLabel
        messageLabel.setText("Message");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(20, 10, 0, 0);
        contentPane.add(messageLabel, gridBagConstraints);

        // progressBar
        progressBar.setIndeterminate(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // ipadx widens the bar by 200 pixels beyond its preferred width, which sets the dialog's
        // width.
        gridBagConstraints.ipadx = 200;
        gridBagConstraints.insets = new Insets(5, 10, 0, 10);
        contentPane.add(progressBar, gridBagConstraints);

        // expirationDateLabel
        expirationDateLabel.setText("Expiration Date");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        contentPane.add(expirationDateLabel, gridBagConstraints);

        // cancelButton
        cancelButton.setText("キャンセル");
        cancelButton.setEnabled(false);
        cancelButton.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
        gridBagConstraints.insets = new Insets(20, 0, 10, 10);
        contentPane.add(cancelButton, gridBagConstraints);

        // Packing here fixes the size the constructor centres on; later text changes do not
        // repack.
        pack();
    }

    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JLabel expirationDateLabel;
    private JButton cancelButton;

}

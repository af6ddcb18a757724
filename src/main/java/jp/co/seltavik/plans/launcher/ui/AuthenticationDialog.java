/*
 * Shows a modal dialog that asks for an account ID and password, filled in from a given account if
 * one is passed. Authenticate builds a new Account from the fields and closes the dialog; Run as
 * viewer closes it without setting one; the window close box, Escape and menu-shortcut plus period
 * exit the JVM. The account argument only fills the fields: the account field stays null until
 * Authenticate is pressed, so after Run as viewer getAccount returns null. Authenticate is enabled
 * only while both fields hold text.
 */
package jp.co.seltavik.plans.launcher.ui;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;

import jp.co.seltavik.plans.launcher.Constants;
import jp.co.seltavik.plans.launcher.util.DocumentChangeListener;

import license.Account;

public class AuthenticationDialog extends JDialog{

    /**
     * Assigned only by the Authenticate action; the constructor parameter of the same name shadows
     * it.
     */
    Account account;

    public AuthenticationDialog(Dialog owner, Account account){
        super(owner);

        // Must come first: it creates the components the later calls use and packs the dialog, so
        // getSize returns its real size.
        initComponents();
        setTitle(Constants.PRODUCT_NAME);
        // Centered horizontally and a third of the way down: on a 1920x1080 screen a 400x200
        // dialog lands at (760, 293).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        int x = (screenSize.width - size.width) / 2;
        int y = (screenSize.height - size.height) / 3;
        setLocation(x, y);

        // Enter presses Authenticate once it is enabled.
        getRootPane().setDefaultButton(authenticateButton);

        addListeners();
        putInputActions();

        // Runs after addListeners, so setting non-empty text fires the document listener and
        // enables Authenticate for a filled-in account.
        if(account != null){
            idTextField.setText(account.id);
            passwordField.setText(account.password);
        }
    }

    private void addListeners(){
        DocumentChangeListener dcl = new DocumentChangeListener(){
            @Override
            public void documentChanged(DocumentEvent e){
                // Re-evaluated on each change reported for either field; an empty ID or password
                // disables the button again.
                authenticateButton.setEnabled(idTextField.getDocument().getLength() > 0
                        && passwordField.getDocument().getLength() > 0);
            }
        };
        idTextField.getDocument().addDocumentListener(dcl);
        passwordField.getDocument().addDocumentListener(dcl);

        authenticateButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // A new Account replaces any earlier one; the password is copied from the char
                // array into a String.
                account = new Account();
                account.id = idTextField.getText();
                account.password = new String(passwordField.getPassword());

                // Disposing ends the modal wait, so the code that showed the dialog resumes and
                // can call getAccount.
                dispose();
            }
        });

        runAsViewerButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // Closes without touching account.
                dispose();
            }
        });

        // Pairs with DO_NOTHING_ON_CLOSE from initComponents: the close box exits the application
        // instead of just hiding the dialog.
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent e){
                // quit application
                System.exit(0);
            }
        });
    }

    private void putInputActions(){
        // WHEN_IN_FOCUSED_WINDOW makes these keys work whichever component has focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // quit application
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        // The menu shortcut modifier is Command on macOS and Ctrl elsewhere.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, menuShortcutKeyMask), "cancel");

        getRootPane().getActionMap().put("cancel", new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e){
                System.exit(0);
            }
        });
    }

    /**
     * Null unless Authenticate was pressed; read it after the modal dialog has closed.
     */
    public Account getAccount(){
        return account;
    }

    private void initComponents(){
        idLabel = new JLabel();
        idTextField = new JTextField();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        panel = new JPanel();
        runAsViewerButton = new JButton();
        authenticateButton = new JButton();

        //======== this ========
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Modal, so making the dialog visible blocks the caller until dispose.
        setModal(true);
        setResizable(false);
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // A key missing from this bundle throws MissingResourceException when the components are
        // built.
        ResourceBundle bundle = ResourceBundle.getBundle("jp/co/seltavik/plans/launcher/resources/Bundle");

        //---- idLabel ----
        idLabel.setText(bundle.getString("id"));
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
        // Gives the first column a share of any extra width; GridBagLayout takes the largest
        // weight in a column.
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 20, 0, 0);
        contentPane.add(idLabel, gbc);

        //---- idTextField ----
        idTextField.setColumns(15);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.weightx = 1.0;
        // The 20-pixel top inset on the field sets the space above the first row; the label has no
        // top inset and aligns on the field's baseline.
        gbc.insets = new Insets(20, 5, 0, 20);
        contentPane.add(idTextField, gbc);

        //---- passwordLabel ----
        passwordLabel.setText(bundle.getString("password"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.BASELINE_TRAILING;
        gbc.insets = new Insets(0, 20, 0, 0);
        contentPane.add(passwordLabel, gbc);

        //---- passwordField ----
        passwordField.setColumns(15);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.insets = new Insets(10, 5, 0, 20);
        contentPane.add(passwordField, gbc);

        //======== panel ========
        {
            FlowLayout flowLayout1 = new FlowLayout(FlowLayout.CENTER, 10, 10);
            flowLayout1.setAlignOnBaseline(true);
            panel.setLayout(flowLayout1);

            //---- runAsViewerButton ----
            runAsViewerButton.setText(bundle.getString("runAsViewer"));
            // Neither button takes focus, so keyboard focus stays in the text fields.
            runAsViewerButton.setFocusable(false);
            panel.add(runAsViewerButton);

            //---- authenticateButton ----
            authenticateButton.setText(bundle.getString("authenticate"));
            // Starts disabled; the document listener enables it once both fields contain text.
            authenticateButton.setEnabled(false);
            authenticateButton.setFocusable(false);
            panel.add(authenticateButton);
        }
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        // The button row spans every column.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // With REMAINDER, the button panel sits at the trailing edge under both columns.
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 0, 0, 0);
        contentPane.add(panel, gbc);
        // Sets the size the constructor uses to position the dialog.
        pack();
    }

    private JLabel idLabel;
    private JTextField idTextField;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JPanel panel;
    private JButton runAsViewerButton;
    private JButton authenticateButton;
}

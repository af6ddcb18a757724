/*
 * Builds modal Swing message dialogs from an optional icon, a caller-supplied content component
 * and up to three buttons, and records which control closed them. Static helpers build text
 * content through createDialog, show it, and read getOption after setVisible(true) returns; this
 * works because the dialog is modal and blocks until it is disposed. Button clicks, the cancel
 * keystrokes and the close box each set option, then dispose, unless a caller-supplied
 * ActionListener takes over button clicks. The error path can open a second stack-trace dialog and
 * pass the trace to postError, and a static flag records whether a dialog is up.
 */
package jp.co.seltavik.plans.launcher.ui;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class DialogSupport extends JDialog {

    /**
     * Stock option-pane icons are read once from the current look and feel when the class loads; a
     * later look-and-feel change does not refresh them.
     */
    public static Icon INFORMATION_ICON = UIManager.getIcon("OptionPane.informationIcon");
    public static Icon QUESTION_ICON = UIManager.getIcon("OptionPane.questionIcon");
    public static Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");
    public static Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");

    /**
     * Shared by every instance. It is set true on show and false on hide or dispose, so with
     * nested dialogs, closing the inner one clears it while the outer one is still up.
     */
    private static boolean dialogShown;

    /**
     * Holds 0 after the close box, or after a cancel key when no cancel button is set. Otherwise
     * it holds 1, 2 or 3 for the button pressed, and it stays 0 until one of these events.
     */
    private int option;
    /**
     * When true, adjustBounds sizes the dialog to nearly fill its parent, or the usable screen,
     * instead of keeping its packed size.
     */
    private boolean maximize;
    /**
     * When set, button clicks go here instead of disposing, so this listener must close the dialog
     * itself.
     */
    private ActionListener listener;
    /**
     * The button clicked by the cancel keystrokes; when null, those keys close the dialog like the
     * close box.
     */
    private JButton cancelButton;

    public DialogSupport(Window parent, JComponent content) {
        this(parent, content, false);
    }

    public DialogSupport(Window parent, JComponent content, boolean maximize) {
        this(parent, content, maximize, null);
    }

    /**
     * Order matters: initComponents creates the buttons and labels that initListeners,
     * putInputActions and the lines below use. The defaults give OK on button1 as the Enter target
     * and Cancel on button2 as the cancel-key target, with button3 hidden and no icon.
     */
    public DialogSupport(Window parent, JComponent content, boolean maximize, ActionListener listener) {
        super(parent);
        // The look-and-feel window icon is applied only off the Mac, and only when one is
        // registered.
        if (!Platform.isMac()) {
            Image image = (Image) UIManager.get("Window.iconImage");
            if (image != null) {
                setIconImage(image);
            }
        }
        this.maximize = maximize;
        this.listener = listener;
        initComponents();
        initListeners();
        putInputActions();
        iconLabel.setVisible(false);
        contentPanel.add(content);
        button1.setText(UIManager.getString("OptionPane.okButtonText"));
        button2.setText(UIManager.getString("OptionPane.cancelButtonText"));
        getButton3().setVisible(false);
        setDefaultButton(button1);
        setCancelButton(button2);
    }

    public static boolean isDialogShown() {
        return dialogShown;
    }

    public static void setDialogShown(boolean aDialogShown) {
        dialogShown = aDialogShown;
    }

    /**
     * Binds Escape and the platform menu shortcut plus period to a single action for the whole
     * focused window, so it fires whichever child holds focus.
     */
    private void putInputActions() {
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, menuShortcutKeyMask), "cancel");
        rootPane.getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicking the button, rather than setting option directly, routes through
                // button_actionPerformed, so option and the listener behave exactly as for a mouse
                // click.
                if (cancelButton != null) {
                    cancelButton.doClick();
                } else {
                    this_windowClosing();
                }
            }
        });
    }

    public void setIcon(Icon icon) {
        iconLabel.setIcon(icon);
        iconLabel.setVisible(true);
    }

    public JButton getButton1() {
        return button1;
    }

    public JButton getButton2() {
        return button2;
    }

    public JButton getButton3() {
        return button3;
    }

    public void setDefaultButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }

    public void setCancelButton(JButton button) {
        cancelButton = button;
    }

    /**
     * An empty BorderLayout panel beside the buttons, where callers can add extra controls.
     */
    public JPanel getOptionPanel() {
        return optionPanel;
    }

    public int getOption() {
        return option;
    }

    /**
     * Packs and positions just before each show. Because the dialog is modal,
     * super.setVisible(true) does not return until the dialog is hidden or disposed.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            pack();
            adjustBounds();
        }
        dialogShown = visible;
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        super.dispose();
        dialogShown = false;
    }

    /**
     * Example: a 1000x800 parent and a 400x200 dialog, not maximized. Centring puts the dialog's
     * top 300 below the parent's, then y = (800-200)/3 = 200 lifts it to 100. When maximized, the
     * size becomes 936x736 before centring.
     */
    private void adjustBounds() {
        if (getParent() != null) {
            Dimension size = getParent().getSize();
            if (maximize) {
                setSize(new Dimension(size.width - 64, size.height - 64));
            }
            setLocationRelativeTo(getParent());
            // The lift applies only when the parent is taller than the dialog, so a dialog taller
            // than its parent stays centred.
            if (!maximize) {
                int y = (size.height - getSize().height) / 3;
                if (y > 0) {
                    Point location = getLocation();
                    location.y -= y;
                    setLocation(location);
                }
            }
        } else {
            // With no parent, the screen is used. Maximizing subtracts the screen insets, such as
            // a taskbar, so the dialog covers only the usable area.
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension screenSize = toolkit.getScreenSize();
            if (maximize) {
                Insets screenInsets = toolkit.getScreenInsets(getGraphicsConfiguration());
                setLocation(screenInsets.left, screenInsets.top);
                int w = screenSize.width - screenInsets.left - screenInsets.right;
                int h = screenSize.height - screenInsets.top - screenInsets.bottom;
                setSize(w, h);
            } else {
                // Example: a 1920x1080 screen and a 400x200 dialog give x = 760 and y = 293,
                // leaving a third of the spare height above.
                Dimension size = getSize();
                int x = (screenSize.width - size.width) / 2;
                int y = (screenSize.height - size.height) / 3;
                setLocation(x, y);
            }
        }
    }

    public static void showInformationDialog(Window parent, String messageText) {
        showInformationDialog(parent, messageText, null);
    }

    public static void showInformationDialog(Window parent, String messageText, String informativeText) {
        showDialog(parent, messageText, informativeText, INFORMATION_ICON);
    }

    public static void showWarningDialog(Window parent, String messageText) {
        showWarningDialog(parent, messageText, null);
    }

    public static void showWarningDialog(Window parent, String messageText, String informativeText) {
        showDialog(parent, messageText, informativeText, WARNING_ICON);
    }

    public static void showErrorDialog(Window parent, String messageText) {
        showErrorDialog(parent, messageText, null);
    }

    public static void showErrorDialog(Window parent, String messageText, String informativeText) {
        showDialog(parent, messageText, informativeText, ERROR_ICON);
    }

    /**
     * A single-button notice: button2 is hidden so only OK remains, and the call blocks until the
     * dialog closes.
     */
    private static void showDialog(Window parent, String messageText, String informativeText, Icon icon) {
        DialogSupport dialog = createDialog(parent, messageText, informativeText);
        dialog.setIcon(icon);
        dialog.getButton2().setVisible(false);
        dialog.setVisible(true);
    }

    /**
     * Returns 1 for OK, 2 for Cancel or the cancel keys, and 0 for the close box.
     */
    public static int showOkCancelDialog(Window parent, String messageText, String informativeText, String okButtonText) {
        DialogSupport dialog = createOkCancelDialog(parent, messageText, informativeText, okButtonText);
        dialog.setVisible(true);
        return dialog.getOption();
    }

    public static DialogSupport createOkCancelDialog(Window parent, String messageText, String informativeText, String okButtonText) {
        DialogSupport dialog = createDialog(parent, messageText, informativeText);
        // A null or empty label keeps the look-and-feel OK text.
        if (okButtonText != null && !okButtonText.isEmpty()) {
            dialog.getButton1().setText(okButtonText);
        }
        return dialog;
    }

    private static ResourceBundle getResources() {
        return ResourceBundle.getBundle("jp.co.seltavik.plans.launcher.resources.Bundle");
    }

    public static void showErrorDialog(Throwable cause) {
        showErrorDialog(null, cause);
    }

    public static void showErrorDialog(Window parent, Throwable cause) {
        showErrorDialog(parent, cause, true);
    }

    /**
     * cause must not be null. Its localized message becomes the secondary text; when that message
     * is null or empty, only the bundle's headline shows.
     */
    public static void showErrorDialog(Window parent, Throwable cause, boolean sendable) {
        ResourceBundle resources = getResources();
        String messageText = resources.getString("errorDialog.messageText");
        String informativeText = cause.getLocalizedMessage();
        showErrorDialog(parent, messageText, informativeText, cause, sendable);
    }

    public static void showErrorDialog(Window parent, String messageText, String informativeText, Throwable cause) {
        showErrorDialog(parent, messageText, informativeText, cause, true);
    }

    public static void showErrorDialog(Window parent, String messageText, String informativeText, Throwable cause, boolean sendable) {
        sendable = false;
        ResourceBundle resources = getResources();
        String okButtonText = resources.getString("close");
        // Button1 becomes Close and button2 becomes show-detail. Button1 is also the cancel-key
        // target, so Escape yields option 1.
        DialogSupport dialog = createOkCancelDialog(parent, messageText, informativeText, okButtonText);
        dialog.setIcon(ERROR_ICON);
        dialog.getButton2().setText(resources.getString("showDetail"));
        if (sendable) {
            dialog.getButton3().setText(resources.getString("sendError"));
            dialog.getButton3().setVisible(true);
        }
        dialog.setCancelButton(dialog.getButton1());
        dialog.setVisible(true);

        // The trace is built only after the modal dialog has closed, for the detail and posting
        // branches below.
        StringWriter stringWriter = new StringWriter();
        cause.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();

        int option = dialog.getOption();
        // Option 2 means show detail: a second, resizable dialog shows the full trace in a
        // read-only scrolling area.
        if (option == 2) {
            JTextArea messageTextArea = new JTextArea(stackTrace);
            messageTextArea.setEditable(false);
            JComponent panel = new JPanel(new BorderLayout());
            panel.add(new JScrollPane(messageTextArea));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            dialog = new DialogSupport(parent, panel);
            dialog.setTitle(resources.getString("errorDetail"));
            dialog.getButton1().setText(resources.getString("close"));
            if (sendable) {
                dialog.getButton2().setText(resources.getString("sendError"));
            } else {
                dialog.getButton2().setVisible(false);
            }
            dialog.pack();
            dialog.setResizable(true);
            dialog.setCancelButton(dialog.getButton1());
            dialog.setVisible(true);
            option = dialog.getOption();
            if (option == 2) {
                postError(stackTrace);
            }

        } else if (option == 3) {
            postError(stackTrace);
        }
    }

    /**
     * Sends the trace as a form-style POST body with a 10-second connect timeout. Only an HTTP 200
     * reply shows the success notice, and other status codes show nothing. Any IOException while
     * connecting, writing or reading the status shows the failure dialog.
     */
    public static void postError(String stackTrace) {
        ResourceBundle resources;
        try {
            String url = "";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            // URLEncoder output is ASCII, so the writer's default charset does not alter it.
            writer.write("&MSG=" + URLEncoder.encode(stackTrace, "UTF-8"));
            // Closing the writer completes the body before getResponseCode waits for the reply.
            writer.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                resources = getResources();
                String messageText = resources.getString("sendErrorSucceedDialog.messageText");
                String informativeText = resources.getString("sendErrorSucceedDialog.informativeText");
                showInformationDialog(null, messageText, informativeText);
            }

        } catch (IOException ex) {
            resources = getResources();
            String messageText = resources.getString("sendErrorFailedDialog.messageText");
            showErrorDialog(null, messageText);
        }
    }

    /**
     * Wrapping, background-less text areas act as labels, so long text breaks within the dialog
     * width. Non-empty informative text sits 8 pixels below the message in a BorderLayout panel.
     * The dialog starts with the warning icon, which callers may replace.
     */
    public static DialogSupport createDialog(Window parent, String messageText, String informativeText) {
        JTextArea messageTextArea = new JTextArea(messageText);
        messageTextArea.setEditable(false);
        messageTextArea.setOpaque(false);
        messageTextArea.setLineWrap(true);
        JTextArea informativeTextArea = null;
        if (informativeText != null && !informativeText.isEmpty()) {
            informativeTextArea = new JTextArea(informativeText);
            informativeTextArea.setEditable(false);
            informativeTextArea.setOpaque(false);
            informativeTextArea.setLineWrap(true);
        }
        if (Platform.isMac()) {
            Font font = messageTextArea.getFont();
            messageTextArea.setFont(font.deriveFont(Font.BOLD));
            if (informativeTextArea != null) {
                informativeTextArea.setFont(font.deriveFont(11.0f));
            }
        }
        // Uses 23 columns on the Mac and 46 elsewhere. Only the message area gets a column count,
        // and that count sets its preferred width and so the dialog's width.
        int columns = 23;
        if (!Platform.isMac()) {
            columns *= 2;
        }
        messageTextArea.setColumns(columns);
        JComponent component = messageTextArea;
        if (informativeTextArea != null) {
            JPanel dialogPanel = new JPanel(new BorderLayout(0, 8));
            dialogPanel.add(messageTextArea, BorderLayout.PAGE_START);
            dialogPanel.add(informativeTextArea);
            component = dialogPanel;
        }
        component.setBorder(BorderFactory.createEmptyBorder(16, 0, 0, 16));
        DialogSupport dialog = new DialogSupport(parent, component);
        dialog.setIcon(WARNING_ICON);
        dialog.pack();
        return dialog;
    }

    private void initListeners() {
        ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                button_actionPerformed(e);
            }
        };
        button1.addActionListener(al);
        button2.addActionListener(al);
        button3.addActionListener(al);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                this_windowClosing();
            }
        });
    }

    /**
     * Commits any formatted field still being edited, so the caller reads its latest value. An
     * unparseable edit stays uncommitted, and the click still proceeds.
     */
    private void button_actionPerformed(ActionEvent e) {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focusOwner instanceof JFormattedTextField) {
            try {
                ((JFormattedTextField) focusOwner).commitEdit();
            } catch (ParseException ex) {
            }
        }
        // Any source other than button1 or button2 counts as button3.
        if (e.getSource().equals(button1)) {
            option = 1;
        } else if (e.getSource().equals(button2)) {
            option = 2;
        } else {
            option = 3;
        }
        if (listener != null) {
            listener.actionPerformed(e);
        } else {
            dispose();
        }
    }

    /**
     * The close box, and the cancel keys when no cancel button is set, report option 0.
     */
    private void this_windowClosing() {
        option = 0;
        dispose();
    }

    /**
     * Layout: the icon sits in column 0, and the content spans columns 1-3 of row 0 and takes all
     * extra space. Row 1 holds the stretching option panel, then button3, then button2 and button1
     * in an equal-width grid. DO_NOTHING_ON_CLOSE leaves closing to the windowClosing handler, so
     * option is set before disposal.
     */
    private void initComponents() {
        iconLabel = new JLabel();
        contentPanel = new JPanel();
        optionPanel = new JPanel();
        button3 = new JButton();
        panel = new JPanel();
        button2 = new JButton();
        button1 = new JButton();

        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setModal(true);
        setResizable(false);
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints;

        // iconLabel
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints.insets = new Insets(16, 24, 16, 16);
        contentPane.add(iconLabel, gridBagConstraints);

        // contentPanel
        contentPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 16, 0);
        contentPane.add(contentPanel, gridBagConstraints);

        // optionPanel
        optionPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 12, 0);
        contentPane.add(optionPanel, gridBagConstraints);

        // button3
        button3.setText("3");
        // The buttons take no focus, so Enter keeps reaching the root pane's default button.
        button3.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 12, 24);
        contentPane.add(button3, gridBagConstraints);

        // panel
        panel.setLayout(new GridLayout(1, 0, 8, 0));

        // button2
        button2.setText("2");
        button2.setFocusable(false);
        panel.add(button2);

        // button1
        button1.setText("1");
        button1.setFocusable(false);
        panel.add(button1);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 12, 16);
        contentPane.add(panel, gridBagConstraints);
    }

    private JLabel iconLabel;
    private JPanel contentPanel;
    private JPanel optionPanel;
    private JButton button3;
    private JPanel panel;
    private JButton button2;
    private JButton button1;

}

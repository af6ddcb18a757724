/*
 * Checks the login dialog on its own. The second button, Authenticate, is enabled only while both
 * the id and password fields hold text, and clicking it gives the typed account. With a stored
 * account, the fields start filled and the button enabled, yet the first button still yields no
 * account.
 */
package jp.co.seltavik.plans.launcher.ui;

import static jp.co.seltavik.plans.launcher.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import license.Account;

class AuthenticationDialogTest{

    @Test
    void authenticateNeedsIdAndPasswordAndGivesTheTypedAccount() throws Exception{
        // Everything runs on the event thread, and an assertion error thrown there comes back out
        // of invokeAndWait, so it still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            // With no stored account, both fields start empty.
            AuthenticationDialog dialog = new AuthenticationDialog(null, null);
            JTextField id = find(dialog.getContentPane(), JTextField.class, 0);
            JTextField password = find(dialog.getContentPane(), JTextField.class, 1);
            JButton authenticate = find(dialog.getContentPane(), JButton.class, 1);

            assertFalse(authenticate.isEnabled());
            id.setText("user");
            assertFalse(authenticate.isEnabled());
            password.setText("secret");
            assertTrue(authenticate.isEnabled());
            // Emptying the id disables the button again, so the check follows every edit and not
            // just the first.
            id.setText("");
            assertFalse(authenticate.isEnabled());

            id.setText("user");
            authenticate.doClick();
            assertEquals("user", dialog.getAccount().id);
            assertEquals("secret", dialog.getAccount().password);
        });
    }

    @Test
    void storedAccountOnlyPrefillsAndRunAsViewerGivesNoAccount() throws Exception{
        SwingUtilities.invokeAndWait(() -> {
            Account stored = new Account();
            stored.id = "user";
            stored.password = "secret";
            AuthenticationDialog dialog = new AuthenticationDialog(null, stored);

            // Already enabled, which shows the stored id and password were filled in.
            assertTrue(find(dialog.getContentPane(), JButton.class, 1).isEnabled());
            find(dialog.getContentPane(), JButton.class, 0).doClick();
            // Null even though an account was stored, so the stored one is only used to fill in
            // the fields.
            assertNull(dialog.getAccount());
        });
    }
}

/*
 * Opens DialogSupport's dialogs on background threads while the test thread presses their buttons.
 * The error dialog's detail view must show this test's stack trace. The OK/Cancel dialog returns 1
 * when closed with its named button and 2 when closed with Cancel.
 */
package jp.co.seltavik.plans.launcher.ui;

import static jp.co.seltavik.plans.launcher.TestSupport.background;
import static jp.co.seltavik.plans.launcher.TestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DialogSupportTest{

    @Test
    void errorDialogShowsTheStackTraceInItsDetailView() throws Exception{
        Future<?> shown = background(() -> {
            // invokeAndWait puts the dialog on the event thread, and the background task keeps the
            // test thread free to press its buttons.
            SwingUtilities.invokeAndWait(() -> DialogSupport.showErrorDialog(new IllegalStateException("broken")));
            return null;
        });

        String error = press("Show Detail");
        assertTrue(error.contains("An unexpected error has occurred.") && error.contains("broken"), error);
        // The exception is created inside this test's lambda, so its trace names this class.
        assertTrue(press("Close").contains("at jp.co.seltavik.plans.launcher.ui.DialogSupportTest"));
        // Rethrows, wrapped, any error raised while the dialog was shown.
        shown.get();
    }

    @Test
    void okCancelDialogTellsWhichButtonClosedIt() throws Exception{
        Future<Integer> ok = background(() -> DialogSupport.showOkCancelDialog(null, "Replace?", null, "Replace"));
        press("Replace");
        assertEquals(1, ok.get());

        Future<Integer> cancel = background(() -> DialogSupport.showOkCancelDialog(null, "Replace?", null, "Replace"));
        press("Cancel");
        assertEquals(2, cancel.get());
    }
}

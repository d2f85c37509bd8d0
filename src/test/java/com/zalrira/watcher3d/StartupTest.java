/*
 * Robolectric tests of the privacy dialog that StartupActivity shows when launched from a MAIN
 * intent. Agreeing stores acceptance in AppPrivacy and starts AuthActivity, and a later launch
 * skips the dialog. Declining finishes the activity without storing anything. The dialog's text
 * must hold exactly two links, each starting LegalActivity. Each test opens the activity through
 * launch() and reads the dialog through ShadowAlertDialog.
 */
package com.zalrira.watcher3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before public void setUp() { Harness.context(); }

    /**
     * setup() takes the activity through create, start and resume, so the privacy dialog is
     * already showing when launch returns.
     */
    private ActivityController<StartupActivity> launch() {
        return Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    @Test public void agreeingToPrivacyIsRememberedAndLeadsToSignIn() {
        StartupActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted to the main thread, such as starting the next activity,
        // before anything is asserted.
        ShadowLooper.idleMainLooper();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPrivacy.accepted(activity));
        // A second start skips the dialog and goes straight on to sign-in.
        StartupActivity again = launch().get();
        // The latest dialog must still be the one from the first launch, so the second launch
        // showed no dialog of its own.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertEquals(AuthActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void decliningClosesTheTask() {
        // Declining uses the negative button of the same dialog that agreeing confirms in the
        // first test.
        StartupActivity activity = launch().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(AppPrivacy.accepted(activity));
    }

    @Test public void bothLinksOpenTheirBundledPages() {
        StartupActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView text = findText(dialog.getWindow().getDecorView());
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The order of the two spans matters: the loop expects the first link to open the page
        // without privacy and the second to open the privacy page.
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(text);
            Intent legal = shadowOf(activity).getNextStartedActivity();
            assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
            // The default is true, so for i = 0 the first link must put "privacy" = false
            // explicitly. For i = 1 the assertion holds whether the extra is true or absent.
            assertEquals(i == 1, legal.getBooleanExtra("privacy", true));
        }
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text is Spanned, which
     * is the dialog message carrying the links, or null if no view has such text.
     */
    private static TextView findText(android.view.View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) return (TextView) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

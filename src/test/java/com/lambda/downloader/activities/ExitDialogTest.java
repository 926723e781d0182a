/*
 * Checks ExitDialog's three buttons. Yes and no finish it with RESULT_OK and RESULT_CANCELED, and
 * share starts a chooser around a text share of the app's store page.
 */
package com.lambda.downloader.activities;

import android.app.Activity;
import android.content.Intent;

import com.lambda.video_downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    /**
     * Makes a fresh dialog for each click, because yes and no finish the one clicked.
     */
    private ExitDialog click(int button) {
        ExitDialog dialog = Robolectric.setupActivity(ExitDialog.class);
        dialog.findViewById(button).performClick();
        return dialog;
    }

    @Test
    public void answersWithItsResultOrSharesTheStoreLink() {
        ExitDialog yes = click(R.id.confirmYesExit);
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
        assertTrue(yes.isFinishing());
        ExitDialog no = click(R.id.confirmNoExit);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
        assertTrue(no.isFinishing());

        Intent chooser = shadowOf(click(R.id.shareAppButton)).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, which is where the link is read
        // from.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.lambda.video_downloader",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

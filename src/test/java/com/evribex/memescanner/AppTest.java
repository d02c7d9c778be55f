/*
 * Checks what a launch sets up and what the first screen, the toolbar menu and the back key do.
 * Each test launches a fresh MainActivity through Phone. The helpers here are shared: ResultsTest
 * uses nav and finishedOnce, and ProTest uses menu. A test that needs a finished scan calls
 * finishedOnce before launching.
 */
package com.evribex.memescanner;

import static com.evribex.memescanner.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The current destination of this controller tells which screen is showing.
     */
    static NavController nav(MainActivity activity) {
        return NavHostFragment.findNavController(
                activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment));
    }

    /**
     * Items are triggered through this menu with performIdentifierAction, without opening any
     * overflow UI.
     */
    static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Only the file's existence is used. It is written empty, and before launch in the tests that
     * need a completed scan.
     */
    static void finishedOnce() throws Exception {
        new FileOutputStream(app().getFileStreamPath("finishedonce.txt")).close();
    }

    @Test
    public void launchAsksStorageConnectsBillingAndShowsFirstScreen() throws Exception {
        MainActivity activity = launch();

        // Both storage permissions arrive in a single request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(request.requestedPermissions));
        // The launch writes the free value of ocrchecksum.txt. ProTest shows it changing to
        // another value once a purchase goes through.
        assertEquals("234525", read("ocrchecksum.txt"));
        assertEquals("MemeScanner", activity.getSupportActionBar().getTitle().toString());
        assertEquals(R.id.FirstFragment, nav(activity).getCurrentDestination().getId());
        // Premium stays off because no purchase has been reported.
        assertFalse(activity.premium);
    }

    @Test
    public void firstScreenWithoutCompleteScanHidesResults() throws Exception {
        MainActivity activity = launch();
        // The scan-not-complete text appears only while finishedonce.txt is absent.
        assertEquals(app().getString(R.string.scannotcomplete),
                ((TextView) activity.findViewById(R.id.textfortschritt)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
        // Without premium, the ad slot holds the text "Ad".
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void firstScreenAfterCompleteScanShowsDateAndResults() throws Exception {
        finishedOnce();
        MainActivity activity = launch();
        // Only the prefix is compared. The rest is a date that depends on the clock.
        assertTrue(((TextView) activity.findViewById(R.id.textfortschritt)).getText().toString()
                .startsWith(app().getString(R.string.lastscan) + " "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void resultsButtonGoToScanAndBack() throws Exception {
        finishedOnce();
        MainActivity activity = launch();
        // The go-to-scan item is disabled on the first screen and enabled on the results screen.
        assertFalse(menu(activity).findItem(R.id.gotoscan).isEnabled());

        activity.findViewById(R.id.button).performClick();
        // Navigation completes in posted main-thread work, so the looper has to be idled before
        // the destination is read.
        idle();
        assertEquals(R.id.SecondFragment, nav(activity).getCurrentDestination().getId());
        assertTrue(menu(activity).findItem(R.id.gotoscan).isEnabled());

        menu(activity).performIdentifierAction(R.id.gotoscan, 0);
        idle();
        assertEquals(R.id.FirstFragment, nav(activity).getCurrentDestination().getId());

        // Back on the first screen starts the home screen through an intent. Robolectric records
        // that intent as the next started activity.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void menuAboutShareAndFeedback() throws Exception {
        MainActivity activity = launch();

        menu(activity).performIdentifierAction(R.id.action_settings, 0);
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.dialog_message), shadowOf(about).getMessage().toString());

        menu(activity).performIdentifierAction(R.id.share, 0);
        // Sharing wraps an ACTION_SEND intent in a chooser, so the send intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.evribex.memescanner"));

        menu(activity).performIdentifierAction(R.id.feedback, 0);
        // Feedback is also sent through a chooser. The inner intent is a SENDTO with a mailto
        // address.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}

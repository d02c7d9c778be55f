/*
 * Covers premium: the buy dialog, store reports that do and do not unlock, the state kept across
 * launches, and the video scanning open only to premium. Store callbacks are simulated by calling
 * onPurchasesUpdated on the activity directly. ResultsTest's results and search helpers are then
 * used to check what a premium scan found.
 */
package com.evribex.memescanner;

import static com.evribex.memescanner.AppTest.menu;
import static com.evribex.memescanner.Phone.*;
import static com.evribex.memescanner.ResultsTest.results;
import static com.evribex.memescanner.ResultsTest.search;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProTest {

    /** The store reports a purchase: only test code does this. */
    static void report(MainActivity activity, int code, int state) {
        // Response code 0 is OK in Play Billing. The single purchase carries the product "pro",
        // the given state and the token "token-1".
        activity.onPurchasesUpdated(new BillingResult(code), List.of(new Purchase("pro", state, "token-1")));
        // The activity's reaction to the purchase is applied in posted work, so the looper is
        // idled before any assertion.
        idle();
    }

    static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void buyingLeavesAppFreeUntilStoreReportsPurchase() throws Exception {
        MainActivity activity = launch();
        menu(activity).performIdentifierAction(R.id.premium, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is the product description and the price, separated by a blank line.
        assertEquals(activity.descr + "\n\n" + activity.price, shadowOf(dialog).getMessage().toString());
        assertTrue(activity.descr.contains("pro"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowLog.getLogsForTag("code").stream().anyMatch(l -> l.msg.equals("1")));
        assertFalse(activity.premium);
        // The checksum is unchanged, so tapping buy alone unlocks nothing.
        assertEquals("234525", read("ocrchecksum.txt"));

        // A PENDING purchase does not unlock premium, even with response OK.
        report(activity, 0, Purchase.PurchaseState.PENDING);
        assertFalse(activity.premium);

        report(activity, 0, Purchase.PurchaseState.PURCHASED);
        assertEquals(app().getString(R.string.app_name_pro), title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(menu(activity).findItem(R.id.premium).isEnabled());
        // A PURCHASED state leads to an acknowledgement carrying the purchase's token.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(l -> l.msg.equals("acknowledged token-1")));
        assertEquals("749323", read("ocrchecksum.txt"));

        // A fresh launch still shows the pro title and no "Ad" text, so premium is kept beyond
        // this activity.
        MainActivity next = launch();
        assertEquals(app().getString(R.string.app_name_pro), title(next));
        assertNotEquals("Ad", ((TextView) next.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void alreadyOwnedMakesPremium() throws Exception {
        MainActivity activity = launch();
        // Response code 7, item already owned in Play Billing, makes premium even with a null
        // purchase list.
        activity.onPurchasesUpdated(new BillingResult(7), null);
        assertTrue(activity.premium);
        assertEquals("749323", read("ocrchecksum.txt"));
    }

    @Test
    public void premiumScansVideoFramesAndFindsTheVideo() throws Exception {
        picture("Memes", "a.png", "banana");
        // The .mp4 file holds a PNG, but only its path matters because the retriever shadow
        // supplies the duration and the frames.
        File video = picture("Clips", "v.mp4", "unused");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        String[] words = {"apple", "melon", "grape"};
        for (int t = 0; t < 3; t++) {
            byte[] frame = png(words[t]);
            // Frame times are in microseconds, spread evenly over the 10000 ms duration. For t =
            // 0, 1 and 2 this gives 0, 3333333 and 6666666.
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), 10000L * 1000 * t / 3,
                    BitmapFactory.decodeByteArray(frame, 0, frame.length));
        }
        MainActivity activity = launch();
        report(activity, 0, Purchase.PurchaseState.PURCHASED);

        AlertDialog folders = folderDialog(activity);
        // /Clips is listed for premium only. ScanTest, without premium, gets no entry for a folder
        // holding only a video.
        assertEquals("/Clips", folders.getListView().getAdapter().getItem(1));
        tick(folders, 1);
        // Ticking a video folder with premium opens a second dialog. Its NumberPicker sets the
        // frame count and starts at 5.
        AlertDialog frames = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(frames).getView();
        assertEquals(5, picker.getValue());
        picker.setValue(3);
        frames.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        assertTrue(request.getBooleanExtra("premium", false));
        // The service request carries premium true and the chosen frame count, 3.
        assertEquals(3, request.getIntExtra("video", 0));
        runService(LocalService.class, request);

        // The video is one record. The text found in its three frames is joined with no separator,
        // in frame order.
        assertEquals("\n\n\n" + video.getPath() + "\napplemelongrape", read("config.txt"));
        activity = results();
        assertEquals(List.of(video.getPath()), search(activity, "melon"));
        GridView grid = activity.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Older started activities are cleared so the next read comes from this dialog's buttons.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Share goes through a chooser, and the inner send intent keeps the video type.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
    }
}

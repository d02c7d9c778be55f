/*
 * Tests the results screen: search over the records in config.txt, the thumbnail grid, the
 * no-result and not-yet-scanned messages, and the dialog that opens or shares a tapped picture.
 * Records come either from a real scan run through Phone or from a config.txt written by hand. The
 * results and search helpers are also used by ProTest.
 */
package com.evribex.memescanner;

import static com.evribex.memescanner.AppTest.finishedOnce;
import static com.evribex.memescanner.AppTest.nav;
import static com.evribex.memescanner.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    static MainActivity results() throws Exception {
        MainActivity activity = launch();
        // Navigates through the nav action itself, since the results button is hidden without a
        // complete scan. The results fragment can still send the user back, as the third test
        // shows.
        nav(activity).navigate(R.id.action_FirstFragment_to_SecondFragment);
        idle();
        return activity;
    }

    static List<String> search(MainActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.editText)).setText(word);
        idle();
        GridView grid = activity.findViewById(R.id.grid_view);
        List<String> found = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        // A hidden grid counts as no results even if the adapter still holds items. Each adapter
        // item is a file path.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < adapter.getCount(); i++) {
            found.add((String) adapter.getItem(i));
        }
        return found;
    }

    static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null means no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void searchFindsScannedPictures() throws Exception {
        File banana = picture("Memes", "a.png", "banana");
        File cherry = picture("Memes", "b.png", "cherry");
        File both = picture("Memes", "c.png", "Banana split");
        scan(launch(), 0);
        MainActivity activity = results();

        // The cherry search matches only b.png.
        assertEquals(List.of(cherry.getPath()), search(activity, "cherry"));
        GridView grid = activity.findViewById(R.id.grid_view);
        long end = System.currentTimeMillis() + 20_000;
        // Thumbnails are loaded off the main thread, so this polls for up to 20 s, idling the
        // looper between checks.
        while (grid.getChildCount() == 0 || ((ImageView) grid.getChildAt(0)).getDrawable() == null) {
            assertTrue("no thumbnail", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }

        // Matching ignores case and finds the word inside longer text: "BANANA" hits "banana" and
        // "Banana split", in scan order.
        assertEquals(List.of(banana.getPath(), both.getPath()), search(activity, "BANANA"));
        assertEquals(List.of(), search(activity, "kiwi"));
        assertEquals(app().getString(R.string.noresult), snackbar(activity));
        // Searching "banana" first shows results again, so the empty list for "b" comes from the
        // one-letter query and not from the empty kiwi result before it.
        search(activity, "banana");
        assertEquals(List.of(), search(activity, "b"));
    }

    @Test
    public void sucheListsEachRecordOnce() throws Exception {
        finishedOnce();
        try (FileOutputStream out = app().openFileOutput("config.txt", 0)) {
            // Each record is three newlines, the path, then its text, which may run over several
            // lines. a.png has "foo" twice.
            out.write("\n\n\n/sd/a.png\nfoo bar\nfoo\n\n\n/sd/b.png\nbaz foo".getBytes());
        }
        MainActivity activity = results();
        // a.png is listed once even though "foo" appears twice in its text.
        assertEquals(List.of("/sd/a.png", "/sd/b.png"), search(activity, "foo"));
        assertEquals(List.of("/sd/b.png"), search(activity, "baz"));
    }

    @Test
    public void withoutScanTheResultsScreenSendsBackOrAsksToScan() throws Exception {
        MainActivity activity = results();
        // Without finishedonce.txt, the results screen returns to the first screen.
        assertEquals(R.id.FirstFragment, nav(activity).getCurrentDestination().getId());

        finishedOnce();
        activity = results();
        // The marker file exists but config.txt does not, so this tap asks for a scan first.
        activity.findViewById(R.id.button2).performClick();
        idle();
        assertEquals(app().getString(R.string.plsfirstscan), snackbar(activity));
    }

    @Test
    public void tappingResultShowsPictureToOpenOrShare() throws Exception {
        File cherry = picture("Memes", "b.png", "cherry");
        scan(launch(), 0);
        MainActivity activity = results();
        search(activity, "cherry");
        GridView grid = activity.findViewById(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The title is the folder name and the file name on two lines.
        assertEquals("Memes\nb.png", shadowOf(dialog).getTitle().toString());
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable();
        // The 640×200 picture is scaled to width 1500: 200 × 1500 / 640 = 468.75, which rounds to
        // 469.
        assertEquals(1500, picture.getBitmap().getWidth());
        assertEquals(469, picture.getBitmap().getHeight());

        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        // The picture is opened through a FileProvider content URI and not a file path.
        Uri uri = open.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.android.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Memes/b.png"));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Share sends the same URI that open used, as EXTRA_STREAM.
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

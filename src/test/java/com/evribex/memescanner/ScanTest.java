/*
 * Tests a scan from end to end: the folder dialog, what ticking writes and which service request
 * it sends, what LocalService records and broadcasts, the first screen's reaction to progress
 * broadcasts, and the daily rescan alarm. Pictures are PNGs drawn by Phone, and runService drives
 * the service until it stops itself. Recording keeps the progress broadcasts in order, so tests
 * can compare them after the run.
 */
package com.evribex.memescanner;

import static com.evribex.memescanner.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** LocalService that notes each broadcast as "key/count" when it is sent. */
    public static class Recording extends LocalService {
        final List<String> broadcasts = new ArrayList<>();

        @Override
        public void sendBroadcast(Intent intent) {
            // The defaults 99 and 0 would show up if a broadcast lacked its key or count.
            broadcasts.add(intent.getIntExtra("key", 99) + "/" + intent.getIntExtra("count", 0));
            super.sendBroadcast(intent);
        }
    }

    @Test
    public void folderDialogWritesTickedFoldersAndStartsService() throws Exception {
        picture("Memes/Best", "c.png", "kiwi");
        File memes = picture("Memes", "a.png", "banana").getParentFile();
        picture("Other", "b.png", "cherry");
        picture("Clips", "v.mp4", "video");
        MainActivity activity = launch();

        AlertDialog dialog = folderDialog(activity);
        // /Clips is missing because it holds only a video. Entries show only the last folder name,
        // so Memes/Best appears as /Best.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("/Best", dialog.getListView().getAdapter().getItem(0));
        assertEquals("/Memes", dialog.getListView().getAdapter().getItem(1));
        assertEquals("/Other", dialog.getListView().getAdapter().getItem(2));
        tick(dialog, 1);

        // folders.txt holds the ticked folder's full path, with newlines around it.
        assertEquals("\n" + memes.getPath() + "\n\n", read("folders.txt"));
        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(LocalService.class.getName(), request.getComponent().getClassName());
        // The defaults, true and -1, differ from the expected values, so the request must set both
        // extras: premium false and frame count 0.
        assertFalse(request.getBooleanExtra("premium", true));
        assertEquals(0, request.getIntExtra("video", -1));

        // No clock time has passed since folderDialog's guarded tap, so this tap opens no new
        // dialog.
        activity.findViewById(R.id.button_first).performClick();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelStartsNothing() throws Exception {
        picture("Memes", "a.png", "banana");
        MainActivity activity = launch();
        folderDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void serviceOcrsTickedFoldersOnly() throws Exception {
        File banana = picture("Memes/Best", "a.png", "banana");
        picture("Memes/Best", "v.mp4", "video");
        picture("Memes", "b.png", "cherry");
        MainActivity activity = launch();

        // Position 0 is /Best. Only its PNG is read: the video is skipped without premium, and the
        // parent Memes folder is not scanned.
        tick(folderDialog(activity), 0);
        Recording service = runService(Recording.class, shadowOf(activity.getApplication()).getNextStartedService());

        assertEquals("\n\n\n" + banana.getPath() + "\nbanana", read("config.txt"));
        assertNotNull(read("finishedonce.txt"));
        // Key -1 is initialising, 0/1 is file 0 of 1, and -2 is finished with the count of files,
        // which is 1.
        assertEquals(List.of("-1/0", "0/1", "-2/1"), service.broadcasts);
        // Notification 69 reports the end of the scan, and tapping it opens MainActivity.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).getNotification(69);
        assertEquals(app().getString(R.string.notificationfinished), shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertSame(service, ((LocalService.LocalBinder) service.onBind(null)).getService());
    }

    @Test
    public void secondScanSkipsScannedFiles() throws Exception {
        picture("Memes", "a.png", "banana");
        MainActivity activity = launch();
        scan(activity, 0);
        String first = read("config.txt");
        File melon = picture("Memes", "c.png", "melon");

        scan(activity, 0);

        // The second scan appends only the new file's record. a.png is not read again.
        assertEquals(first + "\n\n\n" + melon.getPath() + "\nmelon", read("config.txt"));
    }

    @Test
    public void withoutOcrTheServiceReportsErrorAndStops() throws Exception {
        picture("Memes", "a.png", "banana");
        MainActivity activity = launch();
        // OCR is pointed at a path that does not exist. The property is JVM-wide, so it is cleared
        // in finally to keep other tests unaffected.
        System.setProperty("tesseract", "/nonexistent/tesseract");
        try {
            tick(folderDialog(activity), 0);
            Recording service = runService(Recording.class, shadowOf(activity.getApplication()).getNextStartedService());
            assertEquals(List.of("-3/0"), service.broadcasts);
        } finally {
            System.clearProperty("tesseract");
        }
        // A failed scan leaves neither the finished marker nor any records.
        assertNull(read("finishedonce.txt"));
        assertNull(read("config.txt"));
    }

    @Test
    public void progressShowsOnFirstScreen() throws Exception {
        MainActivity activity = launch();
        TextView status = activity.findViewById(R.id.textfortschritt);
        ProgressBar bar = activity.findViewById(R.id.progressBar);

        // Progress is broadcast straight from the app with the action the first screen listens
        // for, without running the service.
        progress(-1, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.button_first).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
        assertEquals(app().getString(R.string.Initialisieren), status.getText().toString());

        progress(3, 6);
        assertEquals(app().getString(R.string.local_service_started) + " 3 / 6", status.getText().toString());
        // 3 of 6 gives a progress of 3 / 6 × 100 = 50.
        assertEquals(50, bar.getProgress());

        progress(-2, 6);
        assertEquals(app().getString(R.string.fertiggescannt), status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_first).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button).getVisibility());
        // Finishing shows both buttons again and fills the bar to 100.
        assertEquals(100, bar.getProgress());

        progress(-3, 0);
        assertEquals(app().getString(R.string.fehlermeldung), status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    private static void progress(int key, int count) {
        app().sendBroadcast(new Intent("com.evribex.action").putExtra("key", key).putExtra("count", count));
        idle();
    }

    @Test
    public void autoRescanSetsDailyAlarmThatStartsTheScan() throws Exception {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.autorescan, 0);

        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The interval is one day: 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(24 * 3600 * 1000, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The first alarm fires at the next 03:00 still to come.
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        assertTrue(shadowOf(alarm.operation).isBroadcast());
        // The alarm sends a broadcast, and the app answers it by starting the scan service with a
        // frame count of 5.
        alarm.operation.send();
        idle();
        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(LocalService.class.getName(), request.getComponent().getClassName());
        assertEquals(5, request.getIntExtra("video", 0));

        // The auto-rescan setting survives a relaunch. Tapping the item again removes the alarm.
        toolbar = launch().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.autorescan).isChecked());
        toolbar.getMenu().performIdentifierAction(R.id.autorescan, 0);
        assertNull(alarms.getNextScheduledAlarm());
    }
}

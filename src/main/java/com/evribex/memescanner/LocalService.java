/*
 * Runs a gallery scan in a foreground service that recognises text in images and, for premium
 * users, in sampled video frames, appending each file's lowercased text to config.txt. onCreate
 * prepares the notification channel. On the first start only, onStartCommand stores the premium
 * and videomode extras, goes foreground and launches the worker thread in scangal, which reads
 * those fields. The thread lists media through MediaStore, keeps files whose folder is listed in
 * folders.txt and whose path is not yet in config.txt, runs OCR on each, and flushes results in
 * batches through speichereergebnis. Progress goes out as broadcasts with action
 * com.evribex.action and as updates to one notification; at the end the thread writes the
 * finishedonce.txt marker, releases the recogniser and stops the service.
 */
package com.evribex.memescanner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LocalService extends Service {

    /**
     * Cleared by the first showNotification call, which runs synchronously inside onStartCommand
     * before the thread starts. It therefore limits startForeground to one call and keeps later
     * start commands from starting another scan.
     */
    private boolean inital = true;
    private NotificationManager mNM;
    /**
     * The same id is used for startForeground and every later notify, so progress updates replace
     * one notification instead of stacking.
     */
    private int NOTIFICATION = 69;
    /**
     * Number of frames sampled per video; 0 turns video scanning off, and a missing extra gives 5.
     */
    public int videomode;
    /**
     * Set from each start intent; videos are scanned only when this is true and videomode is above
     * 0.
     */
    public boolean premium;
    private final IBinder mBinder = new LocalBinder();

    public LocalService() {
    }

    @Override
    public void onCreate() {
        // The service is being created
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            // Channels exist only from API 26, so older devices just fetch the manager; the
            // channel id "69" must match the one passed to NotificationCompat.Builder.
            NotificationChannel channel = new NotificationChannel("69",
                    "Scanning...", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Meme Scanner Scanning Notification");
            // No sound is set, so the frequent progress updates stay silent.
            channel.setSound(null, null);
            mNM = getSystemService(NotificationManager.class);
            mNM.createNotificationChannel(channel);
        } else {
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // Read on every start command, including a redelivered one, and read again later by the
        // scan thread.
        premium = intent.getBooleanExtra("premium", false);
        videomode = intent.getIntExtra("video", 5);

        // The scan starts on the first start command, after premium and videomode are set; a
        // later start while it runs starts no second scan. Posts "0 / 1" and goes foreground
        // before the scan thread starts.
        if (inital) {
            showNotification(0, 0, 1);
            scangal();
        }

        // If the process is killed, the system recreates the service and redelivers this intent,
        // which starts a new scan.
        return START_REDELIVER_INTENT;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
    }




    public class LocalBinder extends Binder {
        /**
         * Lets a bound client in this package reach the running service and its public fields,
         * such as premium and videomode.
         */
        LocalService getService() {
            // Return this instance of LocalService so clients can call public methods
            return LocalService.this;
        }
    }

    /**
     * prozent fills a 0–100 bar, while pos and anzahl set the text: pos below anzahl gives, e.g.,
     * "3 / 40", otherwise the finished string. So (0, 0, 1) reads "0 / 1", while (0, 0, 0) and
     * (100, 1, 1) both read as finished. setOnlyAlertOnce keeps the repeated updates from alerting
     * again.
     */
    private void showNotification(int prozent, int pos, int anzahl) {
        CharSequence text;
        if(pos<anzahl) {
           text = pos + " / " + anzahl;
        } else {
            text = getString(R.string.notificationfinished);
        }

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "69").setSmallIcon(R.mipmap.smallicon).setContentTitle(getString(R.string.notificationtitle))  // title for notification
                        .setContentText(text)// message for notification
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(contentIntent)
                        .setProgress(100, prozent, false).setOnlyAlertOnce(true);
        // The first call promotes the service to the foreground with this notification; every
        // call, this one included, then also posts it through notify.
        if(inital) {
            startForeground(NOTIFICATION, mBuilder.build());
            inital=false;
        }
        // Send the notification.
        mNM.notify(NOTIFICATION, mBuilder.build());
    }

    private void scangal(){
        new Thread(new Runnable() {
            public void run() {


                // Removing the marker first means FirstFragment reports the scan as not complete
                // until this run writes the marker again at the end.
                File fd = new File(getFilesDir(), "finishedonce.txt");
                if(fd.exists()){
                    fd.delete();
                }
                // One intent is reused for every broadcast: putExtra overwrites key each time, and
                // count, once set, stays on later broadcasts such as the final -2.
                Intent broadcastIntent = new Intent();
                // Buffer of records, each "\n\n\n" + path + "\n" + lowercased text, flushed to
                // config.txt in batches.
                StringBuilder zuspeichern = new StringBuilder();

                TextRecognizer detector = new TextRecognizer.Builder(getApplicationContext()).build();
                // When the recogniser cannot run, only the -3 broadcast is sent. Nothing is
                // scanned and the marker is not written, so the app keeps showing the scan as not
                // complete.
                if (!detector.isOperational()) {
                    //Handle contingency

                    Log.e("Fehler" , " OCR funktioniert gar nicht");
                    broadcastIntent.setAction("com.evribex.action");
                    broadcastIntent.putExtra("key", -3);
                    sendBroadcast(broadcastIntent);
                } else {

                    // DATA holds each file's path, and ordering by _ID fixes the scan order across
                    // runs.
                    String [] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                    Cursor cursor = getContentResolver()
                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                                    MediaStore.Images.Media._ID);
                    int anzahlimage = cursor.getCount();
                    String[] imagelinks = new String [anzahlimage];
                    int dateipfadIndex;

                    for(int i=0; i<anzahlimage; i++){
                        cursor.moveToPosition(i);
                        dateipfadIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        imagelinks[i] = cursor.getString(dateipfadIndex);
                    }

                    cursor.close();

                    int anzahlvideo =0;
                    // When videos are not scanned, anzahlvideo stays 0, so the later loops never
                    // read this array.
                    String[] videolinks = new String[10];

                    if (premium&&(videomode>0)) {
                        String[] projection2 = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
                        Cursor cursor2 = getContentResolver()
                                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection2, null, null,
                                        MediaStore.Video.Media._ID);
                        anzahlvideo = cursor2.getCount();
                        videolinks = new String[anzahlvideo];

                        for (int i = 0; i < anzahlvideo; i++) {
                            cursor2.moveToPosition(i);
                            dateipfadIndex = cursor2.getColumnIndex(MediaStore.Video.Media.DATA);
                            videolinks[i] = cursor2.getString(dateipfadIndex);
                        }
                        cursor2.close();
                    }

                    // Key -1 is sent once both lists are loaded, before folder filtering and OCR
                    // begin.
                    broadcastIntent.setAction("com.evribex.action");
                    broadcastIntent.putExtra("key", -1);
                    sendBroadcast(broadcastIntent);

                    // Contents of earlier scans, used to skip files already scanned
                    String gescannt = "";

                    try {
                        // On the first scan config.txt does not exist; the FileNotFoundException
                        // is logged and gescannt stays empty, so every file is scanned.
                        InputStream inputStream = getApplicationContext().openFileInput("config.txt");

                        if ( inputStream != null ) {
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            String receiveString = "";
                            StringBuilder sb = new StringBuilder();

                            while ( (receiveString = bufferedReader.readLine()) != null ) {
                                // Skipping later uses gescannt.contains(path), which matches the
                                // path anywhere in this text, so a path stored in any earlier
                                // record counts as scanned.
                                sb.append("\n").append(receiveString);
                            }

                            inputStream.close();
                            gescannt = sb.toString();
                        }
                    }
                    catch (FileNotFoundException e) {
                        Log.e("login activity", "File not found: " + e.toString());
                    } catch (IOException e) {
                        Log.e("login activity", "Can not read file: " + e.toString());
                    }

                    // The filter below looks for a file's parent path as a whole line of
                    // folders.txt; if that file is missing, every file inside a named folder is
                    // left out.
                    String enablefolders="";

                    try {
                        InputStream inputStream = getApplicationContext().openFileInput("folders.txt");

                        if ( inputStream != null ) {
                            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            String receiveString = "";
                            StringBuilder sb = new StringBuilder();

                            while ( (receiveString = bufferedReader.readLine()) != null ) {
                                sb.append("\n").append(receiveString);
                            }

                            inputStream.close();

                            // Together with the leading "\n" on each line, the trailing "\n"
                            // frames every folder as "\n<folder>\n". A line "/sdcard/Pictures"
                            // therefore matches files directly in that folder but not in
                            // "/sdcard/Pictures/Old".
                            enablefolders = sb.append("\n").toString();
                        }
                    }
                    catch (FileNotFoundException e) {
                        Log.e("login activity", "File not found: " + e.toString());
                    } catch (IOException e) {
                        Log.e("login activity", "Can not read file: " + e.toString());
                    }

                    // Filtered image paths are packed at the front of this array, and filesin is
                    // how many were kept.
                    String [] imagesdateil = new String [anzahlimage];
                    int filesin=0;
                    for (int i1 = 0; i1 < anzahlimage; i1++) {
                        // The parent path is everything before the last '/', e.g.
                        // "/storage/emulated/0/DCIM/a.jpg" gives "/storage/emulated/0/DCIM"; this
                        // relies on every stored path containing a '/'.
                        if(enablefolders.contains("\n" + imagelinks[i1].substring(0, (imagelinks[i1].lastIndexOf('/'))) + "\n")){
                            imagesdateil[filesin]=imagelinks[i1];
                            filesin++;
                        }
                    }
                    // The array is sized to the unfiltered count and packed from the front;
                    // anzahlvideo is then cut to the kept count so the video loop reads only
                    // filled slots.
                    String [] videosneu = new String [anzahlvideo];
                    if (premium&&(videomode>0)) {
                        int videosin=0;
                        for (int i = 0; i < anzahlvideo; i++) {
                            if (enablefolders.contains("\n" + videolinks[i].substring(0, (videolinks[i].lastIndexOf('/'))) + "\n")) {
                                videosneu[videosin] = videolinks[i];
                                videosin++;
                            }
                        }
                        anzahlvideo=videosin;
                    }
                    // Total used for progress. Already-scanned, missing and oversized files still
                    // count toward it and still get a broadcast.
                    int gesamt = filesin + anzahlvideo;

                    for (int i = 0; i < filesin; i++) {
                        if(enablefolders.contains("\n" + imagesdateil[i].substring(0, (imagesdateil[i].lastIndexOf('/'))) + "\n") && !(gescannt.contains(imagesdateil[i]))) {
                            try {
                                File file = new File(imagesdateil[i]);
                                // Files that are gone, or are 5,000,000 bytes or larger, get no
                                // record and are tried again on the next scan.
                                if (file.exists()&&file.length()<5000000) {

                                    // Any exception from decoding or detection is caught below and
                                    // logged; the image then gets no record and is retried next
                                    // time.
                                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
                                    SparseArray<TextBlock> sparseArray = detector.detect(new Frame.Builder().setBitmap(myBitmap).build());
                                    zuspeichern.append("\n\n\n").append(imagesdateil[i]).append("\n");
                                    StringBuilder stringBuilder = new StringBuilder();

                                    // Block texts are joined with no separator, and the whole
                                    // buffer is lowercased after each append.
                                    for (int f = 0; f < sparseArray.size(); f++) {
                                        stringBuilder.append(sparseArray.get(f).getValue());
                                        stringBuilder = new StringBuilder(stringBuilder.toString().toLowerCase());

                                    }

                                    zuspeichern.append(stringBuilder);
                                }
                            }
                            catch (Exception e){
                                Log.e("Fehler" , " beim Bild scannen");
                            }
                        }
                        broadcastIntent.setAction("com.evribex.action");
                        broadcastIntent.putExtra("key", i);
                        broadcastIntent.putExtra("count", gesamt);
                        sendBroadcast(broadcastIntent);
                        // Percent uses integer division, e.g. i = 25 with gesamt = 200 gives 12,
                        // and the last image reports index filesin - 1.
                        if (gesamt != 0) {
                            showNotification((i * 100 / gesamt), i, gesamt);
                        } else {
                            showNotification(0, 0, 0);
                        }


                        // Flushes after i = 0, 100, 200 and so on. An interrupted scan loses at
                        // most about 100 records, and those files are rescanned next time because
                        // their paths never reached config.txt.
                        if(i%100==0) {

                            speichereergebnis(zuspeichern);
                            zuspeichern = new StringBuilder();
                        }
                    }

                    for (int i = 0; i < anzahlvideo; i++) {
                        if(enablefolders.contains("\n" + videosneu[i].substring(0, (videosneu[i].lastIndexOf('/'))) + "\n") && !(gescannt.contains(videosneu[i]))){
                        try {
                            File file = new File(videosneu[i]);
                            Log.i("video", videosneu[i]);

                            // One retriever is created per video and released in the finally
                            // block, whether or not extraction worked.
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            if(file.exists()) {

                                try {
                                    retriever.setDataSource(file.getAbsolutePath());
                                    // Duration is in milliseconds; if it is missing, parseLong
                                    // throws, the catch below logs it, and the video gets no
                                    // record.
                                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (int t = 0; t < videomode; t++) {

                                        // Multiplying by 1000 converts to microseconds, the unit
                                        // getFrameAtTime expects, and doing so before dividing by
                                        // videomode keeps sub-millisecond precision.
                                        long interv = duration * 1000 * t;

                                        // Samples at t/videomode of the length: with videomode 5
                                        // and 10000 ms, frames at 0, 2, 4, 6 and 8 s, each the
                                        // nearest key frame at or before that time.
                                        Bitmap bitmap = retriever.getFrameAtTime(interv / videomode, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                                        SparseArray<TextBlock> sparseArray = detector.detect(new Frame.Builder().setBitmap(bitmap).build());


                                        for (int f = 0; f < sparseArray.size(); f++) {
                                            stringBuilder.append(sparseArray.get(f).getValue());
                                        }
                                    }
                                    // Text of all sampled frames is lowercased once and stored as
                                    // one record for the video, only once every frame was read, so
                                    // a failed video is scanned again next time.
                                    zuspeichern.append("\n\n\n").append(videosneu[i]).append("\n");
                                    zuspeichern.append(stringBuilder.toString().toLowerCase());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        retriever.release();
                                    } catch (RuntimeException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e){
                                Log.e("Fehler" , " beim Video scannen");
                            }}
                        broadcastIntent.setAction("com.evribex.action");
                        // Video indices continue after the images: with filesin = 40, the third
                        // video (i = 2) reports 42, and the notification shows 100 * 42 / gesamt
                        // percent.
                        broadcastIntent.putExtra("key", i + filesin);
                        broadcastIntent.putExtra("count", gesamt);
                        sendBroadcast(broadcastIntent);
                        if (gesamt != 0) {
                            showNotification(100 * (i + filesin) / gesamt, i + filesin, gesamt);
                        } else {
                            showNotification(0, 0, 0);
                        }

                        // Videos flush more often than images, after i = 0, 20, 40 and so on.
                        if(i%20==0) {
                            speichereergebnis(zuspeichern);
                            zuspeichern = new StringBuilder();
                        }

                    }

                    // Writes the records left since the last batch flush.
                    speichereergebnis(zuspeichern);

                    String FILENAME = "finishedonce.txt";

                    try {
                        // Only the marker's existence and modification time are used by
                        // FirstFragment; because the file was deleted at the start, MODE_APPEND
                        // leaves a single line in it.
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME, Context.MODE_APPEND));
                        outputStreamWriter.write("jooo fertig\n");
                        outputStreamWriter.close();
                    }
                    catch (IOException e) {
                        Log.e("Fehler" ,"File write failed: " + e.toString());
                    }

                    broadcastIntent.setAction("com.evribex.action");
                    broadcastIntent.putExtra("key", -2);
                    sendBroadcast(broadcastIntent);

                    // The final notification, finished at 100 %, is posted one second after the -2
                    // broadcast.
                    SystemClock.sleep(1000);
                    showNotification(100, 1, 1);
                }

                // Reached in both branches, so the recogniser is released and the service stops
                // itself once the scan ends or OCR is unavailable.
                detector.release();
                stopSelf();
            }
        }).start();
    }

    /**
     * Appends the buffer to config.txt in the app's private files directory, so records from all
     * earlier scans remain. An empty buffer adds nothing. On an IOException the batch is only
     * logged and lost, so those files are scanned again next time.
     */
    private void speichereergebnis(StringBuilder zuspeichern){
        String FILENAME = "config.txt";

        try {

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME, Context.MODE_APPEND));

            outputStreamWriter.write(zuspeichern.toString());
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Fehler" ,"File write failed: " + e.toString());
        }
    }

}

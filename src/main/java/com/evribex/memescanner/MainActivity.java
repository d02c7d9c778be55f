/*
 * Hosts the main screen. It ties together the storage permission request, Play Billing, ad SDK
 * startup, a progress receiver for the scan service, the options menu, and the gallery folder
 * picker. Premium state is kept in the private file ocrchecksum.txt as one of two marker strings.
 * onCreate reads that file synchronously, and the billing callbacks later rewrite it once the
 * store has answered. scangal builds the folder list from MediaStore. Its dialog callbacks fill
 * the selected array, writefolderfile saves it to folders.txt, and then LocalService is started.
 * Every UI change in the receiver looks views up by id and skips any that are not currently
 * inflated.
 */
package com.evribex.memescanner;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.navigation.fragment.NavHostFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Registered as the billing client's purchase listener, so purchases finished through
 * launchBillingFlow come back to onPurchasesUpdated.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Created and registered in onCreate, then unregistered and cleared in onDestroy so it is
     * released only once.
     */
    private BroadcastReceiver updateUIReciver;
    /**
     * Built in onCreate. It is later used by the buy dialog and by purchase acknowledgement, so
     * those paths assume onCreate has already run.
     */
    private BillingClient billingClient;


    /**
     * Display names shown in the folder dialog, one per entry of folders, at the same index.
     */
    public String[] foldernames;
    /**
     * Parallel to folders: it holds the full path when the user ticks an entry and "" otherwise,
     * so writefolderfile can write one line per index.
     */
    public String[] selected;
    private int STORAGE_PERMISSION_CODE = 23;
    public AdView mAdView;
    public AdView mAdView2;
    /**
     * Not set in this class; when true, onPrepareOptionsMenu disables the gotoscan item.
     */
    public boolean onFirstScreen=false;
    /**
     * Set only by gopremium. It decides whether ads are initialised, whether videos are scanned,
     * and what is passed to the service and the alarm.
     */
    public boolean premium =false;
    /**
     * Filled from the "pro" SKU query; the buy button builds its billing flow from it.
     */
    public SkuDetails skuglob;
    public String price;
    public String descr;
    /**
     * Fixed capacity of 1000. scangal stops adding folders once foldercount reaches that limit, so
     * the index never runs past the array.
     */
    String[] folders=new String[1000];
    /**
     * Number of valid entries in folders. It sizes foldernames and selected and bounds the loop in
     * writefolderfile.
     */
    public int numfolders=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Asks for read and write storage access on every creation. No result handler appears in
        // this class, so scangal queries MediaStore whatever the answer was.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                STORAGE_PERMISSION_CODE
        );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

            // enablePendingPurchases lets pending purchases reach onPurchasesUpdated, where they
            // are skipped until their state is PURCHASED.
            billingClient = BillingClient.newBuilder(MainActivity.this).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {

                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // All lookups run only after a successful setup; on any other code, price,
                    // descr and skuglob stay null.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // Only the single in-app product "pro" is requested.
                        List<String> skuList = new ArrayList<>();
                        skuList.add("pro");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                                && skuDetailsList != null) {
                                            // Keeps the details of the entry whose SKU is "pro";
                                            // any other entries are ignored.
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                String sku = skuDetails.getSku();
                                                String pri = skuDetails.getPrice();
                                                String desc =skuDetails.getDescription();
                                                if ("pro".equals(sku)) {

                                                    price = pri;
                                                    descr =desc;
                                                    skuglob=skuDetails;
                                                }
                                            }
                                            // Checks owned purchases right after the details
                                            // arrive. A completed one turns premium on; otherwise
                                            // the marker file is overwritten with the non-premium
                                            // value, undoing a premium marker written earlier.
                                            Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                            List<Purchase> queryPurchases = queryPurchase.getPurchasesList();
                                            if (queryPurchase.getResponseCode() == BillingClient.BillingResponseCode.OK
                                                    && queryPurchases != null && hasCompletedPurchase(queryPurchases)) {
                                                gopremium();

                                            } else {
                                                // Resets the stored marker when the store reports no
                                                // completed purchase. As a result, the next launch
                                                // reads the non-premium value in onCreate.
                                                try {
                                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("ocrchecksum.txt", Context.MODE_PRIVATE));
                                                    outputStreamWriter.write("234525");
                                                    outputStreamWriter.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    }
                                });
                    }
                }
            });

        // Starts empty, so if reading fails the contains check below is false and premium stays
        // off.
        String ret="";

        // This synchronous read usually runs before the async billing callbacks. The stored marker
        // is therefore what decides premium state for this startup.
        File file = new File(getApplicationContext().getFilesDir(), "ocrchecksum.txt");
        boolean exists = file.exists();
        // Joins every line without separators. For example, a file holding "749323" yields ret =
        // "749323".
        if (exists) {

            try {
                InputStream inputStream = getApplicationContext().openFileInput("ocrchecksum.txt");

                if ( inputStream != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        stringBuilder.append(receiveString);
                    }

                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            }
            catch (Exception e) {

                Log.i("fehler","beim lesen");
            }
        } else {
            // On first launch the file is created holding the non-premium marker, and ret is set
            // to match so the check below fails.
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("ocrchecksum.txt", Context.MODE_PRIVATE));
                ret="234525";
                outputStreamWriter.write("234525");
                outputStreamWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("poop",ret);
        // Uses contains rather than equals, so the premium marker anywhere in the file turns
        // premium on.
        if (ret.contains("749323")){
            gopremium();

        }



        // premium is read here after the file check, so a stored premium marker skips AdMob and
        // AppLovin initialisation. A purchase confirmed later by billing does not undo an
        // initialisation that has already happened.
        if (!premium){
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            AppLovinSdk.initializeSdk(getApplicationContext());
        }


        // BroadcastReceiver for progress updates from the scan service
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this exact action string reach updateUIReciver.
        filter.addAction("com.evribex.action");

        // Runs on the main thread for each progress broadcast. The views may belong to a fragment
        // that is not shown, hence the null check before each update.
        updateUIReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // key carries the phase: -3 for error, -2 for finished, -1 for starting, and any
                // other value for the current item number. A missing extra yields 0.
                int key = intent.getIntExtra("key", 0);
                switch (key) {
                    // Error case: shows the error text in red and leaves the buttons as they are.
                    case -3:

                        // error
                        TextView textViewfortschritt = findViewById(R.id.textfortschritt);

                        if(textViewfortschritt != null)
                            textViewfortschritt.setText(R.string.fehlermeldung);
                        if(textViewfortschritt != null)
                            textViewfortschritt.setTextColor(Color.RED);
                        break;
                    // Finished case: restores both buttons and fills the progress bar to 100.
                    case -2:
                        //finished
                        TextView textViewfortschritt2 = findViewById(R.id.textfortschritt);
                        if(textViewfortschritt2 != null)
                            textViewfortschritt2.setText(R.string.fertiggescannt);
                        Button buttonc2 = findViewById(R.id.button_first);
                        if(buttonc2 !=null)
                            buttonc2.setVisibility(View.VISIBLE);
                        Button buttonc = findViewById(R.id.button);

                        if(buttonc !=null)
                        {
                            buttonc.setVisibility(View.VISIBLE);

                        }
                        ProgressBar progressBar=findViewById(R.id.progressBar);
                        if (progressBar != null)
                        {
                            progressBar.setProgress(100);
                        }

                        break;

                    // Starting case: hides both buttons so a second scan cannot be launched while
                    // one is running.
                    case -1:
                        //starting
                        Button button= findViewById(R.id.button);
                        if(button != null)
                            button.setVisibility(View.GONE);
                        button = findViewById(R.id.button_first);
                        if (button != null)
                            button.setVisibility(View.GONE);
                        TextView textViewfortschritt3 = findViewById(R.id.textfortschritt);
                        if(textViewfortschritt3 != null)
                            textViewfortschritt3.setText(R.string.Initialisieren);
                        break;


                    // Also reached when key is 0. In that case the text is updated but the
                    // progress bar is left untouched.
                    default:
                        //Progressbarupdate
                        Button buttonc3= findViewById(R.id.button_first);
                        if(buttonc3 != null)
                            buttonc3.setVisibility(View.GONE);
                        // count is the total number of items. With key = 3 and m = 12, the bar is
                        // set to 3*100/12 = 25.
                        int m =intent.getIntExtra("count", 0);
                        TextView textViewfortschritt4 = findViewById(R.id.textview_first);

                        if(textViewfortschritt4 != null)
                            textViewfortschritt4.setText(R.string.hello_first_fragment2);
                        textViewfortschritt4 = findViewById(R.id.textfortschritt);
                        if(textViewfortschritt4 != null)
                            textViewfortschritt4.setText(getString(R.string.local_service_started)+" "+key+" / "+ m);
                        ProgressBar progressBar2 = findViewById(R.id.progressBar);
                        // Integer arithmetic: the multiplication comes first so the result is
                        // truncated only once, giving 0 to 100 when key ranges up to m.
                        if (key != 0 && progressBar2 != null)
                            progressBar2.setProgress(key*100/m);
                        break;
                }
            }
        };
        // register receiver
        registerReceiver(updateUIReciver, filter);


    } // eof onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Restores the auto-rescan checkbox from the value saved by saveInSp, defaulting to
        // unchecked when none was saved.
        menu.findItem(R.id.autorescan).setChecked(getFromSP("cec1"));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs whenever the menu is shown or invalidated. gopremium calls invalidateOptionsMenu so
        // that this method disables the premium item.
        if (onFirstScreen)
        {
            menu.findItem(R.id.gotoscan).setEnabled(false);
        }

        // Once premium is set, the buy entry stays disabled for the rest of this activity's life.
        if (premium)
        {
            menu.findItem(R.id.premium).setEnabled(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Instead of finishing, opens the home screen. The activity and its registered receiver
        // therefore stay alive in the background.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {


            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.dialog_message).setTitle(R.string.dialog_title);
            AlertDialog dialog = builder1.create();
            dialog.show();

            return true;
        }
        if (id == R.id.gotoscan)
        {
            // Navigates with a fixed action id, which only works when the nav host's current
            // destination is the one defining that action.
            NavHostFragment.findNavController(getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                    .navigate(R.id.action_SecondFragment_to_FirstFragment);
        }
        if (id == R.id.premium)
        {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            // The text comes from descr and price, which the SKU query in onCreate fills in.
            builder1.setMessage(descr+"\n\n"+price).setTitle("MemeScanner Pro");
            final MainActivity mainActivity=this;
            builder1.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Starts the store purchase flow from skuglob. The result arrives in
                    // onPurchasesUpdated, not here.
                    final BillingFlowParams built = BillingFlowParams.newBuilder().setSkuDetails(skuglob).build();
                    billingClient.launchBillingFlow(mainActivity, built);
                }
            });
            builder1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog1 = builder1.create();
            dialog1.show();
            return true;
        }
        if (id == R.id.share)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Look at this cool app I found: It lets you search your gallery for text inside of images to find Memes! https://play.google.com/store/apps/details?id=com.evribex.memescanner");
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent,getString(R.string.share));
            startActivity(shareIntent);
        }
        if (id == R.id.feedback)
        {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@memescanner.example"));

            // Give it a subject line
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on MemeScanner");

            // Send it off to the Activity-Chooser
            startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback)));
        }
        if (id == R.id.autorescan)
        {
            //startAlarm
            if (!item.isChecked())
            {
                // The checkbox state is flipped by hand, because the menu framework does not
                // toggle checkable items by itself.
                item.setChecked(true);
                // Extras carry the premium flag and a fixed video value of 5 to
                // mybroadcastreceiver when the alarm fires.
                Intent intent = new Intent(this, mybroadcastreceiver.class);
                intent.putExtra("premium", premium);
                intent.putExtra("video", 5);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Targets 03:00 today. For example, pressed at 14:00, the time is already past, so
                // the next branch moves it to 03:00 tomorrow.
                calendar.set(Calendar.HOUR_OF_DAY, 3);
                calendar.set(Calendar.MINUTE, 0);

                // Without this step a past start time would make the repeating alarm fire right
                // away.
                if(calendar.before(Calendar.getInstance())) {
                    // if the new date is before current time, add a day
                    calendar.add(Calendar.DATE, 1);
                }
                Log.i("kalender",calendar.toString());
                // Request code 1 together with the receiver class identifies this alarm. The
                // cancel branch rebuilds the same pair to find it, since extras do not count when
                // matching PendingIntents.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm then repeats
                // every INTERVAL_DAY from the first trigger.
                am.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis() , AlarmManager.INTERVAL_DAY , pendingIntent);

            }
            else
            {
                item.setChecked(false);
                // Rebuilt without extras; matching depends only on the component and request code
                // 1 used when scheduling.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent(this, mybroadcastreceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);


                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.cancel(pendingIntent);
                //cancel
            }
            // Saves the new checked state under "cec1" so onCreateOptionsMenu shows it on the next
            // launch.
            saveInSp("cec1",item.isChecked());

        }

        return super.onOptionsItemSelected(item);
    }


    public   void   scangal() {
    //Preparation gallery scan
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

        // Ordered by _ID so the images are visited in insertion order; only the file path column
        // is read below.
        Cursor c = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media._ID);
        int imagecount = c.getCount();
        String[] imagelocation = new String[imagecount];

        String foldlist="\n";
        int foldercount=0;
        for (int i = 0; i < imagecount; i++) {
            c.moveToPosition(i);

            imagelocation[i] = c.getString(c
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            // Strips the file name. For example, "/storage/emulated/0/Pictures/Memes/a.jpg" gives
            // "/storage/emulated/0/Pictures/Memes".
            String temp =imagelocation[i].substring(0,imagelocation[i].lastIndexOf('/'));
            // foldlist is newline-delimited and starts with "\n", so wrapping temp in newlines
            // matches whole entries only: "/a/b" is not taken as a duplicate of "/a/b/c".
            if (foldlist.contains("\n"+temp+"\n")==false && foldercount<1000)
            {
                foldlist+=temp+"\n";
                folders[foldercount]=temp;
                foldercount+=1;
                numfolders=foldercount;
            }

        }

        c.close();
        // Only premium users get video folders. They are added to the same list with the same
        // de-duplication and the shared cap of 1000.
        if (premium)
        //video
        {
            String[] projection1 = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            Cursor vc = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection1, null, null,
                    MediaStore.Video.Media._ID);
            int videocount = vc.getCount();
            String[] videolocation = new String[videocount];



            for (int i = 0; i < videocount; i++) {
                vc.moveToPosition(i);
                videolocation[i] = vc.getString(vc
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                String temp =videolocation[i].substring(0,videolocation[i].lastIndexOf('/'));
                if (foldlist.contains("\n"+temp+"\n")==false && foldercount<1000)
                {
                    foldlist+=temp+"\n";
                    folders[foldercount]=temp;
                    foldercount+=1;
                    numfolders=foldercount;
                }
            }
            vc.close();
        }
        // Both arrays are rebuilt on each call, which clears any earlier selection.
        foldernames=new String[numfolders];
        selected=new String[numfolders];
        for (int i=0; i<numfolders; i++)
        {
            // Keeps the last path segment along with its leading slash, so ".../Pictures/Memes" is
            // shown as "/Memes".
            foldernames[i]=folders[i].substring(folders[i].lastIndexOf('/'));
            selected[i]="";

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title2);
        // No items start checked; each tick or untick updates selected at the same index as
        // folders.
        builder.setMultiChoiceItems(foldernames, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            addfoldertolist(which);
                        } else {

                            remfolderfromlist(which);
                            // Else, remove it from the selected items

                        }
                    }
                });
        // OK saves the current selection before any service starts, so folders.txt is in place
        // first.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes numfolders lines, leaving unticked folders as empty lines.
                writefolderfile();

                // Premium users choose a video value from 0 to 100, default 5, before the scan
                // starts. Others start at once with video set to 0.
                if (premium)
                {
                    final NumberPicker input = new NumberPicker(MainActivity.this);
                    input.setMaxValue(100);
                    input.setMinValue(0);
                    input.setValue(5);


                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle(R.string.videooptions);
                    alert.setMessage(R.string.videoexplain);
                    alert.setView(input);

// Setting Positive "Yes" Button
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {

                            // The picker value is passed to LocalService as the "video" extra
                            // along with the premium flag.
                            int value = input.getValue();
                            //Intent & startservice
                            Intent intent = new Intent(getBaseContext(), LocalService.class);
                            intent.putExtra("premium", premium);
                            intent.putExtra("video", value);
                            startService(intent);

                        }
                    });

// Setting Negative "NO" Button
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                           //none
                        }
                    });

                    alert.create().show();
                }
                else
                {
                    //Start Service
                    Intent intent = new Intent(getBaseContext(), LocalService.class);
                    // Same extras as the premium path, with video fixed to 0 for non-premium
                    // users.
                    intent.putExtra("premium", premium);
                    intent.putExtra("video", 0);
                    startService(intent);
                }
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });







        AlertDialog dialog = builder.create();
        dialog.show();

    } // eof scangal

/**
 * Copies the full path from folders so the written file holds absolute directories, not display
 * names.
 */
public void   addfoldertolist(int p)
    {
        selected[p]=folders[p];
    }

    /**
     * Clears the slot to "" instead of removing it, which keeps indices aligned with folders.
     */
    public void   remfolderfromlist(int p)
    {
        selected[p]="";
    }
/**
 * Overwrites folders.txt with one line per folder in folders order. A selected folder writes its
 * path and an unselected one writes an empty line. Write errors are only logged.
 */
public void   writefolderfile()
{try {
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("folders.txt", Context.MODE_PRIVATE));
    // Bounded by numfolders, so selected must already be sized by scangal; calling this before
    // scangal would hit a null array.
    for (int i=0; i<numfolders; i++) {
        outputStreamWriter.write(selected[i] + "\n");

    }
        outputStreamWriter.close();
    }
    catch (IOException e) {
        Log.e("Fehler", "File write failed: " + e.toString());
    }
}

/**
 * Turns premium on for this session and stores the premium marker so the next onCreate restores
 * it. It may run several times, from the file check, the purchase query and purchase updates, and
 * each repeat just sets the same state again.
 */
public void gopremium()
{
    premium=true;
    // requireNonNull throws if no action bar is set; onCreate sets one through setSupportActionBar
    // before any call can reach here.
    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.app_name_pro);
    // Triggers onPrepareOptionsMenu so the premium menu entry is disabled.
    invalidateOptionsMenu();
    if (mAdView != null)
        mAdView.setVisibility(View.GONE);
    if (mAdView2 != null)
        mAdView2.setVisibility(View.GONE);
    // Replaces the file contents with the premium marker that the contains check in onCreate looks
    // for.
    try {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("ocrchecksum.txt", Context.MODE_PRIVATE));
        outputStreamWriter.write("749323");
        outputStreamWriter.close();
    } catch (Exception e) {
        e.printStackTrace();
    }

}

    @Override
    protected void onDestroy() {
        // The null check and reset make sure the receiver is unregistered at most once.
        if (updateUIReciver != null) {
            unregisterReceiver(updateUIReciver);
            updateUIReciver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

        Log.i("antwort","ja");
        // Response code 0 and code 7 both count as success here; every other code is only logged.
        int code=billingResult.getResponseCode();
        Log.i("code",Integer.toString(code));
        // Code 7 turns premium on even when the list is null or empty. Code 0 relies on a
        // PURCHASED entry in the list.
        if (code==0 || code==7)
        {
            if (code==7)
                gopremium();

            if (list != null)
            {
                for (Purchase purchase:list)
                {
                    Log.i("antwort",purchase.getSku());

                    // Pending or other non-final purchases are skipped. They are neither granted
                    // nor acknowledged until a later update reports PURCHASED.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                        continue;

                    gopremium();

                    // Each completed purchase is acknowledged with its token. The callback is
                    // empty, so the acknowledgement result is not checked.
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {


                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        }
                    };

                    // Called once per PURCHASED entry; gopremium above has already stored the
                    // premium marker by then.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }

        }
    }

    /**
     * Returns true at the first PURCHASED entry; an empty list or one with only pending entries
     * gives false.
     */
    private boolean hasCompletedPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return true;
        }
        return false;
    }

    /**
     * Reads from the same preferences file that saveInSp writes, returning false for a key that
     * was never saved.
     */
    private boolean getFromSP(String key) {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
                "com.evribex.memescanner", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * Writes a boolean into the shared preferences file read by getFromSP.
     */
    private void saveInSp(String key, boolean value) {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
                "com.evribex.memescanner", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, so the value is stored before the
        // menu handler returns.
        editor.commit();
    }
} // eof class

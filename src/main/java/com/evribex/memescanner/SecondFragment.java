/*
 * Searches the text produced by an earlier scan and shows matching image or video files in a grid,
 * each of which can be opened or shared from a dialog. When the marker file finishedonce.txt
 * exists, onCreateView loads config.txt into ergebnis. Without the marker, the screen navigates
 * back to FirstFragment, and the search button shows a hint to scan first. The search button and
 * each edit of the search field call suche, which maps hits in ergebnis to the path line that
 * heads their block and hands up to 300 paths to ImageAdapter. Tapping a grid cell builds a
 * preview dialog whose buttons open or share that file through FileProvider.
 */
package com.evribex.memescanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A simple {@link Fragment} subclass.
 */
public class SecondFragment extends Fragment {

    /**
     * Holds the full contents of config.txt as built by loaddata; it stays empty until a scan has
     * finished, and suche only runs while it is non-empty.
     */
    private String ergebnis = "";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // ergebnis is loaded here, before the view exists, so the listeners set in onViewCreated
        // already see it.
        File file = getActivity().getApplicationContext().getFileStreamPath("finishedonce.txt");

        if (file.exists()) {
            ergebnis = loaddata();
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        File file = getActivity().getApplicationContext().getFileStreamPath("finishedonce.txt");
        // Without the marker no scan has finished, so the user is sent back to FirstFragment.
        if (!file.exists()) {
            NavHostFragment.findNavController(SecondFragment.this)
                    .navigate(R.id.action_SecondFragment_to_FirstFragment);
        }

        //start ad
        if(!((MainActivity)getActivity()).premium) {
            ((MainActivity) getActivity()).mAdView2 = getActivity().findViewById(R.id.adView2);

            // A banner ad is requested only for non-premium users, and the ad view is kept in
            // MainActivity.mAdView2.
            AdRequest adRequest = new AdRequest.Builder().build();
            ((MainActivity) getActivity()).mAdView2.loadAd(adRequest);
        }
        //end ad

        ((MainActivity) getActivity()).invalidateOptionsMenu();
        ((MainActivity) getActivity()).onFirstScreen = false;


        view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without loaded scan data there is nothing to search, so a hint to scan first is
                // shown instead.
                if(!ergebnis.isEmpty()){
                suche();
                } else {
                    Snackbar.make(view, R.string.plsfirstscan, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });

        EditText searchField = getActivity().findViewById(R.id.editText);

        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The search runs live on every edit once data is loaded; suche itself hides the
                // grid while the field holds fewer than two characters.
                if(!ergebnis.isEmpty()){
                    suche();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        GridView gridView = getActivity().findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){



            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        ImageView imageview = new ImageView(getActivity());

        // Adapter items are file path strings; decodeFile returns null for files it cannot decode,
        // and the preview image then stays empty.
        Bitmap bitmap = BitmapFactory.decodeFile((String)parent.getAdapter().getItem(position));
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = 1500;
            int newHeight = 1500;
            // calculate the scale
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // Taking the smaller ratio fits the whole image inside a 1500x1500 box with its aspect
            // ratio kept, and it enlarges small images too: 3000x2000 gives min(0.5, 0.75) = 0.5
            // and so 1500x1000, while 500x300 gives min(3.0, 5.0) = 3.0 and so 1500x900.
            float scaleFactor = Math.min(scaleWidth, scaleHeight);
            // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleFactor, scaleFactor);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, true);

            imageview.setImageBitmap(resizedBitmap);

    }

                // The positive button opens the file in a viewer and the negative button shares
                // it; both rebuild the File from the tapped adapter item.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



                builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        File datei = new File((String)parent.getAdapter().getItem(position));
                        String pfad = datei.getAbsolutePath();
                        int dot = pfad.lastIndexOf('.');
                        String erweiterung = "jpg";
                        // The extension is the text after the last dot, so /a/clip.mp4 gives mp4;
                        // with no dot past the first character it falls back to jpg.
                        if (dot > 0) {
                            erweiterung = pfad.substring(dot + 1);
                        }
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(erweiterung);
                        if (type == null)
                        {
                            type = "image";
                        }
                        if (type.contains("video")){
                            // getUriForFile throws unless the authority matches a FileProvider
                            // declared for the app and the file lies under that provider's
                            // configured paths.
                            intent.setDataAndType(FileProvider.getUriForFile( getContext(), "com.example.android.fileprovider", datei  ),"video/*");
                        }
                        else {
                            intent.setDataAndType(FileProvider.getUriForFile( getContext(), "com.example.android.fileprovider", datei  ),"image/*");
                        }
                        intent.setAction(Intent.ACTION_VIEW);
                        // The read grant lets the receiving app read the content URI that points
                        // at this app's file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.share, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        File datei = new File((String)parent.getAdapter().getItem(position));
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile( getContext(), "com.example.android.fileprovider", datei  ));

                        String pfad = datei.getAbsolutePath();
                        int dot = pfad.lastIndexOf('.');
                        String erweiterung = "jpg";
                        if (dot > 0) {
                            erweiterung = pfad.substring(dot + 1);
                        }
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(erweiterung);

                        if (type == null)
                        {
                            type = "image";
                        }

                        if (type.contains("video")){
                            intent.setType("video/*");
                        }
                        else {
                            intent.setType("image/*");
                        }


                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // A chooser lists each app able to receive the shared stream, under the
                        // share label as its title.
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    }
                });




                builder.setView(imageview);




                // The title is the parent folder name above the file name:
                // /storage/emulated/0/Pictures/cat.jpg gives Pictures and cat.jpg, while a path
                // with no slash past its first character leaves both empty.
                String text = "";
                String ordner = ((String)parent.getAdapter().getItem(position));
                int slnum = ordner.lastIndexOf('/');
                if (slnum > 0) {
                    text = ((String)parent.getAdapter().getItem(position)).substring(slnum + 1);
                    ordner = ((String)parent.getAdapter().getItem(position)).substring(0, slnum);
                    ordner = ordner.substring(ordner.lastIndexOf('/') + 1);
                } else {
                    ordner = "";
                }


                builder.setTitle(ordner + "\n" + text);



                AlertDialog alert = builder.create();
                alert.show();
            }
        });


    }

    /**
     * Reads config.txt line by line and prefixes each line with a newline, so a blank line in the
     * file becomes a double newline that suche uses as a block marker. It returns an empty string
     * when the file is missing or unreadable, and shows the scan-first hint when it is missing.
     */
    private String loaddata(){
        String tmp = "";
        try {
            InputStream inputStream = getActivity().getApplicationContext().openFileInput("config.txt");


            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append("\n").append(receiveString);
                }

                inputStream.close();
                tmp = stringBuilder.toString();

            }
        }

        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.plsfirstscan, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }


        return tmp;
    }

    /**
     * Collects the paths of the blocks in ergebnis that contain the search word and shows them in
     * the grid. The word is lowercased and needs at least two characters; matching is an exact
     * substring search on ergebnis that steps past each hit, so hits never overlap.
     */
    private void suche(){
        GridView gridView;
        int anzahl = 0;
        int max = 300;

        String [] pfade = new String[max];
        String searchword = ((EditText)getActivity().findViewById(R.id.editText)).getText().toString().toLowerCase();

        if(searchword.length() > 1) {
            int index = ergebnis.indexOf(searchword);


            int letzterpfad = -1;

            while (index >= 0 && anzahl < max) {
                // Each hit belongs to the block that starts at the nearest preceding double
                // newline, and hits come in ascending order, so comparing with the last block
                // start adds each block once. For \nx\n\nabc.jpg\ncat cat and the word cat, the
                // hits at 12 and 16 both map to the block at 2, which gives one path.
                if (ergebnis.lastIndexOf("\n\n", index) != letzterpfad) {
                    letzterpfad = ergebnis.lastIndexOf("\n\n", index);
                    // The path is the line after the double newline, running from letzterpfad + 2
                    // up to the next newline; in the example that is 4 to 11, which gives abc.jpg.
                    int nachsterpfad = ergebnis.indexOf("\n",letzterpfad + 3);



                    // The hit adds a path only when its marker is not at position 0 and a newline
                    // ends a non-empty path line; otherwise it is skipped.
                    if(letzterpfad > 0 &&
                            letzterpfad < ergebnis.length() &&
                            nachsterpfad > 0 &&
                            nachsterpfad < ergebnis.length() &&
                            letzterpfad + 2 < nachsterpfad ) {
                        pfade[anzahl] = ergebnis.substring(letzterpfad + 2, nachsterpfad);

                        anzahl = anzahl + 1;
                    }
                }

                index = ergebnis.indexOf(searchword, index + searchword.length());
            }



            // pfade[0] is set only if at least one path was found.
            if(pfade[0] == null){
                gridView = getActivity().findViewById(R.id.grid_view);
                gridView.setVisibility(View.GONE);
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.noresult, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            else {
                // Only the first anzahl entries of pfade are filled, so the adapter gets that
                // count along with the array.
                gridView = getActivity().findViewById(R.id.grid_view);
                gridView.setVisibility(View.VISIBLE);

                // Instance of ImageAdapter Class
                gridView.setAdapter(new ImageAdapter(getActivity(), pfade, anzahl, this));
            }
        }
        else {
            // Searches shorter than two characters clear the grid rather than showing results.
            gridView = getActivity().findViewById(R.id.grid_view);
            gridView.setVisibility(View.GONE);
        }


    }
}

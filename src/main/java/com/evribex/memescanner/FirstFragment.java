/*
 * Home screen of the app: it shows whether a scan has finished and when, starts a scan through the
 * hosting MainActivity, and opens SecondFragment. LocalService deletes the marker file
 * finishedonce.txt when a scan starts and writes it again when the scan ends. The marker's
 * presence and modification time therefore drive the status text and whether the results button is
 * shown. Every getActivity() cast assumes the host is MainActivity, whose premium flag decides
 * whether a banner ad is loaded.
 */
package com.evribex.memescanner;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Date;

public class FirstFragment extends Fragment {

    /**
     * Time of the last accepted scan tap, from SystemClock.elapsedRealtime(); the starting value 0
     * lets the first tap through.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        File f = getActivity().getApplicationContext().getFileStreamPath("finishedonce.txt");
        if (f.exists()) {
            // lastModified() is in milliseconds since the epoch, so the text shows when the last
            // scan wrote the marker, in Date's default format.
            Date date = new Date(f.lastModified());
            TextView lastscan = getActivity().findViewById(R.id.textfortschritt);
            lastscan.setText(getString(R.string.lastscan) + " " + date);
        } else {
            TextView lastscan = getActivity().findViewById(R.id.textfortschritt);
            lastscan.setText(R.string.scannotcomplete);
            // With no completed scan, the button that navigates to SecondFragment is hidden.
            getActivity().findViewById(R.id.button).setVisibility(View.GONE);
        }

        if(!((MainActivity) getActivity()).premium) {
            //banner
            ((MainActivity) getActivity()).mAdView = getActivity().findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            ((MainActivity) getActivity()).mAdView.loadAd(adRequest);
        }

        ((MainActivity) getActivity()).onFirstScreen = true;


        view.findViewById(R.id.button_first).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 2 seconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                    return;
                }
                // Only accepted taps reset the timestamp, so taps within 2000 ms of the last
                // accepted one are dropped; for example, taps at 10.0 s and 11.5 s start one scan.
                mLastClickTime = SystemClock.elapsedRealtime();

                ((MainActivity) getActivity()).scangal();

            }
        });

        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NavHostFragment.findNavController(FirstFragment.this)
                        .navigate(R.id.action_FirstFragment_to_SecondFragment);
            }
        });


    }
}

/*
 * Backs a grid of thumbnails built from an array of file paths. Each cell is an ImageView, reused
 * when one is handed back, that Glide fills with a centre-cropped image held at 300 px height.
 * Glide is bound to the given fragment, so loads follow that fragment's lifecycle.
 */
package com.evribex.memescanner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    public Fragment fragment;

    public int anzahl;
    public String [] pfade;

    public ImageAdapter(Context c, String [] pf, int anzahl, Fragment fragment) {
        mContext = c;
        pfade=pf;
        this.anzahl=anzahl;
        this.fragment=fragment;
    }


    public String getPfad(int pos){
        return pfade[pos];
    }

    /**
     * The count comes from anzahl, not pfade.length, so anzahl must not exceed the array length or
     * getView throws.
     */
    public int getCount() {
        return anzahl;
    }

    public Object getItem(int position) {
        return pfade[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
        } else {
            imageView = (ImageView) convertView;
        }
        String pfad = pfade[position];

        Glide.with(fragment).load(pfad).centerCrop().into(imageView);
        imageView.setMaxHeight(300);
        imageView.setMinimumHeight(300);

        return imageView;
    }
}

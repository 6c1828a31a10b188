package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.fiber2017.R;

public class ListUtils {
    // A row with a title, a caption and an image on its right.
    public static View getListLayout(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.list_complex, null);
    }

    // Shows the disclosure placeholder where there is no image, or it fails to load.
    public static DisplayImageOptions getListDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.disclosure)
                .showImageOnFail(R.drawable.disclosure)
                .showImageOnLoading(R.drawable.disclosure)
                .cacheInMemory(true)
                .build();
    }
}

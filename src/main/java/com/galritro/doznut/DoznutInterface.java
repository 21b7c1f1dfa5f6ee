package com.galritro.doznut;

import android.graphics.Bitmap;

/**
 * Receives the images downloaded by ClsDn.NetworkImageBitmapReturn.
 */
public interface DoznutInterface {
    void addImage(int viewId, Bitmap bitmap);

    void changeImage(int viewId, Bitmap bitmap);
}

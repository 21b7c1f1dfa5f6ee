package com.galritro.doznut;

/**
 * Back key forwarded by the activity to an open fragment.
 */
public interface FragBackPressedListener {
    void onBackKey();
}

package com.galritro.doznut;

/**
 * Location answer; -1.0, -1.0 when there is none.
 */
public interface LocationScriptResult {
    void locationResult(double latitude, double longitude);
}

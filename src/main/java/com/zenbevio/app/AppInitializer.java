/*
 * Offers a static startup hook that accepts a Context but performs no work.
 */
package com.zenbevio.app;

import android.content.Context;

public class AppInitializer {
    public static void initialize(Context context) {
        // Intentionally does nothing.
    }
}

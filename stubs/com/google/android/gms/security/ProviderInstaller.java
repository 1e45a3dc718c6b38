// Stand-in for Google Play services' ProviderInstaller: installs no security provider, so the
// platform's own TLS provider stands.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    public static void installIfNeeded(Context context) {
        // The platform's TLS provider is used as it is.
    }
}

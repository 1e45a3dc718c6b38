// Stand-in for androidx.browser's CustomTabsIntent: launchUrl opens the URL with a plain ACTION_VIEW
// intent (the browser or whichever app handles it) instead of a Custom Tab.
package androidx.browser.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    CustomTabsIntent() {
    }

    public void launchUrl(Context context, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final class Builder {
        public Builder() {
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent();
        }
    }
}

// Stands in for the support library's ActivityCompat; hands on to the platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}

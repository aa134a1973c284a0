// Stands in for the support library's FragmentActivity: a plain platform Activity,
// since the code uses the platform's fragments (android.app.Fragment).
package android.support.v4.app;

import android.app.Activity;

/**
 * There is no getSupportFragmentManager here, unlike the support class.
 */
public class FragmentActivity extends Activity {
}

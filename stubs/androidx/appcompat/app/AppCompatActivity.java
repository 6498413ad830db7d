// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the screen's
// base class, on the platform's Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * A bare Activity here, unlike AndroidX's class, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}

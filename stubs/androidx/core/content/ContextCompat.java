// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member that
// the app calls.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    /** Starts the service as a foreground service from API 26 on, as a plain service below. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

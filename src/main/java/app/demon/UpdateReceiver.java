/*
 * After this app is updated in place, sets UpdateCheck.SMALL_ICON and then calls
 * UpdateCheck.afterReplaced; other broadcasts are ignored.
 */
package app.demon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            UpdateCheck.SMALL_ICON = R.drawable.ic_refresh;
            UpdateCheck.afterReplaced(context);
        }
    }
}

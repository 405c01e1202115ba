package app.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/** A ContextWrapper that registers receivers as not exported (flag 4) on API 33 and later. */
public final class CompatContextWrapper extends ContextWrapper {
    public CompatContextWrapper(final Context context) {
        super(context);
    }

    @Override
    public final Intent registerReceiver(final BroadcastReceiver broadcastReceiver, final IntentFilter intentFilter) {
        // Flag 4 is only passed from API 33 on; older versions use the plain overload without
        // flags.
        if (Build.VERSION.SDK_INT >= 33) {
            return this.registerReceiver(broadcastReceiver, intentFilter, (Build.VERSION.SDK_INT >= 33) ? 4 : 0);
        }
        return super.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public final Intent registerReceiver(final BroadcastReceiver broadcastReceiver, final IntentFilter intentFilter, final String broadcastPermission, final Handler handler) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Same rule as the two-argument overload, keeping the permission and handler
            // arguments.
            return this.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, handler, (Build.VERSION.SDK_INT >= 33) ? 4 : 0);
        }
        return super.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, handler);
    }
}

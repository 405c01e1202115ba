/*
 * Wraps a Context so that receivers registered through it get RECEIVER_NOT_EXPORTED on API 33 and
 * later. Each overridden overload adds the flag there by calling the flag-taking overload. On
 * older versions it defers to the superclass. Code given this wrapper instead of the raw context
 * gets the flag without changes.
 */
package app.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/** A ContextWrapper that registers receivers as not exported on API 33 and later. */
public final class CompatContextWrapper extends ContextWrapper {
    public CompatContextWrapper(final Context context) {
        super(context);
    }

    @Override
    public final Intent registerReceiver(final BroadcastReceiver broadcastReceiver, final IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED is only passed from API 33 on; older versions use the plain
        // overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The three-argument overload is not overridden here, so the call goes to
            // ContextWrapper and does not loop back into this method.
            return this.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public final Intent registerReceiver(final BroadcastReceiver broadcastReceiver, final IntentFilter intentFilter, final String broadcastPermission, final Handler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Permission and handler pass through unchanged; only the not-exported flag is added.
            return this.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, handler, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, handler);
    }
}

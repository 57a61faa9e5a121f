/*
 * On any broadcast delivered to this receiver, calls Jobs.schedule and then Jobs.refresh.
 */
package com.syvodex.paywatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Jobs.schedule(context);
        Jobs.refresh(context);
    }
}

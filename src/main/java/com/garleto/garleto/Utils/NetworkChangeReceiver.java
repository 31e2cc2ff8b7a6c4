/*
 * On each broadcast it receives, stores the delivering context in a field and calls
 * isConnectionActive on MainActivity's companion object.
 */
package com.garleto.garleto.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garleto.garleto.MainActivity;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private Context context;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        this.context = context;

        MainActivity.Companion.isConnectionActive();

    }
}

/*
 * Relays an alarm broadcast to LocalService, passing on its premium flag (false if absent) and a
 * video value of 5.
 */
package com.evribex.memescanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class mybroadcastreceiver extends BroadcastReceiver
{
    Context context;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent intent1 = new Intent(context, LocalService.class);
        boolean tmp2 = intent.getBooleanExtra("premium",false);
        intent1.putExtra("premium", tmp2);
        intent1.putExtra("video", 5);
        Log.i("poop","alarm epfangen");

        // From API 26 on, services started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent1);
        } else {
            context.startService(intent1);
        }
    }

}

/*
 * Receives alarm broadcasts and starts AdhanService when one is on time. Any broadcast with a
 * different action re-registers the saved schedule through AdhanScheduler.restore instead.
 */
package life.masar.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"life.masar.app.ADHAN".equals(intent.getAction())) {
            AdhanScheduler.restore(context);
            return;
        }
        // A missing extra reads as 0 and is dropped. For example, an alarm set for t that fires at
        // t plus 200 seconds is also dropped.
        long at = intent.getLongExtra("at", 0);
        long now = System.currentTimeMillis();
        // Only play when the alarm fires within three minutes of its scheduled time.
        if (at <= 0 || now < at || now - at > 180_000) return;
        Intent service = new Intent(context, AdhanService.class)
                .putExtra("label", intent.getStringExtra("label"));
        // A failure to start the service is swallowed, so the broadcast still finishes normally.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (RuntimeException ignored) {}
    }
}

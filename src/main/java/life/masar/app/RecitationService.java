/*
 * Keeps a recitation alive in the background by running as a foreground service with an ongoing
 * media-style notification and a partial wake lock. Each start command either halts the service
 * or, on first start, builds a MediaSession whose pause and stop callbacks also halt it. The
 * notification's stop button sends a "stop" start command back to this service. halt runs the
 * shared onStop callback and stops the service, and onDestroy releases the session, the wake lock
 * and the notification.
 */
package life.masar.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Background recitation: a foreground service that holds a PARTIAL wake lock
 * and owns a MediaSession, so the lock-screen / notification transport shows
 * the recitation controls; pause/stop are reported through {@link #onStop}.
 */
public class RecitationService extends Service {

    /** Invoked when the notification or media session asks to stop. */
    public static volatile Runnable onStop;

    /**
     * A separate channel from NotifyJob's, so this ongoing notification keeps its own silent
     * settings.
     */
    private static final String CH = "nexora_recitation_v1";
    private static final int NOTIF_ID = 8300;
    private MediaSession session;
    private PowerManager.WakeLock wake;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, delivered when the system restarts the service, is treated like the
        // "stop" action.
        if (intent == null || "stop".equals(intent.getAction())) {
            halt();
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CH, "تلاوة القرآن",
                NotificationManager.IMPORTANCE_LOW); // low importance, silent
            ch.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
        // Different request codes (8300 and 8301) keep the stop and open intents from replacing
        // each other.
        PendingIntent stopPi = PendingIntent.getService(this, 8300,
            new Intent(this, RecitationService.class).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent openPi = PendingIntent.getActivity(this, 8301,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The session is built once per service instance, and later start commands only repost the
        // notification.
        if (session == null) {
            session = new MediaSession(this, "nexora-recitation");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPause() { halt(); }
                @Override public void onStop() { halt(); }
            });
            session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "تلاوة القرآن الكريم")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Nexora")
                .putBitmap(MediaMetadata.METADATA_KEY_ART,
                    BitmapFactory.decodeResource(getResources(), R.drawable.nexora_logo))
                .build());
            // Advertising only pause and stop makes the system transport controls deliver onPause
            // or onStop, both of which halt.
            session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
            session.setActive(true);
        }

        Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CH)
            : new Notification.Builder(this);
        n.setSmallIcon(R.drawable.ic_stat_nexora)
            .setContentTitle("تلاوة القرآن الكريم")
            .setContentText("التلاوة شغّالة · Nexora")
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.nexora_logo))
            .setOngoing(true)
            .setContentIntent(openPi)
            .setVisibility(Notification.VISIBILITY_PUBLIC) // show on lock screen
            .addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                "إيقاف", stopPi).build())
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0));
        // Promotes the service to foreground with the notification that shows the pause action in
        // compact view.
        startForeground(NOTIF_ID, n.build());

        // The lock is taken once, and its timeout releases it after six hours even if halt is
        // never called.
        if (wake == null) {
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nexora:recitation");
            wake.acquire(6 * 60 * 60 * 1000L); // safety cap: 6h
        }
        return START_NOT_STICKY;
    }

    private void halt() {
        // Copying the volatile field first means a concurrent reset to null cannot leave a null
        // being run.
        Runnable cb = onStop;
        if (cb != null) cb.run();
        // stopSelf leads to onDestroy, which does the cleanup.
        stopSelf();
    }

    @Override public void onDestroy() {
        if (session != null) { session.setActive(false); session.release(); session = null; }
        // The isHeld check skips a lock that its six-hour timeout has already released.
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Binding is not supported, so the service is only driven through start commands.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}

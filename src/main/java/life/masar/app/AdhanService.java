/*
 * Foreground service that plays the downloaded recording once, as alarm audio, while it holds
 * transient audio focus. It posts an ongoing notification with a stop action and plays the file
 * until it finishes, fails, loses focus for good or is told to stop. Every one of these paths ends
 * in stopSelf. onDestroy then releases the player, gives up focus and clears the static playing
 * flag that other code can read.
 */
package life.masar.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class AdhanService extends Service {
    private static final String CHANNEL = "nexora_adhan_audio_v1";
    /**
     * Set true only once playback has actually started, and cleared in onDestroy.
     */
    public static volatile boolean playing;
    private MediaPlayer player;
    private AudioManager audioManager;
    private AudioFocusRequest focus;
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // Only a permanent loss ends playback. Transient losses and ducking are ignored.
        if (change == AudioManager.AUDIOFOCUS_LOSS) stopSelf();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the notification's stop action ends the service without playing.
        if (intent == null || "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while a player exists is ignored, so only one playback runs at a time.
        if (player != null) return START_NOT_STICKY;
        NotificationManager manager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(CHANNEL, "صوت الأذان", NotificationManager.IMPORTANCE_LOW);
            // The channel is silent so the notification adds no sound on top of the recording.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        PendingIntent stop = PendingIntent.getService(this, 8200,
            new Intent(this, AdhanService.class).setAction("stop"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        notification.setSmallIcon(R.drawable.ic_stat_nexora)
            .setContentTitle("الأذان · " + intent.getStringExtra("label"))
            .setContentText("تسجيل الأذان شغّال")
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "إيقاف", stop).build());
        // This is called before any stopSelf below, because a service started with
        // startForegroundService must enter the foreground.
        startForeground(8200, notification.build());
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int focusResult;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener).build();
                focusResult = audioManager.requestAudioFocus(focus);
            } else {
                focusResult = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // Without granted focus nothing plays and the service ends.
            if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stopSelf();
                return START_NOT_STICKY;
            }
            player = new MediaPlayer();
            player.setAudioAttributes(attributes);
            // Holds a partial wake lock while audio plays so the CPU keeps running with the screen
            // off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(AdhanScheduler.recording(this).getAbsolutePath());
            player.setOnCompletionListener(done -> stopSelf());
            player.setOnErrorListener((source, what, extra) -> {
                stopSelf();
                return true;
            });
            // Preparing blocks, since the data source is a local file, and any failure is caught
            // below.
            player.prepare();
            player.start();
            playing = true;
        } catch (Exception ignored) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        playing = false;
        if (player != null) {
            player.release();
            player = null;
        }
        // Focus is given up through the same API form that requested it.
        if (audioManager != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null)
                audioManager.abandonAudioFocusRequest(focus);
            else audioManager.abandonAudioFocus(focusListener);
        // Removes the ongoing notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}

/*
 * Keeps up to 35 prayer alarms, checks them and saves them, and downloads the recording they play.
 * schedule takes a JSON array of at/label entries and refuses to act until exact alarms are
 * allowed and the recording file exists. It checks every entry before touching any alarm, then
 * clears all 35 slots and registers each future entry as an alarm clock aimed at AdhanReceiver.
 * The accepted JSON is saved in preferences so restore can replay it. cancel and schedule are
 * synchronized on the class because both rewrite the same alarms and saved value.
 */
package life.masar.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdhanScheduler {
    private static final String PREFS = "nexora_adhan_v1";
    private static final String AUDIO =
        "https://assets.example/__l5e/assets-v1/20f8c4c4-c799-4f0e-8748-c2241012dd69/" +
        "adhan-qatami.mp3";

    /**
     * download writes this file, and both schedule and AdhanService read it.
     */
    public static File recording(Context context) {
        return new File(context.getFilesDir(), "adhan-qatami.mp3");
    }

    public static boolean allowed(Context context) {
        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Below API 31 exact alarms need no permission, so only newer versions check
        // canScheduleExactAlarms.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
    }

    /**
     * Each slot from 0 to 34 gets its own request code, 8100 plus the index. Extras are not part
     * of PendingIntent matching, so callers can rebuild a slot with 0 and an empty label just to
     * cancel it.
     */
    private static PendingIntent alarm(Context context, int index, long at, String label) {
        return PendingIntent.getBroadcast(context, 8100 + index,
            new Intent(context, AdhanReceiver.class).setAction("life.masar.app.ADHAN")
                .putExtra("at", at).putExtra("label", label),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The saved schedule is removed first so a later restore cannot bring back the cancelled
     * alarms.
     */
    public static synchronized void cancel(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("schedule").apply();
        AlarmManager alarms =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Every slot is cancelled, whatever the length of the last schedule.
        for (int i = 0; i < 35; i++) alarms.cancel(alarm(context, i, 0, ""));
        context.stopService(new Intent(context, AdhanService.class));
    }

    public static void restore(Context context) {
        String schedule = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("schedule", "");
        // An empty string means nothing is saved.
        if (!schedule.isEmpty()) schedule(context, schedule);
    }

    public static synchronized void schedule(Context context, String json) {
        if (!allowed(context) || !recording(context).isFile()) return;
        try {
            JSONArray points = new JSONArray(json);
            // More entries than the 35 alarm slots are refused outright, and the current alarms
            // stay untouched.
            if (points.length() > 35) return;
            long now = System.currentTimeMillis();
            String[] prayers = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
            // Reject the whole schedule if any entry is more than eight days ahead or has an unknown label.
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                long at = point.getLong("at");
                String label = point.getString("label");
                // The limit is now plus 691,200,000 ms. Past entries pass this check and are
                // skipped later.
                if (at > now + 8L * 24 * 60 * 60 * 1000 ||
                    !Arrays.asList(prayers).contains(label)) return;
            }
            AlarmManager alarms =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove("schedule").apply();
            // Clearing every slot stops entries from a longer earlier schedule from still firing.
            for (int i = 0; i < 35; i++) alarms.cancel(alarm(context, i, 0, ""));
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                long at = point.getLong("at");
                // Slot i follows the entry's array position even when past entries are skipped, so
                // the request codes used can have gaps.
                if (at <= now) continue;
                // The alarm-clock info opens MainActivity when the user taps the system's
                // upcoming-alarm display.
                PendingIntent view = PendingIntent.getActivity(context, 8100,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(at, view),
                    alarm(context, i, at, point.getString("label")));
            }
            // The JSON is saved only after every alarm has been registered.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("schedule", json).apply();
        } catch (Exception ignored) {
            // Any parse or registration failure drops the saved schedule, so restore will not
            // replay it.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove("schedule").apply();
        }
    }

    /**
     * Runs on a new thread. The data goes to a temp file that is renamed only after it is checked,
     * so the recording file never holds partial data. onDone always runs on that thread: after a
     * success, a failure, or right away when the file already exists.
     */
    public static void download(Context context, Runnable onDone) {
        new Thread(() -> {
            File temp = new File(context.getFilesDir(), "adhan-download.tmp");
            try {
                if (!recording(context).isFile()) {
                    HttpURLConnection connection = (HttpURLConnection)
                        new URL(AUDIO).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                            throw new Exception("recording unavailable");
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(temp)) {
                            byte[] data = new byte[8192];
                            int total = 0;
                            for (int size; (size = input.read(data)) != -1;) {
                                total += size;
                                // Stops reading once more than 1,000,000 bytes have arrived,
                                // rather than filling storage.
                                if (total > 1_000_000)
                                    throw new Exception("recording too large");
                                output.write(data, 0, size);
                            }
                            // The recording must have exactly the expected size.
                            if (total != 530_748)
                                throw new Exception("incomplete recording");
                        }
                        if (!temp.renameTo(recording(context)))
                            throw new Exception("save failed");
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (Exception ignored) {
                // Deletes any partial temp file so the next attempt starts fresh.
                temp.delete();
            }
            onDone.run();
        }, "app-adhan-download").start();
    }
}

/*
 * Polls a push endpoint in the background and posts the new items as notifications, alongside
 * local reminders at fixed hours of the day. enable stores a token and schedules the periodic job,
 * onStartJob runs reminders then poll on a worker thread, and both feed post, which dedups by id
 * before notifying. All state lives in one private preferences file: "token" is the on/off switch,
 * "after" is the poll cursor, and "shown" is the dedup list. disable clears the token and cursor
 * and cancels the job, and poll calls it itself on a 401.
 */
package life.masar.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic native-notification poller: JobScheduler runs it about every 15 min.
 * 1) Polls the endpoint for new items (cursor = the server's "now" from the
 *    last poll, stored locally) and posts each new item as a notification.
 * 2) Posts local "office" reminders (morning adhkar, tasks, evening adhkar)
 *    in fixed hour windows.
 * Enabled switch = a stored token; a 401 response turns it off.
 */
public class NotifyJob extends JobService {

    /**
     * Preferences file shared by every method here, so the token, cursor and dedup list all
     * persist across job runs.
     */
    private static final String PREFS = "nexora_push_v1";
    private static final String ENDPOINT =
        "https://push.example/api/public/app-notifications";
    /**
     * Job id used by enable to check for and schedule the job, and by disable to cancel it.
     */
    private static final int JOB = 8301;

    public static boolean enabled(Context c) {
        // A missing token reads as "", so the feature counts as on only after enable has stored a
        // token.
        return !c.getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", "").isEmpty();
    }

    public static void enable(Context c, String token) {
        // Tokens that are null or outside 60 to 120 characters are ignored, leaving the stored
        // token and schedule as they were.
        if (token == null || token.length() < 60 || token.length() > 120) return;
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
        JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        // Scheduling only when nothing is pending keeps an existing job and its period rather than
        // replacing it on every enable.
        if (js.getPendingJob(JOB) == null) {
            js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, NotifyJob.class))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build());
        }
    }

    public static void disable(Context c) {
        // Removing "after" too means a later enable polls without a cursor, as on first use.
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("token").remove("after").apply();
        ((JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB);
    }

    /** Post one notification once (dedup by id within ~80 entries, bounded). */
    public static synchronized void post(Context c, String id, String title,
                                         String body, String path) {
        // Dedup is done before notifying, and synchronized keeps reminders and poll from
        // interleaving their read-modify-write of "shown".
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            JSONArray seen = new JSONArray(p.getString("shown", "[]"));
            for (int i = 0; i < seen.length(); i++) if (seen.getString(i).equals(id)) return;
            JSONArray next = new JSONArray();
            // Keeps the newest 79 ids and then appends this one, so the list never exceeds 80;
            // with 80 stored, copying starts at index 1. An id that has aged out can be shown
            // again.
            for (int i = Math.max(0, seen.length() - 79); i < seen.length(); i++) next.put(seen.getString(i));
            next.put(id);
            // If the stored list fails to parse, the catch skips dedup and the notification is
            // still posted.
            p.edit().putString("shown", next.toString()).apply();
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                "nexora", "Nexora", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (path != null) intent.putExtra("path", path);
        // Seeding the request code with the id's hash keeps each notification's PendingIntent
        // separate, so FLAG_UPDATE_CURRENT does not overwrite another notification's path extra.
        PendingIntent pi = PendingIntent.getActivity(c, id.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, "nexora")
            .setSmallIcon(R.drawable.ic_stat_nexora)
            .setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.nexora_logo))
            .setColor(0xFF0B2A6B)
            .setContentTitle(title == null || title.isEmpty() ? "Nexora" : title)
            .setContentText(body == null ? "" : body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);
        // Using the id as tag with a fixed number 1 gives each id its own notification slot. A
        // SecurityException, thrown for example when notification permission is refused, is
        // swallowed.
        try { nm.notify(id, 1, b.build()); } catch (SecurityException ignored) {}
    }

    /**
     * Local office reminders at fixed hours: morning adhkar (6-10), tasks
     * (10-13) and evening adhkar (16-20), each at most once per day.
     */
    private static void reminders(Context c) {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        // The day key is year plus day-of-year, so each reminder id is unique per calendar day and
        // post's dedup limits it to one a day.
        String day = now.get(Calendar.YEAR) + "-" + now.get(Calendar.DAY_OF_YEAR);
        // At 07:30 h is 7, so only this window matches; later runs before 10 reuse the same id and
        // are dropped. Hours 13 to 16 and 20 to 6 post nothing.
        if (h >= 6 && h < 10) post(c, "adhkar-m-" + day, "أذكار الصباح",
            "حان وقت أذكار الصباح. اضغط لقراءتها وسماعها.", "/dashboard/office");
        if (h >= 10 && h < 13) post(c, "tasks-" + day, "مكتب المساعدين",
            "مهامك اليومية جاهزة عند موظفي المكتب: المنشورات والعروض والمتابعة.",
            "/dashboard/office");
        if (h >= 16 && h < 20) post(c, "adhkar-e-" + day, "أذكار المساء",
            "حان وقت أذكار المساء. اضغط لقراءتها وسماعها.", "/dashboard/office");
    }

    private static void poll(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        String token = p.getString("token", "");
        if (token.isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            String after = p.getString("after", "");
            // With no cursor the whole endpoint is requested; otherwise the server's last "now" is
            // sent URL-encoded as "after".
            String url = ENDPOINT + (after.isEmpty() ? "" : "?after=" + URLEncoder.encode(after, "UTF-8"));
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            // A rejected token clears the token, the cursor and the job, so nothing runs until
            // enable is called again.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) { disable(c); return; } // token rejected: stop polling
            if (code != HttpURLConnection.HTTP_OK) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) > 0 && out.size() < 200_000) out.write(buf, 0, n);
            }
            JSONObject j = new JSONObject(out.toString("UTF-8"));
            JSONArray items = j.getJSONArray("items");
            // At most the first ten items are posted per run, each routed to "/dashboard" and
            // deduped by its id.
            for (int i = 0; i < items.length() && i < 10; i++) {
                JSONObject it = items.getJSONObject(i);
                post(c, it.getString("id"), it.optString("title"),
                    it.optString("body"), "/dashboard");
            }
            // The cursor moves only after a parsed response has been handled, so a failure
            // anywhere above leaves it as it was.
            p.edit().putString("after", j.getString("now")).apply();
        } catch (Exception ignored) {
        } finally { if (conn != null) conn.disconnect(); }
    }

    @Override public boolean onStartJob(final JobParameters params) {
        final Context c = getApplicationContext();
        // Work runs on a new thread because network calls are not allowed on the main thread.
        // Returning true tells JobScheduler the job is still running until jobFinished.
        new Thread(() -> {
            try {
                // reminders runs before poll, and both are skipped when no token is stored.
                if (enabled(c)) { reminders(c); poll(c); } // nothing to do if OFF
            } finally { jobFinished(params, false); }
        }).start();
        return true;
    }

    /**
     * Returning false asks for no retry when the system stops the job early.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }
}

/*
 * Exercises notifications. The page's bridge stores a token and schedules periodic job 8301. Each
 * NotifyJob run fetches new items from the stubbed push endpoint after its saved cursor, posts
 * each id once, and posts a reminder in its hour. When the endpoint rejects the token, the job
 * turns notifications off. The default time zone is shifted so the local clock reads a chosen
 * hour, which decides whether the reminder is due.
 */
package life.masar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.time.Instant;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import life.masar.stubs.Hosts;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyJobTest {
    private static final String TOKEN = "k".repeat(64);
    /**
     * The JVM default zone from before the test, restored in tearDown because phoneAt changes it
     * for the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Hosts hosts;
    private MainActivity.Bridge page;
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts();
        // The endpoint accepts only this token and answers 401 to any other.
        hosts.grant(TOKEN);
        page = App.bridge(App.launch(null));
        jobs = App.context().getSystemService(JobScheduler.class);
    }

    @After
    public void tearDown() {
        hosts.close();
        TimeZone.setDefault(zone);
    }

    /** The phone's zone, chosen so that its clock reads half past the given hour now. */
    private static void phoneAt(int hour) {
        long minutes = Instant.now().getEpochSecond() / 60 % 1440;
        // Takes the offset in minutes from the current UTC minute of day to hour:30 and folds it
        // into -719..720. For example, at UTC 20:00 (minute 1200) with hour 7, 450 - 1200 = -750
        // becomes 690, a zone of +11:30.
        long offset = ((hour * 60 + 30 - minutes) % 1440 + 1440) % 1440;
        if (offset > 720) offset -= 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60_000, "phone"));
    }

    /** One run of the periodic job as JobScheduler starts it, until it calls jobFinished. */
    private static void runJob() throws Exception {
        NotifyJob job = Robolectric.buildService(NotifyJob.class).create().get();
        job.onStartJob(null);
        // The job finishes after onStartJob returns, so this polls up to 400 times at 25 ms each,
        // ten seconds in all, for jobFinished.
        for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    private static List<Notification> posted() {
        return shadowOf(App.context().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Notification posted(String id) {
        return shadowOf(App.context().getSystemService(NotificationManager.class)).getNotification(id, 1);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pageTurnsNotificationsOnAndOff() {
        // A 59-character token is refused: nothing is enabled and no job is scheduled.
        page.enableNotifications("k".repeat(59));
        assertFalse(page.notificationsEnabled());
        assertNull(jobs.getPendingJob(8301));

        page.enableNotifications(TOKEN);
        assertTrue(page.notificationsEnabled());
        JobInfo job = jobs.getPendingJob(8301);
        // A persisted 15-minute periodic job, so JobScheduler keeps it across a reboot.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        // A 120-character token replaces the stored one and a 121-character one is refused. The
        // pending job stays the same object, so enabling again does not reschedule it.
        page.enableNotifications("m".repeat(120));
        page.enableNotifications("n".repeat(121));
        assertSame(job, jobs.getPendingJob(8301));
        assertEquals("m".repeat(120),
            App.context().getSharedPreferences("nexora_push_v1", 0).getString("token", ""));

        page.disableNotifications();
        assertFalse(page.notificationsEnabled());
        assertNull(jobs.getPendingJob(8301));
    }

    @Test
    public void jobPostsNewItemsOnceAndStopsOnRejectedToken() throws Exception {
        // At 14:30 no reminder is due, so only the two published items are posted.
        phoneAt(14);
        hosts.publish("n1", "اجتماع", "غدا في العاشرة");
        hosts.publish("n2", "مهمة", "راجع المنشور");
        page.enableNotifications(TOKEN);
        runJob();
        assertEquals(2, posted().size());
        Notification first = posted("n1");
        assertEquals("اجتماع", title(first));
        assertEquals("غدا في العاشرة", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap(first)).setup().get();
        // Tapping an item's notification opens /dashboard.
        assertEquals("https://push.example/dashboard", shadowOf(App.web(opened)).getLastLoadedUrl());

        hosts.publish("n3", "تذكير", "موعد");
        // Republishing id n1 must not post it again, and its notification keeps the first title.
        hosts.publish("n1", "مكرر", "لا يظهر");
        runJob();
        // The second run asks only for items after cursor 2, the now value of the first response.
        assertEquals(Hosts.PUSH + "?after=2", hosts.requests.get(hosts.requests.size() - 1));
        assertEquals(3, posted().size());
        assertEquals("اجتماع", title(posted("n1")));

        // A 401 turns notifications off, cancels the job and drops the saved cursor.
        hosts.revoke(TOKEN);
        runJob();
        assertFalse(page.notificationsEnabled());
        assertNull(jobs.getPendingJob(8301));
        assertFalse(App.context().getSharedPreferences("nexora_push_v1", 0).contains("after"));
    }

    @Test
    public void reminderIsPostedInItsHourOnceADayWhileOn() throws Exception {
        // At 07:30 the morning reminder is due, but a run while notifications are off posts
        // nothing.
        phoneAt(7);
        runJob();
        assertEquals(0, posted().size());
        page.enableNotifications(TOKEN);
        runJob();
        // Two runs in the same hour post the reminder once.
        runJob();
        assertEquals(1, posted().size());
        assertEquals("أذكار الصباح", title(posted().get(0)));
        assertEquals("/dashboard/office", tap(posted().get(0)).getStringExtra("path"));
    }
}

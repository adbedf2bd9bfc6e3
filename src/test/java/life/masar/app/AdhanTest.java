/*
 * Drives the adhan feature under Robolectric. The page's bridge call downloads the recording from
 * the stubbed host. The scheduler then sets one alarm-clock alarm per future entry and saves the
 * schedule. A due alarm starts AdhanService, which plays with alarm audio focus until a stop
 * action, completion, an error or a lasting focus loss. Each test launches MainActivity first, so
 * the bridge is the one the page would use. Each test also pins the wall clock and waits for the
 * named download thread before it reads alarms or preferences.
 */
package life.masar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import life.masar.stubs.Hosts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    /**
     * Served by the stub host at this path. setUp registers a file of the accepted size here, and
     * refusalsLeaveTheAlarmsAsTheyWere swaps in a shorter one.
     */
    private static final String AUDIO =
        "/__l5e/assets-v1/20f8c4c4-c799-4f0e-8748-c2241012dd69/adhan-qatami.mp3";
    private static final String FAJR = "الفجر";
    private static final String DHUHR = "الظهر";
    private static final long HOUR = 3_600_000;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Hosts hosts;
    private MainActivity.Bridge page;
    private long now;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts();
        // A recording of 530_748 bytes is kept, while one of 530_747 bytes is refused in
        // refusalsLeaveTheAlarmsAsTheyWere.
        hosts.serve(AUDIO, recordingOf(530_748));
        // Exact alarms must be allowed for scheduleAdhan to set anything;
        // refusalsLeaveTheAlarmsAsTheyWere turns this off to check that nothing changes.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Launching the activity installs the bridge that the tests call, as the page would.
        page = App.bridge(App.launch(null));
        now = 1_800_000_000_000L;
        // Pins the wall clock, so every entry time below is past or future by a known margin.
        SystemClock.setCurrentTimeMillis(now);
    }

    @After
    public void tearDown() {
        hosts.close();
    }

    private Path recordingOf(int size) throws Exception {
        return Files.write(folder.newFile().toPath(), new byte[size]);
    }

    /**
     * Pairs the arguments as at and label, so json(now + HOUR, FAJR) gives one entry. An odd count
     * throws ArrayIndexOutOfBoundsException on the missing label.
     */
    private static String json(Object... atAndLabel) throws Exception {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < atAndLabel.length; i += 2)
            entries.put(new JSONObject().put("at", atAndLabel[i]).put("label", atAndLabel[i + 1]));
        return entries.toString();
    }

    /** The page's call, then the download thread, which runs schedule when it is done. */
    private void schedule(String json) throws Exception {
        page.scheduleAdhan(json);
        // Thread.getAllStackTraces lists only live threads, so a download that has already ended,
        // or was never started, is not waited for. Each join is capped at 20 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("app-adhan-download")) thread.join(20_000);
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf(App.context().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static String saved() {
        // The schedule saved for a reboot, or null when none is saved.
        return App.context().getSharedPreferences("nexora_adhan_v1", 0).getString("schedule", null);
    }

    @Test
    public void pageSchedulesFutureEntriesAfterOneDownload() throws Exception {
        // The first entry lies a minute in the past, so only the two future ones get alarms, while
        // the saved schedule keeps all three.
        String json = json(now - 60_000, FAJR, now + HOUR, FAJR, now + 2 * HOUR, DHUHR);
        schedule(json);
        // A second call with the recording already on disk must not download again; the request
        // count below checks for one GET of the audio path.
        schedule(json);
        assertEquals(1, hosts.requests.stream().filter(AUDIO::equals).count());
        assertEquals(530_748, AdhanScheduler.recording(App.context()).length());
        List<ScheduledAlarm> set = alarms();
        assertEquals(2, set.size());
        String[] labels = {FAJR, DHUHR};
        for (int i = 0; i < 2; i++) {
            // The test expects the alarms in entry order: FAJR at now plus one hour, then DHUHR at
            // now plus two.
            Intent fired = shadowOf(set.get(i).operation).getSavedIntent();
            assertEquals(AdhanReceiver.class.getName(), fired.getComponent().getClassName());
            assertEquals(labels[i], fired.getStringExtra("label"));
            assertEquals(now + (i + 1) * HOUR, fired.getLongExtra("at", 0));
            // Each alarm is an alarm-clock alarm whose trigger time equals the entry's at, and
            // whose show intent opens MainActivity.
            assertEquals(now + (i + 1) * HOUR, set.get(i).getAlarmClockInfo().getTriggerTime());
            assertEquals(MainActivity.class.getName(), shadowOf(set.get(i).getAlarmClockInfo()
                .getShowIntent()).getSavedIntent().getComponent().getClassName());
        }
        // The saved text is the page's JSON unchanged, the past entry included.
        assertEquals(json, saved());
    }

    @Test
    public void refusalsLeaveTheAlarmsAsTheyWere() throws Exception {
        // With a recording one byte short, the download is discarded and its temporary file
        // removed. No alarm or schedule results.
        hosts.serve(AUDIO, recordingOf(530_747));
        schedule(json(now + HOUR, FAJR));
        assertFalse(AdhanScheduler.recording(App.context()).exists());
        assertFalse(new File(App.context().getFilesDir(), "adhan-download.tmp").exists());
        assertEquals(0, alarms().size());
        assertNull(saved());

        hosts.serve(AUDIO, recordingOf(530_748));
        String kept = json(now + HOUR, FAJR);
        // A valid schedule is set first, so each refusal below can be seen to leave it in place.
        schedule(kept);
        // 72 arguments make 36 entries at now + HOUR plus 0, 2, ... 70 ms, and the scheduler
        // refuses a list this long.
        Object[] many = new Object[72];
        for (int i = 0; i < 72; i += 2) {
            many[i] = now + HOUR + i;
            many[i + 1] = FAJR;
        }
        // Each of these is refused whole, leaving the one alarm and the saved schedule untouched.
        // They are an unaccepted label, an entry 8 * 24 * HOUR + 1 ms ahead next to a valid one,
        // and the 36-entry list.
        for (String refused : new String[] {json(now + HOUR, "الضحى"),
                json(now + HOUR, FAJR, now + 8 * 24 * HOUR + 1, DHUHR), json(many)}) {
            schedule(refused);
            assertEquals(1, alarms().size());
            assertEquals(kept, saved());
        }
        // Truncated JSON leaves the registered alarm in place but clears the saved schedule.
        schedule("[{\"at\":");
        assertEquals(1, alarms().size());
        assertNull(saved());

        // With exact alarms disallowed, adhanAllowed reports false. A new schedule then leaves the
        // alarm at now + HOUR and saves nothing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(page.adhanAllowed());
        schedule(json(now + 2 * HOUR, DHUHR));
        assertEquals(now + HOUR, alarms().get(0).getTriggerAtMs());
        assertNull(saved());
    }

    private ServiceController<AdhanService> play(Intent start) {
        // ShadowMediaPlayer plays only a data source it has media info for. This registers the
        // recording's path as 60 seconds long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(AdhanScheduler.recording(App.context()).getAbsolutePath()),
            new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Runs create and a first start command, as the system would for a started service.
        return Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void dueAlarmPlaysTheRecordingUntilItsStopAction() throws Exception {
        schedule(json(now + HOUR, FAJR, now + 2 * HOUR, DHUHR));
        List<ScheduledAlarm> set = alarms();
        // Ten seconds after the first entry's time, the alarm still starts AdhanService.
        SystemClock.setCurrentTimeMillis(now + HOUR + 10_000);
        set.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(App.context()).getNextStartedService();
        assertEquals(AdhanService.class.getName(), start.getComponent().getClassName());
        // The second alarm is delivered 181 seconds late and starts no service, so a firing that
        // late is dropped.
        SystemClock.setCurrentTimeMillis(now + 2 * HOUR + 181_000);
        set.get(1).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(App.context()).getNextStartedService());

        // The intent from the first alarm carries the label that the notification title shows.
        ServiceController<AdhanService> service = play(start);
        assertTrue(page.adhanPlaying());
        AudioManager audio = App.context().getSystemService(AudioManager.class);
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(audio).getLastAudioFocusRequest()
            .audioFocusRequest.getAudioAttributes().getUsage());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("الأذان · " + FAJR, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's first action is the stop. Delivering its intent as a second command
        // makes the service stop itself.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // adhanPlaying reads AdhanService.playing, which is false again once the service is
        // destroyed.
        assertFalse(page.adhanPlaying());
    }

    @Test
    public void playbackEndsOnCompletionErrorOrLostFocus() throws Exception {
        // Started directly, with a label and no alarm time, so these cases exercise only the
        // service.
        Intent start = new Intent(App.context(), AdhanService.class).putExtra("label", FAJR);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the newest player's shadow, so each case below acts on the player its own service
        // created.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);

        ServiceController<AdhanService> completed = play(start);
        // Idling past the 60-second duration completes playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(completed.get()).isStoppedBySelf());

        ServiceController<AdhanService> failed = play(start);
        // Error code 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN, and the error listener ends the
        // service.
        player[0].invokeErrorListener(1, 0);
        assertTrue(shadowOf(failed.get()).isStoppedBySelf());

        ServiceController<AdhanService> interrupted = play(start);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(App.context()
            .getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest
            .getOnAudioFocusChangeListener();
        // A transient loss leaves the service running, while a permanent AUDIOFOCUS_LOSS stops it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(shadowOf(interrupted.get()).isStoppedBySelf());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(interrupted.get()).isStoppedBySelf());
    }

    @Test
    public void pageCancelRemovesScheduleAlarmsAndPlayback() throws Exception {
        schedule(json(now + HOUR, FAJR, now + 2 * HOUR, DHUHR));
        // Cancelling clears the alarms and the saved schedule and stops AdhanService.
        page.cancelAdhan();
        assertEquals(0, alarms().size());
        assertNull(saved());
        assertEquals(AdhanService.class.getName(),
            shadowOf(App.context()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootRegistersTheSavedScheduleAgain() throws Exception {
        schedule(json(now + HOUR, FAJR, now + 2 * HOUR, DHUHR));
        AlarmManager manager = App.context().getSystemService(AlarmManager.class);
        // The alarms are cancelled straight through AlarmManager, as a reboot would lose them, so
        // the saved schedule stays.
        for (ScheduledAlarm alarm : alarms()) manager.cancel(alarm.operation);
        assertEquals(0, alarms().size());
        // The boot broadcast makes the app register both alarms again from the saved schedule.
        App.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().size());
    }
}

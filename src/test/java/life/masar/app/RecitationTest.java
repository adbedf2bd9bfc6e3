/*
 * Covers the recitation service that the page starts. It runs in the foreground with a media-style
 * notification tied to a media session and holds a wake lock. It ends on its notification's stop
 * action, or on a pause or stop from the media controls. Each time it ends, the page is told
 * through the recitationstop event that MainActivity dispatches.
 */
package life.masar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RecitationTest {
    private MainActivity activity;
    private WebView web;

    /** The page's start call, then the service as the system runs it. */
    private ServiceController<RecitationService> start() {
        // Each start launches a new activity, whose onCreate sets the static
        // RecitationService.onStop hook, so web is the view that the stop event reaches.
        activity = App.launch(null);
        web = App.web(activity);
        App.bridge(activity).startRecitation();
        Intent started = shadowOf(App.context()).getNextStartedService();
        assertEquals(RecitationService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is built here and handed
        // that intent.
        return Robolectric.buildService(RecitationService.class, started).create().startCommand(0, 1);
    }

    private static Notification shown(ServiceController<RecitationService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void assertStoppedAndPageTold(ServiceController<RecitationService> service) {
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("recitationstop"));
    }

    @Test
    public void pageStartsForegroundMediaPlaybackThatItsStopActionEnds() {
        ServiceController<RecitationService> service = start();
        assertEquals(8300, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shown(service);
        assertEquals(Notification.MediaStyle.class.getName(),
            notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Nothing is sent to the page while the recitation plays.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        App.bridge(activity).stopRecitation();
        // stopRecitation only sends an intent with the stop action. The test then delivers the
        // notification's first action intent, which is what stops the service here.
        assertEquals("stop", shadowOf(App.context()).getNextStartedService().getAction());
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertStoppedAndPageTold(service);
        service.destroy();
        // Destroying the service releases its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * The system's media session service, which Robolectric lacks, hands the lock screen's and
     * headset's commands to the session through its callback binder.
     */
    private static void systemSends(String command, RecitationService service) throws Exception {
        // Reads the service's private session field and MediaSession's hidden callback binder
        // mCbStub by reflection, so this helper breaks if either is renamed.
        Field session = RecitationService.class.getDeclaredField("session");
        Field binder = MediaSession.class.getDeclaredField("mCbStub");
        session.setAccessible(true);
        binder.setAccessible(true);
        Object callback = binder.get(session.get(service));
        Method send = callback.getClass().getMethod(command, String.class, int.class, int.class);
        send.setAccessible(true);
        // Calls the binder method as the system UI would, with a package name, a pid and a uid.
        send.invoke(callback, "com.android.systemui", 0, 1000);
    }

    @Test
    public void mediaControlsPauseAndStopEndIt() throws Exception {
        for (String command : new String[] {"onPause", "onStop"}) {
            ServiceController<RecitationService> service = start();
            systemSends(command, service.get());
            // The session hands the command on through a handler, so the main looper is idled
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertStoppedAndPageTold(service);
        }
    }
}

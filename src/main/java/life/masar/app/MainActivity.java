/*
 * The app's start: one WebView that shows the web app at its origin, plus the path that a
 * notification or the alarm-clock info hands over in the "path" extra. The page reaches the native
 * jobs through one object added as "AppBridge", whose methods each call one existing class: the
 * adhan alarms, the notification job and the recitation service. A recitation stopped from the
 * notification or the media controls is told back to the page.
 */
package life.masar.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MainActivity extends Activity {
    /** The web app's origin, the same site as NotifyJob's endpoint. */
    static final String ORIGIN = "https://push.example";
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "AppBridge");
        setContentView(web);
        // The page stops its own player when the recitation is stopped outside it.
        RecitationService.onStop = () -> runOnUiThread(() ->
            web.evaluateJavascript("window.dispatchEvent(new Event('recitationstop'))", null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        open(getIntent());
    }

    /** Notifications open this activity with SINGLE_TOP, so a running one gets the new path here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String path = intent.getStringExtra("path");
        web.loadUrl(ORIGIN + (path == null ? "" : path));
    }

    /** The page's way to the native jobs; the page calls these on the WebView's bridge thread. */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void scheduleAdhan(String json) {
            AdhanScheduler.download(context, () -> AdhanScheduler.schedule(context, json));
        }

        @JavascriptInterface
        public void cancelAdhan() {
            AdhanScheduler.cancel(context);
        }

        @JavascriptInterface
        public boolean adhanAllowed() {
            return AdhanScheduler.allowed(context);
        }

        @JavascriptInterface
        public boolean adhanPlaying() {
            return AdhanService.playing;
        }

        @JavascriptInterface
        public void enableNotifications(String token) {
            NotifyJob.enable(context, token);
        }

        @JavascriptInterface
        public void disableNotifications() {
            NotifyJob.disable(context);
        }

        @JavascriptInterface
        public boolean notificationsEnabled() {
            return NotifyJob.enabled(context);
        }

        @JavascriptInterface
        public void startRecitation() {
            Intent start = new Intent(context, RecitationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(start);
            else context.startService(start);
        }

        @JavascriptInterface
        public void stopRecitation() {
            context.startService(new Intent(context, RecitationService.class).setAction("stop"));
        }
    }
}

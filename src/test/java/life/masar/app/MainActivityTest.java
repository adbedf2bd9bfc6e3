/*
 * Checks the URL that MainActivity loads. The launcher gets the bare origin, and a path extra on
 * create gets the origin plus that path. Each new intent loads its own path, or the bare origin
 * when it has none.
 */
package life.masar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsTheWebAppWithTheBridge() {
        WebView web = App.web(App.launch(null));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://push.example", shadowOf(web).getLastLoadedUrl());
        // The bridge is registered under the name the page calls.
        assertNotNull(shadowOf(web).getJavascriptInterface("AppBridge"));
    }

    @Test
    public void pathExtraOpensItsRouteOnCreateAndOnNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(App.context(), MainActivity.class).putExtra("path", "/dashboard")).setup();
        WebView web = App.web(controller.get());
        assertEquals("https://push.example/dashboard", shadowOf(web).getLastLoadedUrl());
        // newIntent delivers through onNewIntent, as a SINGLE_TOP notification tap would.
        controller.newIntent(new Intent(App.context(), MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("path", "/dashboard/office"));
        assertEquals("https://push.example/dashboard/office", shadowOf(web).getLastLoadedUrl());
        // An intent without a path extra takes the page back to the origin instead of keeping the
        // last route.
        controller.newIntent(new Intent(App.context(), MainActivity.class));
        assertEquals("https://push.example", shadowOf(web).getLastLoadedUrl());
    }
}

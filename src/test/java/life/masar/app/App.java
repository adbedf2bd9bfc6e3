package life.masar.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the launcher and the page: starts MainActivity and reaches its WebView and bridge. */
final class App {
    private App() {}

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for this package, with a "path" extra when one is given. */
    static MainActivity launch(String path) {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (path != null) intent.putExtra("path", path);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(Activity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("AppBridge");
    }
}

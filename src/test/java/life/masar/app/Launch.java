package life.masar.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric as the launcher opens it, with -Dpath=... as the
 * "path" extra that a notification hands over, and prints the URL that the window loaded.
 * mvn -B test -Dtest=Launch -Dpath=/dashboard/office
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void open() {
        String path = System.getProperty("path", "");
        MainActivity activity = App.launch(path.isEmpty() ? null : path);
        System.out.println("loaded " + shadowOf(App.web(activity)).getLastLoadedUrl());
    }
}

/*
 * The start command (README): starts the stand-in server, points the app at it, opens MainActivity under
 * Robolectric (the host, as there is no device here) and writes a screenshot of what it shows to
 * target/start-main.png. Its name ends in no "Test", so the plain test command leaves it out.
 */
package stubserver;

import com.zenvetia.patient.AppTestBase;
import com.zenvetia.patient.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // let the home page's requests come back and its images load
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        File shot = screenshot(main, "start-main");
        System.out.println("MainActivity opened against the stand-in server at " + server.baseUrl()
                + "; screenshot: " + shot.getAbsolutePath());
    }
}

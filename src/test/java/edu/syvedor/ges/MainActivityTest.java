/*
 * Starts the app once and checks that it loads the launch page and that the plugin manager returns
 * a FileChooser for that service name.
 */
package edu.syvedor.ges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenvidor.cordova.FileChooser;

import org.apache.cordova.RunningApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchPageAndRegistersFileChooser() {
        RunningApp app = new RunningApp();
        assertEquals("https://localhost/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.pluginManager.getPlugin("FileChooser") instanceof FileChooser);
    }
}

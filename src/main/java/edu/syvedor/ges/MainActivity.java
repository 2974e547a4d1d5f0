/*
 * Starts the Cordova activity and loads its configured launch page into the web view once base
 * setup has run.
 */
package edu.syvedor.ges;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is set by <content src="index.html" /> in res/xml/config.xml
        loadUrl(launchUrl);
    }
}

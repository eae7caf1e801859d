/*
 * Starts the app: after CordovaActivity's own setup, loads the launch page that Cordova's
 * configuration names, and the web app there reaches the plug-ins.
 */
package com.lanrenex.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova's host activity, which loads the web app and the LiveBroadcast plug-in
 * that res/xml/config.xml registers.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}

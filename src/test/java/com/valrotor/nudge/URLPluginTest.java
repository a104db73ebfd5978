/*
 * Checks under Robolectric that the plug-in's canOpenURL action answers "1" with OK status for a
 * URL whose scheme an installed activity handles, and "0" with OK status for one that no activity
 * handles. A fake package manager gets one viewing activity, a dynamic proxy stands in for the web
 * view, and Cordova's PluginManager routes each exec call to the plug-in, whose results the proxy
 * records by callback ID.
 */
package com.valrotor.nudge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class URLPluginTest {

    @Test
    public void canOpenURLAnswersOneOnlyWhenAnInstalledAppHandlesTheURL() throws Exception {
        // the host's activity, of which the plug-in takes the application context; attached it would need
        // appcompat's generated R classes, which an AAR does not carry
        AppCompatActivity activity = new AppCompatActivity() {
            @Override
            public Context getApplicationContext() {
                return RuntimeEnvironment.getApplication();
            }
        };
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("viewer");
        packages.addIntentFilterForActivity(viewer, filter);

        // the web view's part for a plug-in: the preferences, and the results it hands to JavaScript
        final Map<String, PluginResult> results = new HashMap<>();
        // The proxy answers only these two methods; every other call on the web view returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPreferences")) return new CordovaPreferences();
                    // sendPluginResult receives the result first and the callback ID second, so
                    // each result is keyed by the ID given as the third argument of exec below.
                    if (method.getName().equals("sendPluginResult")) results.put((String) args[1], (PluginResult) args[0]);
                    return null;
                });
        // With false as its last argument, the entry is not loaded at start-up, so the plug-in is
        // created on its first exec.
        PluginManager pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("URLPlugin", "com.valrotor.nudge.URLPlugin", false)));

        // The assertions read the results right after these calls, so they rely on the plug-in
        // answering before exec returns.
        pluginManager.exec("URLPlugin", "canOpenURL", "handled", "[\"viewer://item/1\"]");
        pluginManager.exec("URLPlugin", "canOpenURL", "unhandled", "[\"nohandler://item/1\"]");

        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get("handled").getStatus());
        assertEquals("1", results.get("handled").getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get("unhandled").getStatus());
        assertEquals("0", results.get("unhandled").getMessage());
    }
}

/*
 * Answers the Cordova action "canOpenURL" with whether any installed activity can view a given
 * URL. execute reads the URL from the first argument and passes it to canOpenURL. That method asks
 * the PackageManager for activities matching an ACTION_VIEW intent and replies through the
 * callback with 1 or 0.
 */
package com.valrotor.nudge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class URLPlugin extends CordovaPlugin {
    private final String TAG = "URLPlugin";

    public URLPlugin() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "init: Initializing plugin.");

        // Only "canOpenURL" is handled; Cordova answers any other action with INVALID_ACTION.
        if (action.equals("canOpenURL")) {
            // If the first argument is missing, getString throws a JSONException, which leaves
            // execute through its throws clause.
            String url = args.getString(0);
            Log.d(TAG, "urlString: " + url);
            this.canOpenURL(url, callbackContext);
            // Returning true tells Cordova the action was accepted; the answer itself goes through
            // callbackContext.
            return true;
        }
        return false;
    }

    private void canOpenURL(String url, CallbackContext callbackContext) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Context context = cordova.getActivity().getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 adds no extra query options.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        //0 = app can't be opened, 1 = app can be opened
        if (list.size() > 0) {
            Log.d(TAG, "Can open url!");
            callbackContext.success(1);
        } else {
            Log.d(TAG, "Cannot open url!");
            callbackContext.success(0);
        }
    }
}

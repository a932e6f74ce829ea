/*
 * Exposes methods to the page's JavaScript; MainActivity registers it under the global name
 * jsInterface. Every method except logFromJS casts the stored context to MainActivity and
 * delegates to it, so the interface works only when constructed with a MainActivity. Bridge calls
 * arrive on a WebView background thread, and the activity methods reached from here wrap their
 * WebView calls in wv.post.
 */
package com.lorsalia.mytargafleet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {

    private static final String TAG = "MIR+BridgeJs";

    Context mContext;

    JavaScriptInterface(Context c){
        mContext = c;
    }

    @JavascriptInterface
    public void logFromJS(String logLevel, String message) {
        // Levels are matched case-sensitively, so a value such as "debug" falls to the default and
        // logs at info; a null level throws in the string switch.
        switch (logLevel) {
            case "DEBUG":
                Log.d(TAG, message);
                break;
            case "INFO":
                Log.i(TAG, message);
                break;
            case "ERROR":
                Log.e(TAG, message);
                break;
            case "WARNING":
                Log.w(TAG, message);
                break;
            default:
                Log.i(TAG, message);
        }
    }

    /**
     * Called by the page once its scripts are ready; initHybrid then sends the startup values and
     * hides the transition overlay.
     */
    @JavascriptInterface
    public void hybridReady() {
        ((MainActivity)mContext).initHybrid();
    }

    @JavascriptInterface
    public void setLanguageApp(String language){
        ((MainActivity)mContext).setLanguageSelected(language);
    }

    /**
     * A failed package lookup surfaces as the declared exception rather than being caught here.
     */
    @JavascriptInterface
    public String getBuild() throws PackageManager.NameNotFoundException {
        return ((MainActivity)mContext).getBuildVersion();
    }

    @JavascriptInterface
    public void enablePermission(String fun){
        ((MainActivity)mContext).enableAllPermission(fun);
    }

    @JavascriptInterface
    public void checkPermission(){
        ((MainActivity)mContext).checkAllPermission();
    }

    @JavascriptInterface
    public void goToNavigatorMap(String latitude, String longitude, String vinLabel){
        ((MainActivity)mContext).openMaps(latitude,longitude,vinLabel);
    }
}

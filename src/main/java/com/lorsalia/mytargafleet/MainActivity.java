/*
 * Hosts the hybrid app: one WebView loads the bundled page, which calls in through
 * JavaScriptInterface, while the activity calls page functions through evaluateJavascript. Startup
 * values (a push token, plus the ticket id and plate from a tapped notification) wait in fields
 * until the page calls hybridReady, when initHybrid passes them to init and hides the transition
 * overlay. After that, tokens go straight to the page and notification events make it refresh.
 * Location requests pass a permission check, the runtime permission result and a GPS-enabled check
 * that either calls the page's GeoCoder or shows a dialog leading to location settings.
 */
package com.lorsalia.mytargafleet;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MTF";

    public WebView wv;
    JavaScriptInterface jsInterface;
    /**
     * Name of the app-private file that holds the chosen language, read and written through Utils.
     */
    public static final String TARGA_FLEET_STORAGE = "my_targa_fleet_prefer_language";
    /**
     * Static, so it is shared across activity instances; setLanguageSelected overwrites it, and
     * showGPSAlertPermissions reloads it from the file.
     */
    public static String LANGUAGE = "it-IT";

    /**
     * Italian defaults. showGPSAlertPermissions sets them to English for "en-US" and to Italian
     * for any other language.
     */
    private String message = "Vuoi attivare anche la tua posizione?";
    private String annulla = "ANNULLA";
    private String conferma = "CONFERMA";


    /**
     * Read by FleetFirebaseMessagingService on its own thread to choose between an in-app event
     * and a system notification.
     */
    public static boolean isInForeground;


    /**
     * Holds a token that arrived while the overlay was still shown; initHybrid sends it and clears
     * it.
     */
    private String pushToken;
    /**
     * These two are filled from the launching intent's extras and cleared once passed to init, so
     * they reach the page only once.
     */
    private String idTicketFromNotification;
    private String plateFromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.splashScreenTheme);
        setContentView(R.layout.activity_main);

        // Extras are present when a notification built by FleetFirebaseMessagingService launched
        // the activity; a missing key leaves its field null.
        if(getIntent().getExtras()!=null){
            String assist = getIntent().getExtras().getString("idTicket",null);
            if (assist !=null) {
                this.idTicketFromNotification = assist;
            }
        }

        if(getIntent().getExtras()!=null){
            String plate = getIntent().getExtras().getString("plate",null);
            if (plate !=null) {
                this.plateFromNotification = plate;
            }
        }

        // This runs before wv is assigned; onPushTokenReceived touches wv only when the overlay is
        // already invisible, and otherwise just stores the token.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            onPushTokenReceived(new PushTokenReceivedEvent(token));
        }


        wv = findViewById(R.id.webView);

        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setDatabaseEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setGeolocationEnabled(true);
        wv.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Remote debugging of the WebView follows the build's DEBUG flag, which is false in this
        // release configuration.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin gets geolocation without a prompt; the final false means the grant
                // is not remembered.
                callback.invoke(origin, true, false);
            }
        });

        jsInterface = new JavaScriptInterface(this);
        // The page reaches the bridge through this global name, e.g. jsInterface.hybridReady().
        wv.addJavascriptInterface(jsInterface, "jsInterface");

        wv.loadUrl("file:///android_asset/www/index.html?so=G");

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so EventBus delivers to this activity only while it is
        // started.
        EventBus.getDefault().register(this);
        isInForeground = true;
    }

    @Override
    protected void onResume() {
      super.onResume();
      isInForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        isInForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceived(NotificationReceivedEvent event) {
      // The event's ticket id and plate are not passed; the page's current page object refreshes
      // itself.
      wv.evaluateJavascript("currentPage.updatePageFromNotification()", null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenReceived(PushTokenReceivedEvent event) {
        // The overlay becomes invisible only in initHybrid, so its visibility shows whether init
        // has run: before that the token is kept for init, afterwards it goes straight to the
        // page.
        LinearLayout transitionView = findViewById(R.id.transitionView);
        if (transitionView.getVisibility() == View.INVISIBLE) {
            wv.evaluateJavascript("updatePushToken('" + escapeJs(event.token) + "');", null);
        } else {
            pushToken = event.token;
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added later are not doubled; e.g. a'b\c
        // becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void initHybrid(){
        // Posted to the WebView's thread because hybridReady arrives on a bridge thread.
        wv.post(new Runnable() {
            @Override
            public void run() {
                String appVersion = "";

                // If the package lookup fails, the version stays an empty string.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Each optional entry carries its own trailing comma and is added only when set,
                // and JavaScript object literals accept the comma left before the closing brace;
                // with only a token the call ends ...'language':'it-IT','pushToken':'abc',}).
                String pt = "";
                if (pushToken != null) {
                    pt = "'pushToken':'" + escapeJs(pushToken) + "',";
                    // Cleared after use, so a later hybridReady call does not send it again.
                    pushToken = null;
                }

                // idTicket from push and plate
                String fmn = "";
                if (idTicketFromNotification != null) {

                    fmn = "'idTicketFromNotification':'" + escapeJs(idTicketFromNotification) + "',";
                    idTicketFromNotification=null;
                }

                String fmp = "";
                if (plateFromNotification != null) {

                    fmp = "'plateFromNotification':'" + escapeJs(plateFromNotification) + "',";
                    plateFromNotification=null;
                }

                wv.evaluateJavascript("init({'env':'" + BuildConfig.ENV + "','so_version':'" + Build.VERSION.SDK_INT + "','app_version':'" + escapeJs(appVersion) + "','language':'"+ escapeJs(getLanguageSelected()) +"'," + fmn + pt + fmp + "});", null);

                LinearLayout transitionView = findViewById(R.id.transitionView);
                // Hiding the overlay also switches onPushTokenReceived to sending tokens straight
                // to the page.
                transitionView.setVisibility(View.INVISIBLE);

            }
        });
    }

    /**
     * Updates the static value and persists it, so getLanguageSelected returns it on later
     * launches.
     */
    public void setLanguageSelected(String language) {
        LANGUAGE = language;
        Utils.writeToFile(language, getApplicationContext(), TARGA_FLEET_STORAGE);
    }

    public String getBuildVersion() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        return packageInfo.versionName;
    }

    /**
     * Returns the stored language. If the file is missing or empty, it builds a tag from the
     * system locale: language it and country IT give it-IT, and a locale with no country gives a
     * tag such as en-.
     */
    public String getLanguageSelected() {
      String language = Utils.readFromFile(getApplicationContext(), TARGA_FLEET_STORAGE);

      if(language.equalsIgnoreCase("")){
        language = Resources.getSystem().getConfiguration().locale.getLanguage() + "-" + Resources.getSystem().getConfiguration().locale.getCountry();
      }

      return language;
    }

    @Override
    public void onBackPressed() {
      // The page decides whether Back leaves the app: the callback gets the script's result as a
      // JSON string, and only a result containing exit reaches the default Back handling, while
      // anything else, including "null", keeps the activity open.
      wv.evaluateJavascript("onBackPressedAndroid();",new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {
          if (s.contains("exit")) {
            MainActivity.super.onBackPressed();
          }

        }
      });
    }

    private LocationManager manager;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Set by enableAllPermission and read once location is allowed and GPS is on; only
     * setUserPosition and getUserPosition lead to a page call.
     */
    private String myFunctionToExecute;
    public void enableAllPermission(String myFunction){
        myFunctionToExecute = myFunction;
        // When a permission is missing, the system request has just started and the flow continues
        // in onRequestPermissionsResult.
        if(_checkAndRequestPermissions()){
            getOrSetUserPositionPermissionIsEnabled();
        }
        else{
            Log.i("", "TEST");
        }
    }

    public void getOrSetUserPositionPermissionIsEnabled(){
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Re-checks both conditions; if either fails, including missing permissions (which are
        // also requested again), the GPS dialog is shown, and a function name matching no case
        // does nothing.
        if ( _checkAndRequestPermissions() && manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            switch (myFunctionToExecute){
                case "setUserPosition" :
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            wv.evaluateJavascript("GeoCoder.setUserPosition();",null);
                        }
                    });
                    break;
                case "getUserPosition" :
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            wv.evaluateJavascript("GeoCoder.getUserPosition();",null);
                        }
                    });
                    break;
            }
        } else {
            showGPSAlertPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Both permissions default to granted because only missing ones were requested;
                // e.g. if only coarse was requested and denied, coarse maps to denied and the
                // check fails.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with both permissions
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check for both permissions
                    if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                            showGPSAlertPermissions();
                        }else{
                            getOrSetUserPositionPermissionIsEnabled();
                        }

                    } else {
                        Log.e("error", "Permissions error");
                        ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

                    }
                }
            }
        }
    }


    private void _showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Returns true when both location permissions are granted, and always below Android M where
     * they come with the install; otherwise it requests only the missing ones and returns false,
     * so callers must wait for onRequestPermissionsResult.
     */
    protected boolean _checkAndRequestPermissions() {
        int locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermission_Coarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (locationPermission_Coarse != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    private void showGPSAlertPermissions(){

        // Re-reads the language on every call, so the text follows the current language.
        LANGUAGE = getLanguageSelected();

        // Only the exact tag en-US gets English text; any other, including en-GB, gets Italian.
        if(LANGUAGE.equals("en-US")){
            message = "Do you want to enable GPS?";
            annulla = "CANCEL";
            conferma = "CONFIRM";
        } else {
            message = "Vuoi attivare anche la tua posizione?";
            annulla = "ANNULLA";
            conferma = "CONFERMA";
        }

        // The page is told GPS is off before the dialog appears, whatever the user then chooses.
        wv.post(new Runnable() {
            @Override
            public void run() {
                wv.evaluateJavascript("Utils.setGPSdeactivated();",null);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPS");
        builder.setMessage(message);

        builder.setNegativeButton(annulla, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(conferma, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Opens the system location settings screen.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).show();
    }

    /**
     * Unlike the request path, this asks the page to request permission only when both fine and
     * coarse are denied; with either one granted it goes on to the GPS check, and below Android M
     * only the GPS check runs.
     */
    public void checkAllPermission(){

        int locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermission_Coarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(locationPermission != PackageManager.PERMISSION_GRANTED && locationPermission_Coarse != PackageManager.PERMISSION_GRANTED){
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        wv.evaluateJavascript("Utils.requestPermissionToLocate();",null);
                    }
                });
            }else{
                // check gps
                manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                    showGPSAlertPermissions();
                }else{
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            wv.evaluateJavascript("GeoCoder.setUserPosition();",null);
                        }
                    });

                }
            }
        }else{
            manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                showGPSAlertPermissions();
            }else{
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        wv.evaluateJavascript("GeoCoder.setUserPosition();",null);
                    }
                });

            }
        }

    }

    /**
     * Builds a navigation intent for each installed map handler whose package name contains one of
     * two fixed substrings, then shows a chooser that starts with the first one and offers the
     * rest as extra choices.
     */
    public void openMaps(String latitude, String longitude, String vinLabel){
        final PackageManager pm = getPackageManager();
        // Only spaces are encoded; e.g. Van 12 becomes Van%2012 in the label sent to the second
        // kind of package.
        String encodedVinLabel = vinLabel.replaceAll(" ","%20");
        // The generic geo URI is used only to find which apps handle map links.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+latitude+","+longitude));
        List<ResolveInfo> activities = pm.queryIntentActivities(mapIntent, 0);
        boolean isIntentSafe = activities.size() > 0;
        List<Intent> intentList = new ArrayList<Intent>();

        if(isIntentSafe){
            for (int i = 0; i < activities.size(); i++) {
                ResolveInfo info = activities.get(i);

                String pkg = info.activityInfo.packageName;
                String cls_name = info.activityInfo.name;
                if(pkg.contains("google.android.apps.maps") || pkg.contains("here.app.maps")){
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(pkg, cls_name));
                    String uri="";
                    if(pkg.contains("google.android.apps.maps")){
                        // The first kind of package gets a navigation URI to the coordinates; the
                        // second gets a geo query with the label in parentheses, e.g.
                        // geo:0,0?q=45.1,9.2(Van%2012).
                        uri = "google.navigation:q="+latitude+","+longitude;
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                    }
                    else if(pkg.contains("here.app.maps")){
                        uri = "geo:0,0?q="+latitude+","+longitude+"("+encodedVinLabel+")";
                        Log.d("xx", uri);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                    }

                    intentList.add(intent);
                }
            }

            // When no handler matched, remove(0) on the empty list throws, and the catch shows the
            // page's navigator-not-available modal.
            try {
                Intent chooser;
                // Only it-IT, ignoring case, gets the Italian chooser title.
                if(getLanguageSelected().equalsIgnoreCase("it-IT") == true) {

                    chooser = Intent.createChooser(intentList.remove(0), "Scegli la tua mappa");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                }else{
                    chooser = Intent.createChooser(intentList.remove(0), "Choose your map");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                }
                startActivity(chooser);

            } catch (Exception e) {
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        wv.evaluateJavascript("Utils.navigatorIsNotAvailableModal();",null);
                    }
                });
            }
        }else{
            wv.post(new Runnable() {
                @Override
                public void run() {
                    wv.evaluateJavascript("Utils.navigatorIsNotAvailableModal();",null);
                }
            });
        }




    }
}

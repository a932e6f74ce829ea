/*
 * Drives MainActivity under Robolectric and checks its bridge to the web page from the native
 * side. Each test launches the activity, takes the object registered on the WebView as
 * "jsInterface", and asserts on the JavaScript the activity evaluates once the main looper is
 * idled. The helpers share the controller, activity and bridge fields that launch sets, so launch
 * must run before page, handshake or any bridge call. Push, token and permission paths are driven
 * by calling the services and callbacks directly, in place of the system. The After hook tears the
 * activity down unless a test has already done so and cleared controller.
 */
package com.lorsalia.mytargafleet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two location permissions, in the order the activity is expected to request them. They
     * are used both to grant access and to compare the recorded request.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JavaScriptInterface bridge;

    /**
     * setup runs create, start and resume, so the page load and bridge registration have happened
     * before the interface is fetched. bridge is null if nothing was registered under that name.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = (JavaScriptInterface) shadowOf(activity.wv).getJavascriptInterface("jsInterface");
    }

    /**
     * Uses the package's launcher intent, so the activity starts with no notification extras.
     */
    private void launch() {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Evaluated scripts are posted to the main looper, so it is idled first; otherwise
     * getLastEvaluatedJavascript could still return an earlier script.
     */
    private ShadowWebView page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.wv);
    }

    /**
     * Plays the page's side of the startup handshake and returns the script the activity answers
     * with, which the tests expect to be an init call.
     */
    private String handshake() {
        bridge.hybridReady();
        return page().getLastEvaluatedJavascript();
    }

    /**
     * Grants both location permissions and sets only the GPS provider, so a test can pick the
     * GPS-on or GPS-off branch.
     */
    private void locationGranted(boolean gpsOn) {
        shadowOf(app).grantPermissions(LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    /**
     * Pairs the arguments as key then value; an odd count throws ArrayIndexOutOfBoundsException at
     * the last key, and a repeated key keeps its later value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @After
    public void finish() {
        // controller is null when launch never ran or when a test destroyed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void launchLoadsThePageWithTheBridge() throws Exception {
        launch();
        assertTrue(activity.wv.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals("file:///android_asset/www/index.html?so=G", shadowOf(activity.wv).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transitionView).getVisibility());
        assertNotNull(activity.getAssets().open("www/index.html"));

        // A one-element array lets the anonymous callback store a result that the test reads
        // afterwards.
        final boolean[] granted = {false};
        shadowOf(activity.wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        granted[0] = allow;
                    }
                });
        assertTrue(granted[0]);
    }

    @Test
    public void handshakeSendsPendingValuesOnceAndHidesTheOverlay() {
        launch();
        String token = FirebaseInstanceId.getInstance().getToken();

        // The token is read after launch from the same singleton the activity uses, so the
        // expected init string can be built exactly; the trailing comma after the last entry is
        // part of the format.
        assertEquals("init({'env':'prod','so_version':'35','app_version':'1.1.3','language':'"
                + activity.getLanguageSelected() + "','pushToken':'" + token + "',});", handshake());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.transitionView).getVisibility());
        // A second handshake must omit the token, which shows that pending values are cleared once
        // sent.
        assertFalse(handshake().contains("pushToken"));
    }

    @Test
    public void pushTokenWaitsForInitThenGoesStraightToThePage() {
        launch();
        // Posted before the handshake, the token is held back and delivered inside init rather
        // than evaluated on its own.
        EventBus.getDefault().post(new PushTokenReceivedEvent("newer"));
        assertTrue(handshake().contains("'pushToken':'newer',"));

        FleetFirebaseInstanceIDService service = Robolectric.setupService(FleetFirebaseInstanceIDService.class);
        // Once init has run, a refresh goes to the page directly as an updatePushToken call.
        service.onTokenRefresh();
        assertEquals("updatePushToken('" + FirebaseInstanceId.getInstance().getToken() + "');",
                page().getLastEvaluatedJavascript());
    }

    @Test
    public void pushInFrontUpdatesThePageWithoutNotification() {
        launch();
        // While the activity is resumed, the message reaches the page as an update call and no
        // notification is posted.
        Robolectric.setupService(FleetFirebaseMessagingService.class)
                .onMessageReceived(message("idTicket", "7", "plate", "AB123CD"));

        assertEquals("currentPage.updatePageFromNotification()", page().getLastEvaluatedJavascript());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushInBackgroundPostsNotificationThatHandsTicketAndPlateToThePage() {
        launch();
        // Pausing and stopping puts the app in the background, so the message that follows becomes
        // a notification.
        controller.pause().stop();
        Robolectric.setupService(FleetFirebaseMessagingService.class).onMessageReceived(
                message("idTicket", "T'1", "plate", "AB\\12", "title", "Ticket", "body", "Closed"));
        // The first activity is destroyed here and controller is cleared so that the After hook
        // does not act on it again.
        controller.destroy();
        controller = null;

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ticket", shadowOf(notification).getContentTitle());
        assertEquals("Closed", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Relaunching from the notification's saved intent carries the ticket and plate into the
        // next init.
        launch(tap);
        String init = handshake();
        assertTrue(init, init.contains("'idTicketFromNotification':'T\\'1',"));
        assertTrue(init, init.contains("'plateFromNotification':'AB\\\\12',"));
    }

    @Test
    public void storedLanguageIsUsedByInit() {
        launch();
        bridge.setLanguageApp("en-US");
        // The chosen language is saved to app storage, and init later reads it back from there.
        assertEquals("en-US", Utils.readFromFile(app, MainActivity.TARGA_FLEET_STORAGE));
        assertTrue(handshake().contains("'language':'en-US',"));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void withoutStoredLanguageTheSystemLocaleIsUsed() {
        launch();
        assertTrue(handshake().contains("'language':'fr-CA',"));
    }

    @Test
    public void getBuildReturnsTheVersionName() throws Exception {
        launch();
        assertEquals("1.1.3", bridge.getBuild());
    }

    @Test
    public void pageLogGoesToItsLevelAndUnknownLevelsToInfo() {
        launch();
        // Level names are matched by case, so lowercase "debug" falls back to INFO like any
        // unknown name.
        String[] levels = {"DEBUG", "INFO", "ERROR", "WARNING", "debug"};
        int[] expected = {Log.DEBUG, Log.INFO, Log.ERROR, Log.WARN, Log.INFO};
        // Clears earlier log entries so that only these five calls are compared, in order.
        ShadowLog.clear();
        for (String level : levels) {
            bridge.logFromJS(level, "message " + level);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MIR+BridgeJs");
        int[] actual = new int[logs.size()];
        for (int i = 0; i < actual.length; i++) {
            actual[i] = logs.get(i).type;
        }
        assertArrayEquals(expected, actual);
    }

    @Test
    public void backFinishesOnlyWhenThePageAnswersExit() {
        launch();
        activity.onBackPressed();
        assertEquals("onBackPressedAndroid();", page().getLastEvaluatedJavascript());
        // The callback receives a JSON-quoted string, as evaluateJavascript delivers it; only
        // "exit" finishes the activity.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"stay\"");
        assertFalse(activity.isFinishing());
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enablePermissionRequestsMissingPermissionsThenLocates() {
        launch();
        // With no permissions granted, the activity first requests both location permissions and
        // runs the pending action once the result arrives.
        bridge.enablePermission("getUserPosition");
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        locationGranted(true);
        // The grant is set before the result callback so that the activity's own permission checks
        // also pass.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("GeoCoder.getUserPosition();", page().getLastEvaluatedJavascript());
    }

    @Test
    public void gpsOffShowsTheDialogInTheLanguageAndConfirmOpensSettings() {
        launch();
        // GPS off while the permissions are granted takes the dialog branch.
        locationGranted(false);
        // The dialog text follows the stored language, first Italian and then English.
        bridge.setLanguageApp("it-IT");
        bridge.enablePermission("setUserPosition");
        assertEquals("Utils.setGPSdeactivated();", page().getLastEvaluatedJavascript());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vuoi attivare anche la tua posizione?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        bridge.setLanguageApp("en-US");
        bridge.enablePermission("setUserPosition");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to enable GPS?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted, so the looper is idled before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void checkPermissionWithoutPermissionAsksThePageToRequestIt() {
        launch();
        // No permission has been granted, so the page is asked to start the request itself.
        bridge.checkPermission();
        assertEquals("Utils.requestPermissionToLocate();", page().getLastEvaluatedJavascript());
    }

    /**
     * Registers an activity that answers a geo VIEW intent for these coordinates, so that an
     * intent query finds it under the given package name.
     */
    private void installMapHandler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.1,9.2")), info);
    }

    @Test
    public void navigateOffersGoogleMapsAndHereInAChooser() {
        launch();
        installMapHandler("com.google.android.apps.maps");
        installMapHandler("com.here.app.maps");
        // The space in the label is percent-encoded in the geo query.
        bridge.goToNavigatorMap("45.1", "9.2", "Van 12");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Uri> offered = new ArrayList<>();
        // The test does not fix which URI is the main intent and which is the initial intent, so
        // it collects both and checks membership.
        offered.add(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        offered.add(((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getData());
        assertTrue(offered.contains(Uri.parse("google.navigation:q=45.1,9.2")));
        assertTrue(offered.contains(Uri.parse("geo:0,0?q=45.1,9.2(Van%2012)")));
    }

    @Test
    public void navigateWithoutMatchingHandlerShowsTheUnavailableModal() {
        launch();
        // A handler whose package matches neither expected app leaves no choice, so the page shows
        // a modal and no activity is started.
        installMapHandler("org.example.maps");
        bridge.goToNavigatorMap("45.1", "9.2", "Van");
        assertEquals("Utils.navigatorIsNotAvailableModal();", page().getLastEvaluatedJavascript());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}

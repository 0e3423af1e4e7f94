/*
 * Stand-in for the Android device that hosts this app: starts the stand-in server, points the
 * clients' URL settings at it, launches the manifest's launcher activity under Robolectric, then
 * carries out a user's steps (-Dsteps, separated by ";") and prints the screen after each one.
 * It is no test: Maven runs it only when asked, with -Dtest=AppHost (see README).
 */
package com.branelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private ActivityController<? extends Activity> controller;
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        StandInServer server = startStandIn(setting("captira.keys"), setting("osa.codes"), setting("checkIns"));
        launch();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                perform(step.trim().split(" "));
                shadowOf(Looper.getMainLooper()).idle();
                printScreen(step.trim());
            }
        }
        server.stop();
    }

    private static List<String> setting(String name) {
        return Arrays.asList(System.getProperty(name, "").split(","));
    }

    /**
     * Starts the stand-in server on a free port and points both clients at it. The app's
     * background work runs in step, so each step's screen shows its outcome.
     */
    public static StandInServer startStandIn(List<String> registrationKeys, List<String> osaCodes, List<String> scheduledCheckIns) throws IOException {
        StandInServer server = new StandInServer(0, registrationKeys, osaCodes, scheduledCheckIns);
        System.setProperty("captira.baseUrl", server.getUrl() + "captira/");
        System.setProperty("osa.baseUrl", server.getUrl() + "osa/");
        // Work handed to an AsyncTask runs at once on the calling thread here, whereas on Android
        // an AsyncTask's background part runs on a worker thread apart from the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    /**
     * Forgets what the app holds in memory, as when Android ends its process; settings stay.
     */
    public static void newProcess() throws Exception {
        // Only these three static fields are cleared; when Android ends a process every static
        // field of the app is lost, so any other static state of the app lives on here across a
        // relaunch.
        for (String field : new String[]{"CaptiraApiClient.instance", "BondsApi.instance", "BondsManager.captiraInfo"}) {
            String[] classAndField = field.split("\\.");
            Field f = Class.forName("com.branelor.modules.bonds." + classAndField[0]).getDeclaredField(classAndField[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        printScreen("launch");
    }

    private void perform(String[] step) throws Exception {
        Activity activity = controller.get();
        ShadowActivity shadowActivity = shadowOf(activity);
        Application app = RuntimeEnvironment.getApplication();
        switch (step[0]) {
            case "osa": // the module's saved mode setting
                app.getSharedPreferences("BONDS_MODULE", Context.MODE_PRIVATE).edit().putBoolean("osaMode", true).commit();
                break;
            case "type": // type TEXT into the code field
                ((EditText) find("registration_code")).setText(step.length > 1 ? step[1] : "");
                break;
            case "enter": // the keyboard's action key in the code field
                ((EditText) find("registration_code")).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "click": // click VIEW_ID
                find(step[1]).performClick();
                break;
            case "allow":
            case "deny": // answers the permission request shown
                if (shadowActivity.getLastRequestedPermission() == null) {
                    System.out.println("No permission request is shown.");
                    break;
                }
                answerPermissionRequest(activity, step[0].equals("allow"));
                break;
            case "fix": // fix LAT LNG ACCURACY [mock]: a GPS fix, 2 s after the last; also the last known one
                deliverFix(Double.parseDouble(step[1]), Double.parseDouble(step[2]), Float.parseFloat(step[3]), step.length > 4);
                break;
            case "photo": // photo [JPEG]: the camera app takes the picture it was asked for
                ShadowActivity.IntentForResult camera = shadowActivity.getNextStartedActivityForResult();
                if (camera == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction())) {
                    System.out.println("The app has not opened the camera.");
                    break;
                }
                takePhoto(activity, camera, step.length > 1 ? Files.newInputStream(Paths.get(step[1])) : AppHost.class.getResourceAsStream("/photo.jpg"));
                break;
            case "wait": // wait MILLISECONDS
                long millis = Long.parseLong(step[1]);
                long end = System.currentTimeMillis() + millis;
                for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - now)));
                    Thread.sleep(Math.min(100, end - now));
                }
                break;
            case "heartbeat": // the repeating alarm fires
                // The first scheduled alarm is sent at once, whenever this step is given and
                // whatever its trigger time, whereas AlarmManager on a device fires an alarm only
                // when its time comes.
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
                break;
            case "ok": // the OK button of the dialog shown
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "rotate":
                controller.recreate();
                break;
            case "relaunch": // a new process, the same settings
                controller.pause().stop().destroy();
                newProcess();
                launch();
                break;
            default:
                System.out.println("Unknown step: " + String.join(" ", step));
        }
    }

    /**
     * A GPS fix taken now.
     */
    public static Location gpsFix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Delivers a GPS fix, once the 2 s that the check-in screen asks between fixes have passed;
     * it is also the last known one.
     */
    public static void deliverFix(double latitude, double longitude, float accuracy, boolean mock) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = gpsFix(latitude, longitude, accuracy);
        location.setMock(mock);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * The camera app: writes the photo to the output the app asked for and returns RESULT_OK.
     */
    public static void takePhoto(Activity activity, ShadowActivity.IntentForResult camera, InputStream photo) throws IOException {
        try (InputStream in = photo;
             OutputStream out = activity.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            in.transferTo(out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /**
     * Answers the activity's last permission request the way Android does, granting or denying
     * each permission asked for.
     */
    public static void answerPermissionRequest(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The result goes straight into the activity's result dispatch, as if the user had already
        // answered; on a device Android first shows its own permission dialog and the app waits
        // for the user's choice.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    private View find(String id) {
        Activity activity = controller.get();
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private void printScreen(String step) {
        Activity activity = controller.get();
        StringBuilder screen = new StringBuilder("=== after '" + step + "' ===\n");
        if (activity.isFinishing()) {
            screen.append("(the screen is closed)\n");
        } else {
            screen.append("title: ").append(activity.getTitle()).append('\n');
            describe(activity.getWindow().getDecorView(), screen);
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            screen.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            screen.append("dialog: ").append(message == null ? "" : message.getText()).append('\n');
        }
        System.out.print(screen);
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && !id.isEmpty()) {
            TextView text = (TextView) view;
            screen.append("  ").append(view.getClass().getSimpleName()).append(' ').append(id).append(": ").append(text.getText())
                    .append(text.length() == 0 && text.getHint() != null ? "(hint: " + text.getHint() + ")" : "")
                    .append(view.isEnabled() ? "" : " [disabled]").append('\n');
        } else if (view instanceof ImageView && !id.isEmpty()) {
            ImageView image = (ImageView) view;
            screen.append("  ImageView ").append(id).append(": ").append(image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    ? "photo " + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() : "placeholder").append('\n');
        } else if (view instanceof android.widget.ProgressBar && !id.isEmpty()) {
            screen.append("  ProgressBar ").append(id).append(" (busy)\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}

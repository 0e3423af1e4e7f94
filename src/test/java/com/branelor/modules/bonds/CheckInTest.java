/*
 * Drives the check-in screen of BondsActivity: permission answers, GPS fixes from AppHost, a photo
 * written by AppHost.takePhoto, the checks run when check_in is tapped, and the send to the
 * StandInServer. Helpers reach the screen fragment and its private fields by reflection, for
 * example to age the fix and the photo. readyToSend is the shared path to a sent check-in.
 */
package com.branelor.modules.bonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branelor.R;
import com.branelor.modules.bonds.model.CheckIn;
import com.branelor.stubs.AppHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The check-in screen: photo, fix and the checks before sending, then sending to Captira or OSA. */
public class CheckInTest extends BondsTestCase {
    private Activity activity;

    private void grantPermissions() {
        // Granting both permissions before launch lets tests skip the permission dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    private void fix(float accuracy, boolean mock) {
        // Each fix is followed by idle, so the screen has handled it before the location line is
        // read.
        AppHost.deliverFix(47.61, -122.33, accuracy, mock);
        idle();
    }

    /** Taps the photo and lets the camera app write the test JPEG (1200x800, EXIF turned 90°). */
    private void takePhoto() throws Exception {
        // The click must start the camera for a result, with an output Uri from the app's
        // FileProvider, so the camera can write into the app's files folder.
        activity.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.branelor.fileprovider", output.getAuthority());
        // AppHost.takePhoto plays the camera's part for that request; idle then lets the screen
        // handle the outcome.
        AppHost.takePhoto(activity, camera, getClass().getResourceAsStream("/photo.jpg"));
        idle();
    }

    private String locationLine() {
        return ((TextView) activity.findViewById(R.id.location)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void advance(Duration duration) {
        // idleFor moves the looper clock forward and runs every task that falls due, which reaches
        // the screen's delayed steps.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Ends with a check-in sent: permissions, screen, photo and an accurate, genuine fix, then the
     * tap and idle for the send.
     */
    private void readyToSend() throws Exception {
        grantPermissions();
        activity = launch();
        takePhoto();
        fix(10, false);
        activity.findViewById(R.id.check_in).performClick();
        idle();
    }

    @Test
    public void captureAsksForPermissionsThenShowsTheFixAndThePhotoAndKeepsThemWhenTurned() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        ActivityController<BondsActivity> controller = Robolectric.buildActivity(BondsActivity.class).setup();
        activity = controller.get();
        // Without location permission, the location line shows the permission toast text in place
        // of coordinates.
        assertEquals(app.getString(R.string.bonds_permission_location_toast), locationLine());
        AppHost.answerPermissionRequest(activity, true);
        idle();
        // Answering yes gives the granted toast and switches the line to waiting.
        assertEquals(app.getString(R.string.common_permission_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.bonds_record_check_in_waiting_for_location), locationLine());

        fix(35, false);
        // A fix with accuracy 35 is not shown. One with accuracy 12 appears only after 1.5
        // seconds, as plain coordinates, while no address is known.
        assertEquals(app.getString(R.string.bonds_record_check_in_waiting_for_location), locationLine());
        fix(12, false);
        advance(Duration.ofMillis(1500));
        assertEquals("47.61, -122.33", locationLine());
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St, Seattle");
        // The Geocoder inside the fragment's addressLookup field is reached by reflection, so the
        // next fix resolves to a known address line.
        shadowOf((Geocoder) field(field(fragment(activity), "addressLookup"), "geocoder")).setFromLocation(java.util.Arrays.asList(address));
        fix(8, false);
        assertEquals("1 Main St, Seattle", locationLine());

        // Tapping the photo asks for the camera permission first, since it was not granted up
        // front; answering it lets takePhoto proceed.
        activity.findViewById(R.id.photo).performClick();
        AppHost.answerPermissionRequest(activity, true);
        takePhoto();
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable();
        // The 1200x800 JPEG, turned by its EXIF tag, is 800x1200; the screen shows it at a quarter
        // of that on each side, 200x300.
        assertEquals(200, photo.getBitmap().getWidth());
        assertEquals(300, photo.getBitmap().getHeight());

        // The activity is recreated as on a rotation; an equal bitmap and the coordinates line
        // must come back without a new photo or fix.
        activity = controller.recreate().get();
        // The 1.5 s wait lets the kept fix reappear as coordinates rather than as the address.
        advance(Duration.ofMillis(1500));
        assertEquals(photo.getBitmap(), ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable()).getBitmap());
        assertEquals("47.61, -122.33", locationLine());
    }

    @Test
    public void deniedLocationShowsTheDenialDialogAfterAMoment() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        activity = launch();
        // A denial shows no dialog at once. The denial dialog appears after 400 ms of looper time,
        // and the toast text stays on the location line.
        AppHost.answerPermissionRequest(activity, false);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        advance(Duration.ofMillis(400));
        assertEquals(app.getString(R.string.bonds_permission_location_denied), dialogMessage());
        assertEquals(app.getString(R.string.bonds_permission_location_toast), locationLine());
    }

    @Test
    public void pageShownAgainKeepsOneLocationRequest() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        grantPermissions();
        activity = launch();
        ((DefendantCheckInFragment) fragment(activity)).setUserVisibleHint(true);
        // A single listener after the page is marked visible again means no second location
        // request was added.
        assertEquals(1, shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
    }

    @Test
    public void checkInRefusesWhatCantBeSent() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        grantPermissions();
        activity = launch();
        View checkIn = activity.findViewById(R.id.check_in);
        // The checks run in order: no photo, no fix, fix too old, photo too old, then mock fix.
        checkIn.performClick();
        assertEquals(app.getString(R.string.bonds_record_check_in_no_photo), dialogMessage());
        takePhoto();
        checkIn.performClick();
        assertEquals(app.getString(R.string.bonds_record_check_in_no_location), dialogMessage());
        fix(10, false);
        // The device clock runs on, so the screen's own fix and photo times are made older.
        Object screen = fragment(activity);
        Location shown = (Location) field(screen, "lastLocation");
        // Moving the fix 61 seconds back is enough for the old-fix refusal; the photo is then set
        // just over five minutes back for its own refusal.
        shown.setTime(shown.getTime() - 61 * 1000);
        checkIn.performClick();
        assertEquals(app.getString(R.string.bonds_record_check_in_location_too_old), dialogMessage());
        Field photoTime = screen.getClass().getDeclaredField("photoTimestamp");
        photoTime.setAccessible(true);
        photoTime.setLong(screen, System.currentTimeMillis() - 5 * 60 * 1000 - 1);
        checkIn.performClick();
        assertEquals(app.getString(R.string.bonds_record_check_in_photo_too_old), dialogMessage());

        // A new photo and a fresh fix pass the age checks, so only the mock flag is left to
        // refuse.
        takePhoto();
        fix(10, true);
        checkIn.performClick();
        assertEquals(app.getString(R.string.bonds_location_invalid), dialogMessage());
        // The mock fix is refused before anything is sent, and tapping OK on its dialog finishes
        // the activity.
        assertTrue(server.checkIns.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkInReachesCaptiraSignedAndClearsTodaysCheckIn() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        // The id set in memory reaches the server as ScheduledCheckinId; after a new process, the
        // saved next check-in is gone.
        BondsManager.getCaptiraInfo(app).setNextCheckIn(new CheckIn("CI-9", new Date()));
        readyToSend();

        assertEquals(app.getString(R.string.bonds_record_check_in_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Map<String, String> received = server.checkIns.get(0);
        assertEquals("CI-9", received.get("ScheduledCheckinId"));
        // Location is sent as "lat,lng" with no space, unlike the line on screen.
        assertEquals("47.61,-122.33", received.get("Location"));
        assertFalse(received.get("Base64CheckInPhoto").isEmpty());
        AppHost.newProcess();
        assertNull(BondsManager.getCaptiraInfo(app).getNextCheckIn());
    }

    @Test
    public void checkInReachesOsaWithTheLogin() throws Exception {
        // osaMode, committed before launch, sends the same screen's check-in through BondsApi
        // together with the login code.
        app.getSharedPreferences("BONDS_MODULE", Context.MODE_PRIVATE).edit().putBoolean("osaMode", true).commit();
        BondsApi.getInstance(app).loginWithCode("OSA-CODE");
        readyToSend();

        assertEquals(app.getString(R.string.bonds_record_check_in_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("47.61,-122.33", server.osaCheckIns.get(0).getString("location"));
        assertEquals("OSA-CODE", server.osaCheckIns.get(0).getString("code"));
    }

    @Test
    public void refusedOrUnsentCheckInGivesTheFormBack() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        // Clearing the server's registrations makes it refuse the check-in while the app still
        // counts itself as registered.
        server.registrations.clear();
        readyToSend();
        assertEquals(app.getString(R.string.bonds_record_check_in_failed), dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());

        server.stop();
        activity.findViewById(R.id.check_in).performClick();
        idle();
        // With the server stopped, the connection error's own message is shown, the form stays
        // visible and the activity stays open.
        assertEquals("Connection refused", dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        assertFalse(activity.isFinishing());
    }

    private static Object fragment(Activity activity) {
        return ((BondsActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the exact class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

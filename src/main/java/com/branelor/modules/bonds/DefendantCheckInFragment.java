/*
 * Records a defendant check-in made of a fresh camera photo and a current location, then uploads
 * both. When the fragment becomes visible it secures location permission and starts a
 * LocationTracker; a reading is kept if it is recent and about as accurate as the last one, and a
 * 20 s timeout shows either the kept reading or a failure message. Tapping the photo launches the
 * camera, and PhotoLoadTask decodes the saved JPEG. The check-in button checks photo age (5 min)
 * and location age (1 min) before CheckInTask uploads through one of two API clients. Photo and
 * location outlive configuration changes by being copied into the retained CheckInState in
 * onDestroyView and back out in onCreate.
 */
package com.branelor.modules.bonds;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branelor.App;
import com.branelor.AppFragment;
import com.branelor.AppResources;
import com.branelor.api.HttpResponseException;
import com.branelor.location.AddressLookup;
import com.branelor.location.LocationTracker;
import com.branelor.modules.bonds.model.BBLocation;
import com.branelor.modules.bonds.model.CheckIn;
import com.branelor.util.AsyncTaskCallback;
import com.branelor.util.BitmapUtils;
import com.branelor.util.DateUtil;
import com.branelor.util.DialogUtils;
import com.branelor.util.FileUtils;
import com.branelor.util.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

public class DefendantCheckInFragment extends AppFragment {
    private static final String TAG = "DefendantCheckInFragment";
    /**
     * Decoded, scaled and rotated photo, set by PhotoLoadTask. checkIn refuses to proceed while it
     * is null.
     */
    private Bitmap photoBitmap;
    /**
     * Fixed path resolved in onAttach. The camera app writes here, and each capture overwrites the
     * previous one.
     */
    private File photoFile;
    /**
     * Wall-clock milliseconds when decoding finished, not when the shutter fired. checkIn compares
     * it against a 5-minute limit.
     */
    private long photoTimestamp;
    private ImageView photoView;
    /**
     * True once showLocation has run. It gates checkIn and lets later readings worse than 20 m be
     * redisplayed.
     */
    private boolean locationReady = false;
    private Location lastLocation;
    private TextView locationText;
    // UI
    private View contentView;
    private View progressView;
    private View locationProgress;
    private LocationTracker locationTracker;
    /**
     * Runs only the 20 s location timeout. onCreate sets a policy that drops pending delayed tasks
     * at shutdown, so shutting down in onDestroyView discards any waiting timeout.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Pending timeout, or null when none is pending. Both cancelLocationTimeout and the timeout
     * itself clear it.
     */
    private ScheduledFuture<?> timeoutFuture = null;
    /**
     * Set when CheckInTask starts and never reset, so location updates stop replacing lastLocation
     * for the rest of this fragment's life.
     */
    private boolean checkingIn = false;
    /**
     * True while an address lookup is outstanding. Whichever comes first, the lookup callback or
     * the 1.5 s fallback, clears it and writes the text, and the other then does nothing.
     */
    private boolean locationPending = false;
    private AddressLookup addressLookup;
    // Permissions
    private boolean permissionRequested = false;
    private static final int PERMISSION_REQUEST_CAMERA = 101;
    private static final int PERMISSION_REQUEST_LOCATION = 102;
    // Optional argument passed to fragment
    private static final String ARG_CHECK_IN_ID = "ARG_CHECK_IN_ID";
    /**
     * May be null, which selects the unscheduled title in onCreate; the value is passed as-is to
     * the check-in API.
     */
    private String checkInId;
    // Retained fragment holding the captured state across configuration changes
    private CheckInState checkInState;
    private int locationUpdateCount;

    /**
     * Stores the id in the arguments Bundle so that it survives fragment recreation; onCreate
     * reads it back.
     */
    public static DefendantCheckInFragment newInstance(String checkInId) {
        DefendantCheckInFragment fragment = new DefendantCheckInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHECK_IN_ID, checkInId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true when a camera request has just been issued, in which case the caller must not
     * take a photo yet. Returns false when the permission is already held or runtime permissions
     * are not required.
     */
    private boolean ensureCameraPermission() {
        if (PermissionUtils.isRuntimePermissionRequired()) {
            boolean granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                permissionRequested = true;
                PermissionUtils.requestPermission(
                        this,
                        PERMISSION_REQUEST_CAMERA,
                        Manifest.permission.CAMERA,
                        new int[]{AppResources.StringRes.bonds_permission_camera_rational,
                                AppResources.StringRes.bonds_permission_camera_toast});
            }
            return !granted;
        }
        return false;
    }

    /**
     * Replaces any pending timeout with a fresh 20 s one. The job runs on the scheduler thread and
     * hops to the UI thread because showLocation touches views, and it checks getActivity on both
     * threads since the fragment can detach in between. On expiry it shows whatever reading was
     * kept, even one never as good as 20 m, or the failure text if there is none.
     */
    private void scheduleLocationTimeout() {
        cancelLocationTimeout();
        timeoutFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        if (lastLocation != null) {
                            showLocation();
                        } else {
                            showLocationFailed();
                        }
                        // Clears the reference so a later cancelLocationTimeout does not act on a
                        // finished future.
                        timeoutFuture = null;
                    }
                });
            }
        }, 20, TimeUnit.SECONDS);
    }

    private void cancelLocationTimeout() {
        if (timeoutFuture != null) {
            // cancel(false) does not interrupt a running job. A timeout that has already posted to
            // the UI thread still shows its result.
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }

    /**
     * Expects lastLocation to be non-null. Each call starts a reverse-geocode through the lazily
     * created AddressLookup and posts a 1.5 s fallback that prints raw coordinates if no address
     * has arrived. It is called again for every better reading, so several lookups can overlap,
     * and the last writer wins. The Handler binds to the calling thread's looper.
     */
    private void showLocation() {
        if (getActivity() == null) {
            return;
        }
        locationReady = true;
        if (addressLookup == null) {
            addressLookup = new AddressLookup(getActivity(), new AsyncTaskCallback() {
                @Override
                public void asyncTaskFinished(Object result) {
                    // Only a String counts as an address. Any other result leaves locationPending
                    // set, so the fallback fills in the coordinates.
                    if (result != null && result instanceof String) {
                        locationPending = false;
                        locationText.setText((String) result);
                        locationProgress.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        locationPending = true;
        addressLookup.lookup(lastLocation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (locationPending) {
                    locationPending = false;
                    // Latitude comes first, for example "40.5, -75.25".
                    locationText.setText(lastLocation.getLatitude() + ", " + lastLocation.getLongitude());
                    locationProgress.setVisibility(View.INVISIBLE);
                }
            }
        }, 1500);
    }

    /**
     * Leaves locationReady false, so checkIn keeps blocking until a later reading is shown.
     */
    private void showLocationFailed() {
        locationText.setText(AppResources.StringRes.bonds_record_check_in_locating_failed);
        locationProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Same contract as ensureCameraPermission: true means a request is pending.
     */
    private boolean ensureLocationPermission() {
        if (PermissionUtils.isRuntimePermissionRequired()) {
            boolean granted = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                permissionRequested = true;
                PermissionUtils.requestPermission(
                        this,
                        PERMISSION_REQUEST_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        new int[]{AppResources.StringRes.bonds_permission_location_rational,
                                AppResources.StringRes.bonds_permission_location_toast});
            }
            return !granted;
        }
        return false;
    }

    /**
     * Asks the camera app to write the full-size image to photoFile. The result comes back to
     * onActivityResult under request code 1001, where the image is read from the file rather than
     * from the returned Intent. With no camera app the fragment closes, since a check-in needs a
     * photo.
     */
    private void takePhoto() {
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileUtils.toUri(photoFile));
            startActivityForResult(intent, 1001);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), AppResources.StringRes.feature_cant_take_photos, Toast.LENGTH_LONG).show();
            App.closeFragment(this);
        }
    }

    /**
     * Switches between the spinner and the form, so exactly one of them is visible.
     */
    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks run in order: a photo exists, it was decoded within 300,000 ms, a location is shown,
     * and the reading's own time is within 60,000 ms. For example, a photo decoded at 10:00:00 and
     * submitted at 10:05:01 is rejected as too old. If BondsManager then flags the location as
     * unavailable, the dialog's OK or cancel closes the fragment without checking in.
     */
    private void checkIn() {
        if (photoBitmap == null) {
            DialogUtils.showMessage(getActivity(), null, getString(AppResources.StringRes.bonds_record_check_in_no_photo));
            return;
        }
        if (System.currentTimeMillis() - photoTimestamp > 5 * 60 * 1000) {
            DialogUtils.showMessage(getActivity(), null, getString(AppResources.StringRes.bonds_record_check_in_photo_too_old));
            return;
        }
        if (!locationReady) {
            DialogUtils.showMessage(getActivity(), null, getString(AppResources.StringRes.bonds_record_check_in_no_location));
            return;
        }
        // Location.getTime is the time the reading was taken, not when it reached this fragment.
        if (System.currentTimeMillis() - lastLocation.getTime() > 1 * 60 * 1000) {
            DialogUtils.showMessage(getActivity(), null, getString(AppResources.StringRes.bonds_record_check_in_location_too_old));
            return;
        }
        if (BondsManager.isLocationUnavailable(getActivity(), lastLocation)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(AppResources.StringRes.bonds_location_invalid)
                    .setPositiveButton(AppResources.StringRes.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.closeFragment(DefendantCheckInFragment.this);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            App.closeFragment(DefendantCheckInFragment.this);
                        }
                    })
                    .show();
        } else {
            new CheckInTask(this).execute();
        }
    }

    /**
     * Cancels the timeout and stops and releases the tracker. With no tracker running it only
     * cancels, so repeated calls are harmless.
     */
    private void stopLocating(String msg) {
        cancelLocationTimeout();
        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker = null;
        }
    }

    /**
     * Expects location permission to be held. Requests updates every 2 s with no single-update
     * limit, alongside the 20 s timeout. A tracker already running is stopped first.
     */
    private void startLocating() {
        if (getActivity() == null) {
            return;
        }
        // Stops any previous tracker so that two trackers never feed the same callbacks.
        stopLocating("Restarted");
        scheduleLocationTimeout();
        locationText.setText(AppResources.StringRes.bonds_record_check_in_waiting_for_location);
        locationProgress.setVisibility(View.VISIBLE);
        locationTracker = new LocationTracker(getActivity(), new LocationTracker.LocationCallback(false) {
            @Override
            public void onLocationChanged(Location location) {
                super.onLocationChanged(location);
                if (getActivity() == null) {
                    return;
                }
                // Freezes lastLocation during an upload so that the sent location is the one
                // checkIn validated.
                if (checkingIn) {
                    return;
                }
                locationUpdateCount++;
                // Drops readings taken more than 5,000 ms before now, such as a cached last-known
                // position.
                if (System.currentTimeMillis() - location.getTime() > 5 * 1000) {
                    return; // Location is too old
                }
                // Keep the new fix only if it is about as accurate as the previous one
                if (lastLocation == null || location.getAccuracy() <= lastLocation.getAccuracy() + 0.5f) {
                    lastLocation = location;
                    // A reading of 20 m or better is shown and ends the timeout, but the tracker
                    // keeps running, so later similar readings still replace and redisplay it. A
                    // worse reading before locationReady is stored silently for the timeout to
                    // show.
                    if (location.getAccuracy() <= 20) {
                        showLocation();
                        cancelLocationTimeout();
                    } else if (locationReady) {
                        showLocation();
                    }
                }
            }
        });
        locationTracker.setInterval(2000).setSingleUpdate(false).start();
    }

    /**
     * Hands the current capture to the retained CheckInState so that a recreated fragment's
     * onCreate can restore it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        scheduler.shutdown();
        // Hand the captured state to the retained fragment
        checkInState.photo = photoBitmap;
        checkInState.timestamp = photoTimestamp;
        checkInState.locationReady = locationReady;
        checkInState.location = lastLocation;
    }

    /**
     * Wires the photo tap and the check-in button, then redisplays any location and photo restored
     * in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_bonds_defendant_checkin, container, false);
        photoView = view.findViewById(AppResources.IdRes.photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns true a request is pending. After granting, the user taps
                // again, because the camera grant handler only shows a toast.
                if (!ensureCameraPermission()) {
                    takePhoto();
                }
            }
        });
        view.findViewById(AppResources.IdRes.check_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn();
            }
        });
        contentView = view.findViewById(AppResources.IdRes.content);
        progressView = view.findViewById(AppResources.IdRes.progress);
        locationProgress = view.findViewById(AppResources.IdRes.location_progress);
        locationText = view.findViewById(AppResources.IdRes.location);
        if (locationReady) {
            showLocation();
        }
        if (photoBitmap != null) {
            showPhoto();
        }
        if (savedInstanceState != null) {
            permissionRequested = savedInstanceState.getBoolean(KEY_PERMISSION_REQUESTED);
        }
        return view;
    }

    public void showPhoto() {
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setImageBitmap(photoBitmap);
    }

    /**
     * Only a successful camera result is handled. A cancelled capture leaves the current photo and
     * timestamp untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            new PhotoLoadTask().execute();
        }
    }

    /**
     * A denial shows an explanation dialog after 400 ms under the "permissionDialog" tag, which
     * setUserVisibleHint checks before prompting again. A location grant starts locating at once;
     * a camera grant only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                if (!PermissionUtils.isPermissionGranted(permissions, grantResults, android.Manifest.permission.CAMERA)) {
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PermissionUtils.PermissionDialogFragment.newInstance(
                                    false, AppResources.StringRes.bonds_permission_camera_denied)
                                    .show(getActivity().getSupportFragmentManager(), "permissionDialog");
                        }
                    }, 400);
                } else {
                    Toast.makeText(getActivity(), AppResources.StringRes.common_permission_granted, Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_REQUEST_LOCATION:
                if (!PermissionUtils.isPermissionGranted(permissions, grantResults, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PermissionUtils.PermissionDialogFragment.newInstance(
                                    false, AppResources.StringRes.bonds_permission_location_denied)
                                    .show(getActivity().getSupportFragmentManager(), "permissionDialog");
                        }
                    }, 400);
                    locationText.setText(AppResources.StringRes.bonds_permission_location_toast);
                    locationProgress.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), AppResources.StringRes.common_permission_granted, Toast.LENGTH_SHORT).show();
                    startLocating();
                }
                break;
        }
    }

    /**
     * The constant file name means only one capture is ever kept on disk.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        File dir = activity.getExternalFilesDir(null);
        dir.mkdirs();
        photoFile = new File(dir, "checkin.jpg");
    }

    /**
     * Reads the optional check-in id, then finds or adds the retained CheckInState by tag. Finding
     * it means the fragment is being recreated, so the photo, timestamp and location are restored
     * from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        Bundle args = getArguments();
        if (args != null) {
            checkInId = args.getString(ARG_CHECK_IN_ID);
        }
        setTitle(checkInId != null ? AppResources.StringRes.bonds_record_check_in_title : AppResources.StringRes.bonds_record_check_in_title_unscheduled);
        FragmentManager fm = getFragmentManager();
        checkInState = (CheckInState) fm.findFragmentByTag("defendant-checkin-state");
        if (checkInState == null) {
            checkInState = new CheckInState();
            // commit runs asynchronously, but the field already holds the new instance, so
            // onDestroyView can write to it.
            fm.beginTransaction().add(checkInState, "defendant-checkin-state").commit();
        } else {
            photoBitmap = checkInState.photo;
            photoTimestamp = checkInState.timestamp;
            locationReady = checkInState.locationReady;
            lastLocation = checkInState.location;
        }
    }

    /**
     * Starts locating when the fragment becomes visible to the user. It returns early if any
     * permission was already requested, including in a restored instance, or if a denial dialog is
     * showing, so a denied location permission is not re-prompted from here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (PermissionUtils.isRuntimePermissionRequired()) {
                // Do nothing if a permission was already requested or a permission dialog is being displayed
                if (permissionRequested || getActivity().getSupportFragmentManager().findFragmentByTag("permissionDialog") != null) {
                    return;
                }
                if (ensureLocationPermission()) {
                    // The permission is being requested; locating starts once it is granted.
                    locationText.setText(AppResources.StringRes.bonds_permission_location_toast);
                    locationProgress.setVisibility(View.GONE);
                    return;
                }
            }
            startLocating();
        }
    }

    private static final String KEY_PERMISSION_REQUESTED = "KEY_PERMISSION_REQUESTED";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_PERMISSION_REQUESTED, permissionRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocating("onDestroy");
    }

    /**
     * Headless fragment whose retained instance outlives activity recreation, so the Bitmap and
     * Location references pass to the new fragment without serialization. When it is finally
     * destroyed it recycles the bitmap.
     */
    public static class CheckInState extends Fragment {
        // Captured photo and location (expected to be preserved when device orientation changes)
        // Also used to restore some UI state
        /* package */ Bitmap photo;
        /* package */ long timestamp;
        /* package */ boolean locationReady;
        /* package */ Location location;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (photo != null) {
                photo.recycle();
            }
        }
    }

    /**
     * Decodes photoFile off the UI thread and writes photoBitmap and photoTimestamp directly from
     * that thread; onPostExecute then displays the result. Results are null when detached
     * (silent), "ok", or a message that is shown as a toast exactly as returned.
     */
    private class PhotoLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String convertPhoto(Void... params) {
            if (getActivity() == null) {
                return null;
            }
            if (!photoFile.exists()) {
                return "no_photo";
            }
            // The 512x512 bound limits memory use and upload size. rotateFromExif then corrects
            // the orientation recorded by the camera.
            photoBitmap = BitmapUtils.decodeScaled(
                    photoFile.getAbsolutePath(), 512, 512, false);
            if (photoBitmap != null) {
                photoBitmap = BitmapUtils.rotateFromExif(photoFile.getAbsolutePath(), photoBitmap);
            }
            if (photoBitmap != null) {
                // Set only when decoding succeeds, which starts the 5-minute window that checkIn
                // enforces.
                photoTimestamp = System.currentTimeMillis();
            }
            return photoBitmap != null ?  "ok" : "Error converting photo";
        }

        @Override
        protected String doInBackground(Void... param) {
            return convertPhoto(param);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onPhotoLoaded(result);
        }

        protected void onPhotoLoaded(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return;
            }
            if (result != null) {
                if (result.equals("ok")) {
                    showPhoto();
                } else {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * runRequest runs performCheckIn in the background. onPreExecute stops locating and sets
     * checkingIn first, so lastLocation stays the validated reading.
     */
    private class CheckInTask extends ApiRequestTask {
        public CheckInTask(Fragment fragment) {
            super(fragment);
        }

        protected String performCheckIn(String... params) throws HttpResponseException, CaptiraApiException, OsaApiException, IOException, XPathExpressionException, JSONException {
            FragmentActivity parentActivity = DefendantCheckInFragment.this.getActivity();
            if (parentActivity == null) {
                return null;
            }
            // JPEG at quality 90, Base64-encoded with NO_WRAP so the string has no line breaks.
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            byte[] jpegByteArray = jpeg.toByteArray();
            boolean success;
            // Both clients take the same id, location and photo arguments; isOsaMode picks which
            // backend receives them.
            if (BondsManager.isOsaMode(parentActivity)) {
                success = BondsApi.getInstance(parentActivity)
                        .checkIn(checkInId, new BBLocation(lastLocation), Base64.encodeToString(jpegByteArray, Base64.NO_WRAP));
            } else {
                success = CaptiraApiClient.getInstance(parentActivity)
                        .checkIn(checkInId, new BBLocation(lastLocation), Base64.encodeToString(jpegByteArray, Base64.NO_WRAP));
            }
            // After success, a next check-in dated today is cleared and the last-update time is
            // set to epoch 0, so it compares as older than any real update, before the info is
            // saved.
            if (success) {
                CheckIn checkIn= BondsManager.getCaptiraInfo(parentActivity).getNextCheckIn();
                if (checkIn != null) {
                    if (DateUtil.isSameDay(new Date(), checkIn.getDate())) {
                        BondsManager.getCaptiraInfo(parentActivity).setNextCheckIn(null);
                        BondsManager.getCaptiraInfo(parentActivity).setLastUpdate(new Date(0));
                        BondsManager.saveCaptiraInfo(parentActivity);
                    }
                }
            }
            return success ?  "ok" : "fail";
        }

        @Override
        protected void showToast(String msg) {
            DialogUtils.showMessage(DefendantCheckInFragment.this.getActivity(), null, msg);
        }

        @Override
        protected Object runRequest(Object[] params) throws HttpResponseException, CaptiraApiException, IOException, XPathExpressionException, JSONException, OsaApiException {
            return performCheckIn((String[]) params);
        }

        /**
         * "ok" shows a toast and closes the fragment. "fail" restores the form and shows a dialog.
         * null, which comes from a detached activity, only restores the form. checkingIn stays set
         * and locating is not restarted, so a retry reuses the same reading under the 1-minute age
         * check.
         */
        protected void onCheckInResult(String result) {
            super.onPostExecute(result);
            if (DefendantCheckInFragment.this.getActivity() == null) {
                return;
            }
            if (result != null) {
                if (result.equals("ok")) {
                    Toast.makeText(DefendantCheckInFragment.this.getActivity(), AppResources.StringRes.bonds_record_check_in_success, Toast.LENGTH_SHORT).show();
                    App.closeFragment(DefendantCheckInFragment.this);
                } else {
                    showProgress(false);
                    showToast(DefendantCheckInFragment.this.getString(AppResources.StringRes.bonds_record_check_in_failed));
                }
            } else {
                showProgress(false);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onCheckInResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            stopLocating("Started check-in");
            showProgress(true);
            checkingIn = true;
            super.onPreExecute();
        }
    }
}

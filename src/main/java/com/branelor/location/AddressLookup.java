package com.branelor.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.branelor.util.AsyncTaskCallback;

import java.io.IOException;
import java.util.List;

/**
 * Reverse-geocodes a location off the UI thread and hands its address line, or null when there is
 * none, to the callback.
 */
public class AddressLookup {
    private final Geocoder geocoder;
    private final AsyncTaskCallback callback;

    public AddressLookup(Context context, AsyncTaskCallback callback) {
        this.geocoder = new Geocoder(context);
        this.callback = callback;
    }

    public void lookup(final Location location) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String address) {
                callback.asyncTaskFinished(address);
            }
        }.execute();
    }
}

package com.branelor.modules.bonds;

import android.content.Context;
import android.content.SharedPreferences;

import com.branelor.api.ApiClient;
import com.branelor.api.HttpResponseException;
import com.branelor.modules.bonds.model.BBLocation;
import com.branelor.util.DeviceUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bonds endpoints of the OSA API. The login that a registration code gets is kept in
 * settings and sent with later requests.
 */
public class BondsApi {
    private static BondsApi instance;
    private final SharedPreferences settings;

    private BondsApi(Context context) {
        this.settings = context.getApplicationContext().getSharedPreferences("BONDS_API_STATE", Context.MODE_PRIVATE);
    }

    public static BondsApi getInstance(Context context) {
        if (instance == null) {
            instance = new BondsApi(context);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return settings.getString("token", null) != null;
    }

    /**
     * Logs this device in with the registration code and keeps the login.
     */
    public void loginWithCode(String code) throws IOException, JSONException, HttpResponseException, OsaApiException {
        JSONObject body = new JSONObject().put("code", code).put("externalDeviceId", DeviceUtil.getDeviceHash());
        JSONObject login = send("bonds/login", body);
        settings.edit().putString("token", login.getString("token")).apply();
    }

    /**
     * Sends a check-in; a null checkInId is an unscheduled one.
     * @return true when the API accepted it
     */
    public boolean checkIn(String checkInId, BBLocation location, String photo) throws IOException, JSONException, HttpResponseException, OsaApiException {
        JSONObject body = new JSONObject()
                .put("checkInId", checkInId)
                .put("location", location.getLocationString())
                .put("accuracy", location.getAccuracy())
                .put("photo", photo);
        return send("bonds/checkins", body).optBoolean("success");
    }

    /**
     * POSTs the body; an error answer with an "errors" list becomes OsaApiException.
     */
    private JSONObject send(String path, JSONObject body) throws IOException, JSONException, HttpResponseException, OsaApiException {
        try {
            return ApiClient.request("POST", path, body, settings.getString("token", null));
        } catch (HttpResponseException e) {
            JSONObject details;
            try {
                details = new JSONObject(e.getBody());
            } catch (JSONException notJson) {
                throw e;
            }
            if (details.optJSONArray("errors") == null) {
                throw e;
            }
            throw new OsaApiException(details);
        }
    }
}

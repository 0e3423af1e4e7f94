package com.branelor.api;

import android.content.Context;
import android.util.Log;

import com.branelor.util.DeviceUtil;
import com.branelor.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's own OSA API (JSON).
 */
public class ApiClient {
    /**
     * The API's base URL, ending with "/". The osa.baseUrl system property sets another.
     */
    public static String getBaseUrl() {
        return System.getProperty("osa.baseUrl", "https://api.branelor.com/osa/");
    }

    /**
     * Sends a request with an optional JSON body and bearer token.
     * @return the JSON answer, empty when the answer has no body
     * @throws HttpResponseException when the status is not 2xx
     */
    public static JSONObject request(String method, String path, JSONObject body, String token) throws IOException, HttpResponseException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            InputStream stream = success ? connection.getInputStream() : connection.getErrorStream();
            String response = stream == null ? "" : StreamUtil.readString(stream);
            if (!success) {
                throw new HttpResponseException(status, response);
            }
            return response.length() == 0 ? new JSONObject() : new JSONObject(response);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends this device's topic list under the name; an empty list leaves all of its topics.
     * @return true on success
     */
    public static boolean setTopics(Context context, String name, List<String> topics) {
        try {
            request("PUT", "devices/" + DeviceUtil.getDeviceHash() + "/topics/" + name,
                    new JSONObject().put("topics", new JSONArray(topics)), null);
            return true;
        } catch (Exception e) {
            Log.e("ApiClient", "Error setting topics: " + e);
            return false;
        }
    }
}

package com.branelor.modules.bonds;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.branelor.App;
import com.branelor.api.ApiClient;
import com.branelor.modules.bonds.model.AllInfo;
import com.branelor.modules.bonds.model.BBLocation;
import com.branelor.util.ArrayUtil;
import com.branelor.util.ConnectionUtil;
import com.branelor.util.DeviceUtil;
import com.branelor.util.HTTPUtil;
import com.branelor.util.SignatureUtils;
import com.branelor.util.StreamUtil;
import com.branelor.util.XmlUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Client for making requests to Captira API
 */
public class CaptiraApiClient {
    /**
     * Single shared client. Only the first caller's context is used, and later calls to
     * getInstance ignore theirs.
     */
    private static CaptiraApiClient instance;
    private Context context = null;
    private String baseUrl;
    private String registrationId;
    private String deviceId;
    private String accountId;
    private String personId;
    private String personType;

    private CaptiraApiClient(){};

    /**
     * Constructs new API client
     * @param context Current activity
     */
    private CaptiraApiClient(Context context) {
        // Only the application context is kept, so the long-lived singleton never holds on to an
        // activity.
        this.context = context.getApplicationContext();
        // The captira.baseUrl system property points the client at another server.
        this.baseUrl = System.getProperty("captira.baseUrl", "https://api.captira.com/MobileAppServicev2.svc/");
        this.registrationId = null;
        // Restores a saved registration, so isRegistered() stays true across app restarts.
        this.loadSettings();
    }

    /**
     * Gets instance of API client
     * @param context Current activity
     * @return API client
     */
    public static CaptiraApiClient getInstance(Context context) {
        if(CaptiraApiClient.instance == null) {
            CaptiraApiClient.instance = new CaptiraApiClient(context);
        }

        return CaptiraApiClient.instance;
    }

    /**
     * Build request URL with specified parameters
     * @param path Request URL without base URL and parameters
     * @param params Request parameters for GET request
     * @return URL
     */
    private String buildUrl(String path, Map<String, String> params) {
        // baseUrl ends with "/", so path must not start with one.
        String url = this.baseUrl + path;
        String paramString = HTTPUtil.buildQueryString(params);

        // The "?" is added only when the query string is non-empty.
        if(paramString.length() > 0) {
            url += "?" + paramString;
        }


        return url;
    }

    /**
     * Unlike JSONObject.optString, which gives "" for a missing key, this returns the fallback, so
     * absent fields come back as null.
     */
    private String optString(JSONObject jsonObject, String key, String fallback) throws JSONException {
        String result = fallback;
        if(jsonObject.has(key)) {
            result = jsonObject.getString(key);
        }

        return result;
    }

    /**
     * The body is encoded with the platform default charset. A failing close is ignored because
     * the body has already been flushed.
     */
    private void writeBody(HttpURLConnection connection, String body) throws IOException {
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new BufferedOutputStream(connection.getOutputStream()));
            outputStreamWriter.write(body);
            outputStreamWriter.flush();
        } finally {
            if(outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch(Exception e) {
                    // no need to do anything
                }
            }
        }
    }

    /**
     * Signs only when registered, so RegisterDevice without a prior registration goes out
     * unsigned. Each non-empty value is followed by its length, in map insertion order, and key
     * names are not included. For example, RegKey "abc" then DeviceHash "x1" sign "abc3x12". The
     * photo never counts toward the hash.
     */
    private void signParams(Map<String, String> params) {
        if(this.registrationId == null) {
            return;
        }

        String paramString = "";

        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String value = entry.getValue();
            if(value == null || value.length() == 0 || entry.getKey().equals("Base64CheckInPhoto")) {
                continue;
            }

            paramString += value + value.length();
        }

        try {
            // RequestHash is added after the string is built, so it is never part of its own
            // input. If signing fails, the error is logged and the request is sent without a hash.
            params.put("RequestHash", SignatureUtils.sign(paramString, this.registrationId));
        } catch(SignatureException e) {
            Log.e("CaptiraApi", "Error signing parameters: " + e.getMessage());
        }
        // Move the photo to the end of the parameters
        String imageTmp = params.get("Base64CheckInPhoto");
        // Removing and re-putting an entry moves it to the end of a LinkedHashMap. A plain put
        // would keep its old position.
        if(imageTmp != null) {
            params.remove("Base64CheckInPhoto");
            params.put("Base64CheckInPhoto", imageTmp);
        }
    }

    /**
     * 2xx and 3xx count as success. Anything below 200 or from 400 up is read from the error
     * stream.
     */
    private boolean isErrorStatus(int statusCode) {
        return statusCode < 200 || statusCode >= 400;
    }

    /**
     * Build XML body of the request
     * @param rootTagName Name of root tag in the XML
     * @param params Request parameters
     * @return XML body
     * @throws CaptiraApiException If the body cannot be generated
     */
    private String buildXmlBody(String rootTagName, Map<String, String> params) throws CaptiraApiException {
        // The root element is named after the request path and each entry becomes a child element
        // in map order. Any failure surfaces as a CaptiraApiException with status 500.
        String body = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element rootElement = doc.createElement(rootTagName);
            // Set as a plain attribute so the output carries the default namespace declaration.
            rootElement.setAttribute("xmlns", "http://tempuri.org/");
            doc.appendChild(rootElement);
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                Element element = doc.createElement(entry.getKey());
                element.appendChild(doc.createTextNode(entry.getValue()));
                rootElement.appendChild(element);
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            body = writer.toString();
        } catch (Exception e) {
            fail("Error generating request body: " + e.getMessage());
        }

        return body;
    }

    /**
     * A null or empty setting leaves every field null, which means unregistered. Invalid JSON is
     * logged and the fields stay as they were.
     */
    private void restoreState(String settings) {
        if(settings == null || settings.length() == 0) {
            return;
        }

        try {
            JSONObject json = new JSONObject(settings);
            this.registrationId = this.optString(json, "mRegistrationId", null);
            this.deviceId = this.optString(json, "mDeviceId", null);
            this.accountId = this.optString(json, "mAccountId", null);
            this.personId = this.optString(json, "mPersonId", null);
            this.personType = this.optString(json, "mPersonType", null);

        }  catch (JSONException e) {
            Log.e("CaptiraApi", "Error parsing JSON: " + e);
        }
    }

    /**
     * Always throws, so code after a call is never reached. The 500 and "internalServerError" mark
     * local failures, not server replies.
     */
    private static void fail(String message) throws CaptiraApiException {
        throw new CaptiraApiException(message, 500, "internalServerError");
    }

    private void loadSettings() {
        // Loading and saving must use the same file and key.
        SharedPreferences sharedPref = this.context.getSharedPreferences("CAPTIRA_API_STATE", Context.MODE_PRIVATE);
        String settings = sharedPref.getString("settings", "");
        this.restoreState(settings);
    }

    private void saveSettings() {
        SharedPreferences sharedPref = this.context.getSharedPreferences("CAPTIRA_API_STATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("settings", this.settingsToJson());
        // apply() writes in the background. The in-memory fields are already current.
        editor.apply();
    }

    private String settingsToJson() {
        JSONObject json = new JSONObject();

        try {
            // Putting null removes the key, so null fields are left out and restoreState reads
            // them back as null.
            json.put("mRegistrationId", this.registrationId);
            json.put("mDeviceId", this.deviceId);
            json.put("mAccountId", this.accountId);
            json.put("mPersonId", this.personId);
            json.put("mPersonType", this.personType);
        } catch(JSONException e) {
            Log.e("CaptiraApi", "Error converting to JSON: " + e);
        }

        return json.toString();
    }

    private void clearRegistration() {
        this.registrationId = null;
        this.deviceId = null;
        this.accountId = null;
        this.personId = null;
        this.personType = null;
        this.saveSettings();
    }

    /**
     * Register current device for instant location notifications from Captira
     * @throws CaptiraApiException
     */
    private void registerGcmTopic() throws CaptiraApiException {
        // The topic list holds only the registration id. Unregistering sends an empty list for the
        // same topic name.
        List<String> topics = ArrayUtil.toList(this.registrationId);
        boolean success = ApiClient.setTopics(this.context, "OSABB.instantLocation", topics);

        if(!success) {
            CaptiraApiClient.fail("Failed to register device for GCM topic");
        }
    }

    private void unregisterGcmTopic() throws CaptiraApiException {
        boolean success = ApiClient.setTopics(this.context, "OSABB.instantLocation", new ArrayList<String>());

        if(!success) {
            CaptiraApiClient.fail("Failed to unregister device from GCM topic");
        }
    }

    /**
     * Register device on Captira server
     * @param regKey Registration Key
     * @return XML response
     * @throws CaptiraApiException
     * @throws IOException
     * @throws XPathExpressionException
     */
    public Document registerDevice(String regKey) throws CaptiraApiException, IOException, XPathExpressionException {
        // Insertion order fixes the order of the signed string.
        final Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("RegKey", regKey);
        params.put("DeviceHash", DeviceUtil.getDeviceHash());
        params.put("AppId", App.appIdPrefix + "." + App.appIdMiddle + "." + App.appIdSuffix);
        params.put("MakeAndModel", ConnectionUtil.getMakeAndModel());
        // Signed only if an earlier registration is still held.
        Document doc = this.sendRequest(
                "GET",
                "RegisterDevice",
                params,
                null
        );

        this.registrationId = XmlUtils.evaluateString(doc, "/RegistrationInfo/@RegistrationId", null);
        this.deviceId = XmlUtils.evaluateString(doc, "/RegistrationInfo/@DeviceId", null);
        this.accountId = XmlUtils.evaluateString(doc, "/RegistrationInfo/@AccountId", null);
        this.personId = XmlUtils.evaluateString(doc, "/RegistrationInfo/@PersonId", null);
        this.personType = XmlUtils.evaluateString(doc, "/RegistrationInfo/@PersonType", null);

        // All five attributes are required. If any is missing, the stored registration is wiped
        // and persisted before throwing.
        if(
                registrationId == null ||
                    deviceId == null ||
                        accountId == null ||
                            personId == null ||
                                personType == null
            ) {
            this.clearRegistration();
            CaptiraApiClient.fail("Invalid response received from server");
        }
        // If topic registration throws, the new fields stay in memory but are not saved, so a
        // restart reverts to the saved state.
        this.registerGcmTopic();
        this.saveSettings();

        return doc;
    }

    /**
     * Make request to API
     * @param method Request method
     * @param path URL path without base URL and GET parameters
     * @param params Request parameters for GET requests
     * @param bodyParams Request parameters for XML body in POST requests
     * @return XML response
     * @throws CaptiraApiException
     * @throws IOException
     */
    public Document sendRequest(String method, String path, Map<String, String> params, Map<String, String> bodyParams) throws CaptiraApiException, IOException {
        // GET signs the query parameters, other methods sign the body parameters. Once registered,
        // the map being signed must not be null.
        if(method.equals("GET")) {
            this.signParams(params);
        } else {
            this.signParams(bodyParams);
        }

        URL requestUrl = new URL(this.buildUrl(path, params));
        HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        try {
            // 30 seconds each for connecting and for reading.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            if(method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setDoOutput(true);
            }
            if(method.equals("PATCH")) { // HttpURLConnection doesn't support PATCH method
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod(method);
            }

            connection.setDoInput(true);
            connection.connect();

            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                // The body must be written before getResponseCode(), which completes the request.
                // For example, path "CheckIn" gives the root tag <CheckIn>.
                this.writeBody(connection, this.buildXmlBody(path, bodyParams));
            }

            InputStream stream;
            if (this.isErrorStatus(connection.getResponseCode())) {
                // getErrorStream() may return null, which the check below turns into an
                // IOException.
                stream = connection.getErrorStream();
            } else {
                stream = connection.getInputStream();
            }

            if (stream == null) {
                throw new IOException("CaptiraApi: Error parsing server response: stream is null");
            }

            String response = StreamUtil.readString(stream);

            // Registration key "demo" gets a fixed sample registration
            if(path.equals("RegisterDevice") && params.get("RegKey").equalsIgnoreCase("demo")) {
                response = "<RegistrationInfo RegistrationId=\"00000000-0000-0000-0000-000000000000\" DeviceId=\"1758\" AccountId=\"1810\" PersonId=\"2\" PersonType=\"Defendant\" AllowCheckIn=\"1\" RequireCheckInPic=\"1\" LocationFrequency=\"4\" ShowCourtDates=\"1\"/>";
            }
            // An error status throws even when the server sent a body.
            if (response == null || response.length() == 0 || this.isErrorStatus(connection.getResponseCode())) {
                throw new CaptiraApiException("Unknown error occured: " + connection.getResponseCode() + " - " + connection.getResponseMessage(), connection.getResponseCode(), "unkownError");
            }

            // Parser failures become CaptiraApiException with status 500.
            try {
                return XmlUtils.parse(response);
            } catch (ParserConfigurationException e) {
                CaptiraApiClient.fail("Error parsing server response: " + e.getMessage());
            } catch (SAXException e) {
                CaptiraApiClient.fail("Error parsing server response: " + e.getMessage());
            }
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect();
        }

        // Not reached, because every path above either returns or throws.
        return null;
    }

    /**
     * Indicates whether current device is registered for Captira notifications
     * @return TRUE - Current device is registered, FALSE - current devices is not registered
     */
    public boolean isRegistered() {
        // Registered means a registration id is held, whether it came from the server or from
        // saved settings.
        return this.registrationId != null;
    }

    /**
     * Sends request to Captira API to do instant location check in
     * @param scheduledCheckInId Optional ID of scheduled location check in
     * @param location Current location
     * @param photo Base64 encoded photo to verify instant location check in
     * @return TRUE - location check in was sent successfully, FALSE - location check in wasn't sent
     * @throws CaptiraApiException
     * @throws IOException
     * @throws XPathExpressionException
     */
    public boolean checkIn(
            String scheduledCheckInId,
            BBLocation location,
            String photo
    ) throws CaptiraApiException, IOException, XPathExpressionException {
        // Insertion order fixes the signed string. The photo is left out of the hash and ends up
        // after RequestHash in the body.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("RegistrationId", this.registrationId);
        params.put("DeviceHash", DeviceUtil.getDeviceHash());
        params.put("AccountId", this.accountId);
        params.put("PersonId", this.personId);
        params.put("PersonType", this.personType);
        params.put("Location", location.getLocationString());
        params.put("LocationAccuracy", String.valueOf(location.getAccuracy()));
        // When no id is given, the element is omitted from both the body and the hash.
        if(scheduledCheckInId != null) {
            params.put("ScheduledCheckinId", scheduledCheckInId);
        }
        params.put("DeviceId", this.deviceId);
        params.put("Base64CheckInPhoto", photo);

        Document checkInDoc = this.sendRequest(
                "POST",
                "CheckIn",
                null,
                params
        );

        return XmlUtils.evaluateBoolean(
                checkInDoc,
                "/CheckInResponse/CheckInResult/CheckInResponse/@Success",
                false
        );
    }

    /**
     * Store set of locations
     * @param locations Locations to be stored
     * @return TRUE - locations were stored successfully, FALSE - locations weren't stored
     * @throws CaptiraApiException
     * @throws IOException
     * @throws XPathExpressionException
     */
    public boolean storeLocations(List<BBLocation> locations) throws CaptiraApiException, IOException, XPathExpressionException {
        // locations must not be empty, because Instant is read from the first element only.
        String locationsXml = null;

        try {
            Document locationsDoc = XmlUtils.newDocument();
            Element locationsElement = locationsDoc.createElement("Locations");
            locationsDoc.appendChild(locationsElement);
            for(BBLocation location : locations) {
                locationsElement.appendChild(location.toXmlElement(locationsDoc));
            }
            locationsXml = XmlUtils.toXmlString(locationsDoc);
        } catch (ParserConfigurationException e) {
            CaptiraApiClient.fail("Error generating locations XML:" + e.getMessage());
        } catch (TransformerException e) {
            CaptiraApiClient.fail("Error generating locations XML:" + e.getMessage());
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("RegistrationId", this.registrationId);
        params.put("DeviceHash", DeviceUtil.getDeviceHash());
        params.put("AccountId", this.accountId);
        params.put("PersonId", this.personId);
        params.put("PersonType", this.personType);
        params.put("Locations", locationsXml);
        // Throws IndexOutOfBoundsException on an empty list. Only the first location's flag is
        // sent for the whole batch.
        params.put("Instant", String.valueOf(locations.get(0).getInstant()));
        params.put("DeviceId", this.deviceId);

        Document checkInDoc = this.sendRequest(
                "POST",
                "StoreLocations",
                null,
                params
        );

        return XmlUtils.evaluateBoolean(
                checkInDoc,
                "/StoreLocationsResponse/StoreLocationsResult/StoreLocationsResponse/@Success",
                false
        );
    }

    /**
     * Unregisters the device from instant location notifications and clears the stored registration
     * @throws CaptiraApiException
     */
    public void unregister() throws CaptiraApiException {
        // The topic is removed first. If that fails, the stored registration is kept.
        this.unregisterGcmTopic();
        this.clearRegistration();
    }

    /**
     * Gets all Captira assigned location checkins and other info for current device
     * @return XML response
     * @throws CaptiraApiException
     * @throws IOException
     */
    public Document getAllInfo() throws CaptiraApiException, IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("RegistrationId", this.registrationId);
        params.put("DeviceHash", DeviceUtil.getDeviceHash());
        params.put("AccountId", this.accountId);
        params.put("PersonId", this.personId);
        params.put("PersonType", this.personType);

        return this.sendRequest(
                "GET",
                "GetAllInfo",
                params,
                null
        );
    }

    /**
     * Gets all Captira assigned location checkins and other info for current device
     * Wrapper for {@link #getAllInfo()}
     * @return All info
     * @throws CaptiraApiException
     * @throws IOException
     * @throws XPathExpressionException
     */
    public AllInfo getInfo() throws CaptiraApiException, IOException, XPathExpressionException {
        return AllInfo.fromDocument(this.getAllInfo());
    }
}

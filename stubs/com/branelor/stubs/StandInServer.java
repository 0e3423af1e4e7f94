/*
 * Stand-in for the two servers this module talks to, which can't be had here: the Captira mobile
 * app service (XML, under /captira/) and the app's own OSA API (JSON, under /osa/). One small
 * HTTP server on loopback, written from the clients' calls, with its state in memory and the
 * Captira registration keys, OSA registration codes and scheduled check-ins given at its start.
 * What it receives is kept in its public lists and printed, so that a run can read it back.
 */
package com.branelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer {
    private final HttpServer server;
    private final List<String> registrationKeys;
    private final List<String> osaCodes;
    private final List<String> scheduledCheckIns;
    /** Captira registrations by RegistrationId: the RegisterDevice parameters and the ids issued. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    /** Captira CheckIn and StoreLocations bodies, OSA check-ins, as received (the photo too). */
    public final List<Map<String, String>> checkIns = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> storedLocations = new CopyOnWriteArrayList<>();
    public final List<JSONObject> osaCheckIns = new CopyOnWriteArrayList<>();
    /** OSA topic lists by "device/name". */
    public final Map<String, List<String>> topics = new ConcurrentHashMap<>();
    private final Map<String, String> osaCodeDevices = new ConcurrentHashMap<>();
    private final Map<String, String> osaLogins = new ConcurrentHashMap<>();
    private int lastId = 1000;

    /**
     * @param scheduledCheckIns "id@yyyy-MM-ddTHH:mm:ss" (device time), answered to every registration
     */
    public StandInServer(int port, List<String> registrationKeys, List<String> osaCodes, List<String> scheduledCheckIns) throws IOException {
        this.registrationKeys = registrationKeys;
        this.osaCodes = osaCodes;
        this.scheduledCheckIns = scheduledCheckIns;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String[] statusAndBody;
            try {
                statusAndBody = exchange.getRequestURI().getPath().startsWith("/captira/") ? captira(exchange) : osa(exchange);
            } catch (Exception e) {
                statusAndBody = new String[]{"500", "Stand-in failed: " + e};
            }
            answer(exchange, statusAndBody);
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String[] captira(HttpExchange exchange) throws Exception {
        String operation = exchange.getRequestURI().getPath().substring("/captira/".length());
        Map<String, String> params = exchange.getRequestMethod().equals("GET")
                ? queryParams(exchange.getRequestURI().getRawQuery()) : xmlParams(exchange.getRequestBody());
        switch (operation) {
            case "RegisterDevice":
                if (!registrationKeys.contains(params.get("RegKey"))) {
                    return new String[]{"200", "<RegistrationInfo/>"};
                }
                String registrationId = UUID.randomUUID().toString();
                params.put("DeviceId", String.valueOf(nextId()));
                params.put("AccountId", "1");
                params.put("PersonId", String.valueOf(nextId()));
                params.put("PersonType", "Defendant");
                registrations.put(registrationId, params);
                log("Captira RegisterDevice", registrationId + " " + params);
                return new String[]{"200", "<RegistrationInfo RegistrationId=\"" + registrationId + "\" DeviceId=\"" + params.get("DeviceId")
                        + "\" AccountId=\"1\" PersonId=\"" + params.get("PersonId") + "\" PersonType=\"Defendant\"/>"};
            case "CheckIn":
            case "StoreLocations":
                boolean signed = isSigned(params);
                if (signed) {
                    (operation.equals("CheckIn") ? checkIns : storedLocations).add(params);
                    log("Captira " + operation, params.get("RegistrationId") + " " + (operation.equals("CheckIn")
                            ? params.get("Location") + " scheduled " + params.get("ScheduledCheckinId") : params.get("Locations")));
                }
                String success = signed ? "1" : "0";
                return new String[]{"200", "<" + operation + "Response><" + operation + "Result><" + operation + "Response Success=\""
                        + success + "\"/></" + operation + "Result></" + operation + "Response>"};
            case "GetAllInfo":
                if (!isSigned(params)) {
                    return new String[]{"403", "<Error Message=\"Unknown registration or bad RequestHash\"/>"};
                }
                StringBuilder info = new StringBuilder("<AllInfo><CheckIns>");
                for (String checkIn : scheduledCheckIns) {
                    String[] idAndDate = checkIn.split("@");
                    info.append("<CheckIn Id=\"").append(idAndDate[0]).append("\" Date=\"").append(idAndDate[1]).append("\"/>");
                }
                return new String[]{"200", info.append("</CheckIns></AllInfo>").toString()};
            default:
                return new String[]{"404", "<Error Message=\"No such operation\"/>"};
        }
    }

    /**
     * The request names a known registration of this device, and its RequestHash is the
     * HMAC-SHA1, keyed with the registration id, of each other non-empty value but the photo
     * followed by its length, in the order sent.
     */
    private boolean isSigned(Map<String, String> params) {
        Map<String, String> registration = registrations.get(String.valueOf(params.get("RegistrationId")));
        if (registration == null || !registration.get("DeviceHash").equals(params.get("DeviceHash"))) {
            return false;
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("RequestHash") && !key.equals("Base64CheckInPhoto") && !entry.getValue().isEmpty()) {
                data.append(entry.getValue()).append(entry.getValue().length());
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(params.get("RegistrationId").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String hash = Base64.getEncoder().encodeToString(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
            return hash.equals(params.get("RequestHash"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String[] osa(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/osa/".length());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
        if (path.startsWith("devices/") && exchange.getRequestMethod().equals("PUT")) {
            // devices/{device}/topics/{name}
            String[] parts = path.split("/");
            JSONArray list = body.getJSONArray("topics");
            String[] names = new String[list.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = list.getString(i);
            }
            topics.put(parts[1] + "/" + parts[3], Arrays.asList(names));
            log("OSA topics", parts[3] + " = " + Arrays.toString(names));
            return new String[]{"200", "{}"};
        }
        if (path.equals("bonds/login")) {
            String code = body.optString("code");
            String device = body.optString("externalDeviceId");
            if (!osaCodes.contains(code)) {
                return osaError(400, "invalidRegistrationCode", "Unknown registration code");
            }
            if (!osaCodeDevices.computeIfAbsent(code, c -> device).equals(device)) {
                return osaError(400, "invalidExternalDeviceId", "The code is in use on another device");
            }
            String token = UUID.randomUUID().toString();
            osaLogins.put(token, code);
            log("OSA login", code + " from " + device);
            return new String[]{"200", new JSONObject().put("token", token).toString()};
        }
        if (path.equals("bonds/checkins")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String code = osaLogins.get(authorization.replace("Bearer ", ""));
            if (code == null) {
                return osaError(401, "unauthorized", "Not logged in");
            }
            osaCheckIns.add(body.put("code", code));
            log("OSA check-in", code + " " + body.optString("location") + " scheduled " + body.optString("checkInId", "-"));
            return new String[]{"200", new JSONObject().put("success", true).toString()};
        }
        return osaError(404, "notFound", "No such endpoint: " + path);
    }

    private static String[] osaError(int status, String reason, String message) throws Exception {
        JSONObject error = new JSONObject().put("reason", reason).put("message", message);
        return new String[]{String.valueOf(status), new JSONObject().put("errors", new JSONArray().put(error)).toString()};
    }

    private synchronized int nextId() {
        return ++lastId;
    }

    private static void log(String what, String detail) {
        System.out.println("[stand-in] " + what + ": " + detail);
    }

    private static Map<String, String> queryParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** The root element's children, in order, as name and text. */
    private static Map<String, String> xmlParams(InputStream body) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body).getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                params.put(child.getNodeName(), child.getTextContent());
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String[] statusAndBody) throws IOException {
        byte[] bytes = statusAndBody[1].getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(statusAndBody[0]), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

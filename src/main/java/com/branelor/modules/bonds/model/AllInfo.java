package com.branelor.modules.bonds.model;

import android.util.Log;

import com.branelor.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What Captira's GetAllInfo tells of this device that the module keeps: the next scheduled
 * check-in still to come, and when the info was fetched.
 */
public class AllInfo {
    private CheckIn nextCheckIn;
    private Date lastUpdate = new Date(0);

    /**
     * Reads the GetAllInfo answer: {@code <AllInfo><CheckIns><CheckIn Id="..." Date="yyyy-MM-ddTHH:mm:ss"/>...}
     * in device time. The next check-in is the earliest one that falls on today or later.
     */
    public static AllInfo fromDocument(Document doc) {
        AllInfo info = new AllInfo();
        info.lastUpdate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        NodeList checkIns = doc.getElementsByTagName("CheckIn");
        for (int i = 0; i < checkIns.getLength(); i++) {
            Element element = (Element) checkIns.item(i);
            Date date;
            try {
                date = format.parse(element.getAttribute("Date"));
            } catch (ParseException e) {
                Log.e("AllInfo", "Skipping check-in with a bad date: " + element.getAttribute("Date"));
                continue;
            }
            boolean toCome = date.after(info.lastUpdate) || DateUtil.isSameDay(date, info.lastUpdate);
            if (toCome && (info.nextCheckIn == null || date.before(info.nextCheckIn.getDate()))) {
                info.nextCheckIn = new CheckIn(element.getAttribute("Id"), date);
            }
        }
        return info;
    }

    /**
     * The info saved by toJson; empty for null or unreadable settings.
     */
    public static AllInfo fromJson(String json) {
        AllInfo info = new AllInfo();
        if (json == null) {
            return info;
        }
        try {
            JSONObject object = new JSONObject(json);
            info.lastUpdate = new Date(object.getLong("lastUpdate"));
            JSONObject next = object.optJSONObject("nextCheckIn");
            if (next != null) {
                info.nextCheckIn = new CheckIn(next.getString("id"), new Date(next.getLong("date")));
            }
        } catch (JSONException e) {
            Log.e("AllInfo", "Error parsing JSON: " + e);
        }
        return info;
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("lastUpdate", lastUpdate.getTime());
            if (nextCheckIn != null) {
                object.put("nextCheckIn", new JSONObject().put("id", nextCheckIn.getId()).put("date", nextCheckIn.getDate().getTime()));
            }
        } catch (JSONException e) {
            Log.e("AllInfo", "Error converting to JSON: " + e);
        }
        return object.toString();
    }

    public CheckIn getNextCheckIn() {
        return nextCheckIn;
    }

    public void setNextCheckIn(CheckIn nextCheckIn) {
        this.nextCheckIn = nextCheckIn;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}

package com.branelor.modules.bonds.model;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A location fix as Captira and the OSA API take it.
 */
public class BBLocation {
    private final Location location;
    // True for a fix sent in answer to an instant location request
    private boolean instant;

    public BBLocation(Location location) {
        this.location = location;
    }

    /**
     * "latitude,longitude"
     */
    public String getLocationString() {
        return location.getLatitude() + "," + location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public boolean getInstant() {
        return instant;
    }

    /**
     * One Location element with the fix's values as attributes, its time in UTC ISO 8601.
     */
    public Element toXmlElement(Document doc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Element element = doc.createElement("Location");
        element.setAttribute("Latitude", String.valueOf(location.getLatitude()));
        element.setAttribute("Longitude", String.valueOf(location.getLongitude()));
        element.setAttribute("Accuracy", String.valueOf(location.getAccuracy()));
        element.setAttribute("Time", format.format(new Date(location.getTime())));
        return element;
    }
}

package com.branelor.modules.bonds.model;

import java.util.Date;

/**
 * A check-in that Captira scheduled.
 */
public class CheckIn {
    private final String id;
    private final Date date;

    public CheckIn(String id, Date date) {
        this.id = id;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }
}

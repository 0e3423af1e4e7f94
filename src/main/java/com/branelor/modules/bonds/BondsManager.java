package com.branelor.modules.bonds;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.branelor.modules.bonds.model.AllInfo;

/**
 * The bonds module's saved settings: the mode (Captira or OSA) and the info Captira last gave.
 */
public class BondsManager {
    private static AllInfo captiraInfo;

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("BONDS_MODULE", Context.MODE_PRIVATE);
    }

    /**
     * Whether the module talks to the OSA API rather than Captira (the default).
     */
    public static boolean isOsaMode(Context context) {
        return getSettings(context).getBoolean("osaMode", false);
    }

    /**
     * The one cached info, loaded from settings on first use. Changes to it are kept by
     * saveCaptiraInfo.
     */
    public static AllInfo getCaptiraInfo(Context context) {
        if (captiraInfo == null) {
            captiraInfo = AllInfo.fromJson(getSettings(context).getString("captiraInfo", null));
        }
        return captiraInfo;
    }

    public static void setCaptiraInfo(Context context, AllInfo info) {
        captiraInfo = info;
        saveCaptiraInfo(context);
    }

    public static void saveCaptiraInfo(Context context) {
        getSettings(context).edit().putString("captiraInfo", getCaptiraInfo(context).toJson()).apply();
    }

    /**
     * True when the fix can't be used for a check-in: there is none, or it comes from a mock
     * provider.
     */
    public static boolean isLocationUnavailable(Context context, Location location) {
        return location == null || location.isFromMockProvider();
    }
}

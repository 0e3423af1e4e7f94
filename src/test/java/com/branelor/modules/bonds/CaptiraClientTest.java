/*
 * Exercises CaptiraApiClient against the StandInServer: fetching info, storing locations,
 * unregistering, and the heartbeat driven by an alarm. Each test registers with the known key
 * first. Checks that must survive a restart run after AppHost.newProcess, so they read saved
 * state.
 */
package com.branelor.modules.bonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.location.LocationManager;

import com.branelor.R;
import com.branelor.modules.bonds.background.BBAlarmReceiver;
import com.branelor.modules.bonds.model.BBLocation;
import com.branelor.stubs.AppHost;
import com.branelor.util.DeviceUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** The Captira client's calls that the screens don't make, and the heartbeat. */
public class CaptiraClientTest extends BondsTestCase {
    /**
     * Formatted once, when the class loads, with Locale.US so the digits match the yyyy-MM-dd form
     * of the entries below.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Override
    protected List<String> scheduledCheckIns() {
        // The today entry sits at one second past midnight, already behind the clock unless the
        // run falls in that second. The test below still expects it as next, over the later entry,
        // and the past entry is never chosen.
        return Arrays.asList("PAST@2020-01-02T09:00:00", "LATER@2099-01-02T09:00:00", "TODAY@" + TODAY + "T00:00:01");
    }

    @Test
    public void getInfoHoldsTheNextCheckInStillToCome() throws Exception {
        CaptiraApiClient client = CaptiraApiClient.getInstance(app);
        client.registerDevice("CAPTIRA-KEY");
        assertEquals("TODAY", client.getInfo().getNextCheckIn().getId());
    }

    @Test
    public void storeLocationsSendsEveryLocationSigned() throws Exception {
        CaptiraApiClient client = CaptiraApiClient.getInstance(app);
        client.registerDevice("CAPTIRA-KEY");
        // Two fixes go in one call; the pattern below requires both as self-closing Location
        // elements, in the order given.
        assertTrue(client.storeLocations(Arrays.asList(new BBLocation(AppHost.gpsFix(47.61, -122.33, 10)), new BBLocation(AppHost.gpsFix(47.62, -122.33, 10)))));

        Map<String, String> received = server.storedLocations.get(0);
        assertTrue(received.get("Locations").matches("<Locations><Location [^>]*Latitude=\"47.61\"[^>]*/><Location [^>]*Latitude=\"47.62\"[^>]*/></Locations>"));
        // A batch store is sent as not instant.
        assertEquals("false", received.get("Instant"));
    }

    @Test
    public void unregisterClearsTheTopicAndTheRegistrationUnlessTheTopicCallFails() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        String osaUrl = System.getProperty("osa.baseUrl");
        // Pointing osa.baseUrl at a path the server does not serve makes the topic call inside
        // unregister fail.
        System.setProperty("osa.baseUrl", server.getUrl() + "missing/");
        try {
            CaptiraApiClient.getInstance(app).unregister();
            fail();
        } catch (CaptiraApiException expected) {
            // A new process reloads from storage, so isRegistered shows that the failed unregister
            // left the saved registration in place.
            AppHost.newProcess();
            assertTrue(CaptiraApiClient.getInstance(app).isRegistered());
        }

        System.setProperty("osa.baseUrl", osaUrl);
        CaptiraApiClient.getInstance(app).unregister();
        // After a successful unregister, the server's topic list for this device is empty.
        assertEquals(Arrays.asList(), server.topics.get(DeviceUtil.getDeviceHash() + "/OSABB.instantLocation"));
        AppHost.newProcess();
        assertFalse(CaptiraApiClient.getInstance(app).isRegistered());
    }

    @Test
    public void heartbeatRefreshesTheInfoAndSendsTheLastLocation() throws Exception {
        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        BBAlarmReceiver.scheduleHeartbeat(app);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, AppHost.gpsFix(47.61, -122.33, 10));

        // The scheduled alarm's PendingIntent is fired by hand, then idle lets the receiver's work
        // finish before the server is checked.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();

        assertTrue(server.storedLocations.get(0).get("Locations").contains("Latitude=\"47.61\""));
        AppHost.newProcess();
        // The scheduled check-in title after a restart shows that the heartbeat saved refreshed
        // info that holds a next check-in.
        assertEquals(app.getString(R.string.bonds_record_check_in_title), launch().getTitle());
    }
}

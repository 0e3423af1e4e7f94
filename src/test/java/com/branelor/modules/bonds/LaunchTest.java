/*
 * Checks which screen BondsActivity opens from saved state: registration when nothing is saved,
 * the unscheduled check-in once registered, and the scheduled one with its id once a next check-in
 * is saved. Each stage after the first restarts the process, so launch reads only what is stored.
 */
package com.branelor.modules.bonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;

import com.branelor.R;
import com.branelor.modules.bonds.model.CheckIn;
import com.branelor.stubs.AppHost;

import java.util.Date;

import org.junit.Test;

/** The launcher picks the screen from what is saved. */
public class LaunchTest extends BondsTestCase {
    @Test
    public void launchShowsRegistrationUntilRegisteredThenTheCheckInForToday() throws Exception {
        BondsActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.registration_code));
        assertNotNull(activity.findViewById(R.id.register));

        CaptiraApiClient.getInstance(app).registerDevice("CAPTIRA-KEY");
        AppHost.newProcess();
        activity = launch();
        assertEquals(app.getString(R.string.bonds_record_check_in_title_unscheduled), activity.getTitle());
        assertNotNull(activity.findViewById(R.id.photo));
        assertNotNull(activity.findViewById(R.id.location));
        assertNull(checkInId(activity));

        // The change must be saved to survive newProcess; setting it alone is not enough here.
        BondsManager.getCaptiraInfo(app).setNextCheckIn(new CheckIn("CI-7", new Date()));
        BondsManager.saveCaptiraInfo(app);
        AppHost.newProcess();
        activity = launch();
        assertEquals(app.getString(R.string.bonds_record_check_in_title), activity.getTitle());
        assertEquals("CI-7", checkInId(activity));
    }

    private static String checkInId(BondsActivity activity) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The id comes from the fragment's arguments under ARG_CHECK_IN_ID; null means an
        // unscheduled check-in.
        return screen.getArguments().getString("ARG_CHECK_IN_ID");
    }
}

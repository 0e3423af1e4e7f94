/*
 * Fills in the registration code and registers, by the button or by the IME done action, then
 * checks the outcome. Success leaves the check-in screen and a scheduled alarm; a failure leaves a
 * toast and the form enabled again. Tests cover CaptiraApiClient and, with osaMode set in the
 * BONDS_MODULE preferences, BondsApi.
 */
package com.branelor.modules.bonds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.branelor.R;
import com.branelor.api.ApiClient;
import com.branelor.stubs.AppHost;
import com.branelor.util.DeviceUtil;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registering the device on the registration screen, with Captira and with OSA. */
public class RegisterTest extends BondsTestCase {
    private BondsActivity activity;

    private void register(String code) {
        ((EditText) activity.findViewById(R.id.registration_code)).setText(code);
        activity.findViewById(R.id.register).performClick();
        // idle lets the background registration finish and its result reach the screen.
        idle();
    }

    private void assertFormBackWith(String message) {
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // An enabled register button and no check_in view mean the form is back for another try.
        assertTrue(activity.findViewById(R.id.register).isEnabled());
        assertNull(activity.findViewById(R.id.check_in));
    }

    private void assertRegisteredAndOnTheCheckIn() {
        assertNotNull(activity.findViewById(R.id.check_in));
        // A scheduled alarm shows that registering also set up the heartbeat.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void captiraCodeSavesTheRegistrationSetsTheTopicAndOpensTheCheckIn() throws Exception {
        activity = launch();
        EditText code = activity.findViewById(R.id.registration_code);
        // Surrounding spaces are trimmed, and the editor's done action registers just like the
        // button.
        code.setText(" CAPTIRA-KEY ");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();

        assertRegisteredAndOnTheCheckIn();
        String registrationId = server.registrations.keySet().iterator().next();
        // The device's topic must hold exactly the one registration id that the server handed out.
        assertEquals(Arrays.asList(registrationId), server.topics.get(DeviceUtil.getDeviceHash() + "/OSABB.instantLocation"));
        AppHost.newProcess();
        assertTrue(CaptiraApiClient.getInstance(app).isRegistered());
    }

    @Test
    public void captiraFailuresShowTheirMessageAndGiveTheFormBack() throws Exception {
        activity = launch();
        // Input made only of spaces counts as no code and shows the code error.
        register("   ");
        assertFormBackWith(app.getString(R.string.bonds_error_registration_code));

        // An unknown key shows the client's invalid-response text and saves no registration.
        register("UNKNOWN");
        assertFormBackWith("Invalid response received from server");
        AppHost.newProcess();
        assertFalse(CaptiraApiClient.getInstance(app).isRegistered());

        AppHost.newProcess();
        // Pointing captira.baseUrl at a path the server lacks turns the reply into a 404, which is
        // shown with its status text.
        System.setProperty("captira.baseUrl", server.getUrl() + "missing/");
        register("CAPTIRA-KEY");
        assertFormBackWith("Unknown error occured: 404 - Not Found");

        server.stop();
        AppHost.newProcess();
        register("CAPTIRA-KEY");
        // The network failure's own message reaches the toast.
        assertFormBackWith("Connection refused");
    }

    @Test
    public void osaCodeKeepsTheLoginAndOpensTheCheckIn() throws Exception {
        // commit writes synchronously, so the launch below already sees osaMode.
        app.getSharedPreferences("BONDS_MODULE", Context.MODE_PRIVATE).edit().putBoolean("osaMode", true).commit();
        activity = launch();
        register("OSA-CODE");

        assertRegisteredAndOnTheCheckIn();
        AppHost.newProcess();
        // After a restart, the saved login takes launch straight to the check-in screen.
        activity = launch();
        assertNotNull(activity.findViewById(R.id.check_in));
    }

    @Test
    public void osaErrorReasonsShowTheirTextsAndOtherErrorsTheirMessage() throws Exception {
        app.getSharedPreferences("BONDS_MODULE", Context.MODE_PRIVATE).edit().putBoolean("osaMode", true).commit();
        activity = launch();
        register("WRONG-CODE");
        assertFormBackWith(app.getString(R.string.bonds_osa_api_invalid_registration_code));

        // Logging in directly with the code under another external device id makes the server
        // refuse this device's next login, with the device reason.
        ApiClient.request("POST", "bonds/login", new JSONObject().put("code", "OSA-CODE").put("externalDeviceId", "another-phone"), null);
        register("OSA-CODE");
        assertFormBackWith(app.getString(R.string.bonds_osa_api_invalid_external_device_id));

        // An error outside the known reasons shows the server's message as given.
        System.setProperty("osa.baseUrl", server.getUrl() + "osa/v0/");
        register("OSA-CODE");
        assertFormBackWith("No such endpoint: v0/bonds/login");
    }
}

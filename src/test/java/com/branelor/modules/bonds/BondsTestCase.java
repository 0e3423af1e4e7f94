/*
 * Base class for the bonds tests. Before each test it starts a new app process and the
 * StandInServer with the subclass's scheduled check-ins; after each test it stops the server.
 * Tests reach the server through the inherited field and drive the UI with launch and idle.
 */
package com.branelor.modules.bonds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.branelor.stubs.AppHost;
import com.branelor.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh app process and the stand-in server of stubs/, which knows the Captira
 * key CAPTIRA-KEY and the OSA code OSA-CODE; background work runs in step with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BondsTestCase {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        AppHost.newProcess();
        // scheduledCheckIns is called here, before the test method runs, so an override must not
        // rely on anything the test method sets up.
        server = AppHost.startStandIn(Arrays.asList("CAPTIRA-KEY"), Arrays.asList("OSA-CODE"), scheduledCheckIns());
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it read, and each test's app has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** "id@yyyy-MM-ddTHH:mm:ss" entries the stand-in answers to GetAllInfo. */
    protected List<String> scheduledCheckIns() {
        return Arrays.asList();
    }

    protected BondsActivity launch() {
        // setup takes the activity through create, start and resume, so its first screen is in
        // place when launch returns.
        return Robolectric.buildActivity(BondsActivity.class).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests for ServiceControlReceiver that send BOOT_COMPLETED and check which services
 * it starts and how many "Restart postponed" entries it logs. A first boot starts the BLE service
 * and then SensorActionService, a second boot soon after is postponed and logged, and nothing is
 * started or logged once the BLE service is listed as running or the service is switched off in
 * the preferences.
 */
package dk.dradavik.epicare.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the receiver run before the started services are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int postponedEntries() {
        int n = 0;
        while (new LogDBFrontend(app).getAllLogEntriesOfType("Restart postponed")[n] != null) n++;
        return n;
    }

    @Test
    public void bootStartsBothServicesThenBacksOffAndLeavesRunningServicesAlone() {
        // The static flag is reset so this boot counts as a first start even if an earlier test
        // already booted.
        ReflectionHelpers.setStaticField(ServiceControlReceiver.class, "service_restarted", false);
        ShadowApplication shadowApp = shadowOf(app);
        boot();
        assertEquals("dk.dradavik.epicare.dcblelibrary.BluetoothLeService",
                shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(SensorActionService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(0, postponedEntries());

        // A second boot broadcast within 30 s of the first start is postponed and logged
        boot();
        // The second boot starts nothing and is logged as postponed.
        assertNull(shadowApp.getNextStartedService());
        assertEquals(1, postponedEntries());

        // Once the BLE service is listed as running, the watchdog neither starts nor logs
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, "dk.dradavik.epicare.dcblelibrary.BluetoothLeService");
        // The activity manager now reports the BLE service as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        boot();
        assertNull(shadowApp.getNextStartedService());
        // The count is still 1: a running service is left alone and nothing is logged.
        assertEquals(1, postponedEntries());
    }

    @Test
    public void bootStartsNothingWhenTheServiceIsSwitchedOff() {
        // Switching the service off in the preferences stops boot from starting anything.
        PreferencesSingleton.store_service_enabled_state(false, app);
        boot();
        assertNull(shadowOf(app).getNextStartedService());
    }
}

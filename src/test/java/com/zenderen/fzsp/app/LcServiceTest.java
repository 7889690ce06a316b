/*
 * Drives LcService under Robolectric with shadow accelerometer and proximity sensors, seeding the
 * "KJ" and "CDJS" preferences and optionally an active LockScreen admin before the service is
 * created. Each test feeds sensor events through the shadow SensorManager and broadcasts screen on
 * or off, idling the main looper after each broadcast. It then checks the lock broadcasts counted
 * by action, the keyguard state, the vibration pattern and the wake locks. The order matters:
 * settings and admin go in before create, and the locking tests rely on intoPocket's reading,
 * cover, reading sequence.
 */
package com.zenderen.fzsp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class LcServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Shadow sensors exist only as objects until addSensors registers them with the shadow
     * manager.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

    /**
     * Runs before every test, so both sensors are registered before any start() call creates the
     * service.
     */
    @Before
    public void addSensors() {
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(proximity);
    }

    /**
     * commit() writes synchronously, so the service reads these values when it is created. The
     * returned controller has only run create(), so the test must call destroy() itself when it
     * needs teardown.
     */
    private ServiceController<LcService> start(int kj, boolean cdjs, boolean admin) {
        app.getSharedPreferences("com.zenderen.fzsp.app", 0).edit().putInt("KJ", kj).putBoolean("CDJS", cdjs).commit();
        if (admin) {
            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            shadowOf(dpm).setActiveAdmin(new ComponentName(app, LockScreen.class));
        }
        return Robolectric.buildService(LcService.class).create();
    }

    /**
     * The event reaches only the listeners registered for this sensor. Accelerometer values are x,
     * y and z, and the single proximity value is the distance, where 0 reads as covered in these
     * tests.
     */
    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
    }

    /** A pocket-pose reading, the sensor covered, then the pose again. */
    private void intoPocket() {
        // A reading of x = -9, y = -1, z = 2 is the pose the service treats as in a pocket.
        send(accelerometer, -9, -1, 2);
        send(proximity, 0);
        send(accelerometer, -9, -1, 2);
    }

    private void screen(String action) {
        // sendBroadcast only queues the intent, so idling the main looper makes the service's
        // receivers handle it before this helper returns.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * The count covers the whole test, so a second service started in the same test adds to the
     * first one's total.
     */
    private long lockBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> LcService.ACTION_INTENT_LOCK.equals(i.getAction())).count();
    }

    /**
     * get(0) throws if no receiver in this package handles the admin-enabled action. The admin
     * info is parsed from that receiver's metadata, which must declare the force-lock policy.
     */
    @Test
    public void lockScreenIsTheDeviceAdminAskingForForceLock() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, found.activityInfo.permission);
        DeviceAdminInfo info = new DeviceAdminInfo(app, found);
        assertEquals(LockScreen.class.getName(), info.getReceiverName());
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }

    /**
     * With KJ 1 and an active admin, one broadcast goes out, the keyguard locks, and the vibrator
     * runs a single 500 ms pulse after 0 ms; a repeat of -1 means no repeat.
     */
    @Test
    public void pocketPoseWithSensorCoveredLocksAndVibrates() {
        start(1, false, true);
        intoPocket();
        assertEquals(1, lockBroadcasts());
        assertTrue(locked());
        assertArrayEquals(new long[] {0, 500}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }

    /**
     * The lock broadcast still goes out without an admin or with KJ 0, but the keyguard stays
     * unlocked. The second count of 2 includes the first service's broadcast.
     */
    @Test
    public void noLockWithoutAdminOrWithPocketLockOff() {
        ServiceController<LcService> service = start(1, false, false);
        intoPocket();
        assertEquals(1, lockBroadcasts());
        assertFalse(locked());
        assertNull(vibrator.getPattern());
        service.destroy();

        start(0, true, true);
        intoPocket();
        assertEquals(2, lockBroadcasts());
        assertFalse(locked());
    }

    /** Waits for the wake path to acquire a lock other than {@code old}. */
    private PowerManager.WakeLock newHeldWakeLock(PowerManager.WakeLock old) throws Exception {
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        for (long end = System.currentTimeMillis() + 5000; (wake == old || !wake.isHeld()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            wake = ShadowPowerManager.getLatestWakeLock();
        }
        assertTrue(wake.isHeld());
        return wake;
    }

    /**
     * After a lock and screen-off, uncovering the sensor (distance 5) and an upright reading (0.5,
     * 5, 7) make the service acquire a wake lock.
     */
    @Test
    public void takenOutAfterALockWakesTheScreen() throws Exception {
        ServiceController<LcService> service = start(1, true, true);
        intoPocket();
        screen(Intent.ACTION_SCREEN_OFF);
        send(proximity, 5);
        send(accelerometer, 0.5f, 5, 7);
        PowerManager.WakeLock first = newHeldWakeLock(null);

        // A second upright reading before screen-on leaves only its own lock held; destroy releases it.
        send(accelerometer, 0.5f, 5, 7);
        PowerManager.WakeLock second = newHeldWakeLock(first);
        assertFalse(first.isHeld());
        service.destroy();
        assertFalse(second.isHeld());
    }

    /**
     * KJ 0 and CDJS false leave the service nothing to do, and it stops itself during create.
     */
    @Test
    public void stopsItselfWhenBothSettingsAreOff() {
        assertTrue(shadowOf(start(0, false, false).get()).isStoppedBySelf());
    }

    /**
     * Screen-off and landscape each block locking. Back in portrait, one pose reading locks
     * because the last proximity value is still 0 from the previous sequence.
     */
    @Test
    public void followsScreenAndOrientationAndUnregistersOnDestroy() {
        ServiceController<LcService> service = start(1, true, true);
        screen(Intent.ACTION_SCREEN_OFF);
        intoPocket();
        assertFalse(locked());
        screen(Intent.ACTION_SCREEN_ON);
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.get().onConfigurationChanged(landscape);
        intoPocket();
        assertFalse(locked());
        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.get().onConfigurationChanged(portrait);
        send(accelerometer, -9, -1, 2);
        assertTrue(locked());

        // destroy must remove every sensor listener and both screen receivers. The broadcast count
        // of 2 is cumulative over the whole test.
        service.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertEquals(2, lockBroadcasts());
    }
}

/*
 * Drives MainActivity under Robolectric and checks that its three toggles restore from and write
 * to the "com.zenderen.fzsp.app" preferences. The pocket-lock toggle goes through a device-admin
 * request whose result decides "KJ". Other tests check that the uninstall button removes the
 * LockScreen admin before opening DialogActivity, and that contact opens a mail chooser. Each test
 * builds a fresh activity through start(), whose full lifecycle applies the preferences set before
 * it.
 */
package com.zenderen.fzsp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.zenderen.fzsp.app", 0);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * The same component the activity puts in its admin request, so equality checks against it
     * hold.
     */
    private final ComponentName admin = new ComponentName(app, LockScreen.class);

    private MainActivity start() {
        // setup() runs create through resume, so toggles are restored and any service start has
        // already been recorded.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean checked(Activity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    private static String startedClass(Intent i) {
        // Only used on explicit intents; an intent without a component would throw here.
        return i.getComponent().getClassName();
    }

    /**
     * On a first run the activity writes KJ 0 and ZD and CDJS true, and starts no service. After
     * KJ 1 with ZD and CDJS false, a new activity reflects them and starts LcService.
     */
    @Test
    public void launcherOpensSettingsThatRestoreAndWriteBackToggles() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), startedClass(launch));

        MainActivity a = start();
        assertFalse(checked(a, R.id.toggleButton1));
        assertTrue(checked(a, R.id.toggleButton2));
        assertTrue(checked(a, R.id.toggleButton3));
        assertEquals(0, prefs.getInt("KJ", -1));
        assertTrue(prefs.getBoolean("ZD", false));
        assertTrue(prefs.getBoolean("CDJS", false));
        assertNull(shadowOf(a).getNextStartedService());

        prefs.edit().putInt("KJ", 1).putBoolean("ZD", false).putBoolean("CDJS", false).commit();
        a = start();
        assertTrue(checked(a, R.id.toggleButton1));
        assertFalse(checked(a, R.id.toggleButton2));
        assertFalse(checked(a, R.id.toggleButton3));
        assertEquals(LcService.class.getName(), startedClass(shadowOf(a).getNextStartedService()));
    }

    /**
     * The first click starts LcService and asks for the LockScreen admin, setting GB to 1 while KJ
     * stays 0. A canceled result leaves KJ at 0. Once the admin is active, an OK result stores 1.
     * Later clicks flip KJ directly without asking again: two clicks return it to 1, and one more
     * gives 0.
     */
    @Test
    public void pocketLockToggleAsksForAdminOrStoresKj() {
        MainActivity a = start();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.toggleButton1).performClick();
        assertEquals(LcService.class.getName(), startedClass(sa.getNextStartedService()));
        Intent ask = sa.getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(1, prefs.getInt("GB", 0));
        assertEquals(0, prefs.getInt("KJ", -1));
        sa.receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(0, prefs.getInt("KJ", -1));

        shadowOf(dpm).setActiveAdmin(admin);
        sa.receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(1, prefs.getInt("KJ", -1));
        a.findViewById(R.id.toggleButton1).performClick();
        a.findViewById(R.id.toggleButton1).performClick();
        assertEquals(1, prefs.getInt("KJ", -1));
        assertNull(sa.getNextStartedActivity());
        a.findViewById(R.id.toggleButton1).performClick();
        assertEquals(0, prefs.getInt("KJ", -1));
    }

    /**
     * Both keys default to true, so the first click must store false and the second true. Reading
     * each with the opposite fallback proves the key was actually written.
     */
    private void assertToggleStores(int id, String key) {
        MainActivity a = start();
        a.findViewById(id).performClick();
        assertFalse(prefs.getBoolean(key, true));
        a.findViewById(id).performClick();
        assertTrue(prefs.getBoolean(key, false));
    }

    @Test
    public void vibrateToggleStoresZd() {
        assertToggleStores(R.id.toggleButton2, "ZD");
    }

    @Test
    public void wakeToggleStoresCdjs() {
        assertToggleStores(R.id.toggleButton3, "CDJS");
    }

    /**
     * With the admin active, the button deactivates it and then opens the help dialog.
     */
    @Test
    public void uninstallRemovesActiveAdminThenOpensHelp() {
        shadowOf(dpm).setActiveAdmin(admin);
        MainActivity a = start();
        a.findViewById(R.id.unin).performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(DialogActivity.class.getName(), startedClass(shadowOf(a).getNextStartedActivity()));

        // Pressed again with admin already off, it only opens the help.
        a.findViewById(R.id.unin).performClick();
        assertEquals(DialogActivity.class.getName(), startedClass(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void helpDialogShowsItsExtrasAndCloses() {
        MainActivity a = start();
        a.findViewById(R.id.unin).performClick();
        // Building the dialog from the intent the button started feeds it the same extras the
        // activity sent.
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.help), ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.help_t), ((TextView) d.findViewById(R.id.textView1)).getText().toString());
        assertEquals(app.getString(R.string.ok), ((TextView) d.findViewById(R.id.cancel)).getText().toString());
        d.findViewById(R.id.cancel).performClick();
        // Clicking the button must finish the dialog.
        assertTrue(d.isFinishing());
    }

    @Test
    public void contactOpensMailChooser() {
        MainActivity a = start();
        a.findViewById(R.id.contact_me).performClick();
        // The chooser wraps a plain-text send with exactly one recipient and a subject.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

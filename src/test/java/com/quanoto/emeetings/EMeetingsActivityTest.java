/*
 * Tests the app's activity under Robolectric. launch builds it with setup from a given intent, and
 * the tests inspect its defaults, the runtime permission request and result handling, how VIEW
 * links reach the engine, and key routing. Permission outcome lives in static state of
 * BaseActivity, read through getPermissionsProcessed and getPermissionsGranted, so each test
 * checks it right after the calls that set it. Engine calls and log lines are read through
 * Engine's helpers.
 */
package com.quanoto.emeetings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.lorlania.ve.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMeetingsActivityTest {
    /**
     * The four permissions requested at start, in the order the request array is expected to carry
     * them.
     */
    static final String[] PERMISSIONS = {
            "android.permission.INTERNET", "android.permission.RECORD_AUDIO",
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.READ_EXTERNAL_STORAGE"};
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * setup runs create, start and resume, so the activity comes back fully resumed.
     */
    static EMeetingsActivity launch(Intent intent) {
        return Robolectric.buildActivity(EMeetingsActivity.class, intent).setup().get();
    }

    static EMeetingsActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchFromLauncherGivesDefaultsAndRequestsPermissions() {
        EMeetingsActivity a = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals("roche", a.getDefaultProduct());
        assertEquals("production", a.getDefaultState());
        assertEquals("ROCHE", a.getDefaultClient());
        assertEquals("emeet", a.getCustomProtocol());
        // The debug log carries the app version at start.
        assertTrue(Engine.logged(Log.DEBUG, "version:1.0"));
        assertArrayEquals(PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A MAIN intent has no data, so there is no link to take.
        assertNull(a.getLaunchURI(true));
    }

    @Test
    public void linkAtLaunchIsHandedToTheEngineOnce() {
        EMeetingsActivity a = launch(view("emeet://room/42"));

        // getLaunchURI(false) only peeks at the link, while getLaunchURI(true) returns it and
        // clears it. A second take therefore gives null, and the engine receives each launch link
        // once.
        assertEquals("emeet://room/42", a.getLaunchURI(false));
        assertEquals("emeet://room/42", a.getLaunchURI(true));
        assertNull(a.getLaunchURI(true));
    }

    @Test
    public void permissionResultsAreCountedAndRejectionsLogged() {
        // INTERNET is granted beforehand, so the request leaves it out and asks only for the other
        // three.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0]);
        EMeetingsActivity a = launch();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);

        // Under request code 101 with one denial, processing completes but the overall grant is
        // false. The denied MODIFY_AUDIO_SETTINGS is logged as revoked, and the number of
        // rejections is reported.
        a.onRequestPermissionsResult(101, asked, new int[] {GRANTED, DENIED, GRANTED});

        assertTrue(BaseActivity.getPermissionsProcessed());
        assertFalse(BaseActivity.getPermissionsGranted());
        assertTrue(Engine.logged(Log.ERROR, "Permission revoked: " + PERMISSIONS[2]));
        assertTrue(Engine.logged(Log.ERROR, "1 permissions rejected!"));

        // At API level 22, below runtime permissions, a fresh launch marks permissions processed
        // and granted with no result callback.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        launch();
        assertTrue(BaseActivity.getPermissionsProcessed());
        assertTrue(BaseActivity.getPermissionsGranted());
    }

    @Test
    public void permissionCountingAcrossCallbacksAndHeldPermissions() {
        EMeetingsActivity a = launch();
        // Results are counted across callbacks: two of four granted under 101 leaves processing
        // open.
        a.onRequestPermissionsResult(101, new String[] {PERMISSIONS[0], PERMISSIONS[1]}, new int[] {GRANTED, GRANTED});
        assertFalse(BaseActivity.getPermissionsProcessed());
        // A callback with another request code is not counted, even though it carries the
        // remaining permissions.
        a.onRequestPermissionsResult(7, new String[] {PERMISSIONS[2], PERMISSIONS[3]}, new int[] {GRANTED, GRANTED});
        assertFalse(BaseActivity.getPermissionsProcessed());
        // Once the remaining two arrive under 101, all four are counted and processing completes
        // as granted.
        a.onRequestPermissionsResult(101, new String[] {PERMISSIONS[2], PERMISSIONS[3]}, new int[] {GRANTED, GRANTED});
        assertTrue(BaseActivity.getPermissionsProcessed());
        assertTrue(BaseActivity.getPermissionsGranted());

        // When every permission is already held, no request is made and both flags are set at
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        a = launch();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(BaseActivity.getPermissionsProcessed());
        assertTrue(BaseActivity.getPermissionsGranted());
    }

    @Test
    public void linkWhileRunningReachesTheEngineOnceOnResume() {
        ActivityController<EMeetingsActivity> c = Robolectric.buildActivity(EMeetingsActivity.class).setup();

        // With two links before one resume, only the latest, room/2, reaches the engine.
        c.newIntent(view("emeet://room/1")).newIntent(view("emeet://room/2")).pause().resume();
        // A resume with no new link sends nothing.
        c.pause().resume();
        // The MAIN intent that follows room/3 replaces it, so this resume sends nothing either.
        c.newIntent(view("emeet://room/3")).newIntent(new Intent(Intent.ACTION_MAIN)).pause().resume();

        assertEquals(List.of("Helper.reset emeet://room/2"), Engine.calls());
    }

    @Test
    public void keysGoToTheBackTheCallStreamAndTheEngine() {
        EMeetingsActivity a = launch();

        // Back moves the task to the background instead of finishing the activity.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
        // Hardware volume keys act on the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream());

        // This constructor builds an ACTION_MULTIPLE event with KEYCODE_UNKNOWN that carries
        // characters. The text is passed to the engine as Helper.onKeyMultiple.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "h\u00e9", KeyCharacterMap.VIRTUAL_KEYBOARD, 0)));
        // A repeated real key code carries no characters: it is consumed but not passed to the
        // engine.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3)));
        assertEquals(List.of("Helper.onKeyMultiple h\u00e9"), Engine.calls());
    }
}

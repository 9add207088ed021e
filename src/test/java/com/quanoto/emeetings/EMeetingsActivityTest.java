package com.quanoto.emeetings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EMeetingsActivityTest {
    static final String[] PERMISSIONS = {
            "android.permission.INTERNET", "android.permission.RECORD_AUDIO",
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.READ_EXTERNAL_STORAGE"};

    static EMeetingsActivity launch(Intent intent) {
        return Robolectric.buildActivity(EMeetingsActivity.class, intent).setup().get();
    }

    static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void launchFromLauncherGivesDefaultsAndRequestsPermissions() {
        EMeetingsActivity a = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals("roche", a.getDefaultProduct());
        assertEquals("production", a.getDefaultState());
        assertEquals("ROCHE", a.getDefaultClient());
        assertEquals("emeet", a.getCustomProtocol());
        assertTrue(logged("SimpleAppender", "version:1.0"));
        assertArrayEquals(PERMISSIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(a.getLaunchURI(true));
    }

    @Test
    public void linkAtLaunchIsHandedToTheEngineOnce() {
        EMeetingsActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("emeet://room/42")));

        assertEquals("emeet://room/42", a.getLaunchURI(false));
        assertEquals("emeet://room/42", a.getLaunchURI(true));
        assertNull(a.getLaunchURI(true));
    }
}

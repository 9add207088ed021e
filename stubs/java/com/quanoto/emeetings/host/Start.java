package com.quanoto.emeetings.host;

import android.content.Intent;
import android.net.Uri;

import com.quanoto.emeetings.EMeetingsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, doing the host's part under Robolectric: it starts EMeetingsActivity as the launcher
 * does (MAIN), or with a VIEW intent for the link in the system property "link", and prints the
 * app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(EMeetingsActivity.class, intent).setup();
    }
}

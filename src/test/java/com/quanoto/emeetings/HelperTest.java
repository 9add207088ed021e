/*
 * Tests the Helper and AutoUpdaterHelper calls the engine makes into the UI: a message box, mail
 * sending, the clipboard, audio routing on headset plug, and the update progress dialog. Calls
 * that wait for user input are started with Engine.call and finished with Engine.await after the
 * test acts on the dialog. The others go through Engine.run. Results are checked through
 * Robolectric shadows of the activity, dialogs and system services.
 */
package com.quanoto.emeetings;

import static com.quanoto.emeetings.EMeetingsActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlania.ve.Helper;
import com.lorlania.ve.autoupdater.AutoUpdaterHelper;
import com.lorlania.ve.autoupdater.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Test
    public void showMessageReturnsTheClickedButton() throws Exception {
        EMeetingsActivity a = launch();
        // A null label hides its button. The call returns only after the box is answered, so it
        // runs on its own thread while the test idles until the dialog appears.
        Future<Integer> result = Engine.call(() -> Helper.showMessage(a, "Leave", "Leave the meeting?", "Yes", null, "Later"));
        Engine.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Pressing the neutral "Later" button yields PROMPT_RESULT_NEUTRAL.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Helper.PROMPT_RESULT_NEUTRAL, (int) Engine.await(result));

        Future<Integer> dismissed = Engine.call(() -> Helper.showMessage(a, "Leave", "Leave the meeting?", "Yes", "No", null));
        // Waiting for a dialog other than d makes sure the second box is up before the test acts
        // on it.
        Engine.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
        // Dismissing with back, without pressing a button, counts as the negative result.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertEquals(Helper.PROMPT_RESULT_NEGATIVE, (int) Engine.await(dismissed));
    }

    @Test
    public void sendEmailOpensTheChooserWithTheFilesThatExist() throws Exception {
        EMeetingsActivity a = launch();
        File minutes = File.createTempFile("minutes", ".txt");
        // One attachment path exists and one does not, to check that missing files are skipped.
        String missing = minutes.getPath() + ".gone";

        // Recipients and attachment paths are both ';'-separated lists; a result of 0 means the
        // chooser started.
        int result = Engine.run(() -> Helper.sendEmail(a, "me@example.org", "a@example.org;b@example.org", "Minutes", "Attached.", minutes.getPath() + ";" + missing));

        assertEquals(0, result);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(List.of("a@example.org", "b@example.org"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Minutes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Only the existing file is attached, as a file Uri. The missing path is logged as a
        // warning and dropped.
        assertEquals(List.of(Uri.fromFile(minutes)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(Engine.logged(Log.WARN, "SendEmailTask:file not found. Ignoring attachment: " + missing));
    }

    @Test
    public void sendEmailFailsWhenTheChooserCannotStart() throws Exception {
        EMeetingsActivity a = launch();
        // With activity checking on and nothing to resolve the chooser, starting it fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // A failed start returns 2. A null attachment list and an empty body are accepted.
        assertEquals(2, (int) Engine.run(() -> Helper.sendEmail(a, "me@example.org", "a@example.org", "Minutes", "", null)));
    }

    @Test
    public void copyToClipBoardSetsThePrimaryClip() throws Exception {
        EMeetingsActivity a = launch();

        // The call returns 0 and sets a plain-text clip labelled with its second argument.
        assertEquals(0, (int) Engine.run(() -> Helper.copyToClipBoard(a, "link", "emeet://room/42")));

        ClipData clip = a.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("link", clip.getDescription().getLabel());
        assertEquals("emeet://room/42", clip.getItemAt(0).getText());
    }

    @Test
    public void headsetPlugRoutesTheAudio() throws Exception {
        EMeetingsActivity a = launch();
        AudioManager audio = a.getSystemService(AudioManager.class);

        // ts3Hack turns the speakerphone on and reacts to headset plug broadcasts. State 0
        // (unplugged) turns the speaker on, and the nonzero states 1 and 2 turn it off.
        Engine.run(() -> { Helper.ts3Hack(a); return null; });
        assertTrue(audio.isSpeakerphoneOn());
        plug(a, 1);
        assertFalse(audio.isSpeakerphoneOn());
        plug(a, 2);
        assertFalse(audio.isSpeakerphoneOn());
        plug(a, 0);
        assertTrue(audio.isSpeakerphoneOn());
    }

    private static void plug(EMeetingsActivity a, int state) {
        // The broadcast is delivered on the main looper, so the looper is idled before the audio
        // state is checked.
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void progressDialogShowsTextsAndClampedProgress() throws Exception {
        EMeetingsActivity a = launch();
        // The dialog is built on the engine thread too; the looper idle inside Engine.run lets the
        // posted construction finish before it is returned.
        ProgressDialog d = Engine.run(() -> AutoUpdaterHelper.createProgressDialog(a));

        Engine.run(() -> {
            AutoUpdaterHelper.show(a, d);
            AutoUpdaterHelper.setTitle(a, d, "Updating");
            AutoUpdaterHelper.setTextDownloadFiles(a, d, "3/7 files");
            AutoUpdaterHelper.setTextDownloadSize(a, d, "2 MB");
            // Progress is clamped to 0..100: 150 shows as 100, and -5 later shows as 0.
            AutoUpdaterHelper.setProgress(a, d, 150);
            return null;
        });

        assertTrue(d.isShowing());
        // Views are found by layout order. The title has id 1, and its parent holds the file-count
        // text at child 1, the size text at child 2 and the progress bar at child 3.
        TextView title = d.findViewById(1);
        ViewGroup view = (ViewGroup) title.getParent();
        ProgressBar progress = (ProgressBar) view.getChildAt(3);
        assertEquals("Updating", title.getText().toString());
        assertEquals("3/7 files", ((TextView) view.getChildAt(1)).getText().toString());
        assertEquals("2 MB", ((TextView) view.getChildAt(2)).getText().toString());
        assertEquals(100, progress.getProgress());

        Engine.run(() -> { AutoUpdaterHelper.setProgress(a, d, -5); AutoUpdaterHelper.close(a, d); return null; });
        assertEquals(0, progress.getProgress());
        assertFalse(d.isShowing());
    }
}

/*
 * Tests the browser dialog helper under Robolectric. Each test launches the app's activity and
 * builds a dialog through create on an engine-style thread. It then drives the dialog's WebView,
 * its WebViewClient and WebChromeClient, and its close button directly. Calls that reach the
 * engine are read back as log messages through Engine.calls, and app log output through
 * Engine.logged, so the assertions compare exact strings. View id 1 is taken as the WebView and id
 * 2 as the close button.
 */
package com.quanoto.emeetings;

import static com.quanoto.emeetings.EMeetingsActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorlania.ve.browser.BrowserDialog;
import com.lorlania.ve.browser.BrowserHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class BrowserHelperTest {
    /**
     * Every test dialog uses title "Help", position 10,20, size 400x300 and a 32x24 dp close
     * button; only the alignment byte and the close-button offsets vary. Engine.run calls the
     * helper off the main thread and idles what it posts before returning the dialog.
     */
    static BrowserDialog create(Activity a, int alignment, int hOffset, int vOffset) throws Exception {
        return Engine.run(() -> BrowserHelper.create(a, "Help", 10, 20, 400, 300, true, alignment, hOffset, vOffset, 32, 24));
    }

    @Test
    public void browserShowsLoadsResizesAndRunsScripts() throws Exception {
        EMeetingsActivity a = launch();
        BrowserDialog d = create(a, 0, 0, 0);
        WebView web = d.findViewById(1);
        assertEquals("X", ((Button) d.findViewById(2)).getText().toString());

        // setSize after show changes only width and height: the check below shows x and y still at
        // 10 and 20 from create, while 400x300 becomes 300x150.
        Engine.run(() -> { BrowserHelper.show(a, d, "https://example.org/help"); BrowserHelper.setSize(a, d, 300, 150); return null; });
        assertTrue(d.isShowing());
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());
        WindowManager.LayoutParams frame = d.getWindow().getAttributes();
        assertEquals(List.of(10, 20, 300, 150), List.of(frame.x, frame.y, frame.width, frame.height));

        // setFrame replaces all four values at once. setFocus runs in the same engine call, and
        // the next assertion shows it leaves the geometry as set.
        Engine.run(() -> { BrowserHelper.setFrame(a, d, 5, 6, 200, 100); BrowserHelper.setFocus(a, d); return null; });
        frame = d.getWindow().getAttributes();
        assertEquals(List.of(5, 6, 200, 100), List.of(frame.x, frame.y, frame.width, frame.height));

        // executeJS returns the value handed to the WebView's evaluation callback, so it is
        // started with Engine.call instead of run. The test idles the looper until a callback is
        // pending, then answers it by hand.
        Future<String> result = Engine.call(() -> BrowserHelper.executeJS(a, d, "document.title"));
        Engine.idleUntil(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        // The value arrives JSON-encoded, quotes included, and executeJS returns it unchanged.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Help\"");
        assertEquals("\"Help\"", Engine.await(result));

        Engine.run(() -> { BrowserHelper.close(a, d); return null; });
        assertFalse(d.isShowing());
    }

    @Test
    public void pageLinksGoToTheEngineTheSystemOrThePage() throws Exception {
        EMeetingsActivity a = launch();
        BrowserDialog d = create(a, 0, 0, 0);
        WebView web = d.findViewById(1);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The "ve-call:" scheme and the activity's custom scheme are both consumed and routed to
        // the engine. The call log below records them in order as BrowserDialog.onVECall and
        // Helper.reset.
        assertTrue(client.shouldOverrideUrlLoading(web, "ve-call://mute"));
        assertTrue(client.shouldOverrideUrlLoading(web, "emeet://room/7"));
        // mailto and tel links are consumed too, but they go to the system as SENDTO and DIAL
        // intents, so they add nothing to Engine.calls.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // Plain https returns false, so the WebView loads the page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/next"));
        // The close button reports BrowserDialog.onClose to the engine, which is why that entry
        // comes last in the list.
        d.findViewById(2).performClick();
        assertEquals(List.of("BrowserDialog.onVECall ve-call://mute", "Helper.reset emeet://room/7", "BrowserDialog.onClose"), Engine.calls());

        boolean[] cancelled = {false};
        // The handler only records cancel; the assertion shows that an untrusted-certificate error
        // is cancelled, not proceeded.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://example.org"));
        assertTrue(cancelled[0]);

        // Page console levels map to log levels, ERROR to Log.ERROR and WARNING to Log.WARN, in
        // the form "onConsoleMessage:text (line) @source".
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "page.js", 3, ConsoleMessage.MessageLevel.ERROR));
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hm", "page.js", 4, ConsoleMessage.MessageLevel.WARNING));
        assertTrue(Engine.logged(Log.ERROR, "onConsoleMessage:boom (3) @page.js"));
        assertTrue(Engine.logged(Log.WARN, "onConsoleMessage:hm (4) @page.js"));
    }

    @Test
    public void closeButtonPlacedByAlignmentNibblesAndOffsets() throws Exception {
        EMeetingsActivity a = launch();
        // Alignment is a byte of two nibbles. The low nibble picks the horizontal rule and the
        // high nibble the vertical one, each 0 for left/top, 1 for center and 2 for right/bottom.
        // So 0x21 gives center-horizontal plus bottom, and 0x12 gives right plus center-vertical.
        RelativeLayout.LayoutParams top = closeButton(create(a, 0x00, 4, 6));
        RelativeLayout.LayoutParams bottom = closeButton(create(a, 0x21, -4, -6));
        int[] rules = top.getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 && rules[RelativeLayout.ALIGN_PARENT_TOP] != 0);
        rules = bottom.getRules();
        assertTrue(rules[RelativeLayout.CENTER_HORIZONTAL] != 0 && rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        rules = closeButton(create(a, 0x12, 0, 0)).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && rules[RelativeLayout.CENTER_VERTICAL] != 0);

        // Offsets and button size are in dp and converted with dpToPx. At top-left, offsets 4 and
        // 6 become the left and top margins. At bottom-center, -4 and -6 become positive right and
        // bottom margins, and the other two margins stay 0.
        int[] px = {BrowserDialog.dpToPx(4), BrowserDialog.dpToPx(6), BrowserDialog.dpToPx(32), BrowserDialog.dpToPx(24)};
        assertEquals(List.of(px[0], px[1], 0, 0, px[2], px[3]), List.of(top.leftMargin, top.topMargin, top.rightMargin, top.bottomMargin, top.width, top.height));
        assertEquals(List.of(0, 0, px[0], px[1]), List.of(bottom.leftMargin, bottom.topMargin, bottom.rightMargin, bottom.bottomMargin));
    }

    private static RelativeLayout.LayoutParams closeButton(BrowserDialog d) {
        return (RelativeLayout.LayoutParams) d.findViewById(2).getLayoutParams();
    }

    @Test
    public void customProtocolIsTheActivitysSchemeAndColon() throws Exception {
        // The custom protocol is the launching activity's scheme with a colon appended, here
        // "emeet:".
        BrowserDialog d = create(launch(), 0, 0, 0);
        WebView web = d.findViewById(1);
        assertEquals("emeet:", d.getCustomProtocol());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "emeetings://room/7"));

        // A plain Activity, not the app's, gets the fallback "vw:".
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("vw:", create(other, 0, 0, 0).getCustomProtocol());
        // Neither building the dialogs nor the unmatched link reached the engine.
        assertEquals(List.of(), Engine.calls());
    }
}

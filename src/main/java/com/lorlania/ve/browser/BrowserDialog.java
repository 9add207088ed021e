package com.lorlania.ve.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.lang.reflect.Method;

public class BrowserDialog extends Dialog
  implements View.OnClickListener
{
  private static final String CNAME_VALID = "Let's Encrypt";

  public long mVEBrowserFrame;
  private WebView mWB;
  private String customProtocol;
  public final int CLOSEBUTTON_ALIGN_TOP_RIGHT = 0x02;
  public final int CLOSEBUTTON_ALIGN_TOP_CENTER = 0x01;
  public final int CLOSEBUTTON_ALIGN_TOP_LEFT = 0x00;
  public final int CLOSEBUTTON_ALIGN_CENTER_RIGHT = 0x12;
  public final int CLOSEBUTTON_ALIGN_CENTER_LEFT = 0x10;
  public final int CLOSEBUTTON_ALIGN_BOTTOM_RIGHT = 0x22;
  public final int CLOSEBUTTON_ALIGN_BOTTOM_LEFT = 0x20;
  public final int CLOSEBUTTON_ALIGN_BOTTOM_CENTER = 0x21;

  private static void logd(String msg)
  {
    Log.d("SimpleAppender", msg);
  }

  private static void logd(String msg, Throwable t)
  {
    Log.d("SimpleAppender", msg, t);
  }

  private static void logi(String msg)
  {
    Log.d("SimpleAppender", msg);
  }

  private static void logi(String msg, Throwable t)
  {
    Log.d("SimpleAppender", msg, t);
  }

  private static void logw(String msg)
  {
    Log.w("SimpleAppender", msg);
  }

  private static void logw(String msg, Throwable t)
  {
    Log.w("SimpleAppender", msg, t);
  }

  private static void loge(String msg)
  {
    Log.e("SimpleAppender", msg);
  }

  private static void loge(String msg, Throwable t)
  {
    Log.e("SimpleAppender", msg, t);
  }

  /**
   * Matches only when a non-empty prefix is set, e.g. prefix "vw:" matches "vw:open" but not
   * "vwx:open".
   */
  private boolean isCustomProtocol(String url)
  {
    return (this.customProtocol != null) && (this.customProtocol.length() > 0) && (url.startsWith(this.customProtocol));
  }

  /**
   * The colon is appended if missing, so "vw" and "vw:" both become "vw:", while null or ""
   * becomes ":".
   */
  public void setCustomProtocol(String cp)
  {
    this.customProtocol = (cp == null ? "" : cp);

    if (!this.customProtocol.endsWith(":"))
      this.customProtocol += ":";
  }

  public String getCustomProtocol()
  {
    return this.customProtocol;
  }

  /**
   * Starts a send activity for mailto: and a dialer for tel: and returns true so the WebView does
   * not load the link itself; other schemes, including the empty string, return false.
   */
  private boolean handleExternalProtocol(String url)
  {
    if (url.length() > 0) {
      if (url.startsWith("mailto:")) {
        getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        return true;
      }
      if (url.startsWith("tel:")) {
        getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        return true;
      }
    }
    return false;
  }

  private WebView createView(Context ctx)
  {
    // Returning true from onCheckIsTextEditor reports the WebView to the input framework as a text
    // editor, so the soft keyboard can attach to it.
    WebView wb = new WebView(ctx)
    {
      public boolean onCheckIsTextEditor() {
        return true;
      }
    };
    wb.setFocusable(true);
    wb.setFocusableInTouchMode(true);

    wb.setWebViewClient(new MyWebViewClient());
    wb.setWebChromeClient(new MyWebChromeClient());

    wb.getSettings().setJavaScriptEnabled(true);
    wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    // Cache and history are wiped each time a view is built, so every dialog starts without data
    // from an earlier page.
    wb.clearCache(true);
    wb.clearHistory();

    return wb;
  }

  /**
   * Uses the system display density, e.g. 96 px at density 2.0 gives 48 dp.
   */
  public static int pxToDp(int px)
  {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    return (int)(px / displayMetrics.density);
  }

  /**
   * Truncates after scaling, e.g. 30 dp at density 1.5 gives 45 px.
   */
  public static int dpToPx(int dp)
  {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    return (int)(dp * displayMetrics.density);
  }

  /**
   * Offsets, width and height are given in dp and converted here, while the dialog frame itself is
   * in pixels.
   */
  private void buildCloseButton(Context ctx, WebView wb, RelativeLayout l, int alignment, int hOffset, int vOffset, int closeButtonWidth, int closeButtonHeight)
  {
    Button btn = new Button(ctx);
    // The WebView's id is 1, so the button gets 2.
    btn.setId(wb.getId() + 1);

    BitmapDrawable bd = null;

    try
    {
      // If the image is missing or cannot be decoded, bd stays null and the button falls back to
      // the text "X".
      InputStream is = ctx.getAssets().open("data/ui/browser_close_normal.bmp");

      Bitmap bmp = BitmapFactory.decodeStream(is);
      is.close();

      if (bmp != null)
      {
        bd = new BitmapDrawable(bmp);
      }
    }
    catch (Exception e) {
      loge("Failed to load native close button background", e);
    }

    if (bd != null)
    {
      btn.setText("");

      btn.setBackground(bd);
    }
    else
    {
      btn.setText("X");
    }

    btn.setOnClickListener(this);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(closeButtonWidth), dpToPx(closeButtonHeight));

    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;

    // Negative offsets are measured from the right / bottom edge
    if (hOffset >= 0) left = hOffset; else right = -hOffset;
    // E.g. hOffset -8 and vOffset 12 give a right margin of 8 and a top margin of 12, both in dp.
    if (vOffset >= 0) top = vOffset; else bottom = -vOffset;

    // Low nibble: horizontal alignment, high nibble: vertical alignment
    switch (alignment & 0xF)
    {
    case 0:
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      break;
    case 1:
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      break;
    default:
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    switch (alignment & 0xF0)
    {
    case 16:
      params.addRule(RelativeLayout.CENTER_VERTICAL);
      break;
    case 32:
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      break;
    default:
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    }

    params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));

    l.addView(btn, params);
  }

  /**
   * x, y, width and height are window pixels; the close-button values are in dp and are only used
   * when closeButton is true.
   */
  public BrowserDialog(Context ctx, String title, int x, int y, int width, int height, boolean closeButton, int closeButtonAlignment, int closeButtonHOffset, int closeButtonVOffset, int closeButtonWidth, int closeButtonHeight)
  {
    super(ctx);

    // The default custom protocol is set first; setCustomProtocol can replace it later.
    setCustomProtocol("vw:");

    requestWindowFeature(Window.FEATURE_LEFT_ICON);
    // Both features are requested before setContentView below, as Android requires.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setTitle(title);
    // With cancel disabled, neither Back nor a touch outside dismisses the dialog; the close
    // button, if present, reports to native onClose instead.
    setCancelable(false);
    setCanceledOnTouchOutside(false);

    Window window = getWindow();

    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

    this.mWB = createView(ctx);
    this.mWB.setId(1);

    RelativeLayout layout = new RelativeLayout(ctx);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.setMargins(0, 0, 0, 0);
    layout.addView(this.mWB, params);

    setContentView(layout);

    window.setLayout(width, height);

    WindowManager.LayoutParams lp = window.getAttributes();
    // Top-left gravity, so x and y are offsets from that corner.
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    lp.x = x;
    lp.y = y;

    if (closeButton)
      buildCloseButton(ctx, this.mWB, layout, closeButtonAlignment, closeButtonHOffset, closeButtonVOffset, closeButtonWidth, closeButtonHeight);
  }

  public static native int test(String input);

  public void onClick(View v)
  {
    onClose();
  }

  native void onClose();

  public boolean dispatchGenericMotionEvent(MotionEvent ev)
  {
    Window w = getWindow();

    // Before each event is passed on, the window is marked as locally focused in touch mode.
    w.setLocalFocus(true, true);

    return super.dispatchGenericMotionEvent(ev);
  }

  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    Window w = getWindow();

    w.setLocalFocus(true, true);

    return super.dispatchTouchEvent(ev);
  }

  public void loadUrl(String url)
  {
    this.mWB.loadUrl(url);
  }

  public void setPosition(int x, int y)
  {
    Window window = getWindow();

    WindowManager.LayoutParams lp = window.getAttributes();
    // The gravity is reset to top-left each time, so x and y stay offsets from that corner, as in
    // the constructor.
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    lp.x = x;
    lp.y = y;
  }

  /**
   * The values go straight to Window.setLayout, so they are pixels, not dp.
   */
  public void setSize(int width, int height)
  {
    Window window = getWindow();

    window.setLayout(width, height);
  }

  public void setFrame(int x, int y, int width, int height)
  {
    setPosition(x, y);
    setSize(width, height);
  }

  public void executeJS(String js, ValueCallback<String> vcb)
  {
    // The result of the script reaches vcb asynchronously, as a JSON-encoded string.
    this.mWB.evaluateJavascript(js, vcb);
  }

  public boolean hasFocus()
  {
    return this.mWB.hasFocus();
  }

  public void setFocus()
  {
    this.mWB.requestFocus();
  }

  public native void onVECall(String url);

  class MyWebChromeClient extends WebChromeClient
  {
    /**
     * Returning false leaves alerts and prompts to the WebView's default handling.
     */
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
      return false;
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
      return false;
    }

    /**
     * Maps WebView severities onto the logger; LOG and TIP go to logi, and any level not listed is
     * not logged.
     */
    private void consoleMessage(String message, int lineNumber, String sourceID, ConsoleMessage.MessageLevel level)
    {
      switch (level)
      {
      case DEBUG:
        logd("onConsoleMessage:" + message + " (" + lineNumber + ") @" + sourceID);
        break;
      case ERROR:
        loge("onConsoleMessage:" + message + " (" + lineNumber + ") @" + sourceID);
        break;
      case LOG:
      case TIP:
        logi("onConsoleMessage:" + message + " (" + lineNumber + ") @" + sourceID);
        break;
      case WARNING:
        logw("onConsoleMessage:" + message + " (" + lineNumber + ") @" + sourceID);
      }
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
      consoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), consoleMessage.messageLevel());

      // Returning true marks the message as handled once it has been logged here.
      return true;
    }

    /**
     * The older overload has no level, so it is logged as LOG.
     */
    public void onConsoleMessage(String message, int lineNumber, String sourceID)
    {
      consoleMessage(message, lineNumber, sourceID, ConsoleMessage.MessageLevel.LOG);
    }
  }

  class MyWebViewClient extends WebViewClient
  {
    public void onPageFinished(WebView view, String url)
    {
    }

    private boolean isRequestIntercepted(String url)
    {
      if (url.startsWith("ve-call://")) {
        onVECall(url);
      } else {
        if (isCustomProtocol(url)) {
          try {
            Class<?> c = Class.forName("com.lorlania.ve.Helper");

            Method m = c.getMethod("reset", String.class);

            // The null receiver works only because reset is invoked as a static method taking the
            // full URL.
            m.invoke(null, url);
          } catch (Exception e) {
            loge("BrowserDialog.MyWebViewClient.isRequestIntercepted: unable to process custom protocol " + url, e);

            return false;
          }

          return true;
        }

        return handleExternalProtocol(url);
      }

      return true;
    }

    public WebResourceResponse shouldInterceptRequest(WebView wb, String url)
    {
      // This runs for every resource request as well as for navigations, so isRequestIntercepted's
      // side effects (native call, reflection, starting activities) happen here too.
      if (isRequestIntercepted(url)) {
        return null;
      }
      return super.shouldInterceptRequest(wb, url);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Returning true stops the WebView from loading the URL itself after it has been handled.
      return isRequestIntercepted(url);
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
      logd("scale: " + oldScale + " -> " + newScale);
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      loge("onReceivedSSlError:" + error);

      // Cancels the load on any certificate error, whatever the certificate's issuer, after
      // logging the error.
      handler.cancel();
    }
  }
}

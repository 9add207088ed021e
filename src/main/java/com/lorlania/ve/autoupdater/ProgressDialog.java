/*
 * A fixed-size, centred dialog with a white background and no title bar that shows a title, two
 * text lines and a horizontal progress bar for download status. The constructor configures the
 * window, builds the views through createView and wraps them in a margin layout. Afterwards,
 * setProgress, setTitle and the two text setters only update the stored view references. These
 * calls change widgets, so they belong on the UI thread; AutoUpdaterHelper posts them there.
 */
package com.lorlania.ve.autoupdater;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProgressDialog extends Dialog
{
  private View mView;
  private ProgressBar mProgress;
  private TextView mTitle;
  private TextView mTextLeft;
  private TextView mTextRight;

  /**
   * Scales by densityDpi / 160 and truncates, e.g. 10 dp at 480 dpi gives 480 * 10 / 160 = 30 px.
   */
  static int toPixels(Context ctx, float dp)
  {
    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    return (int)(dm.densityDpi * dp / 160.0F);
  }

  /**
   * The division happens in int arithmetic before widening to float, e.g. 100 px at 480 dpi gives
   * 16000 / 480 = 33, returned as 33.0.
   */
  static float toDP(Context ctx, int px) {
    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    return px * 160 / dm.densityDpi;
  }

  public ProgressDialog(Context ctx)
  {
    super(ctx);

    Window window = getWindow();

    // Not touch-modal lets touches outside the dialog reach the windows behind it. Clearing the
    // dim flag stops those windows being dimmed.
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

    this.mView = createView(ctx);

    // Android requires window features to be requested before content is set, so this must stay
    // ahead of setContentView below.
    window.requestFeature(Window.FEATURE_NO_TITLE);

    LinearLayout l = new LinearLayout(ctx);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    // A 10 dp margin on every side of the content, converted once and reused for all four edges.
    int px = toPixels(ctx, 10.0F);
    lp.setMargins(px, px, px, px);
    l.addView(this.mView, lp);

    setContentView(l);

    // The window is 500 by 150 dp in pixels, e.g. 1000 by 300 px at 320 dpi.
    window.setLayout(toPixels(ctx, 500.0F), toPixels(ctx, 150.0F));

    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.gravity = Gravity.CENTER;
    wlp.y = 0;
    wlp.x = 0;
  }

  private View createView(Context ctx)
  {
    RelativeLayout l = new RelativeLayout(ctx);

    int textColor = Color.parseColor("#000000");

    this.mTitle = new TextView(ctx);
    this.mTitle.setText("");
    // The id lets the two text views below be placed BELOW the title through getId.
    this.mTitle.setId(1);
    this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
    this.mTitle.setTextColor(textColor);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    l.addView(this.mTitle, lp);

    this.mTextLeft = new TextView(ctx);
    this.mTextLeft.setText("");
    this.mTextLeft.setTextColor(textColor);
    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp1.addRule(RelativeLayout.BELOW, this.mTitle.getId());
    lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    l.addView(this.mTextLeft, lp1);

    this.mTextRight = new TextView(ctx);
    this.mTextRight.setText("");
    this.mTextRight.setTextColor(textColor);
    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp2.addRule(RelativeLayout.BELOW, this.mTitle.getId());
    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    l.addView(this.mTextRight, lp2);

    // The horizontal style gives a determinate bar, and a maximum of 100 matches the 0 to 100
    // range that setProgress clamps to.
    this.mProgress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
    this.mProgress.setMax(100);
    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    l.addView(this.mProgress, lp3);

    return l;
  }

  public void close()
  {
    dismiss();
  }

  public void setProgress(int p)
  {
    // Out-of-range values are clamped instead of passed on, e.g. 150 becomes 100 and -5 becomes 0.
    if (p < 0) p = 0;
    else if (p > 100) p = 100;

    this.mProgress.setProgress(p);
  }

  public void setTitle(String title)
  {
    this.mTitle.setText(title);
  }

  public void setTextDownloadFiles(String txt)
  {
    // Left-aligned line under the title; setTextDownloadSize fills the right-aligned one on the
    // same row.
    this.mTextLeft.setText(txt);
  }

  public void setTextDownloadSize(String txt)
  {
    this.mTextRight.setText(txt);
  }
}

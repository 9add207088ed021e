/*
 * Static helpers that let a background thread create and drive a ProgressDialog whose widgets must
 * be touched on the UI thread. createProgressDialog posts the dialog's construction to the
 * Activity's UI thread and blocks the caller until a Data holder contains either the dialog or an
 * error. The remaining methods each post one dialog call to the UI thread and return without
 * waiting. Because they post rather than run directly, a dialog obtained here can be updated from
 * any thread.
 */
package com.lorlania.ve.autoupdater;

import android.app.Activity;
import android.util.Log;

public class AutoUpdaterHelper
{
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
   * Blocks until the UI-thread runnable finishes, then returns the dialog or rethrows the
   * Exception caught during construction; any other Throwable arrives wrapped in an Exception
   * whose message is "Fatal error".
   */
  public static ProgressDialog createProgressDialog(final Activity ctx)
    throws Exception
  {
    final Data data = new Data();

    Runnable r = new Runnable()
    {
      public void run()
      {
        // Locks the runnable itself, which is the same monitor the waiting loop below locks on r,
        // so notifyAll reaches that waiter.
        synchronized (this)
        {
          try
          {
            ProgressDialog dialog = new ProgressDialog(ctx);

            data.setDialog(dialog);
          }
          catch (Exception e)
          {
            data.setError(e);
          }
          catch (Throwable t)
          {
            loge("Fatal error", t);

            data.setError(new Exception("Fatal error", t));
          }

          notifyAll();
        }
      }
    };
    ctx.runOnUiThread(r);

    // Wait until the dialog has been created on the UI thread
    while (!data.isDone())
    {
      try
      {
        synchronized (r)
        {
          // The 1000 ms timeout matters: if the UI thread finishes before this wait starts, its
          // notify is missed, but the loop still rechecks isDone within a second.
          r.wait(1000L);
        }
      }
      catch (InterruptedException e)
      {
        // An interrupt is only logged and the loop keeps waiting, so the method returns only after
        // isDone becomes true.
        loge("Failed to wait for BrowserDialog creation", e);
      }
    }

    if (data.getDialog() != null)
      return data.getDialog();
    else if (data.getError() != null)
      throw data.getError();
    return null;
  }

  /**
   * Returns before the dialog is shown; runnables posted from one thread run on the UI thread in
   * the order they were posted, so show, setProgress and close calls keep their order.
   */
  public static void show(Activity ctx, final ProgressDialog dlg)
  {
    ctx.runOnUiThread(new Runnable()
    {
      public void run()
      {
        dlg.show();
      }
    });
  }

  public static void close(Activity ctx, final ProgressDialog dlg)
  {
    ctx.runOnUiThread(new Runnable()
    {
      public void run()
      {
        dlg.close();
      }
    });
  }

  public static void setProgress(Activity ctx, final ProgressDialog dlg, final int p)
  {
    ctx.runOnUiThread(new Runnable()
    {
      public void run()
      {
        dlg.setProgress(p);
      }
    });
  }

  public static void setTitle(Activity ctx, final ProgressDialog dlg, final String txt)
  {
    ctx.runOnUiThread(new Runnable()
    {
      public void run()
      {
        dlg.setTitle(txt);
      }
    });
  }

  public static void setTextDownloadFiles(Activity ctx, final ProgressDialog dlg, final String txt)
  {
    ctx.runOnUiThread(new Runnable()
    {
      public void run()
      {
        dlg.setTextDownloadFiles(txt);
      }
    });
  }

  public static void setTextDownloadSize(Activity ctx, final ProgressDialog dlg, final String txt)
  {
    ctx.runOnUiThread(new Runnable()
    {
      public void run()
      {
        dlg.setTextDownloadSize(txt);
      }
    });
  }

  /**
   * Hand-off holder between the UI thread and the waiting caller; it counts as done as soon as
   * either the dialog or the error is set.
   */
  private static class Data
  {
    private ProgressDialog dialog;
    private Exception error;

    public boolean isDone()
    {
      return (this.dialog != null) || (this.error != null);
    }

    public void setDialog(ProgressDialog dialog)
    {
      this.dialog = dialog;
    }

    public ProgressDialog getDialog()
    {
      return this.dialog;
    }

    public void setError(Exception t)
    {
      this.error = t;
    }

    public Exception getError()
    {
      return this.error;
    }
  }
}

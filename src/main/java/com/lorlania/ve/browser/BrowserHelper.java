/*
 * Lets callers off the Android UI thread create and drive a BrowserDialog by posting each
 * operation to the activity's UI thread with runOnUiThread. Only create and executeJS wait for
 * that work to finish, each polling a shared holder under a monitor with one-second timed waits.
 * The other methods return at once, before their posted work has run.
 */
package com.lorlania.ve.browser;

import android.app.Activity;
import android.util.Log;
import android.webkit.ValueCallback;

import java.lang.reflect.Method;

public class BrowserHelper {

	/**
	 * All six log helpers write under one tag, at debug, warning or error level, with or without a
	 * throwable.
	 */
	private static void logd(String msg) {
		Log.d("SimpleAppender", msg);
	}

	private static void logd(String msg, Throwable t) {
		Log.d("SimpleAppender", msg, t);
	}

	private static void logw(String msg) {
		Log.w("SimpleAppender", msg);
	}

	private static void logw(String msg, Throwable t) {
		Log.w("SimpleAppender", msg, t);
	}

	private static void loge(String msg) {
		Log.e("SimpleAppender", msg);
	}

	private static void loge(String msg, Throwable t) {
		Log.e("SimpleAppender", msg, t);
	}

	/**
	 * Blocks until the dialog is built on the UI thread, then returns it or rethrows the exception
	 * from construction.
	 */
	public static BrowserDialog create(final Activity act, final String title, final int x, final int y,
			final int width, final int height, final boolean closeButton, final int closeButtonAlignment,
			final int closeButtonHOffset, final int closeButtonVOffset, final int closeButtonWidth,
			final int closeButtonHeight) throws Exception {
		final Data data = new Data();
		Runnable r = new Runnable() {
			public void run() {
				// Inside the anonymous class, this is the Runnable r itself, so notifyAll wakes
				// the caller waiting on r below.
				synchronized (this) {
					try {
						BrowserDialog bd = new BrowserDialog(act, title, x, y, width, height, closeButton,
								closeButtonAlignment, closeButtonHOffset, closeButtonVOffset, closeButtonWidth,
								closeButtonHeight);
						data.setBrowserDialog(bd);
						try {
							// The custom protocol is set only when the activity is an instance of
							// the class found by this name; any failure here is logged and the
							// dialog is still returned.
							Class<?> c = Class.forName("com.lorlania.ve.BaseActivity");
							if (c.isInstance(act)) {
								Method m = c.getMethod("getCustomProtocol");
								String proto = (String) m.invoke(act);
								bd.setCustomProtocol(proto);
							}
						} catch (Exception e1) {
							loge("BrowserDialog.create:unable to set custom protocol", e1);
						}
					} catch (Exception e) {
						data.setError(e);
					} catch (Throwable t) {
						loge("Fatal error", t);
						data.setError(new Exception("Fatal error", t));
					}
					notifyAll();
				}
			}
		};
		act.runOnUiThread(r);
		// Rechecks the holder after each wakeup or one-second timeout, so a notify sent before
		// wait began delays the return by at most a second; interrupts are logged and waiting goes
		// on.
		while (!data.isDone()) {
			try {
				synchronized (r) {
					r.wait(1000);
				}
			} catch (InterruptedException e) {
				loge("Failed to wait for BrowserDialog creation", e);
			}
		}
		if (data.getBrowserDialog() != null) {
			return data.getBrowserDialog();
		}
		if (data.getError() != null) {
			throw data.getError();
		}
		return null;
	}

	/**
	 * Shows the dialog before loading the URL, both on the UI thread.
	 */
	public static void show(final Activity act, final BrowserDialog bd, final String url) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				bd.show();
				bd.loadUrl(url);
			}
		});
	}

	public static void close(final Activity act, final BrowserDialog bd) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				bd.dismiss();
			}
		});
	}

	public static void setSize(final Activity act, final BrowserDialog bd, final int width, final int height) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				bd.setSize(width, height);
			}
		});
	}

	public static void setFrame(final Activity act, final BrowserDialog bd, final int x, final int y, final int width,
			final int height) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				bd.setFrame(x, y, width, height);
			}
		});
	}

	/**
	 * Slot 0 marks completion and slot 1 holds the script's value, so a null value still ends the
	 * wait.
	 */
	public static String executeJS(final Activity act, final BrowserDialog bd, final String js) {
		final String[] result = new String[2];
		ValueCallback<String> vcb = new ValueCallback<String>() {
			public void onReceiveValue(String s) {
				synchronized (result) {
					result[0] = "done";
					result[1] = s;
					result.notifyAll();
				}
			}
		};
		act.runOnUiThread(new Runnable() {
			public void run() {
				bd.executeJS(js, vcb);
			}
		});
		// Block until the callback has delivered the script result
		while (result[0] == null) {
			// Interrupts are ignored and the loop keeps waiting.
			try {
				synchronized (result) {
					result.wait(1000);
				}
			} catch (InterruptedException e1) {
			}
		}
		return result[1];
	}

	public static void setFocus(final Activity act, final BrowserDialog bd) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				bd.setFocus();
			}
		});
	}

	public static native int test(String input);

	/**
	 * Read by the caller and written on the UI thread; done once either field is non-null.
	 */
	private static class Data {
		private BrowserDialog browserDialog;

		private Exception error;

		public boolean isDone() {
			return (this.browserDialog != null) || (this.error != null);
		}

		public void setBrowserDialog(BrowserDialog bd) {
			this.browserDialog = bd;
		}

		public BrowserDialog getBrowserDialog() {
			return this.browserDialog;
		}

		public void setError(Exception t) {
			this.error = t;
		}

		public Exception getError() {
			return this.error;
		}

	}

}

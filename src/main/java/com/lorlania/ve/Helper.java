/*
 * Static helpers for the activity layer. There are logging wrappers on one tag, a headset-plug
 * receiver that switches the speakerphone, and blocking calls for a dialog, an email chooser and
 * the clipboard. Each blocking call posts a task object to the UI thread with runOnUiThread. The
 * calling thread then loops on timed wait() over that same object until the task's result field
 * leaves its "pending" value. Because the loop polls, a task that sets its result without
 * notifying still ends the wait at the next timeout. Native entry points, including reset and
 * onKeyMultiple used by BaseActivity, are declared at the end.
 */
package com.lorlania.ve;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class Helper {
    
    public static void logd(String msg) {
        Log.d("SimpleAppender", msg);
    }

    public static void logd(String msg, Throwable e) {
        Log.d("SimpleAppender", msg, e);
    }

    /**
     * Despite the name, info-level messages are written at debug level, the same as logd.
     */
    public static void logi(String msg) {
        Log.d("SimpleAppender", msg);
    }

    public static void logi(String msg, Throwable e) {
        Log.d("SimpleAppender", msg, e);
    }

    public static void logw(String msg) {
        Log.w("SimpleAppender", msg);
    }

    
    public static void logw(String msg, Throwable e) {
        Log.w("SimpleAppender", msg, e);
    }
    
    public static void loge(String msg) {
        Log.e("SimpleAppender", msg);
    }
    
    public static void loge(String msg, Throwable e) {
        Log.e("SimpleAppender", msg, e);
    }

    static class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent i) {
            Helper.logi("HeadsetStateReceiver: " + i);
            if(i.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                AudioManager aMgr = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
                int state = i.getIntExtra("state", -1);
                Helper.logi("HeadsetStateReceiver: state=" + state);
                switch (state)
                {
                case 0:
                    //headset unplugged
                    aMgr.setSpeakerphoneOn(true);
                    break;
                case 1:
                    //headset plugged in
                    aMgr.setSpeakerphoneOn(false);
                    break;
                }
            }
        }
    }
    
    
    /**
     * Every call registers a new HeadsetStateReceiver on ctx. It also turns the speakerphone on at
     * once when no wired headset is connected, so the route is right before any plug event
     * arrives. Any exception is logged and swallowed.
     */
    public static void ts3Hack(Context ctx) {
        try {
            // register ACTION_HEADSET_PLUG listener
            IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            HeadsetStateReceiver receiver = new HeadsetStateReceiver();
            ctx.registerReceiver(receiver, receiverFilter);
            AudioManager aMgr = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
            if(!aMgr.isWiredHeadsetOn()) {
                aMgr.setSpeakerphoneOn(true);
            }    
        }
        catch(Exception e) {
            Helper.loge("Helper.ts3Hack: unable to register ACTION_HEADSET_PLUG receiver", e);
        }
        
        
    }

    /**
     * State shared between the thread waiting in showMessage and the UI-thread PromptTask. result
     * starts at PROMPT_RESULT_NONE, and a null label means that button is not shown.
     */
    private static class PromptData {
        private String positiveButton;
        private String negativeButton;
        private String neutralButton;
        private int result;
        private Exception error;
        
        public PromptData(String positiveButton, String negativeButton, String neutralButton)
        {
            this.positiveButton = positiveButton;
            this.negativeButton = negativeButton;
            this.neutralButton = neutralButton;
            this.result = PROMPT_RESULT_NONE;
        }
        
        public PromptData(String positiveButton, String negativeButton)
        {
            this(positiveButton, negativeButton, null);
        }

        public PromptData(String positiveButton)
        {
            this(positiveButton, null, null);
        }

        
        public boolean isDone() {
            // Finished when a button result is stored or when building the dialog failed.
            return (result != PROMPT_RESULT_NONE) || (error != null);
        }
        
        public void setResult(int result) {
            this.result = result;
        }
        
        public int getResult() {
            return result;
        }
        
        public void setError(Exception e) {
            this.error = e;
        }
        
        public Exception getError() {
            return error;
        }
        
        public String getPositiveButton() {
            return positiveButton;
        }
        
        public boolean hasPositiveButton() {
            return positiveButton != null;
        }
        
        public String getNegativeButton() {
            return negativeButton;
        }

        public boolean hasNegativeButton() {
            return negativeButton != null;
        }
        
        public String getNeutralButton() {
            return neutralButton;
        }

        public boolean hasNeutralButton() {
            return neutralButton != null;
        }
    }
    
    //NOTE:result positions match button indices
    public static int PROMPT_BUTTON_POSITIVE = 0x00000001;
    /**
     * Each button flag is 1 shifted left by the matching result value; for example, NEGATIVE is 1
     * << 1 = 2.
     */
    public static int PROMPT_BUTTON_NEGATIVE = 0x00000002;
    public static int PROMPT_BUTTON_NEUTRAL  = 0x00000004;
    public static int PROMPT_RESULT_POSITIVE = 0;
    public static int PROMPT_RESULT_NEGATIVE = 1;
    public static int PROMPT_RESULT_NEUTRAL = 2;
    /**
     * A -1 sentinel meaning no answer yet; it is never returned to callers.
     */
    private static int PROMPT_RESULT_NONE = -1;
    
    /**
     * Runs on the UI thread to build and show the dialog. It serves as the click and cancel
     * listener, and it is the monitor that showMessage waits on.
     */
    static class PromptTask implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        private Activity ctx;
        private String title;
        private String text;
        private PromptData data;
        
        public PromptTask(Activity ctx, String title, String text, PromptData d) {
            this.ctx = ctx;
            this.title = title;
            this.text = text;
            this.data = d;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
            // Dialog button constants become PROMPT_RESULT values. Any other value of which leaves
            // the result at NONE, so the waiter keeps polling.
            case DialogInterface.BUTTON_POSITIVE: {
                data.setResult(PROMPT_RESULT_POSITIVE);
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                data.setResult(PROMPT_RESULT_NEGATIVE);
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL: {
                data.setResult(PROMPT_RESULT_NEUTRAL);
                break;
            }
            }
            synchronized(this) {
                // Wakes the thread waiting in showMessage, which waits on this same object.
                notifyAll();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back or a touch outside the dialog answers as the negative button would.
            onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
        
        @Override
        public void run() {
            synchronized(this) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(title);
                    builder.setMessage(text);
                    if(data.hasPositiveButton()) {
                        builder.setPositiveButton(data.getPositiveButton(), this);
                    }
                    if(data.hasNegativeButton()) {
                        builder.setNegativeButton(data.getNegativeButton(), this);
                    }
                    if(data.hasNeutralButton()) {
                        builder.setNeutralButton(data.getNeutralButton(), this);
                    }
                    builder.setOnCancelListener(this);
                    builder.show();
                }
                catch(Exception e) {
                    data.setError(e);
                }
                catch(Throwable t) {
                    // Errors as well as exceptions are stored so that the waiting thread always
                    // ends. Nothing is notified here, so the waiter sees the error at its next
                    // one-second timeout.
                    data.setError(new Exception("Fatal error", t));
                }
                // notifyAll called from onClick
            }
        }
    }
    
    /**
     * Call only from a thread other than the UI thread: it blocks until a button is clicked or the
     * dialog is cancelled, both delivered on the UI thread. Returns a PROMPT_RESULT value or throws
     * the stored dialog error.
     */
    public static int showMessage(Activity ctx, String title, String text, String positiveButton, String negativeButton, String neutralButton) throws Exception {

        PromptData data = new PromptData(positiveButton, negativeButton, neutralButton);
        Runnable r = new PromptTask(ctx, title, text, data);

        ctx.runOnUiThread(r);
       
        // The wait is timed, so a missed notify delays the result by at most a second. An
        // interrupt is logged and the loop keeps waiting until the dialog answers.
        while(!data.isDone()) {
            try {
                synchronized (r) {
                    r.wait(1000);
                }
            }
            catch(InterruptedException e) {
                loge("Failed to wait for BrowserDialog creation", e);
            }
        }
        // A stored button result is checked before a stored error.
        if(data.getResult() != PROMPT_RESULT_NONE) {
            return data.getResult();
        }
        else if(data.getError() != null) {
            throw data.getError();
        }
        else {
            return PROMPT_RESULT_NEGATIVE;
        }
    }
    
    /**
     * Result codes: SR_INVALID (-1) means pending, SR_OK means the chooser was launched,
     * SR_CANCELLED is 1 and SR_ERROR is 2.
     */
    private static class SendEmailTask implements Runnable {
        public static int SR_INVALID = -1;
        public static int SR_OK = 0;
        public static int SR_CANCELLED = 1;
        public static int SR_ERROR = 2;
        
        private Context ctx;
        private String from;
        private String body;
        private String subject;
        private String[] rcpts;
        private String[] files;
        private int result;
        
        public SendEmailTask(Context ctx, String from, String[] rcpts, String subject, String body, String[] files) {
            this.ctx = ctx;
            this.from = from;
            this.rcpts = rcpts;
            this.subject = subject;
            this.body = body;
            this.files = files;
            this.result = SR_INVALID;
        }
        
        public boolean isDone() {
            return result != SR_INVALID;
        }
        
        public int getResult() {
            return result;
        }
        
        @Override
        public void run() {
            synchronized (this) {
                try {
                    final Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    
    
                    email.putExtra(Intent.EXTRA_EMAIL, rcpts);
                    email.putExtra(Intent.EXTRA_SUBJECT, subject);
                    email.putExtra(Intent.EXTRA_TEXT, body);
    
                    
                    if(files != null) {
                        ArrayList<Uri> fileArray = new ArrayList<Uri>();
                        // A path that does not exist is logged and left out. EXTRA_STREAM is added
                        // only when at least one attachment remains.
                        for(String file : files) {
                            File f = new File(file);
                            if(f.exists()) {
                                Uri uri = Uri.fromFile(f);
                                fileArray.add(uri);
                            }
                            else {
                                logw("SendEmailTask:file not found. Ignoring attachment: " + file);
                            }
                        }
                        if(fileArray.size() > 0) {
                            email.putExtra(Intent.EXTRA_STREAM, fileArray);
                        }
                    }
    
                     
                    email.setType("message/rfc822");
                    ctx.startActivity(Intent.createChooser(email, "TODO: this"));
                    // SR_OK means only that the chooser started, not that mail was sent. There is
                    // no notify on this path, so the waiter picks up the result at its next 100 ms
                    // timeout.
                    this.result = SR_OK;
                }
                catch(Exception e) {
                    loge("SendEmailTask:failed", e);
                    result = SR_ERROR;
                    notify();
                }
            }
        }
    }

    public static int sendEmail(Activity ctx, String from, String recipients, String subject, String body, String files) {
        // recipients must not be null because it is split directly on ';'; for example, "a@x;b@y"
        // gives two recipients. A null files string means no attachments.
        SendEmailTask t = new SendEmailTask(ctx, from, recipients.split(";"), subject, body, files != null ? files.split(";") : null);
        
        ctx.runOnUiThread(t);

        while(!t.isDone()) {
            try {
                synchronized (t) {
                    t.wait(100);
                }
            }
            catch(InterruptedException e) {
                loge("Failed to wait for sendEmail", e);
                // On interrupt it returns SR_ERROR (2) at once, even though the posted task may
                // still run later.
                return SendEmailTask.SR_ERROR;
            }
        }
        return t.getResult();
    }
    
    private static class CopyToClipBoardTask implements Runnable {
        public static int SR_OK = 0;
        /**
         * -1 means pending, and SR_ERROR is 3, which differs from SendEmailTask's 2.
         */
        public static int SR_ERROR = 3;
        
        private Context ctx;
        private String label;
        private String content;
        private int result;
        
        public CopyToClipBoardTask(Context ctx, String label, String content) {
            this.ctx = ctx;
            this.label = label;
            this.content = content;
            this.result = -1;
        }
        
        public boolean isDone() {
            return result != -1;
        }
        
        public int getResult() {
            return result;
        }
        
        @Override
        public void run() {
            synchronized (this) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) this.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Puts content on the primary clip as plain text under the given label, then
                    // notifies the waiter in copyToClipBoard.
                    ClipData clip = ClipData.newPlainText(label, content);
                    clipboard.setPrimaryClip(clip);
                    
                    result = SR_OK;
                    notify();
                }
                catch(Exception e) {
                    loge("CopyToClipBoard:failed", e);
                    result = SR_ERROR;
                    notify();
                }
            }
        }
    }
    
    public static int copyToClipBoard(Activity ctx, String label, String content) {
        CopyToClipBoardTask t = new CopyToClipBoardTask(ctx, label, content);
        
        ctx.runOnUiThread(t);
        
        while(!t.isDone()) {
            try {
                synchronized (t) {
                    t.wait(100);
                }
            }
            catch(InterruptedException e) {
                loge("Failed to wait for copyToClipBoard", e);
                // On interrupt it returns SR_ERROR (3) without waiting for the posted task.
                return CopyToClipBoardTask.SR_ERROR;
            }
        }
        return t.getResult();
    }
    
    /**
     * These native methods bind at runtime to a loaded native library. Calling one before a
     * library that provides it has been loaded throws UnsatisfiedLinkError.
     */
    public static native void notifyBroughtToForeground();
    public static native void notifySentToBackground();
    public static native void onKeyMultiple(String s);

    public static native void reset(String uri);
    public static native void test(String s);
}

/*
 * Base NativeActivity that loads the native libraries when the class loads and keeps four default
 * strings that subclasses supply through the constructor. It records the VIEW URI from the
 * launching intent once, for a single read through getLaunchURI(true). URIs that arrive later
 * through onNewIntent are held until the next onResume, then handed to native Helper.reset.
 * Runtime permissions are requested in onCreate, and the results are counted in static fields that
 * getPermissionsProcessed and getPermissionsGranted read. The Back key and multi-character key
 * events are redirected as well.
 */
package com.lorlania.ve;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;

public class BaseActivity extends NativeActivity {
    private String defaultProduct;
    private String defaultState;
    private String defaultClient;
    private String customProtocol = "";
    private Uri launchURI;
    private Uri pendingURI;

    static {
        // vwGeneric loads first and ts3client last; c++_shared is loaded in between only on API 17
        // and below.
        try {
            System.loadLibrary("vwGeneric");
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Log.d("SimpleAppender", "Loading lib++_shared.so");
                System.loadLibrary("c++_shared");
            }
            System.loadLibrary("ts3client");
        }
        catch(Exception e) {
            Helper.loge("Failed to load native libraries", e);
        }
    }

    /**
     * Subclasses must pass all four defaults; the protocol passed here replaces the ""
     * initializer.
     */
    protected BaseActivity(String product, String state, String client, String protocol) {
        setDefaultProduct(product);
        setDefaultState(state);
        setDefaultClient(client);
        setCustomProtocol(protocol);
    }

    public String getDefaultProduct() {
        return defaultProduct;
    }

    public void setDefaultProduct(String s) {
        defaultProduct = s;
    }

    public String getDefaultState() {
        return defaultState;
    }

    public void setDefaultState(String s) {
        defaultState = s;
    }

    public String getDefaultClient() {
        return defaultClient;
    }

    public void setDefaultClient(String s) {
        defaultClient = s;
    }

    public void setCustomProtocol(String s) {
        customProtocol = s;
    }

    public String getCustomProtocol() {
        return customProtocol;
    }

    /**
     * Only ACTION_VIEW intents yield a URI; any other action, including a null one, gives null.
     */
    private Uri getLaunchURI(Intent i) {
        String action = i.getAction();
        return Intent.ACTION_VIEW.equals(action) ? i.getData() : null; 
    }
    
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Captured before anything else so that getLaunchURI(boolean) can return it later.
        launchURI = getLaunchURI(getIntent());
        if(launchURI != null) {  
            Helper.logi("onNewIntent(create): " + launchURI);
        }
        else {
            Helper.logi("onNewIntent(create): no URI");
        }
        try {
            // ensurePermissions sits in the same try block, so it is skipped if the package info
            // lookup throws.
            String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Helper.logi("version:" + ver);
            ensurePermissions();
        } catch (Exception e) {
            Helper.loge("Unable to get version ", e);
        }
    }

    /**
     * Returns the launch URI as text, or null if there is none. With reset true it is read once:
     * the next call returns null until setLaunchURI stores a new one.
     */
    public String getLaunchURI(boolean reset) {
        String uri = launchURI != null ? launchURI.toString() : null;
        if(reset) {
            launchURI = null;
        }
        return uri;
    }
    
    protected void setLaunchURI(Uri u) {
        launchURI = u;
    }

    /**
     * If parsing throws, the error is logged and the previous launchURI is kept.
     */
    protected void setLaunchURI(String s) {
        try {
            launchURI = Uri.parse(s);
        }
        catch(Exception e) {
            Helper.loge("Unable to set uri: " + s, e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // A URI from onNewIntent is passed to native reset once and then cleared, so later resumes
        // do not replay it.
        if(pendingURI != null) {
            Helper.reset(pendingURI.toString());
            pendingURI = null;
        }
        
        // The volume keys then adjust the voice-call stream rather than the default stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    static private final String[] REQUIRED_PERMISSIONS = new String[] {
            "android.permission.INTERNET",
            "android.permission.RECORD_AUDIO",
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    private static final int PERMISSION_REQUEST_ID = 101;
    /**
     * These counters are static, so they are shared by every instance and last across activity
     * recreation. ensurePermissions resets them on API 23 and above.
     */
    private static int PERMISSION_RESULT_COUNT = 0;
    private static int PERMISSION_GRANT_COUNT = 0;
    
    /**
     * True once every entry of REQUIRED_PERMISSIONS, four in all, has been counted as either
     * already granted or answered in a result callback.
     */
    public static boolean getPermissionsProcessed() {
        return PERMISSION_RESULT_COUNT >= REQUIRED_PERMISSIONS.length;
    }
    
    public static boolean getPermissionsGranted() {
        return PERMISSION_GRANT_COUNT >= REQUIRED_PERMISSIONS.length;
    }
    
    private void ensurePermissions() {
        // Below 23 permissions are granted at install, so all count as processed and granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PERMISSION_RESULT_COUNT = REQUIRED_PERMISSIONS.length;
            PERMISSION_GRANT_COUNT = REQUIRED_PERMISSIONS.length;
            Helper.logi("Permission processing skipped (Android SDK < 23)");
        }
        else {
            PERMISSION_GRANT_COUNT = 0;
            PERMISSION_RESULT_COUNT = 0;
            ArrayList<String> perms = new ArrayList<String>();
            for(String p : REQUIRED_PERMISSIONS) {
                // Permissions that are already granted count as processed and granted at once. For
                // example, if two of the four are held, both counters start at 2 and only the
                // other two are requested.
                if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    Helper.logi("Queuing permission request: " + p);
                    perms.add(p);
                }
                else {
                    ++PERMISSION_RESULT_COUNT;
                    ++PERMISSION_GRANT_COUNT;
                }
            }
            if(perms.size() > 0) {
                Helper.logi("Requesting " + perms.size() + " permissions");
                ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), PERMISSION_REQUEST_ID);
            }
            else {
                Helper.logi(PERMISSION_GRANT_COUNT + "/" + REQUIRED_PERMISSIONS.length + " permissions granted");
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ID: {
                int i;
                final int iMax = grantResults.length;
                for(i = 0; i < iMax; ++i) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Helper.logi("Permission granted: " + permissions[i]);
                        ++PERMISSION_GRANT_COUNT;
                    }
                    else {
                        Helper.loge("Permission revoked: " + permissions[i]);
                    }
                }
                if(PERMISSION_RESULT_COUNT< REQUIRED_PERMISSIONS.length) {
                    PERMISSION_RESULT_COUNT += grantResults.length;
                    Helper.logi(PERMISSION_RESULT_COUNT + "/" + REQUIRED_PERMISSIONS.length + " permissions processed (" + PERMISSION_GRANT_COUNT + " granted)");
                    // Continuing the example: if RECORD_AUDIO is granted and READ_EXTERNAL_STORAGE
                    // is denied, processed becomes 4 and granted becomes 3, so "1 permissions
                    // rejected!" is logged. An empty grantResults adds nothing, so processed stays
                    // below four.
                    if((PERMISSION_RESULT_COUNT >= REQUIRED_PERMISSIONS.length) && (PERMISSION_GRANT_COUNT < REQUIRED_PERMISSIONS.length)) {
                        Helper.loge((REQUIRED_PERMISSIONS.length - PERMISSION_GRANT_COUNT) + " permissions rejected!");
                    }
                }
                break;
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent i) {
        // Only pendingURI changes here; launchURI stays as it is. A non-VIEW intent sets
        // pendingURI to null and drops any URI that had not yet been consumed.
        pendingURI = getLaunchURI(i);
        Helper.logi("onNewIntent: " + pendingURI);
    }

    @Override
    public void onBackPressed() {
        Helper.logi("onBackPressed");
        // Super is not called, so the activity is not finished; the whole task goes to the
        // background.
        moveTaskToBack(true);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a character string rather than a
        // key, and that string is forwarded to native code.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
           String s = event.getCharacters();
           if(s != null) {
               Helper.onKeyMultiple(s);
           }
           return true;
        }
        // Both branches return true, so every multiple-key event is consumed here.
        return true;
    }    
}

/*
 * Concrete activity that only passes its four fixed configuration strings to BaseActivity.
 */
package com.quanoto.emeetings;

import com.lorlania.ve.BaseActivity;

public class EMeetingsActivity extends BaseActivity {
    public EMeetingsActivity() {
        super("roche", "production", "ROCHE", "emeet");
    }
}

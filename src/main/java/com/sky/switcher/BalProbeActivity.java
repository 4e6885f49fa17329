package com.sky.switcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * The invisible activity BalProbe starts: being created marks the start as stalled, being resumed
 * marks it allowed, and it finishes at once.
 */
public class BalProbeActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        BalProbe.markStalled();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BalProbe.markAllowed();
        finish();
    }
}

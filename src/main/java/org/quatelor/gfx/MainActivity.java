/*
 * Entry activity that calls Bridge.install on each created instance, recreated ones included,
 * right after super.onCreate.
 */
package org.quatelor.gfx;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: installs the hidden editor, as the app's native code does on start.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bridge.install(this);
    }
}

// Stand-in for the phone and its soft keyboard: starts MainActivity, asks for the keyboard as
// native code does, then types each line of standard input; an empty line presses Enter.
package org.quatelor.gfx;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Device {
    @Test
    public void type() throws IOException {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge.setImeVisible(activity, true);
        View editor = activity.getWindow().getDecorView().findFocus();
        InputConnection keyboard = editor.onCreateInputConnection(new EditorInfo());
        // Ends the runner's progress dot, so that each call native code receives stands alone.
        System.out.println();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isEmpty()) {
                keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            } else {
                keyboard.commitText(line, 1);
            }
        }
    }
}

// Stand-in for the app's native code, an engine that is not rebuilt here: a Robolectric shadow
// of Bridge's native methods that keeps what native code receives and prints each call.
package org.quatelor.gfx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Bridge.class)
public class NativeCode {
    public static String text;
    public static int cursor;
    public static int enters;

    @Implementation
    protected static void nativeImeText(String text, int cursor) {
        NativeCode.text = text;
        NativeCode.cursor = cursor;
        System.out.println("text \"" + text + "\" cursor " + cursor);
    }

    @Implementation
    protected static void nativeImeEnter() {
        enters++;
        System.out.println("enter");
    }
}

/*
 * Robolectric tests of Bridge, driven through MainActivity and an InputConnection that stands in
 * for the soft keyboard. Bridge's editor field and the NativeCode fields are static and would
 * otherwise carry over from one test to the next, so freshProcess clears them before each test.
 * start() runs the activity's lifecycle, which means MainActivity has already installed the editor
 * as the content view's first child. keyboard() then shows the keyboard and opens a connection on
 * that child. What Bridge passes to its native methods lands in NativeCode, and assertNative
 * checks it.
 */
package org.quatelor.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Activity activity;
    private ViewGroup content;

    @Before
    public void freshProcess() throws Exception {
        // Without this, a test could reuse the editor of an earlier test's activity, which would
        // hide install bugs.
        Field editor = Bridge.class.getDeclaredField("imeEditor");
        editor.setAccessible(true);
        editor.set(null, null);
        // enters only counts up, so it must restart at 0 for the counts asserted below.
        NativeCode.text = null;
        NativeCode.cursor = 0;
        NativeCode.enters = 0;
    }

    private void start() {
        // setup() has already called onCreate, so Bridge.install has run and child 0 of content is
        // the editor.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    private InputConnection keyboard() {
        start();
        Bridge.setImeVisible(activity, true);
        return content.getChildAt(0).onCreateInputConnection(new EditorInfo());
    }

    private void assertNative(String text, int cursor) {
        assertEquals(text, NativeCode.text);
        assertEquals(cursor, NativeCode.cursor);
    }

    @Test
    public void installAddsOneHiddenEditor() {
        start();
        // Installing a second time on the same activity must not add another editor, so the child
        // count stays 1.
        Bridge.install(activity);
        assertEquals(1, content.getChildCount());
        View editor = content.getChildAt(0);
        // At 1x1 pixels and alpha 0 the editor is invisible, yet it can still take focus and
        // therefore the keyboard.
        assertEquals(1, editor.getLayoutParams().width);
        assertEquals(1, editor.getLayoutParams().height);
        assertEquals(0f, editor.getAlpha(), 0f);
        assertTrue(editor.isFocusable());
    }

    @Test
    public void recreatedActivityGetsItsOwnEditor() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // The recreated activity must get a new editor, and setImeVisible must focus that one
        // rather than the editor from the first instance.
        controller.recreate();
        ViewGroup recreated = controller.get().findViewById(android.R.id.content);
        assertEquals(1, recreated.getChildCount());
        Bridge.setImeVisible(controller.get(), true);
        assertTrue(recreated.getChildAt(0).isFocused());
    }

    @Test
    public void setImeVisibleShowsAndHidesKeyboard() {
        start();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View other = new View(activity);
        other.setFocusable(true);
        content.addView(other);
        // Another view holds focus first, which shows that setImeVisible moves focus to the
        // editor, still child 0 because other is added after it.
        other.requestFocus();
        Bridge.setImeVisible(activity, true);
        assertTrue(content.getChildAt(0).isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Bridge.setImeVisible(activity, false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardEditsReachNativeCode() {
        InputConnection keyboard = keyboard();
        // A newCursorPosition of 1 puts the cursor after the inserted text, so native code gets
        // the whole text "hello" with cursor 5.
        keyboard.commitText("hello", 1);
        assertNative("hello", 5);
        // Deleting one character before the cursor gives "hell" with cursor 4.
        keyboard.deleteSurroundingText(1, 0);
        assertNative("hell", 4);
        // Composing text is forwarded as well, not only committed text, giving "hellab" with
        // cursor 6.
        keyboard.setComposingText("ab", 1);
        assertNative("hellab", 6);
        // A change of selection alone is forwarded too, with the text unchanged and the cursor at
        // 2.
        keyboard.setSelection(2, 2);
        assertNative("hellab", 2);
    }

    @Test
    public void enterReachesNativeCode() {
        InputConnection keyboard = keyboard();
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, NativeCode.enters);
        // The Done action counts as Enter just as the key does, so the total goes from 1 to 2.
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, NativeCode.enters);
    }

    /**
     * Replaces restartInput with a counter without calling super, so the test can see how often
     * Bridge restarts the keyboard's input.
     */
    @Implements(InputMethodManager.class)
    public static class RestartCounter extends ShadowInputMethodManager {
        static int restarts;

        @Implementation
        @Override
        protected void restartInput(View view) {
            restarts++;
        }
    }

    @Test
    @Config(shadows = RestartCounter.class)
    public void setImeTextReplacesTextWithoutEcho() {
        InputConnection keyboard = keyboard();
        keyboard.commitText("old", 1);
        // Clearing this means any echo of setImeText back to native code would show up as
        // non-null.
        NativeCode.text = null;
        Bridge.setImeText(activity, "xyz", 1);
        assertNull(NativeCode.text);
        assertEquals(1, RestartCounter.restarts);
        // Cursor 1 in "xyz" leaves only "x" before it.
        assertEquals("x", keyboard.getTextBeforeCursor(10, 0).toString());
        keyboard.commitText("!", 1);
        // The connection keeps editing the replaced text, so "!" goes in at index 1, giving "x!yz"
        // with cursor 2.
        assertNative("x!yz", 2);
    }

    @Test
    public void callsBeforeInstallAreDropped() {
        // A plain Activity never calls Bridge.install, and freshProcess has cleared the editor, so
        // both calls must be ignored without throwing.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge.setImeVisible(plain, true);
        Bridge.setImeText(plain, "abc", 1);
        assertNull(NativeCode.text);
    }

    @Test
    public void setImeTextClampsCursor() {
        InputConnection keyboard = keyboard();
        // A cursor of 10 in a text of length 3 is clamped to 3, so all of "abc" comes before it,
        // while -2 is clamped to 0, leaving nothing before it.
        Bridge.setImeText(activity, "abc", 10);
        assertEquals("abc", keyboard.getTextBeforeCursor(10, 0).toString());
        Bridge.setImeText(activity, "abc", -2);
        assertEquals("", keyboard.getTextBeforeCursor(10, 0).toString());
    }

    @Test
    public void onlyEnterKeyDownSendsEnter() {
        InputConnection keyboard = keyboard();
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Key-up Enter and key-down of other keys are ignored, so no enter reaches native code.
        assertEquals(0, NativeCode.enters);
    }

    @Test
    public void editorAsksForTextKeyboardWithoutFullscreen() {
        start();
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills in the EditorInfo it is given, and that is what is checked
        // here.
        content.getChildAt(0).onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE,
                info.inputType);
        // IME_FLAG_NO_FULLSCREEN stops the keyboard from taking over the screen with its own
        // extract view, and IME_ACTION_NONE requests no action button.
        assertEquals(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE,
                info.imeOptions);
    }
}

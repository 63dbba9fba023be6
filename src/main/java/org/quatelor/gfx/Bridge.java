/*
 * Relays text between the Android soft keyboard and native code through a transparent 1×1 view
 * added to the activity's content. When focused, the view hands the keyboard an input connection.
 * After each keyboard edit, the connection sends the whole text and cursor to nativeImeText, and
 * Enter or an editor action goes to nativeImeEnter. Native code drives the other direction with
 * setImeVisible and setImeText, which run on the UI thread and do nothing until install has
 * created the shared editor.
 */
package org.quatelor.gfx;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Hidden text editor view that relays soft keyboard input to native code.
 */
public final class Bridge {
    /**
     * Shared by all entry points and touched only inside runnables on the UI thread; while null,
     * showing, hiding and syncing text are silently skipped.
     */
    private static ImeEditor imeEditor;

    private Bridge() {}

    /**
     * Views may only be built and attached on the UI thread, so the work is handed to it and this
     * call can return before the editor exists.
     */
    public static void install(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // One editor serves the process: a repeat install for the same activity does
                // nothing, and a new activity, e.g. after a rotation, gets an editor of its own.
                if (imeEditor != null && imeEditor.getContext() == activity) return;

                ViewGroup content = activity.getWindow().getDecorView()
                        .findViewById(android.R.id.content);
                // Without a content frame nothing is attached and any earlier editor stays in
                // place.
                if (content == null) return;

                imeEditor = new ImeEditor(activity);
                // A 1×1 size with zero alpha keeps the view in the layout so it can take focus
                // without being seen.
                content.addView(imeEditor, new ViewGroup.LayoutParams(1, 1));
            }
        });
    }

    public static void setImeVisible(final Activity activity, final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (imeEditor != null) imeEditor.setImeVisible(visible);
            }
        });
    }

    public static void setImeText(final Activity activity, final String text, final int cursor) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (imeEditor != null) imeEditor.syncFromNative(text, cursor);
            }
        });
    }

    private static final class ImeEditor extends View {
        private final ImeConnection connection;
        private boolean applyingNative;

        ImeEditor(Context context) {
            super(context);
            connection = new ImeConnection(this);
            // Focusable in touch mode is required for requestFocus to succeed while the device is
            // in touch mode.
            setFocusable(true);
            setFocusableInTouchMode(true);
            setAlpha(0.0f);
        }

        /**
         * Returning true marks the view as accepting text, which the input method manager needs
         * before it will show a keyboard for it.
         */
        @Override public boolean onCheckIsTextEditor() { return true; }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Sentence caps, autocorrect and suggestions let the keyboard compose words, which
            // arrive through setComposingText before being committed.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                    | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_ACTION_NONE;
            // The same connection is returned on every restart, so its editable text survives
            // keyboard restarts.
            return connection;
        }

        void setImeVisible(boolean visible) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (visible) {
                // showSoftInput acts on the focused view, so focus must move here first.
                requestFocus();
                imm.showSoftInput(this, 0);
            } else {
                clearFocus();
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        void syncFromNative(String text, int cursor) {
            // Suppress echoing the native-supplied text back to native code.
            applyingNative = true;
            try {
                // replace calls finishComposingText, which would otherwise echo the text straight
                // back through syncToNative.
                connection.replace(text, cursor);
            } finally {
                applyingNative = false;
            }
        }
    }

    private static final class ImeConnection extends BaseInputConnection {
        private final ImeEditor editor;

        ImeConnection(ImeEditor editor) {
            // Passing true gives the connection its own editable buffer that the keyboard edits
            // and reads back.
            super(editor, true);
            this.editor = editor;
        }

        void replace(String text, int cursor) {
            Editable e = getEditable();
            if (e == null) return;

            // The batch makes the keyboard see the three steps below as one change.
            beginBatchEdit();
            try {
                // Ending composition first stops a composing span from pointing into text that is
                // about to be replaced.
                finishComposingText();
                e.replace(0, e.length(), text);
                // The cursor is clamped to the new text: for "abc", 7 becomes 3 and -2 becomes 0.
                Selection.setSelection(e, Math.max(0, Math.min(cursor, text.length())));
            } finally {
                endBatchEdit();
            }
            // The keyboard keeps its own copy of the text, selection and composing state; a
            // restart makes it read them anew.
            InputMethodManager imm = (InputMethodManager) editor.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.restartInput(editor);
        }

        private void syncToNative() {
            if (editor.applyingNative) return;
            Editable e = getEditable();
            if (e == null) return;
            // A missing selection gives -1, which the max below sends as 0.
            int cursor = Selection.getSelectionStart(e);
            // The full text is sent each time rather than a change, so native code replaces its
            // copy wholesale.
            nativeImeText(e.toString(), Math.max(0, cursor));
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // The base edit runs first, so the snapshot sent to native code already includes it.
            boolean ok = super.commitText(text, newCursorPosition);
            syncToNative();
            return ok;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // Composing text is in the buffer too, so native code sees a word while it is still
            // being typed.
            boolean ok = super.setComposingText(text, newCursorPosition);
            syncToNative();
            return ok;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            boolean ok = super.setComposingRegion(start, end);
            syncToNative();
            return ok;
        }

        @Override
        public boolean finishComposingText() {
            boolean ok = super.finishComposingText();
            syncToNative();
            return ok;
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            boolean ok = super.deleteSurroundingText(before, after);
            syncToNative();
            return ok;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            boolean ok = super.deleteSurroundingTextInCodePoints(before, after);
            syncToNative();
            return ok;
        }

        @Override
        public boolean setSelection(int start, int end) {
            boolean ok = super.setSelection(start, end);
            syncToNative();
            return ok;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the key-down of Enter reaches native code and is consumed; its key-up and all
            // other keys go to the base handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                nativeImeEnter();
                return true;
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Every action code is reported as Enter and always counts as handled.
            nativeImeEnter();
            return true;
        }
    }

    /**
     * The cursor is a char index into the Java string, never negative.
     */
    private static native void nativeImeText(String text, int cursor);
    private static native void nativeImeEnter();
}

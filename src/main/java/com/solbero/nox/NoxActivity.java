package com.solbero.nox;

import android.app.NativeActivity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shell activity around the native game. Besides hosting the native code it
 * does two things on the Java side:
 *
 *   1. Text. Soft-keyboard input goes through a hidden EditText. It is kept
 *      filled with KEEP (so backspace always has something to delete), and
 *      every change is forwarded to native code as characters or key actions.
 *   2. Multicast lock. Android filters multicast/broadcast packets by default;
 *      the lock is held while the activity is resumed and released on pause.
 */
public class NoxActivity extends NativeActivity {
    // Load the native library up front so the native methods below are
    // available as soon as the class is used.
    static {
        System.loadLibrary("nox");
    }

    private static final String KEEP = "  ";

    /** Invisible 1x1 text field that receives the soft keyboard's input. */
    EditText box;
    /**
     * Guards Typed against re-entry. Its own reset edits the text, which fires afterTextChanged
     * again; without this flag that nested call would send the reset text as input and reset
     * again.
     */
    boolean resetting;

    WifiManager.MulticastLock multicastLock;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // If the lock cannot be created, multicastLock stays null and creation is retried on
            // the next resume.
            if (multicastLock == null) {
                WifiManager wm =
                        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    multicastLock = wm.createMulticastLock("nox");
                    // Not reference-counted, so repeated acquires on each resume are all undone by
                    // the single release in onPause.
                    multicastLock.setReferenceCounted(false);
                }
            }
            if (multicastLock != null) multicastLock.acquire();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Release only a held lock; an acquire that failed in onResume leaves nothing to
            // release.
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Text input. A tiny, invisible EditText that the user never sees and
        // that absorbs all keystrokes on the soft keyboard. Its content is reset
        // to KEEP with the cursor right after it, so that backspace still deletes
        // a character (and therefore causes a detectable text change).
        box = new EditText(this);
        // Single-line text with the visible-password variation.
        box.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        box.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_SEND);
        box.setSingleLine(true);
        box.setAlpha(0f);
        box.setText(KEEP);
        // The cursor must sit after KEEP so a backspace removes a KEEP character and changes the
        // text.
        box.setSelection(KEEP.length());
        // The field must be attached to the window; hiding the keyboard needs its window token.
        addContentView(box, new FrameLayout.LayoutParams(1, 1));
        box.addTextChangedListener(new Typed(this));
        // The editor-action key (the send/return key) does not change the text,
        // so the TextWatcher never sees it. Listen for it here and forward it
        // through the key pipeline.
        box.setOnEditorActionListener(new Done());
    }

    /** Whether the keyboard task should show (true) or hide (false) the keyboard. */
    volatile boolean wantKeyboard;
    private final Runnable keyboardTask = new Keyboard(this);

    /**
     * Shows or hides the soft keyboard. Posts to the UI thread.
     */
    public void showKeyboard(boolean show) {
        // Set before posting, and volatile, so the UI thread reads the newest value. Queued runs
        // share one task, so the last call decides.
        wantKeyboard = show;
        runOnUiThread(keyboardTask);
    }

    // --- native sinks ---

    /**
     * A character typed in the soft keyboard, as a Unicode code point.
     *
     * @param codepoint Unicode code point.
     */
    static native void nativeChar(int codepoint);

    /**
     * A non-character key from the text input field, relayed as an action code:
     *   - 1 = backspace
     *   - 2 = editor action (send / return)
     *
     * @param action action id.
     */
    static native void nativeKey(int action);

    /**
     * Runs on the UI thread and shows or hides the soft keyboard.
     */
    static class Keyboard implements Runnable {
        final NoxActivity activity;

        Keyboard(NoxActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no input method service, the request is dropped.
            if (imm == null) return;
            if (activity.wantKeyboard) {
                // Make the EditText focusable so the IME latches on, then show it.
                activity.box.setFocusableInTouchMode(true);
                activity.box.requestFocus();
                imm.showSoftInput(activity.box, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(activity.box.getWindowToken(), 0);
                activity.box.clearFocus();
            }
        }
    }

    /**
     * Watcher that forwards the characters typed in the soft keyboard, and
     * relays backspace when the text becomes shorter than KEEP.
     */
    static class Typed implements TextWatcher {
        final NoxActivity activity;

        Typed(NoxActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (activity.resetting) return;
            String cur = s.toString();
            // KEEP is two characters: text "  " shortened to " " sends one backspace, and an
            // emptied field sends two.
            if (cur.length() < KEEP.length()) {
                // Characters of KEEP were deleted: one backspace per missing character.
                for (int i = cur.length(); i < KEEP.length(); i++) nativeKey(1);
            } else {
                // Strip the KEEP prefix so only what the user typed is sent.
                // If the text no longer starts with KEEP, fall back to trimming
                // whitespace at both ends.
                String typed =
                        cur.startsWith(KEEP) ? cur.substring(KEEP.length()) : cur.trim();
                // Step by code point so a character outside the BMP goes out as one value. An
                // emoji such as U+1F600 spans two chars but sends a single nativeChar.
                for (int i = 0; i < typed.length(); ) {
                    int cp = typed.codePointAt(i);
                    nativeChar(cp);
                    i += Character.charCount(cp);
                }
            }
            // Reset to KEEP with the cursor after it, so backspace always has
            // something to delete next time.
            activity.resetting = true;
            // This replace re-enters afterTextChanged; resetting is true at that point, so the
            // nested call returns at once.
            s.replace(0, s.length(), KEEP);
            activity.box.setSelection(KEEP.length());
            activity.resetting = false;
        }
    }

    /**
     * Editor-action listener (the send/return key). It doesn't cause a text
     * change, so Typed never sees this key; forward it through the key
     * pipeline as action 2, once for every editor action.
     */
    static class Done implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A hardware Enter calls this on key down and again on key up; send on the down only.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) nativeKey(2);
            // Returning true consumes the action, so the default editor handling does not also
            // run.
            return true;
        }
    }
}

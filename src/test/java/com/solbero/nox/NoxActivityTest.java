/*
 * Robolectric tests of NoxActivity that launch it through the package's launch intent, then drive
 * its text field, editor action, showKeyboard calls and pause and resume. NoxGame's static line
 * and sent list record what reaches the game, and its resetter clears them after each test. Each
 * edit must leave the field holding two spaces with the cursor at offset 2.
 */
package com.solbero.nox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class NoxActivityTest {
    Intent launch;
    ActivityController<NoxActivity> controller;
    NoxActivity activity;

    /** Starts the activity as the launcher does, with the stand-ins of stubs/. */
    @Before
    public void launch() {
        // Resolving the launcher activity from the package makes the test fail if the manifest
        // doesn't route a launch to NoxActivity.
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solbero.nox");
        // setup() runs create, start, resume and makes the window visible, so the field is
        // attached and the multicast lock acquired before any test body runs.
        controller = Robolectric.buildActivity(NoxActivity.class, launch).setup();
        activity = controller.get();
    }

    /** The field holds KEEP with the cursor after it. */
    void assertKept() {
        assertEquals("  ", activity.box.getText().toString());
        assertEquals(2, activity.box.getSelectionStart());
        assertEquals(2, activity.box.getSelectionEnd());
    }

    @Test
    public void launcherStartsNoxActivityWithTheFieldAttached() throws Exception {
        assertEquals(NoxActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("nox", activity.getPackageManager()
                .getActivityInfo(launch.getComponent(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.lib_name"));
        assertTrue(activity.box.isAttachedToWindow());
        assertKept();
    }

    @Test
    public void typedTextReachesTheGameByCodePoint() {
        Editable text = activity.box.getText();
        // NoxGame.nativeChar drops lone surrogates, so the emoji arriving intact shows that the
        // pair was passed as one code point: the line ends up with four chars.
        text.insert(2, "a\uD83D\uDE00b");
        assertEquals("a\uD83D\uDE00b", NoxGame.line.toString());
        assertKept();
        // Text that lost the KEEP prefix is trimmed.
        text.replace(0, text.length(), " c ");
        assertEquals("a\uD83D\uDE00bc", NoxGame.line.toString());
        assertKept();
    }

    @Test
    public void backspaceSendsOneKeyPerMissingKeepCharacter() {
        Editable text = activity.box.getText();
        text.insert(2, "abc");
        // Removing one of the two spaces must send exactly one backspace (nativeKey 1), which
        // takes c off "abc" and leaves "ab".
        text.delete(1, 2);
        assertEquals("ab", NoxGame.line.toString());
        assertKept();
        // Removing both spaces sends two backspaces, dropping b and then a.
        text.delete(0, 2);
        assertEquals("", NoxGame.line.toString());
        assertKept();
    }

    @Test
    public void editorActionSendsTheLineAndIsConsumed() {
        activity.box.getText().insert(2, "hi");
        assertTrue(shadowOf(activity.box).getOnEditorActionListener()
                .onEditorAction(activity.box, EditorInfo.IME_ACTION_DONE, null));
        assertEquals(List.of("hi"), NoxGame.sent);
        // A hardware Enter reaches the listener on key down and on key up, and sends once.
        activity.box.getText().insert(2, "yo");
        activity.box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of("hi", "yo"), NoxGame.sent);
    }

    /** Calls showKeyboard from another thread, as the game does, then runs the UI thread. */
    void fromGame(boolean... shows) throws InterruptedException {
        // showKeyboard runs off the main thread here, so it has to post its work to the UI thread;
        // idling the main looper after join runs what was posted.
        Thread game = new Thread(() -> {
            for (boolean show : shows) activity.showKeyboard(show);
        });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showKeyboardShowsOrHidesItAndTheLastQueuedCallDecides() throws Exception {
        ShadowInputMethodManager imm = shadowOf((InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        fromGame(true);
        // Showing the keyboard also moves focus to the field.
        assertTrue(activity.box.isFocused());
        assertTrue(imm.isSoftInputVisible());
        fromGame(false);
        assertFalse(imm.isSoftInputVisible());
        // Both calls are queued before the looper runs, so the later false wins and the keyboard
        // ends hidden.
        fromGame(true, false);
        assertFalse(imm.isSoftInputVisible());
    }

    @Test
    public void multicastLockIsHeldExactlyWhileResumed() {
        WifiManager.MulticastLock lock = activity.multicastLock;
        assertTrue(lock.isHeld());
        // Pausing releases the lock.
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        // Resuming reacquires the same lock object rather than creating a new one.
        assertSame(lock, activity.multicastLock);
        assertTrue(lock.isHeld());
    }
}

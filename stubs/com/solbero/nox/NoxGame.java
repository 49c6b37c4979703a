package com.solbero.nox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Stand-in for the native game, libnox, which is not in this repository: NoxActivity's natives,
 * implemented as a game's text field would.
 */
@Implements(NoxActivity.class)
public class NoxGame extends ShadowNativeActivity {
    /** The text typed so far. */
    static final StringBuilder line = new StringBuilder();
    /** Each line sent with the editor action. */
    static final List<String> sent = new ArrayList<>();

    @Implementation
    protected static void nativeChar(int codepoint) {
        // Half of a surrogate pair is no character: the field takes none.
        if (Character.getType(codepoint) != Character.SURROGATE) line.appendCodePoint(codepoint);
    }

    @Implementation
    protected static void nativeKey(int action) {
        if (action == 1 && line.length() > 0) {
            // Remove the last code point, both halves of a surrogate pair.
            line.setLength(line.offsetByCodePoints(line.length(), -1));
        } else if (action == 2) {
            sent.add(line.toString());
            line.setLength(0);
        }
    }

    @Resetter
    public static void reset() {
        line.setLength(0);
        sent.clear();
    }

    /**
     * Has Robolectric call the @Resetter after each test, as the provider that its annotation
     * processor generates would; named in META-INF/services.
     */
    @DoNotInstrument
    public static class Provider implements ShadowProvider {
        @Override
        public void reset(ClassTracker classTracker) {
            NoxGame.reset();
        }

        @Override
        public String[] getProvidedPackageNames() {
            return new String[0];
        }

        @Override
        public Collection<Map.Entry<String, String>> getShadows() {
            return List.of();
        }
    }
}

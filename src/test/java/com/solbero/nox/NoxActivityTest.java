package com.solbero.nox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NoxActivityTest {
    Intent launch;
    ActivityController<NoxActivity> controller;
    NoxActivity activity;

    /** Starts the activity as the launcher does, with the stand-ins of stubs/. */
    @Before
    public void launch() {
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solbero.nox");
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
}

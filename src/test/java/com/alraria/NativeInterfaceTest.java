/*
 * Tests the alraria plug-in inside the host activity: the config fetch run on create, analytics
 * calls read back from the stub's log, and the hand-off of screen views to the main thread.
 */
package com.alraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The flag and the system property are static and outlive a test, so both are reset; otherwise
     * one test's fetch could satisfy another test's assertions.
     */
    @Before
    public void resetFetch() {
        NativeInterface.fetchingCompleted = false;
        System.clearProperty("remoteconfig.file");
    }

    private static void startHost() {
        ActivityController<com.april.Activity> host = Robolectric.buildActivity(com.april.Activity.class);
        NativeInterface.init();
        host.create();
    }

    private static List<String> analytics() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void createFetchesAndActivatesThePublishedValues() throws Exception {
        File config = folder.newFile("config.properties");
        Files.writeString(config.toPath(), "greeting=hello\n");
        System.setProperty("remoteconfig.file", config.getPath());
        startHost();
        // The stub Task gives its listener to runOnUiThread, which runs it at once on the test's
        // main thread, so the fetch has finished when create returns.
        assertTrue(NativeInterface.fetchingCompleted);
        assertEquals("hello", NativeInterface.getString("greeting"));
    }

    @Test
    public void fetchCompletesWithoutAConfigFile() {
        // With no property, the stub opens an empty path and the read fails. The active values
        // stay empty and the task still completes, so an unknown key gives the empty default.
        startHost();
        assertTrue(NativeInterface.fetchingCompleted);
        assertEquals("", NativeInterface.getString("never.published"));
    }

    @Test
    public void reportsReachTheAnalyticsWithEachParameter() {
        startHost();
        NativeInterface.report("start");
        NativeInterface.report("level", new String[]{"mode", "map"}, new String[]{"hard", "forest"},
                new String[]{"score"}, new int[]{42});
        List<String> events = analytics();
        assertEquals("event start", events.get(0));
        String level = events.get(1);
        // Bundle key order is not fixed, so each parameter is checked with contains, for example
        // against "event level mode=hard map=forest score=42".
        assertTrue(level, level.startsWith("event level ") && level.contains(" mode=hard")
                && level.contains(" map=forest") && level.contains(" score=42"));
    }

    @Test
    public void screenViewFromAnotherThreadReachesTheAnalyticsOnTheUiThread() throws Exception {
        startHost();
        Thread caller = new Thread(() -> NativeInterface.setScreenView("menu"));
        caller.start();
        caller.join();
        // Nothing is logged yet because the call was posted to the main looper; idling the looper
        // runs the post.
        assertTrue(analytics().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("screen menu"), analytics());
    }
}

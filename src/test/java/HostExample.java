/*
 * Drives both plug-ins end to end in one Robolectric activity. It initializes them, creates the
 * activity and grants its storage request. It then sends analytics events, a screen view and a
 * config read, runs the update check to completion and prints each queued download with its
 * destination.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the host: loads both plug-ins into the com.april activity and calls each job with the
 * values given as -D properties (event, screen, key, checkUrl, group, revision). See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // buildActivity constructs the activity without creating it, and the constructor stores it
        // in com.april.NativeInterface.aprilActivity; the miviza init reads that field, so this
        // line must come first.
        ActivityController<com.april.Activity> host = Robolectric.buildActivity(com.april.Activity.class);
        com.alraria.NativeInterface.init();
        com.miviza.NativeInterface.init(com.april.NativeInterface.aprilActivity, true);
        // create() runs onCreate, which calls each onCreate callback registered with the activity
        // so far, so both plug-ins are initialized before it.
        com.april.Activity activity = host.create().get();

        // The user grants the storage request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting on the shadow application makes later permission checks pass; the result is
        // then handed to the activity's callbacks.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        String event = System.getProperty("event");
        com.alraria.NativeInterface.report(event);
        com.alraria.NativeInterface.report(event, new String[]{"source"}, new String[]{"example"},
                new String[]{"count"}, new int[]{1});
        com.alraria.NativeInterface.setScreenView(System.getProperty("screen"));
        String key = System.getProperty("key");
        System.out.println("config " + key + " = " + com.alraria.NativeInterface.getString(key));
        String onlinePath = com.miviza.NativeInterface.getOnlinePath();
        System.out.println("online path " + onlinePath);

        // checkForUpdates works on a thread of its own, started in this group so it can be awaited.
        ThreadGroup threads = new ThreadGroup("check");
        Thread caller = new Thread(threads, () -> com.miviza.NativeInterface.checkForUpdates(
                System.getProperty("checkUrl"), System.getProperty("group"), Integer.getInteger("revision"), onlinePath));
        caller.start();
        caller.join();
        // The caller has ended, so the group's only live thread is the one checkForUpdates
        // started; enumerate copies it into the single slot, and joining it waits for the check.
        Thread[] started = new Thread[1];
        if (threads.enumerate(started) > 0)
            started[0].join();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Walks request ids from 0 upward, the order in which the shadow hands them out.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(id));
            System.out.println("queued " + download.getUri() + " -> " + download.getDestination().getPath());
        }
    }
}

/*
 * Tests the miviza plug-in inside the host activity. It checks whether create asks for the storage
 * permission, which permission results the plug-in claims, where the online path points before and
 * after a grant, and how checkForUpdates turns a local UpdateServer's answers into DownloadManager
 * requests.
 */
package com.miviza;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The activity's constructor sets aprilActivity, so init can only receive it after
     * buildActivity, and init comes before create so the plug-in is set up when onCreate runs.
     */
    private static com.april.Activity startHost(boolean requestStoragePermissions) {
        ActivityController<com.april.Activity> host = Robolectric.buildActivity(com.april.Activity.class);
        NativeInterface.init(com.april.NativeInterface.aprilActivity, requestStoragePermissions);
        return host.create().get();
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /** Runs checkForUpdates and waits for the thread that it starts. */
    private static void check(String checkUrl, String group, int revision, String onlinePath) throws Exception {
        // The caller runs in its own group so that, once it has ended, the only live thread left
        // there is the one checkForUpdates started; enumerate finds that thread so it can be
        // joined too.
        ThreadGroup threads = new ThreadGroup("check");
        Thread caller = new Thread(threads, () -> NativeInterface.checkForUpdates(checkUrl, group, revision, onlinePath));
        caller.start();
        caller.join();
        Thread[] started = new Thread[1];
        if (threads.enumerate(started) > 0)
            started[0].join();
    }

    @Test
    public void storagePermissionIsAskedOnCreateOnlyWhenRequestedAndNotGranted() {
        ShadowActivity.PermissionsRequest request = shadowOf(startHost(true)).getLastRequestedPermission();
        assertEquals(NativeInterface.PERMISSION_CODE, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The no-argument init leaves the plug-in making no request on create.
        ActivityController<com.april.Activity> host = Robolectric.buildActivity(com.april.Activity.class);
        NativeInterface.init();
        assertNull(shadowOf(host.create().get()).getLastRequestedPermission());

        // The grant is on the shared application, so the next host sees it and asks nothing even
        // though requestStoragePermissions is true.
        grantStorage();
        assertNull(shadowOf(startHost(true)).getLastRequestedPermission());
    }

    @Test
    public void onlyTheStoragePermissionResultIsClaimed() {
        com.april.Activity activity = startHost(true);
        List<Integer> reached = new ArrayList<>();
        // The stub activity stops at the first callback that returns true. PERMISSION_CODE never
        // reaches this later-registered callback, so an earlier one claimed it, while code 7 is
        // passed on.
        activity.registerOnRequestPermissionsResult((code, permissions, results) -> reached.add(code));
        activity.onRequestPermissionsResult(NativeInterface.PERMISSION_CODE, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(7, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(List.of(7), reached);
    }

    @Test
    public void onlinePathIsTheCacheFolderUntilStorageIsGranted() {
        com.april.Activity activity = startHost(false);
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), NativeInterface.getOnlinePath());
        grantStorage();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data",
                NativeInterface.getOnlinePath());
    }

    @Test
    public void checkForUpdatesQueuesChangedItemsAndRemovesObsoleteOnes() throws Exception {
        com.april.Activity activity = startHost(false);
        File content = folder.newFolder("content");
        // The last name reads back from the URL as ../../escape.pak.
        for (String path : new String[]{"G/rev1/old.pak", "G/rev3/a.pak", "G/rev5/b.pak", "G/rev7/..%2F..%2Fescape.pak"}) {
            File file = new File(content, path);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        HttpServer server = UpdateServer.start(content, 0);
        String checkUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // These two requests stand for earlier downloads: gone.pak is in group G but in no answer,
        // and kept.pak is in group G2, which the checks never ask about.
        long obsolete = downloads.enqueue(new DownloadManager.Request(Uri.parse(checkUrl + "/G/rev0/gone.pak")));
        long otherGroup = downloads.enqueue(new DownloadManager.Request(Uri.parse(checkUrl + "/G2/rev0/kept.pak")));
        String onlinePath = folder.newFolder("online").getPath();
        try {
            // Revision 2 gets the files under rev3, rev5 and rev7, whose trailing numbers exceed
            // 2. a.pak and b.pak are queued as otherGroup+1 and +2, the obsolete request is
            // removed, and the rev7 file is never queued.
            check(checkUrl, "G", 2, onlinePath);
            // No folder number exceeds 7, and a.pak and b.pak stay queued afterwards, so an empty
            // answer removes nothing.
            check(checkUrl, "G", 7, onlinePath); // an empty answer
            check(checkUrl, "G", 2, onlinePath); // the same answer again queues nothing
            // otherGroup + 2 is the b.pak request. Marking it failed makes the next check queue
            // b.pak again as otherGroup + 3, while the failed request stays.
            shadowOf(shadowOf(downloads).getRequest(otherGroup + 2)).setStatus(DownloadManager.STATUS_FAILED);
            check(checkUrl, "G", 2, onlinePath); // but a failed download is queued again
        } finally {
            server.stop(0);
        }

        ShadowDownloadManager queue = shadowOf(downloads);
        assertNull(queue.getRequest(obsolete));
        assertNotNull(queue.getRequest(otherGroup));
        assertEquals(4, queue.getRequestCount());
        // Each pair is the URL path on the server and the destination under onlinePath, which
        // drops the group folder G.
        String[][] expected = {{"/G/rev3/a.pak", "/rev3/a.pak"}, {"/G/rev5/b.pak", "/rev5/b.pak"},
                {"/G/rev5/b.pak", "/rev5/b.pak"}};
        for (int i = 0; i < expected.length; i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(queue.getRequest(otherGroup + 1 + i));
            assertEquals(checkUrl + expected[i][0], request.getUri().toString());
            assertEquals(onlinePath + expected[i][1], request.getDestination().getPath());
        }
    }
}

/*
 * Keeps a set of files under a local folder in step with a server through the system
 * DownloadManager. init can ask for write-storage permission when the activity is created, and
 * getOnlinePath picks the local root depending on that permission. checkForUpdates runs on a
 * background thread: it asks the server which files changed since a revision, removes stale or
 * already-handled downloads for the group, and enqueues the rest, each placed at
 * onlinePath/parent/child. Each step reads the activity from com.april.NativeInterface, so that
 * must be set first.
 */
package com.miviza;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.april.IActivityEvents;
import com.april.ICallback1;
import com.april.ICallback3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class NativeInterface {

    protected static final String LOG_TAG = "miviza";
    /**
     * Request code that ties the permission request made in init to its result callback.
     */
    protected static final int PERMISSION_CODE = 14488375;

    public static void init() {
        init(com.april.NativeInterface.aprilActivity, false);
    }

    public static void init(IActivityEvents activityEvents) {
        init(activityEvents, false);
    }

    public static void init(IActivityEvents activityEvents, final boolean requestStoragePermissions) {
        activityEvents.registerOnCreate(new ICallback1<Void, Bundle>() {
            @Override
            public Void execute(Bundle savedInstanceState) {
                // Runtime permission requests exist only from Android 6 (API 23) on; earlier
                // versions hold the permission from install, so no request is made there.
                if (requestStoragePermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasWriteExternalStoragePermission = com.april.NativeInterface.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                        com.april.NativeInterface.activity.requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_CODE
                        );
                    }
                }
                return null;
            }
        });
        // Returns true for results carrying this class's request code and false for any other; the
        // grant values themselves are not read here.
        activityEvents.registerOnRequestPermissionsResult(new ICallback3<Boolean, Integer, String[], Integer[]>() {
            @Override
            public Boolean execute(Integer requestCode, String[] permissions, Integer[] grantResults) {
                if (requestCode != PERMISSION_CODE)
                    return false;
                return true;
            }
        });
    }

    /**
     * True only when at least one result is given and every one is PERMISSION_GRANTED; an empty
     * array counts as not granted.
     */
    private static boolean _verifyPermissions(Integer[] grantResults) {
        if (grantResults.length < 1)
            return false;
        // Verify if each Permission is granted or not
        for (Integer result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes everything beneath file. With isRoot true the top directory is kept and only
     * emptied, while nested directories are removed after their contents; a plain file is deleted
     * whatever isRoot is.
     */
    private static void _deleteRecursive(File file, boolean isRoot) {
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            for (File f : list)
                _deleteRecursive(f, false);
            if (!isRoot)
                file.delete();
        } else
            file.delete();
    }

    /**
     * On Android 6 and later without write permission, files go to the app's external cache
     * directory; otherwise they go to the Android/data folder of shared external storage.
     */
    public static String getOnlinePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                com.april.NativeInterface.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return com.april.NativeInterface.activity.getExternalCacheDir().getAbsolutePath();
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
    }

    public static void checkForUpdates(
            final String checkUrl,
            final String groupPath,
            final int currentRevision,
            final String onlinePath
    ) {
        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example checkUrl C, group g and revision 7 give
                    // C/check.php?group=g&revision=7; a malformed result is caught by the
                    // URISyntaxException handler below.
                    URI uri = new URI(checkUrl + "/check.php?group=" + groupPath + "&revision=" + currentRevision);
                    HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        ArrayList<String> changedRevisions = new ArrayList<>();
                        String line;
                        // Each response line is a path relative to checkUrl and becomes a full
                        // URL; an empty response leaves the list empty, so nothing is removed or
                        // started.
                        while ((line = in.readLine()) != null)
                            changedRevisions.add(checkUrl + "/" + line);
                        if (changedRevisions.size() > 0) {
                            // Removes downloads under this group that are not in the new list.
                            // Removing a finished download also deletes its file, so only files
                            // still listed by the server are kept. Items already queued or
                            // finished are dropped from the list, so only the rest start.
                            _cancelObsoleteDownloads(checkUrl + "/" + groupPath + "/", changedRevisions);
                            for (String update : changedRevisions)
                                _startDownload(update, onlinePath);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    } finally {
                        // Runs in finally so the connection is released whether reading and
                        // enqueuing succeed or throw.
                        conn.disconnect();
                    }
                } catch (URISyntaxException e) {
                    Log.e(LOG_TAG, e.toString());
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, e.toString());
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        });
        checkThread.start();
    }

    private static void _cancelObsoleteDownloads(String prefix, ArrayList<String> downloads) {
        DownloadManager.Query query = new DownloadManager.Query();
        // The status flags are OR-ed so one query returns downloads in all five listed states.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
        DownloadManager downloadManager = (DownloadManager) com.april.NativeInterface.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Only downloads whose URI starts with checkUrl/groupPath/ are looked at; for
                    // prefix C/g/ the entry C/g/a.bin matches but C/h/a.bin does not.
                    if (uri.startsWith(prefix)) {
                        boolean found = false;
                        for (String update : downloads) {
                            // The match uses endsWith against the full URL; the break right after
                            // a removal ends the loop, so the list is not iterated further after
                            // it changes.
                            if (uri.endsWith(update)) {
                                found = true;
                                // A failed download is started again; others are not.
                                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED)
                                    downloads.remove(update);
                                break;
                            }
                        }
                        if (!found)
                            downloadManager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private static void _startDownload(String download, String onlinePath) {
        Log.i(LOG_TAG, "Starting download: " + download);
        Uri uri = Uri.parse(download);
        DownloadManager downloadManager = (DownloadManager) com.april.NativeInterface.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        List<String> segments = uri.getPathSegments();
        // The last two path segments set the destination: for C/g/a.bin and onlinePath P the file
        // is P/g/a.bin. A URL with fewer than two segments makes get throw, which the caller's
        // catch logs, skipping the downloads after it.
        String parent = segments.get(segments.size() - 2);
        String child = segments.get(segments.size() - 1);
        File destination = new File(onlinePath + "/" + parent + "/" + child);
        // Segments such as ".." could resolve outside onlinePath, so the destination is compared
        // after resolution and the download is skipped if it lies outside.
        if (!_isInsideFolder(new File(onlinePath + "/"), destination)) {
            Log.e(LOG_TAG, "Invalid download destination: " + download);
            return;
        }
        request.setDestinationUri(Uri.fromFile(destination));
        downloadManager.enqueue(request);
    }

    /**
     * Canonical paths resolve ".." and links before comparing, and the added separator stops a
     * sibling such as P2 from matching folder P; an IOException counts as outside.
     */
    private static boolean _isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator))
                folderPath += File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
            return false;
        }
    }

}

// Stand-in for the host program's activity, which hands its events on to the plug-ins.
package com.april;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores onCreate and permission-result callbacks, runs every onCreate callback after the base
 * onCreate, and stops the permission callbacks once one returns true.
 */
public class Activity extends android.app.Activity implements IActivityEvents {
    private final List<ICallback1<Void, Bundle>> onCreate = new ArrayList<>();
    private final List<ICallback3<Boolean, Integer, String[], Integer[]>> onRequestPermissionsResult = new ArrayList<>();

    public Activity() {
        NativeInterface.activity = this;
        NativeInterface.aprilActivity = this;
    }

    @Override
    public void registerOnCreate(ICallback1<Void, Bundle> callback) {
        onCreate.add(callback);
    }

    @Override
    public void registerOnRequestPermissionsResult(ICallback3<Boolean, Integer, String[], Integer[]> callback) {
        onRequestPermissionsResult.add(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (ICallback1<Void, Bundle> callback : onCreate)
            callback.execute(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Integer[] results = new Integer[grantResults.length];
        for (int i = 0; i < grantResults.length; i++)
            results[i] = grantResults[i];
        for (ICallback3<Boolean, Integer, String[], Integer[]> callback : onRequestPermissionsResult)
            if (callback.execute(requestCode, permissions, results))
                return;
    }
}

// Stand-in for the host program's com.april package, which loads these plug-ins.
package com.april;

import android.os.Bundle;

public interface IActivityEvents {
    void registerOnCreate(ICallback1<Void, Bundle> callback);

    void registerOnRequestPermissionsResult(ICallback3<Boolean, Integer, String[], Integer[]> callback);
}

// Stand-in for the host program's com.april package, which loads these plug-ins.
package com.april;

public class NativeInterface {
    public static android.app.Activity activity;
    public static IActivityEvents aprilActivity;
}

// Stand-in for the TSDK global object (outside SDK, not served): keeps what init is handed.
package com.tencent.qgame.apn;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class Global {
    private static final Global global = new Global();

    public Activity activity;
    public GLSurfaceView surfaceView;

    public static Global g() {
        return global;
    }

    public void init(Activity activity, GLSurfaceView surfaceView) {
        this.activity = activity;
        this.surfaceView = surfaceView;
    }
}

// Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView: no renderer and no GL thread here, so
// queued events run in order on the main looper, where the engine's GL thread would run them.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView mGLSurfaceView;
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mGLSurfaceView = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mGLSurfaceView;
    }

    public void queueEvent(Runnable runnable) {
        glHandler.post(runnable);
    }
}

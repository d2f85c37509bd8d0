/*
 * Host stand-in for a device's GPU: Robolectric runs no GL thread, so this shadow of GLSurfaceView
 * delivers the renderer's surface callbacks once the view is attached and runs queued GL events at
 * once on the calling thread. Registered in robolectric.properties, as a device provides a GPU.
 */
package com.zalrira.watcher3d.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GpuSurfaceHost extends ShadowGLSurfaceView {
    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.post(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            renderer.onDrawFrame(null);
        });
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        event.run();
    }

    @Implementation
    protected void requestRender() {
        if (renderer != null) renderer.onDrawFrame(null);
    }

    @Implementation
    protected void setRenderMode(int mode) {}

    @Implementation
    @Override
    protected void onPause() {}

    @Implementation
    @Override
    protected void onResume() {}
}

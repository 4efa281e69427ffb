/*
 * Stand-in for LibVLC (stubs/, see README): the video output. Nothing is drawn on the surfaces.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public class IVLCVout {
    public interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    public void setVideoView(SurfaceView view) {
    }

    public void setSubtitlesView(SurfaceView view) {
    }

    public void setWindowSize(int width, int height) {
    }

    public void addCallback(Callback callback) {
    }

    public void removeCallback(Callback callback) {
    }

    public void attachViews() {
    }

    public void detachViews() {
    }
}

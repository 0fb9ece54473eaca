/*
 * Reads the EGL version string once a TextureView surface becomes available. The caller supplies
 * an array, and the result is written into its first slot. Before onSurfaceTextureAvailable runs,
 * that slot keeps whatever the caller put there. The other callbacks do nothing.
 */
package egl;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglVersionListener implements TextureView.SurfaceTextureListener {
    /**
     * This is the caller's own array, not a copy, so the caller sees the version as soon as the
     * callback runs; it must have at least one element.
     */
    public final String[] versions;

    public EglVersionListener(String[] version) {
        this.versions = version;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        EGL10 eglInstance = (EGL10) EGLContext.getEGL();
        EGLDisplay display = eglInstance.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The display must be initialized before eglQueryString can answer; null means the major
        // and minor version numbers are not returned.
        eglInstance.eglInitialize(display, null);
        versions[0] = eglInstance.eglQueryString(display, EGL10.EGL_VERSION);
        // The display is terminated right after the query, so the listener keeps no EGL state.
        eglInstance.eglTerminate(display);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true means the SurfaceTexture is released once the view is destroyed.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}

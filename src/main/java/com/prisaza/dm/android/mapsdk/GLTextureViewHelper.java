/*
 * Process-wide holder for the GLTextureView currently showing the engine; GLTextureView reads it
 * to detach the previous view and writes it on attach.
 */
package com.prisaza.dm.android.mapsdk;

public class GLTextureViewHelper {

    private static final GLTextureViewHelper INSTANCE = new GLTextureViewHelper();
    private GLTextureView textureView = null;

    private GLTextureViewHelper() {
    }

    public static GLTextureViewHelper getInstance() {
        return INSTANCE;
    }

    public GLTextureView getTextureView() {
        return textureView;
    }

    public void setTextureView(GLTextureView textureView) {
        this.textureView = textureView;
    }

}

/*
 * Sets up an EGL display, an RGBA8 config with 24-bit depth and 8-bit stencil, a context at the GL
 * version from MapSDK, and a window surface that draws into a SurfaceTexture this class makes
 * itself. create must run first, because checkCurrent, swapBuffers, resize and getSurface use the
 * fields it sets. The SurfaceTexture outlives each window surface: createSurface makes it once and
 * reuses it afterwards, while destroySurface releases only the EGL surface.
 */
package com.prisaza.dm.android.engine;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.util.Log;

import com.prisaza.dm.android.MapSDK;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLCore {
  private static final String TAG = "sdk::GLCore";

  /**
   * Values from the EGL standard that the EGL10 interface has no constants for.
   */
  private static final int EGL_OPENGL_ES2_BIT = 4;
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  private EGL10 egl;
  private EGLDisplay eglDisplay;
  private EGLContext eglContext;

  private EGLSurface eglSurface;
  private EGLConfig eglConfig;
  /**
   * Volatile, so a thread calling getSurface sees the texture written during create.
   */
  private volatile SurfaceTexture surface;

  /**
   * Only logs the pending EGL error and never throws.
   */
  private void checkEglError() {
    int e = egl.eglGetError();
    if (e != egl.EGL_SUCCESS) {
      Log.e("PanTextureView", "EGL error = 0x" + Integer.toHexString(e));
    }
  }

  /**
   * Asks for a single config that matches getConfig. A failed call throws, while no match returns
   * null, which create turns into a RuntimeException.
   */
  private EGLConfig chooseEglConfig() {
    int[] configsCount = new int[1];
    EGLConfig[] configs = new EGLConfig[1];
    int[] configSpec = getConfig();
    if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount)) {
      throw new IllegalArgumentException(
          "eglChooseConfig failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
    } else if (configsCount[0] > 0) {
      return configs[0];
    }
    return null;
  }

  private EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
    // Requests the client version from MapSDK.getGlVersion, and EGL_NONE ends the list. Passing
    // EGL_NO_CONTEXT below creates the context without a shared context.
    int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, MapSDK.getGlVersion(), EGL10.EGL_NONE};
    return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
  }

  /**
   * Needs egl, eglDisplay and eglConfig from create, and throws if any of them is null. A failure
   * to build or bind the window surface is only logged and leaves eglSurface null or
   * EGL_NO_SURFACE.
   */
  private void createSurface() {
    if (egl == null) {
      throw new RuntimeException("egl not initialized");
    }
    if (eglDisplay == null) {
      throw new RuntimeException("eglDisplay not initialized");
    }
    if (eglConfig == null) {
      throw new RuntimeException("eglConfig not initialized");
    }
    if (surface == null) {
      // Runs only on the first call. Later calls reuse the same SurfaceTexture, so getSurface
      // keeps returning one object.
      surface = new SurfaceTexture(createTexture((GL10) eglContext.getGL()));
      // A placeholder 100x100 buffer, used until resize sets the real size.
      surface.setDefaultBufferSize(100, 100);
      surface.detachFromGLContext();
    }
    // Releases any earlier window surface, so at most one is held at a time.
    destroySurface();
    try {
      eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "eglCreateWindowSurface", e);
      return;
    }
    if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
      int error = egl.eglGetError();
      if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
        Log.e(TAG, "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
      }
      return;
    }
    if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
      Log.e(TAG, "eglMakeCurrent failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
    }
  }

  /**
   * Generates one texture name and binds it as an external OES texture with linear filtering and
   * edge clamping. It returns the name for the SurfaceTexture.
   */
  private int createTexture(GL10 gl) {
    int[] textures = new int[1];
    gl.glGenTextures(1, textures, 0);
    gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
    gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterx(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    gl.glTexParameterx(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    return textures[0];
  }

  private void destroySurface() {
    if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
      // Unbinds first, because EGL keeps a current surface alive and defers its destruction.
      egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      egl.eglDestroySurface(eglDisplay, eglSurface);
      eglSurface = null;
    }
  }

  /**
   * Key and value pairs that must end in EGL_NONE, because eglChooseConfig reads up to that
   * marker.
   */
  private int[] getConfig() {
    return new int[]{
        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
        EGL10.EGL_RED_SIZE, 8,
        EGL10.EGL_GREEN_SIZE, 8,
        EGL10.EGL_BLUE_SIZE, 8,
        EGL10.EGL_ALPHA_SIZE, 8,
        EGL10.EGL_DEPTH_SIZE, 24,
        EGL10.EGL_STENCIL_SIZE, 8,
        EGL10.EGL_NONE
    };
  }

  public void checkCurrent() {
    // Rebinds only when another context or draw surface is current. Both fields are dereferenced
    // here, so create must have run.
    if (!eglContext.equals(egl.eglGetCurrentContext()) || !eglSurface.equals(egl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
      checkEglError();
      if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
        throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
      }
      checkEglError();
    }
  }

  public void create() {
    egl = (EGL10) EGLContext.getEGL();
    eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (eglDisplay == egl.EGL_NO_DISPLAY) {
      throw new RuntimeException("eglGetDisplay failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
    }
    int[] version = new int[2];
    if (!egl.eglInitialize(eglDisplay, version)) {
      throw new RuntimeException("eglInitialize failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
    }
    eglConfig = chooseEglConfig();
    if (eglConfig == null) {
      throw new RuntimeException("eglConfig not initialized");
    }

    eglContext = createContext(egl, eglDisplay, eglConfig);
    createSurface();

    // Binds again after createSurface, which only logged a failed bind; here a failure throws
    // instead.
    if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
      throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
    }
  }

  /**
   * Does nothing if create() never ran. The window surface goes first, with the context no longer
   * current, then the context, then the display.
   */
  public void destroy() {
    if (egl == null) {
      return;
    }
    destroySurface();
    egl.eglDestroyContext(eglDisplay, eglContext);
    egl.eglTerminate(eglDisplay);
  }

  public SurfaceTexture getSurface() {
    return surface;
  }

  public void resize(int width, int height) {
    // Changes only the SurfaceTexture buffer size, not the EGL surface, and needs createSurface to
    // have made the texture.
    surface.setDefaultBufferSize(width, height);
  }

  public void swapBuffers() {
    if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
      throw new RuntimeException("Cannot swap buffers");
    }
  }

}

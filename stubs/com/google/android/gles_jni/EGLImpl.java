/*
 * Stand-in for the device's EGL driver binding com.google.android.gles_jni.EGLImpl, the EGL10 that
 * EGLContext.getEGL() returns. The real class loads a native library that the JVM under
 * Robolectric does not have, and javax.microedition.* classes are never loaded into Robolectric's
 * sandbox, so neither EGLContext nor EGLImpl can be shadowed there; this class of the same name,
 * earlier on the test class path than android-all, takes its place (a device's own framework copy
 * always wins over an app's). Only the EGL calls engine/GLCore makes succeed, and they draw
 * nothing: one display and config, contexts and window surfaces, and the context and draw surface
 * last made current, which GLCore reads back. Every context hands out the same GL10, on which only
 * GLCore's texture calls succeed. Any other EGL or GL call throws UnsupportedOperationException.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLImpl implements EGL10 {
  private final EGLDisplay display = new EGLDisplay() {
  };
  private final EGLConfig config = new EGLConfig() {
  };
  private EGLContext currentContext = EGL_NO_CONTEXT;
  private EGLSurface currentDraw = EGL_NO_SURFACE;
  private int nextTexture = 1;

  private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "glGenTextures":
            for (int i = 0; i < (Integer) args[0]; i++) ((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
            return null;
          case "glBindTexture":
          case "glTexParameterf":
          case "glTexParameterx":
            return null;
          default:
            throw new UnsupportedOperationException(method.getName());
        }
      });

  @Override
  public EGLDisplay eglGetDisplay(Object native_display) {
    return display;
  }

  @Override
  public boolean eglInitialize(EGLDisplay d, int[] major_minor) {
    return true;
  }

  @Override
  public boolean eglChooseConfig(EGLDisplay d, int[] attrib_list, EGLConfig[] configs, int config_size,
                                 int[] num_config) {
    // Device EGL accepts null configs to count matches, as GLSurfaceView does; this stub then
    // throws NullPointerException, and since attrib_list is ignored, one config always matches.
    configs[0] = config;
    num_config[0] = 1;
    return true;
  }

  @Override
  public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share_context, int[] attrib_list) {
    return new EGLContext() {
      @Override
      public GL getGL() {
        return gl;
      }
    };
  }

  @Override
  public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object native_window, int[] attrib_list) {
    return new EGLSurface() {
    };
  }

  @Override
  public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
    // One current context is shared by all threads and read is dropped, unlike EGL, where each
    // thread has its own.
    currentContext = context;
    currentDraw = draw;
    return true;
  }

  @Override
  public synchronized EGLContext eglGetCurrentContext() {
    return currentContext;
  }

  @Override
  public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
    // Gives the draw surface even for EGL_READ, unlike device EGL.
    return currentDraw;
  }

  @Override
  public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
    return true;
  }

  @Override
  public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
    return true;
  }

  @Override
  public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
    return true;
  }

  @Override
  public boolean eglTerminate(EGLDisplay d) {
    return true;
  }

  @Override
  public int eglGetError() {
    return EGL_SUCCESS;
  }

  @Override
  public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int config_size, int[] num_config) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String eglQueryString(EGLDisplay d, int name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public EGLDisplay eglGetCurrentDisplay() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean eglQueryContext(EGLDisplay d, EGLContext context, int attribute, int[] value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean eglQuerySurface(EGLDisplay d, EGLSurface surface, int attribute, int[] value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attrib_list) {
    throw new UnsupportedOperationException();
  }

  @Override
  public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object native_pixmap, int[] attrib_list) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean eglCopyBuffers(EGLDisplay d, EGLSurface surface, Object native_pixmap) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean eglWaitGL() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean eglWaitNative(int engine, Object bindTarget) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean eglReleaseThread() {
    throw new UnsupportedOperationException();
  }
}

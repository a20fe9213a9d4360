/*
 * Stand-in for the device's EGL driver binding com.google.android.gles_jni.EGLImpl, the EGL10 that
 * EGLContext.getEGL() returns. The real class loads a native library that the JVM under
 * Robolectric does not have, and javax.microedition.* classes are never loaded into Robolectric's
 * sandbox, so neither EGLContext nor EGLImpl can be shadowed there; this class of the same name,
 * earlier on the test class path than android-all, takes its place (a device's own framework copy
 * always wins over an app's). It keeps EGL's bookkeeping - one default display, one RGBA8888 /
 * depth 24 / stencil 8 ES 2-3 config, contexts, window surfaces on a SurfaceTexture, Surface or
 * SurfaceHolder, each thread's current context and surfaces and last error - and draws nothing.
 * Each context hands out a GL10 that keeps texture names and parameters.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLImpl implements EGL10 {
  private static final int EGL_OPENGL_ES2_BIT = 4;
  private static final int EGL_OPENGL_ES3_BIT = 0x40;
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
  private static final int EGL_WINDOW_BIT = 4;

  /** The one config: attribute name to value. */
  private static final Map<Integer, Integer> CONFIG_ATTRIBUTES = new HashMap<>();

  static {
    CONFIG_ATTRIBUTES.put(EGL_RED_SIZE, 8);
    CONFIG_ATTRIBUTES.put(EGL_GREEN_SIZE, 8);
    CONFIG_ATTRIBUTES.put(EGL_BLUE_SIZE, 8);
    CONFIG_ATTRIBUTES.put(EGL_ALPHA_SIZE, 8);
    CONFIG_ATTRIBUTES.put(EGL_BUFFER_SIZE, 32);
    CONFIG_ATTRIBUTES.put(EGL_DEPTH_SIZE, 24);
    CONFIG_ATTRIBUTES.put(EGL_STENCIL_SIZE, 8);
    CONFIG_ATTRIBUTES.put(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT | EGL_OPENGL_ES3_BIT);
    CONFIG_ATTRIBUTES.put(EGL_SURFACE_TYPE, EGL_WINDOW_BIT);
    CONFIG_ATTRIBUTES.put(EGL_CONFIG_ID, 1);
    CONFIG_ATTRIBUTES.put(EGL_SAMPLES, 0);
    CONFIG_ATTRIBUTES.put(EGL_SAMPLE_BUFFERS, 0);
  }

  /** Attributes matched exactly rather than as a minimum. */
  private static final Set<Integer> EXACT_ATTRIBUTES = Set.of(EGL_CONFIG_ID);
  /** Attributes whose requested bits must all be present. */
  private static final Set<Integer> MASK_ATTRIBUTES = Set.of(EGL_RENDERABLE_TYPE, EGL_SURFACE_TYPE);

  static final class Display extends EGLDisplay {
    boolean initialized;
  }

  static final class Config extends EGLConfig {
  }

  /** A context; its GL keeps texture names and their parameters. */
  static final class Context extends EGLContext {
    final Display display;
    final int clientVersion;
    final GL gl;
    boolean destroyed;
    Thread boundThread;

    Context(Display display, int clientVersion) {
      this.display = display;
      this.clientVersion = clientVersion;
      this.gl = newGL();
    }

    @Override
    public GL getGL() {
      return gl;
    }
  }

  /** A window surface over a SurfaceTexture, Surface or SurfaceHolder; counts its swaps. */
  public static final class Window extends EGLSurface {
    final Display display;
    public final Object nativeWindow;
    boolean destroyed;
    long swaps;

    Window(Display display, Object nativeWindow) {
      this.display = display;
      this.nativeWindow = nativeWindow;
    }

    public synchronized long getSwapCount() {
      return swaps;
    }
  }

  private static final class Binding {
    Display display;
    Window draw, read;
    Context context;
  }

  private final Display display = new Display();
  private final Config config = new Config();
  private final Set<Context> contexts = new HashSet<>();
  private final Set<Window> windows = new HashSet<>();
  private final ThreadLocal<Binding> current = ThreadLocal.withInitial(Binding::new);
  private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);

  private boolean fail(int code) {
    error.set(code);
    return false;
  }

  private boolean usable(EGLDisplay d) {
    if (d != display) return fail(EGL_BAD_DISPLAY);
    if (!display.initialized) return fail(EGL_NOT_INITIALIZED);
    return true;
  }

  @Override
  public int eglGetError() {
    int code = error.get();
    error.set(EGL_SUCCESS);
    return code;
  }

  @Override
  public synchronized EGLDisplay eglGetDisplay(Object native_display) {
    return native_display == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
  }

  @Override
  public synchronized boolean eglInitialize(EGLDisplay d, int[] major_minor) {
    if (d != display) return fail(EGL_BAD_DISPLAY);
    display.initialized = true;
    if (major_minor != null && major_minor.length >= 2) {
      major_minor[0] = 1;
      major_minor[1] = 4;
    }
    return true;
  }

  /** Frees every context and surface of the display that is not current to some thread. */
  /** 1 while the display is initialized, else 0. */
  public static int getInitCount(EGLDisplay d) {
    return d instanceof Display && ((Display) d).initialized ? 1 : 0;
  }

  @Override
  public synchronized boolean eglTerminate(EGLDisplay d) {
    if (d != display) return fail(EGL_BAD_DISPLAY);
    display.initialized = false;
    for (Context c : contexts) c.destroyed = true;
    for (Window w : windows) w.destroyed = true;
    contexts.removeIf(c -> c.boundThread == null);
    windows.clear();
    return true;
  }

  @Override
  public synchronized String eglQueryString(EGLDisplay d, int name) {
    if (!usable(d)) return null;
    switch (name) {
      case EGL_VENDOR:
        return "DeepMap stand-in";
      case EGL_VERSION:
        return "1.4 stand-in";
      case EGL_EXTENSIONS:
        return "";
      default:
        fail(EGL_BAD_PARAMETER);
        return null;
    }
  }

  @Override
  public synchronized boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int config_size, int[] num_config) {
    if (!usable(d)) return false;
    if (configs != null && config_size > 0) configs[0] = config;
    if (num_config != null && num_config.length > 0) num_config[0] = 1;
    return true;
  }

  /** Returns the one config when it meets every requested attribute of the EGL_NONE-ended list. */
  @Override
  public synchronized boolean eglChooseConfig(EGLDisplay d, int[] attrib_list, EGLConfig[] configs, int config_size,
                                              int[] num_config) {
    if (!usable(d)) return false;
    if (num_config == null || num_config.length < 1) return fail(EGL_BAD_PARAMETER);
    boolean matches = true;
    if (attrib_list != null) {
      int i = 0;
      for (; i < attrib_list.length && attrib_list[i] != EGL_NONE; i += 2) {
        if (i + 1 >= attrib_list.length) return fail(EGL_BAD_ATTRIBUTE);
        int name = attrib_list[i], wanted = attrib_list[i + 1];
        Integer have = CONFIG_ATTRIBUTES.get(name);
        if (have == null || wanted == -1) continue;
        if (EXACT_ATTRIBUTES.contains(name)) {
          matches &= have == wanted;
        } else if (MASK_ATTRIBUTES.contains(name)) {
          matches &= (have & wanted) == wanted;
        } else {
          matches &= have >= wanted;
        }
      }
      if (i >= attrib_list.length) return fail(EGL_BAD_ATTRIBUTE);
    }
    int count = matches ? 1 : 0;
    if (configs != null && config_size > 0 && count > 0) configs[0] = config;
    num_config[0] = configs == null ? count : Math.min(count, config_size);
    return true;
  }

  @Override
  public synchronized boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
    if (!usable(d)) return false;
    if (c != config) return fail(EGL_BAD_CONFIG);
    Integer have = CONFIG_ATTRIBUTES.get(attribute);
    if (have == null) return fail(EGL_BAD_ATTRIBUTE);
    value[0] = have;
    return true;
  }

  @Override
  public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share_context,
                                                  int[] attrib_list) {
    if (!usable(d)) return EGL_NO_CONTEXT;
    if (c != config) {
      fail(EGL_BAD_CONFIG);
      return EGL_NO_CONTEXT;
    }
    if (share_context != EGL_NO_CONTEXT && !contexts.contains(share_context)) {
      fail(EGL_BAD_CONTEXT);
      return EGL_NO_CONTEXT;
    }
    int version = 1;
    for (int i = 0; attrib_list != null && i + 1 < attrib_list.length && attrib_list[i] != EGL_NONE; i += 2) {
      if (attrib_list[i] == EGL_CONTEXT_CLIENT_VERSION) {
        version = attrib_list[i + 1];
      } else {
        fail(EGL_BAD_ATTRIBUTE);
        return EGL_NO_CONTEXT;
      }
    }
    if (version < 1 || version > 3) {
      fail(EGL_BAD_MATCH);
      return EGL_NO_CONTEXT;
    }
    Context context = new Context(display, version);
    contexts.add(context);
    return context;
  }

  /** The context is freed once it is no longer current. */
  @Override
  public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
    if (!usable(d)) return false;
    if (!contexts.contains(context)) return fail(EGL_BAD_CONTEXT);
    Context c = (Context) context;
    c.destroyed = true;
    if (c.boundThread == null) contexts.remove(c);
    return true;
  }

  @Override
  public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object native_window,
                                                        int[] attrib_list) {
    if (!usable(d)) return EGL_NO_SURFACE;
    if (c != config) {
      fail(EGL_BAD_CONFIG);
      return EGL_NO_SURFACE;
    }
    if (!isNativeWindow(native_window)) {
      throw new UnsupportedOperationException("eglCreateWindowSurface() can only be called with an instance of "
          + "Surface, SurfaceView, SurfaceHolder or SurfaceTexture at the moment.");
    }
    for (Window w : windows) {
      if (w.nativeWindow == native_window && !w.destroyed) {
        fail(EGL_BAD_ALLOC);
        return EGL_NO_SURFACE;
      }
    }
    Window window = new Window(display, native_window);
    windows.add(window);
    return window;
  }

  /**
   * Matched by class name: this class lives outside Robolectric's sandbox, where the SurfaceTexture
   * a caller hands in is a different class object than the one this class would see.
   */
  private static boolean isNativeWindow(Object window) {
    for (Class<?> c = window == null ? null : window.getClass(); c != null; c = c.getSuperclass()) {
      if (c.getName().equals("android.graphics.SurfaceTexture") || c.getName().equals("android.view.Surface")) {
        return true;
      }
      for (Class<?> i : c.getInterfaces()) {
        if (i.getName().equals("android.view.SurfaceHolder")) return true;
      }
    }
    return false;
  }

  @Override
  public synchronized boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
    if (!usable(d)) return false;
    if (!windows.contains(surface)) return fail(EGL_BAD_SURFACE);
    ((Window) surface).destroyed = true;
    windows.remove(surface);
    return true;
  }

  /**
   * Binds context, draw and read surface to the calling thread; all three EGL_NO_* release the
   * thread's current context.
   */
  @Override
  public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
    Binding binding = current.get();
    if (context == EGL_NO_CONTEXT && draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE) {
      if (d != display) return fail(EGL_BAD_DISPLAY);
      release(binding);
      return true;
    }
    if (!usable(d)) return false;
    if (!contexts.contains(context) || ((Context) context).destroyed) return fail(EGL_BAD_CONTEXT);
    if (!windows.contains(draw) || !windows.contains(read)) return fail(EGL_BAD_SURFACE);
    Context c = (Context) context;
    if (c.boundThread != null && c.boundThread != Thread.currentThread()) return fail(EGL_BAD_ACCESS);
    if (binding.context != c) release(binding);
    c.boundThread = Thread.currentThread();
    binding.display = display;
    binding.context = c;
    binding.draw = (Window) draw;
    binding.read = (Window) read;
    return true;
  }

  private void release(Binding binding) {
    Context c = binding.context;
    if (c != null) {
      c.boundThread = null;
      if (c.destroyed) contexts.remove(c);
    }
    binding.display = null;
    binding.context = null;
    binding.draw = null;
    binding.read = null;
  }

  @Override
  public synchronized EGLContext eglGetCurrentContext() {
    Context c = current.get().context;
    return c == null ? EGL_NO_CONTEXT : c;
  }

  @Override
  public synchronized EGLDisplay eglGetCurrentDisplay() {
    Display d = current.get().display;
    return d == null ? EGL_NO_DISPLAY : d;
  }

  @Override
  public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
    Binding binding = current.get();
    Window w;
    if (readdraw == EGL_DRAW) {
      w = binding.draw;
    } else if (readdraw == EGL_READ) {
      w = binding.read;
    } else {
      fail(EGL_BAD_PARAMETER);
      return EGL_NO_SURFACE;
    }
    return w == null ? EGL_NO_SURFACE : w;
  }

  /** Succeeds for a live surface that is the calling thread's current draw surface. */
  @Override
  public synchronized boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
    if (!usable(d)) return false;
    if (!windows.contains(surface) || current.get().draw != surface) return fail(EGL_BAD_SURFACE);
    Window w = (Window) surface;
    synchronized (w) {
      w.swaps++;
    }
    return true;
  }

  @Override
  public synchronized boolean eglWaitGL() {
    return true;
  }

  @Override
  public synchronized boolean eglWaitNative(int engine, Object bindTarget) {
    return true;
  }

  @Override
  public synchronized boolean eglReleaseThread() {
    release(current.get());
    error.set(EGL_SUCCESS);
    return true;
  }

  @Override
  public boolean eglQueryContext(EGLDisplay d, EGLContext context, int attribute, int[] value) {
    throw new UnsupportedOperationException("eglQueryContext is not part of the EGL stand-in");
  }

  @Override
  public boolean eglQuerySurface(EGLDisplay d, EGLSurface surface, int attribute, int[] value) {
    throw new UnsupportedOperationException("eglQuerySurface is not part of the EGL stand-in");
  }

  @Override
  public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attrib_list) {
    throw new UnsupportedOperationException("pbuffer surfaces are not part of the EGL stand-in");
  }

  @Override
  public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object native_pixmap, int[] attrib_list) {
    throw new UnsupportedOperationException("pixmap surfaces are not part of the EGL stand-in");
  }

  @Override
  public boolean eglCopyBuffers(EGLDisplay d, EGLSurface surface, Object native_pixmap) {
    throw new UnsupportedOperationException("pixmap copies are not part of the EGL stand-in");
  }

  /**
   * A GL10 that hands out texture names and keeps each texture's parameters; glGetError reports
   * GL_NO_ERROR. Other GL calls are not part of the stand-in and throw.
   */
  static GL newGL() {
    InvocationHandler handler = new InvocationHandler() {
      private int nextTexture = 1;
      private final Map<Integer, Integer> bound = new HashMap<>();
      private final Map<Integer, Map<Integer, Number>> parameters = new HashMap<>();

      @Override
      public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
          case "glGenTextures": {
            int n = (Integer) args[0];
            int[] names = (int[]) args[1];
            int offset = (Integer) args[2];
            for (int i = 0; i < n; i++) names[offset + i] = nextTexture++;
            return null;
          }
          case "glBindTexture":
            bound.put((Integer) args[0], (Integer) args[1]);
            return null;
          case "glTexParameterf":
          case "glTexParameterx": {
            Integer texture = bound.get((Integer) args[0]);
            if (texture != null) {
              parameters.computeIfAbsent(texture, t -> new HashMap<>()).put((Integer) args[1], (Number) args[2]);
            }
            return null;
          }
          case "glDeleteTextures": {
            int n = (Integer) args[0];
            int[] names = (int[]) args[1];
            int offset = (Integer) args[2];
            for (int i = 0; i < n; i++) {
              parameters.remove(names[offset + i]);
              bound.values().remove(names[offset + i]);
            }
            return null;
          }
          case "glGetError":
            return GL10.GL_NO_ERROR;
          case "hashCode":
            return System.identityHashCode(proxy);
          case "equals":
            return proxy == args[0];
          case "toString":
            return "GL10 stand-in";
          default:
            throw new UnsupportedOperationException(method.getName() + " is not part of the GL stand-in");
        }
      }
    };
    return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, handler);
  }
}

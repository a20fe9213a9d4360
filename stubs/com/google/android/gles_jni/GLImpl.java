/*
 * Stand-in for the device's GL binding com.google.android.gles_jni.GLImpl. EGL10's constant
 * EGL_NO_CONTEXT is built with one, and the real class loads a native library that the JVM under
 * Robolectric does not have; this class of the same name, earlier on the test class path than
 * android-all, takes its place (a device's own framework copy always wins over an app's). Only the
 * no-context constant holds one, and no GL call is ever made on it: the contexts of the EGL
 * stand-in (EGLImpl) hand out its GL10.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Has none of the device class's GL10 calls.
 */
public class GLImpl implements GL {
}

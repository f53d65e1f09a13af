/*
 * Stand-in for the device's GPU driver, on the test class path only. It replaces the
 * framework's EGLContextImpl, which EGL10.EGL_NO_CONTEXT is made of, and whose GL needs
 * the device's native library: this one has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	public EGLContextImpl(long ctx)
	{
	}

	@Override
	public GL getGL()
	{
		return null;
	}
}

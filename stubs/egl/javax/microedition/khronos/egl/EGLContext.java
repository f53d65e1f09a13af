/*
 * Stand-in for the device's GPU driver, on the test class path only. It replaces the
 * framework's EGLContext, whose EGL needs the device's native library: getEGL() answers a
 * plain EGL10 that succeeds, hands out display, config, context and surface objects, and
 * takes a display refresh (16 ms) for each buffer swap. Nothing is drawn.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, new InvocationHandler()
	{
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws InterruptedException
		{
			switch (method.getName())
			{
			case "eglGetDisplay":
				return new EGLDisplay() {};
			case "eglChooseConfig":
				((EGLConfig[]) args[2])[0] = new EGLConfig() {};
				((int[]) args[4])[0] = 1;
				return true;
			case "eglCreateContext":
				return new EGLContext()
				{
					@Override
					public GL getGL()
					{
						return null;
					}
				};
			case "eglCreateWindowSurface":
				return new EGLSurface() {};
			case "eglSwapBuffers":
				Thread.sleep(16);
				return true;
			default:
				return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
			}
		}
	});

	public static EGL getEGL()
	{
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}

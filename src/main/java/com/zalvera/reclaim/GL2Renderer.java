/*
 * Runs an OpenGL ES 2 render loop on a background thread that is started when the view is attached
 * to a window and joined when it is detached. The view's callbacks on the UI side only change
 * fields under this object's lock and call notifyAll. render() waits on the same lock until a
 * surface with a nonzero width exists and the view is not paused. The EGL context is made once per
 * thread and outlives surface loss, while the window surface is destroyed and remade along with
 * the holder. mConfigSpec is first read when that context is made, so setEGLConfigChooser has to
 * be called before the first surface arrives.
 */
package com.zalvera.reclaim;

import android.opengl.EGL14;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives a renderer from a thread of its own: an OpenGL ES 2 context on the view's surface,
 * then frames while the surface is there and the view is not paused. Also hands the view's
 * touches and keys to the renderer.
 */
public abstract class GL2Renderer
{
	private int[] mConfigSpec;
	private GL2SurfaceView mView;

	/* Shared with the render thread, guarded by this */
	private Thread mThread;
	private SurfaceHolder mHolder;
	private int mWidth, mHeight;
	private float mDensity;
	private boolean mSizeChanged;
	private boolean mPaused;
	private boolean mSurfaceInUse;

	/**
	 * Builds an EGL attribute list of key/value pairs ending in EGL_NONE. The renderable-type pair
	 * limits the choice to configs that can back an OpenGL ES 2 context, which matches the client
	 * version that render() asks for.
	 */
	void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil)
	{
		mConfigSpec = new int[] {
			EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
			EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
			EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
	}

	abstract int notifyTouchEvent(int event_type, int touch_id, float x, float y);
	abstract int notifyKeyEvent(int event_type, int key_id);
	abstract int notifyCharEvent(String text);
	abstract void onContextCreated(EGLConfig config);
	abstract void onSurfaceChanged(GL2SurfaceView view, int width, int height, float dpi);
	abstract void onDrawFrame(GL10 gl);

	void setSurfaceView(GL2SurfaceView view)
	{
		if (mView != null)
		{
			mView.setOnTouchListener(null);
			mView.setOnKeyListener(null);
		}
		mView = view;
		if (view == null)
			return;

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				int action = e.getActionMasked();
				// A move event carries every pointer's current position, so each pointer is
				// reported. A down or up event concerns only the pointer at the action index: a
				// second finger going down gives ACTION_POINTER_DOWN with action index 1, so only
				// pointer 1 is reported.
				boolean all = action == MotionEvent.ACTION_MOVE;
				int first = all ? 0 : e.getActionIndex();
				int last = all ? e.getPointerCount() - 1 : first;
				int res = 0;
				for (int i = first; i <= last; i++)
					res |= notifyTouchEvent(action, e.getPointerId(i), e.getX(i), e.getY(i));
				// The event counts as handled if any renderer call returned nonzero.
				return res != 0;
			}
		});
		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent e)
			{
				// A multiple-character event with an unknown key code carries text rather than a
				// key, such as a commit from the input method, so only that text is passed on.
				if (e.getAction() == KeyEvent.ACTION_MULTIPLE && keyCode == KeyEvent.KEYCODE_UNKNOWN)
					return notifyCharEvent(e.getCharacters()) != 0;

				int res = notifyKeyEvent(e.getAction(), keyCode);
				// getUnicodeChar is 0 for keys without a character. A printable key is reported as
				// a key on both down and up, and as its character on down only, so pressing A
				// gives a key event followed by "a".
				int c = e.getUnicodeChar();
				if (e.getAction() == KeyEvent.ACTION_DOWN && c != 0)
					res |= notifyCharEvent(new String(Character.toChars(c)));
				return res != 0;
			}
		});
	}

	synchronized void surfaceCreated(SurfaceHolder holder)
	{
		mHolder = holder;
		// A width of 0 keeps the render thread waiting until surfaceChanged gives the new surface
		// its size.
		mWidth = 0;
		notifyAll();
	}

	synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height, float density)
	{
		mWidth = width;
		mHeight = height;
		mDensity = density;
		// Tells the render thread to call onSurfaceChanged once with these values before its next
		// frame.
		mSizeChanged = true;
		notifyAll();
	}

	synchronized void surfaceDestroyed(SurfaceHolder holder)
	{
		mHolder = null;
		notifyAll();
		// The caller blocks until the render thread has destroyed its EGL surface and cleared
		// mSurfaceInUse. waitHere releases the lock meanwhile, so the render thread can get in.
		while (mSurfaceInUse)
			waitHere();
	}

	synchronized void onPause()
	{
		// No notify is needed, because the render thread checks mPaused before each frame and then
		// waits.
		mPaused = true;
	}

	synchronized void onResume()
	{
		mPaused = false;
		notifyAll();
	}

	synchronized void attachedToWindow()
	{
		// At most one render thread exists, so a second attach before a detach does nothing.
		if (mThread == null)
		{
			mThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					render();
				}
			}, "GL2Renderer");
			mThread.start();
		}
	}

	void detachedToWindow()
	{
		Thread t;
		synchronized (this)
		{
			t = mThread;
			// Clearing mThread is the render thread's signal to leave its loop, and notifyAll
			// wakes it if it is waiting.
			mThread = null;
			notifyAll();
		}
		// The join happens outside the lock, because the render thread needs the lock to see the
		// change and to run its final clean-up.
		if (t != null)
		{
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt status for the caller; in that case the render thread is not
				// waited for.
				Thread.currentThread().interrupt();
			}
		}
	}

	private void waitHere()
	{
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
			// An interrupt while waiting becomes an unchecked exception. On the render thread this
			// ends the loop through its finally block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The render thread: runs until the view is detached
	 */
	private void render()
	{
		// The thread compares itself with mThread, so a thread whose slot has been cleared or
		// taken by a newer thread stops.
		Thread self = Thread.currentThread();
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, new int[2]);
		EGLConfig config = null;
		EGLContext context = EGL10.EGL_NO_CONTEXT;
		EGLSurface surface = EGL10.EGL_NO_SURFACE;
		GL10 gl = null;
		try
		{
			while (true)
			{
				SurfaceHolder holder;
				int width, height;
				float density;
				boolean changed;
				synchronized (this)
				{
					while (mThread == self && (mPaused || mHolder == null || mWidth == 0))
					{
						// Once the holder is gone, the EGL surface is released here, on the thread
						// that owns it, and clearing mSurfaceInUse lets surfaceDestroyed return.
						// The context is kept.
						if (mHolder == null && surface != EGL10.EGL_NO_SURFACE)
						{
							egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
							egl.eglDestroySurface(display, surface);
							surface = EGL10.EGL_NO_SURFACE;
							mSurfaceInUse = false;
							notifyAll();
						}
						waitHere();
					}
					if (mThread != self)
						break;
					// This is set before the lock is released, so a later surfaceDestroyed waits
					// until this frame is finished.
					mSurfaceInUse = true;
					holder = mHolder;
					width = mWidth;
					height = mHeight;
					density = mDensity;
					changed = mSizeChanged;
					// The values are copied under the lock, so the frame uses one consistent size
					// even if surfaceChanged runs meanwhile.
					mSizeChanged = false;
				}

				if (context == EGL10.EGL_NO_CONTEXT)
				{
					EGLConfig[] configs = new EGLConfig[1];
					egl.eglChooseConfig(display, mConfigSpec, configs, 1, new int[1]);
					config = configs[0];
					context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
							new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
					onContextCreated(config);
				}
				if (surface == EGL10.EGL_NO_SURFACE)
				{
					surface = egl.eglCreateWindowSurface(display, config, holder, null);
					egl.eglMakeCurrent(display, surface, surface, context);
					gl = (GL10) context.getGL();
					// A new surface always leads to onSurfaceChanged, even when its size matches
					// the previous surface.
					changed = true;
				}
				if (changed)
					onSurfaceChanged(mView, width, height, density);

				onDrawFrame(gl);
				egl.eglSwapBuffers(display, surface);
			}
		}
		finally
		{
			// Reached when the loop ends or when a renderer callback throws: it unbinds and
			// destroys the EGL objects, then clears mSurfaceInUse so that a blocked
			// surfaceDestroyed can return.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			if (surface != EGL10.EGL_NO_SURFACE)
				egl.eglDestroySurface(display, surface);
			if (context != EGL10.EGL_NO_CONTEXT)
				egl.eglDestroyContext(display, context);
			egl.eglTerminate(display);
			synchronized (this)
			{
				mSurfaceInUse = false;
				notifyAll();
			}
		}
	}
}

/*
 * Hosts the game's drawing surface and passes its events to a GL2Renderer. Outside layout tools it
 * links to the renderer that GameContext owns, so StartModule must have booted the game first.
 * Surface, pause, resume and window attach and detach events go to that renderer, and surface
 * changes also carry the display density. showIme and hideIme post keyboard requests to the UI
 * thread.
 */
package com.zalvera.reclaim;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class GL2SurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "GL2SurfaceView";
	private static final boolean LOG_ATTACH_DETACH = true;
	private GL2Renderer mRenderer;
	private boolean mDetached = true;
	private InputMethodManager imm;
	
	public GL2SurfaceView(Context context) {
		super(context);
		init();
	}
	public GL2SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Keeps the soft keyboard from taking the whole screen or opening a separate edit panel,
		// so the game view stays visible while the user types.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return super.onCreateInputConnection(outAttrs);
	}
	
	private void init() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
	    imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);	

		// isInEditMode is true inside layout tools, where the game has not booted and getRenderer
		// would throw AssertionError.
		if (!isInEditMode())
			setRenderer(GameContext.getRenderer());
	}
	
	public void setRenderer(GL2Renderer renderer) {
		// The previous renderer is unlinked first so it no longer points at this view. Passing
		// null leaves the view with no renderer, and every callback below then does nothing.
		if(mRenderer != null)
		{
			mRenderer.setSurfaceView(null);
		}
		
		mRenderer = renderer;
		
		if(mRenderer != null)
		{
			mRenderer.setSurfaceView(this);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mRenderer != null)
			mRenderer.surfaceCreated(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mRenderer != null)
			mRenderer.surfaceDestroyed(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mRenderer != null)
		{
			DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
			mRenderer.surfaceChanged(holder, format, width, height,	dm.density);
		}
	}

	public void onPause() {
		if (mRenderer != null)
			mRenderer.onPause();
	}

	public void onResume() {
		if (mRenderer != null)
			mRenderer.onResume();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (LOG_ATTACH_DETACH)
			Log.d(TAG, "onAttachedToWindow reattach =" + mDetached);
		// mDetached starts true, so the first attach notifies the renderer. Later attaches notify
		// it only after onDetachedFromWindow has set the flag again.
		if (mDetached && mRenderer != null)
			mRenderer.attachedToWindow();
		mDetached = false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (LOG_ATTACH_DETACH)
			Log.d(TAG, "onDetachedFromWindow");
		if (mRenderer != null)
			mRenderer.detachedToWindow();
		mDetached = true;
		super.onDetachedFromWindow();
	}
	
	public void showIme()
	{	
		final GL2SurfaceView view = this;
		
		GameContext.getActivity().runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() {
	        	view.requestFocus();
				imm.showSoftInput(view, 0);
			}
		});	
	}
	
	public void hideIme()
	{	
		final GL2SurfaceView view = this;
		
		GameContext.getActivity().runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});	
	}
}

/*
 * Links the renderer base class to native game code. Touch, key and text events and each frame go
 * to native methods. The first surface change sets up the native render context, and every surface
 * change then updates the surface size.
 */
package com.zalvera.reclaim;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer extends GL2Renderer
{
	boolean graphicsInited = false;

	GameRenderer()
	{
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
	}
	
	@CppIgnored
	native void renderFrame();
	
	@CppIgnored
	native int handleTouchEvent(int event_type, int touch_id, float x, float y);
	
	@CppIgnored
	native int handleKeyEvent(int event_type, int key);
	
	@CppIgnored
	native int handleCharEvent(String text);
	
	@Override
	int notifyTouchEvent(int event_type, int touch_id, float x, float y)
	{
		return handleTouchEvent(event_type, touch_id, x, y); 
	}
	
	@Override
	int notifyKeyEvent(int event_type, int key_id)
	{
		return handleKeyEvent(event_type, key_id);
	}
	
	@Override
	int notifyCharEvent(String text)
	{
		return handleCharEvent(text);
	}
	
	@CppIgnored
	native int initRenderContext();
	
	@CppIgnored
	native void updateSurface(GL2SurfaceView view, int width, int height, float dpi);

	@Override
	void onContextCreated(EGLConfig config) 
	{

	}

	@Override
	void onSurfaceChanged(GL2SurfaceView view, int width, int height, float dpi) 
	{
		// Setup runs once. Any result other than 1 throws and leaves graphicsInited false, so a
		// later surface change tries again.
		if (!graphicsInited)
		{	
			int res = initRenderContext();
			
            if (res != 0x01)
                throw new RuntimeException("Failed to initialize reclaim application.\n" +
                		"  res = " + String.valueOf(res));

            graphicsInited = true;
        }
		
		// Runs on every surface change, including the first, once setup has succeeded.
		updateSurface(view, width, height, dpi);
	}

	@Override
	void onDrawFrame(GL10 gl) 
	{
		renderFrame();
	}

}

/*
 * Keeps process-wide game state in static fields: the current activity, the application, a
 * main-thread Handler and the single renderer. StartModule must run first from an activity. It
 * records that activity on every call, registers lifecycle callbacks once per process and boots
 * the native module once. The callbacks turn start, resume, pause and stop of the current activity
 * into native calls and drop the reference when that activity is destroyed. After that,
 * runOnUiThread falls back to the Handler.
 */
package com.zalvera.reclaim;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager.LayoutParams;

import java.io.File;
import java.util.Locale;

public class GameContext 
{
	/**
	 * Boot is done ?
	 */
    static boolean gameBoot = false;
    
    /**
     * Current activity, may be null
     */
    static Activity gameActivity = null;
    static Application gameApplication = null;
    
    static ActivityCallbacks callbacks = null;
    
    /**
     * Game renderer
     */
    static GameRenderer MainRenderer = null;
    static Handler uiHandler = null;
    
    public static void StartModule(Activity act, String modulename)
    {
    	gameActivity = act;
    	
        act.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        act.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	// Registration happens only while gameApplication is null, so a later activity passed to
    	// StartModule does not add a second set of callbacks.
    	if (gameApplication == null)
    	{
    		if (callbacks == null)
    			callbacks = new ActivityCallbacks();
    		gameApplication = act.getApplication();
    		gameApplication.registerActivityLifecycleCallbacks(callbacks);
    		uiHandler = new Handler(Looper.getMainLooper());
    	}
    	
    	if (!gameBoot)
    	{
        	AssetManager am = act.getAssets();
        	String apk = act.getPackageCodePath();
        	File files_dir = act.getFilesDir();
        	// mkdirs returns false when the directory already exists, so isDirectory tells that
        	// case apart from a real failure.
        	if(!files_dir.mkdirs() && !files_dir.isDirectory())
        		throw new IllegalStateException("Can't create files directory!");
        	
        	// The library must be loaded before onModuleStart, because that native method can only
        	// be resolved once the library is in memory.
        	System.loadLibrary(modulename);
        	
    		onModuleStart(am, apk, files_dir.getAbsolutePath());
    		
    		// gameBoot is set last, so if creating the directory, loading the library or the
    		// native start throws, the next StartModule call runs the whole boot again.
    		MainRenderer = new GameRenderer();
    		gameBoot = true;
    	}
    }
    
    @CppIgnored
    static native int onModuleStart(AssetManager am, String apkPath, String filesDir);
    
    /**
     * Game may release activity reference
     */
    public static void releaseActivity() 
    {
    	gameActivity = null;
    }
    
    /**
     * Get the renderer
     * @return the renderer
     */
    public static GL2Renderer getRenderer()
    {
    	// Before boot there is no renderer, so an early call fails at once instead of returning
    	// null.
    	if (!gameBoot)
    		throw new AssertionError();
    	
    	return MainRenderer;
    }
    
    /**
     * Get the current activity, if null current state is out of boot-shutdown cycle state
     * @return current activity, may be null
     */
	public static Activity getActivity() 
	{
		return gameActivity;
	}
	
	public static void runOnUiThread(Runnable r)
	{
		// Once the activity is destroyed gameActivity is null, so work goes to the main-looper
		// Handler created in StartModule. That Handler is null only if StartModule never ran.
		if (gameActivity != null)
			gameActivity.runOnUiThread(r);
		else
		{
			if (uiHandler == null)
				throw new IllegalStateException("No ui thread handler resigtered");
			uiHandler.post(r);
		}
	}
	
	public static void checkActivity() throws IllegalStateException
	{
		if (gameActivity == null)
			throw new IllegalStateException("No current activity");
	}

	public static void checkApplication() throws IllegalStateException
	{
	}
	
	static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks
	{
		@Override public void onActivityCreated(Activity a, Bundle s) {}
		@Override public void onActivityStarted(Activity a) 
		{
			// Only events of the activity recorded by StartModule reach native code; other
			// activities of the same application are ignored.
			if (a == GameContext.getActivity())
				nativeOnStart();
		}
		@Override public void onActivityResumed(Activity a) 
		{
			if (a == GameContext.getActivity())
				nativeOnFocus();
		}
		@Override public void onActivityPaused(Activity a) 
		{
			if (a == GameContext.getActivity())
				nativeOnBlur();
		}
		@Override public void onActivityStopped(Activity a) 
		{
			if (a == GameContext.getActivity())
				nativeOnStop();
		}
		@Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
		@Override
		@CppIgnored
		public void onActivityDestroyed(Activity a) 
		{
			if (a == GameContext.getActivity())
				GameContext.releaseActivity();
		}
		
		@CppIgnored
		private native void nativeOnStart();
		@CppIgnored
		private native void nativeOnStop();
		@CppIgnored
		private native void nativeOnFocus();
		@CppIgnored
		private native void nativeOnBlur();
	}

	@CppIgnored
	@CppMapped	  
	public static void openUrl(final String url) 
	{
		runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() {
	            Intent i = new Intent(Intent.ACTION_VIEW,
	            		Uri.parse(url));
	            
	            // The check runs inside the runnable, on the UI thread, because the activity may
	            // be released between posting and running. A missing activity throws there.
	            checkActivity();
           		gameActivity.startActivity(i);
			}
		});	
	}
	
	@CppIgnored
	@CppMapped
	public static String getCurrentLanguage() 
	{
  	  // Returns only the language part of the default locale, such as "en" for English (United
  	  // States).
  	  return Locale.getDefault().getLanguage();
	}
	
	@CppIgnored
	@CppMapped
	public static String getAppVersionName()
	{
		checkActivity();
   		try 
   		{
			PackageInfo packageInfo = gameActivity.getPackageManager().getPackageInfo(gameActivity.getPackageName(), 0);
			return packageInfo.versionName;
		} 
   		catch (Exception e) 
   		{
   			e.printStackTrace();
   			throw new IllegalStateException("Not finding our own package name is inpossible", e);
		}
	}
	
}

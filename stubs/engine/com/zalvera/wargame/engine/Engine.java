/*
 * Stand-in for the native game module "wargame" (C++, not in this code), for the host
 * (Robolectric) only. Each Robolectric shadow below implements the native methods of one
 * Java class, as robolectric.properties names them; each records what it received in
 * calls (frames are only counted), and answers the engine's success: 1.
 */
package com.zalvera.wargame.engine;

import android.content.res.AssetManager;

import com.zalvera.reclaim.GL2SurfaceView;
import com.zalvera.reclaim.GameContext;
import com.zalvera.reclaim.GameRenderer;
import com.zalvera.reclaim.billing.OpenIAB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Engine
{
	/** Each call the engine received: its name, then its arguments */
	public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());
	public static final AtomicInteger frames = new AtomicInteger();

	static void record(Object... call)
	{
		calls.add(Arrays.asList(call));
	}

	@Implements(GameContext.class)
	public static class Module
	{
		@Implementation
		protected static int onModuleStart(AssetManager am, String apkPath, String filesDir)
		{
			record("onModuleStart", am, apkPath, filesDir);
			return 1;
		}
	}

	@Implements(className = "com.zalvera.reclaim.GameContext$ActivityCallbacks")
	public static class Lifecycle
	{
		@Implementation
		protected void nativeOnStart()
		{
			record("nativeOnStart");
		}

		@Implementation
		protected void nativeOnStop()
		{
			record("nativeOnStop");
		}

		@Implementation
		protected void nativeOnFocus()
		{
			record("nativeOnFocus");
		}

		@Implementation
		protected void nativeOnBlur()
		{
			record("nativeOnBlur");
		}
	}

	@Implements(GameRenderer.class)
	public static class Renderer
	{
		@Implementation
		protected int initRenderContext()
		{
			record("initRenderContext");
			return 1;
		}

		@Implementation
		protected void updateSurface(GL2SurfaceView view, int width, int height, float dpi)
		{
			record("updateSurface", view, width, height, dpi);
		}

		@Implementation
		protected void renderFrame()
		{
			frames.incrementAndGet();
		}

		@Implementation
		protected int handleTouchEvent(int event_type, int touch_id, float x, float y)
		{
			record("handleTouchEvent", event_type, touch_id, x, y);
			return 1;
		}

		@Implementation
		protected int handleKeyEvent(int event_type, int key)
		{
			record("handleKeyEvent", event_type, key);
			return 1;
		}

		@Implementation
		protected int handleCharEvent(String text)
		{
			record("handleCharEvent", text);
			return 1;
		}
	}

	@Implements(OpenIAB.class)
	public static class Billing
	{
		@Implementation
		protected static void reportAvailableProducts(List<OpenIAB.nProduct> prods)
		{
			record("reportAvailableProducts", prods);
		}

		@Implementation
		protected static void reportProductPurchaseSuccess(OpenIAB.nPurchase info)
		{
			record("reportProductPurchaseSuccess", info);
		}

		@Implementation
		protected static void reportProductPurchaseFailed(String sku, boolean cancelled)
		{
			record("reportProductPurchaseFailed", sku, cancelled);
		}
	}
}

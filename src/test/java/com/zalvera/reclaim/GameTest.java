/*
 * Robolectric tests that start GameActivity against the Engine shadows, which record each native
 * call in Engine.calls and count frames in Engine.frames. startGame resets GameContext's static
 * boot state and those records before each test, because static fields outlive an activity.
 * endGame makes sure the activity is destroyed, which joins its render thread. The render tests
 * call the surface callbacks by hand and then poll with await, because frames come from the
 * GL2Renderer thread. renderThread finds that thread by name to tell whether it is waiting or
 * gone.
 */
package com.zalvera.reclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalvera.wargame.GameActivity;
import com.zalvera.wargame.engine.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's start, its render thread, its input and the services the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private ActivityController<GameActivity> game;
	private GL2SurfaceView view;

	@Before
	public void startGame()
	{
		// Without this reset, a boot from an earlier test in the same JVM would carry over, and
		// onModuleStart would not be recorded.
		GameContext.gameBoot = false;
		GameContext.gameApplication = null;
		Engine.calls.clear();
		Engine.frames.set(0);
		game = Robolectric.buildActivity(GameActivity.class).setup();
		view = (GL2SurfaceView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void endGame()
	{
		// A test may already have destroyed the activity itself.
		if (!game.get().isDestroyed())
			game.destroy();
	}

	private static List<Object> call(Object... call)
	{
		return Arrays.asList(call);
	}

	private static int count(String name)
	{
		int n = 0;
		// Iterates over a copy, because the render thread may add to the synchronized list
		// meanwhile.
		for (List<Object> c : new ArrayList<List<Object>>(Engine.calls))
			n += c.get(0).equals(name) ? 1 : 0;
		return n;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms for up to 10 seconds and fails the test on timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	private static Thread.State renderThread()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("GL2Renderer"))
				return t.getState();
		return null;
	}

	@Test
	public void startBootsTheModuleOnceAndLifecycleReachesTheEngine()
	{
		GameActivity act = game.get();
		File files = act.getFilesDir();
		// The first native call is the module start, given the assets, the APK path and the files
		// directory, which exists by then.
		assertEquals(call("onModuleStart", act.getAssets(), act.getPackageCodePath(), files.getAbsolutePath()), Engine.calls.get(0));
		assertTrue(files.isDirectory());
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		game.pause().stop();
		// Pausing then stopping reaches the engine as blur then stop, after the start and focus
		// sent during setup.
		assertEquals(Arrays.asList(call("nativeOnStart"), call("nativeOnFocus"), call("nativeOnBlur"), call("nativeOnStop")),
				Engine.calls.subList(1, Engine.calls.size()));

		ActivityController<GameActivity> again = Robolectric.buildActivity(GameActivity.class).setup();
		// A second activity does not start the module again, but GameContext now points at that
		// activity, and at none once it is destroyed.
		assertEquals(1, count("onModuleStart"));
		assertSame(again.get(), GameContext.getActivity());
		again.destroy();
		assertNull(GameContext.getActivity());
	}

	@Test
	public void framesComeOnASizedSurfaceUntilPaused() throws Exception
	{
		SurfaceHolder holder = view.getHolder();
		float density = game.get().getResources().getDisplayMetrics().density;
		// There is no real surface here, so the holder callbacks are called directly. The size
		// call is what lets the render thread start drawing.
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		await(() -> Engine.frames.get() > 2);
		assertEquals(1, count("initRenderContext"));
		assertTrue(Engine.calls.contains(call("updateSurface", view, 480, 800, density)));

		game.pause();
		// WAITING means the render thread is parked in waitHere. The frame count must then stay
		// the same over 100 ms.
		await(() -> renderThread() == Thread.State.WAITING);
		int paused = Engine.frames.get();
		Thread.sleep(100);
		assertEquals(paused, Engine.frames.get());

		game.resume();
		await(() -> Engine.frames.get() > paused + 2);
		// A new size while running gives another updateSurface, but the context is not made again.
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
		await(() -> Engine.calls.contains(call("updateSurface", view, 800, 480, density)));
		assertEquals(1, count("initRenderContext"));

		view.surfaceDestroyed(holder);
		// After the surface is lost, the thread waits without drawing, and destroying the activity
		// ends the thread.
		await(() -> renderThread() == Thread.State.WAITING);
		int destroyed = Engine.frames.get();
		Thread.sleep(100);
		assertEquals(destroyed, Engine.frames.get());
		game.destroy();
		assertNull(renderThread());
	}

	/**
	 * Replaces initRenderContext with one that returns 0, meaning failure; the other
	 * Engine.Renderer methods are inherited.
	 */
	@Implements(GameRenderer.class)
	public static class RefusingEngine extends Engine.Renderer
	{
		@Override
		@Implementation
		protected int initRenderContext()
		{
			return 0;
		}
	}

	@Test
	@Config(shadows = RefusingEngine.class)
	public void refusedRenderContextFailsWithTheAppsMessage()
	{
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> GameContext.MainRenderer.onSurfaceChanged(view, 480, 800, 1));
		assertEquals("Failed to initialize reclaim application.\n  res = 0", e.getMessage());
	}

	private static MotionEvent touch(int action, float... xy)
	{
		// Takes x,y pairs and gives pointer i the id i, so touch(ACTION_DOWN, 10, 20) is one
		// pointer with id 0 at (10, 20).
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesKeysAndTextReachTheEngineAndImeShows()
	{
		// Pointer-down for the pointer at index 1, encoded in the action's index bits.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		assertTrue(view.dispatchTouchEvent(touch(secondDown, 10, 20, 30, 40)));
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41)));
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// This constructor gives ACTION_MULTIPLE with KEYCODE_UNKNOWN, the form of a text commit,
		// so only the characters are reported.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "héllo", 0, 0)));
		// Setup made the first three calls (module start, start and focus), so input begins at
		// index 3. The pointer-down reports only pointer 1, while the move reports both pointers.
		assertEquals(Arrays.asList(
				call("handleTouchEvent", MotionEvent.ACTION_DOWN, 0, 10f, 20f),
				call("handleTouchEvent", MotionEvent.ACTION_POINTER_DOWN, 1, 30f, 40f),
				call("handleTouchEvent", MotionEvent.ACTION_MOVE, 0, 11f, 21f),
				call("handleTouchEvent", MotionEvent.ACTION_MOVE, 1, 31f, 41f),
				call("handleTouchEvent", MotionEvent.ACTION_UP, 0, 11f, 21f),
				call("handleKeyEvent", KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A),
				call("handleCharEvent", "a"),
				call("handleKeyEvent", KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A),
				call("handleCharEvent", "héllo")),
				Engine.calls.subList(3, Engine.calls.size()));

		InputMethodManager imm = (InputMethodManager) game.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		// showIme must give the view focus as well as show the soft keyboard.
		view.showIme();
		assertTrue(view.hasFocus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		view.hideIme();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void servicesAnswerForTheCurrentActivity()
	{
		GameContext.openUrl("http://localhost/news");
		Intent open = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://localhost/news"), open.getData());
		assertEquals("1.0", GameContext.getAppVersionName());
		assertEquals(Locale.getDefault().getLanguage(), GameContext.getCurrentLanguage());

		game.destroy();
		GameContext.openUrl("http://localhost/news");
		// With no current activity, openUrl does not throw at once; the failure comes as an
		// IllegalStateException when the main looper runs the queued work.
		assertThrows(IllegalStateException.class, () -> shadowOf(Looper.getMainLooper()).idle());
	}
}

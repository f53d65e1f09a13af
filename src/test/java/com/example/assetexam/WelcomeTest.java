/*
 * Robolectric tests of the Welcome launcher and its hand-off to the game. Each test builds
 * Welcome, reaches its page through page() and clicks children by index: child 1 plays and child 2
 * installs. When the partner package is installed, child 0 is a WebView; otherwise it is the ad's
 * background image, which depends on orientation.
 */
package com.example.assetexam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalvera.reclaim.GL2SurfaceView;
import com.zalvera.wargame.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the launcher on its host and, from its play button, the game. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest
{
	private static ViewGroup page(Welcome welcome)
	{
		// The first child of the content frame is the view that setContentView installed.
		return (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void assertStartsGame(Intent intent)
	{
		assertEquals(new ComponentName("com.zalvera.wargame", GameActivity.class.getName()), intent.getComponent());
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The game must be started in a new task, with the main action and the launcher category.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	private static Bitmap adBackground()
	{
		// Builds a fresh Welcome without the partner package installed, so child 0 is the ad's
		// background image.
		ImageView background = (ImageView) page(Robolectric.setupActivity(Welcome.class)).getChildAt(0);
		return ((BitmapDrawable) background.getDrawable()).getBitmap();
	}

	@Test
	public void partnerInstalledShowsStartPageAndPlayStartsTheGame()
	{
		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.vqs.iphoneassess";
		// Registering the package with Robolectric's package manager is what makes Welcome choose
		// the start page.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(partner);

		Welcome welcome = Robolectric.setupActivity(Welcome.class);
		WebView web = (WebView) page(welcome).getChildAt(0);
		assertEquals("https://www.vendor.example/gamestart/", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		page(welcome).getChildAt(1).performClick();
		Intent play = shadowOf(welcome).getNextStartedActivity();
		assertStartsGame(play);
		assertTrue(welcome.isFinishing());
		page(welcome).getChildAt(1).performClick();
		// A second click after finishing starts nothing, so a repeated tap does not launch the
		// game twice.
		assertNull(shadowOf(welcome).getNextStartedActivity());

		// Starting GameActivity from that same intent checks that it reaches a working game
		// screen.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, play).setup();
		assertTrue(((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0) instanceof GL2SurfaceView);
		game.destroy();
	}

	@Test
	public void adPageInstallsThePartnerOrClosesIntoTheGame() throws Exception
	{
		Bitmap portrait = adBackground();
		// The test below, run with the "land" qualifier, expects the wider image instead.
		assertTrue(portrait.getHeight() > portrait.getWidth());

		Welcome welcome = Robolectric.setupActivity(Welcome.class);
		page(welcome).getChildAt(2).performClick();
		File apk = new File(welcome.getFilesDir(), "VqsPhone.apk");
		// The copy in the files directory must match the bundled asset byte for byte before the
		// install intent points at it.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/VqsPhone.apk")), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		page(welcome).getChildAt(1).performClick();
		assertStartsGame(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "land")
	public void adPageInLandscapeShowsTheLandscapeBackground()
	{
		Bitmap landscape = adBackground();
		assertTrue(landscape.getWidth() > landscape.getHeight());
	}
}

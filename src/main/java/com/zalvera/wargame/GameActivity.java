/*
 * Hosts the game: it starts the native module "wargame", shows a GL2SurfaceView, passes pause and
 * resume on to that view, and hands activity results to billing.
 */
package com.zalvera.wargame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvera.reclaim.GL2SurfaceView;
import com.zalvera.reclaim.GameContext;
import com.zalvera.reclaim.billing.OpenIAB;

public class GameActivity extends Activity
{
	private GL2SurfaceView view;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GameContext.StartModule(this, "wargame");
		view = new GL2SurfaceView(this);
		setContentView(view);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		view.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		view.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results of purchase flows started for a result arrive here and are forwarded to OpenIAB.
		OpenIAB.onActivityResult(requestCode, resultCode, data);
	}
}

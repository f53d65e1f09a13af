/*
 * Robolectric tests of OpenIAB's product fetch and purchase flow against OpenIabHelper's in-memory
 * store, with the engine's reports caught by Engine.Billing. openStore clears OpenIAB's static
 * helper and setup flag and the store's maps, lists gold, then starts GameActivity, which routes
 * activity results back to OpenIAB. fetch asks for one listed SKU and one unlisted SKU and idles
 * the main looper, because inventory answers are posted there. purchase starts a flow for gold and
 * feeds the store's intent back with the given result code.
 */
package com.zalvera.reclaim.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalvera.wargame.GameActivity;
import com.zalvera.wargame.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The engine's billing calls, against an app store that lists gold at $0.99 and is unpaid. */
@RunWith(RobolectricTestRunner.class)
public class OpenIABTest
{
	private ActivityController<GameActivity> game;

	@Before
	public void openStore() throws Exception
	{
		OpenIAB.helper = null;
		OpenIAB.setupComplete = false;
		OpenIabHelper.listed.clear();
		OpenIabHelper.owned.clear();
		OpenIabHelper.list("gold", "$0.99", 990000, "USD");
		game = Robolectric.buildActivity(GameActivity.class).setup();
	}

	@After
	public void endGame()
	{
		game.destroy();
	}

	private static List<List<Object>> fetch()
	{
		Engine.calls.clear();
		OpenIAB.fetchProducts(new String[] { "gold", "gems" });
		shadowOf(Looper.getMainLooper()).idle();
		// Returns a copy of the records, because the next call clears Engine.calls.
		return new ArrayList<List<Object>>(Engine.calls);
	}

	private List<List<Object>> purchase(int resultCode)
	{
		Engine.calls.clear();
		OpenIAB.initiatePurchase("gold");
		ShadowActivity.IntentForResult store = shadowOf(game.get()).getNextStartedActivityForResult();
		assertEquals("gold", store.intent.getStringExtra("sku"));
		assertEquals(OpenIAB.RC_PURCHASE_REQUEST, store.requestCode);
		// Delivers the result to GameActivity.onActivityResult, which forwards it to OpenIAB.
		shadowOf(game.get()).receiveResult(store.intent, resultCode, null);
		return new ArrayList<List<Object>>(Engine.calls);
	}

	private static void assertSuccess(Purchase paid, List<Object> report) throws Exception
	{
		assertEquals("reportProductPurchaseSuccess", report.get(0));
		OpenIAB.nPurchase p = (OpenIAB.nPurchase) report.get(1);
		assertEquals("gold", p.sku);
		// The listed price_amount_micros of 990000, divided by one million, gives 0.99.
		assertEquals(0.99f, p.price, 0);
		assertEquals("USD", p.currencyCode);
		assertEquals(paid.getOrderId(), p.transactionId);
		assertEquals(paid.getOriginalJson(), new JSONObject(p.transactionReceipt).getString("originalJson"));
		// A reported success means the purchase was consumed, so it is no longer owned.
		assertFalse(OpenIabHelper.owned.containsKey("gold"));
	}

	@Test
	public void fetchProductsReportsListedProductsAndConsumesOwnedOnes() throws Exception
	{
		List<List<Object>> reports = fetch();
		assertEquals(1, reports.size());
		List<?> products = (List<?>) reports.get(0).get(1);
		// The unlisted "gems" SKU is left out of the report.
		assertEquals(1, products.size());
		OpenIAB.nProduct gold = (OpenIAB.nProduct) products.get(0);
		assertEquals("gold", gold.sku);
		assertEquals("$0.99", gold.localizedPrice);

		OpenIabHelper.pay("gold");
		Purchase paid = OpenIabHelper.owned.get("gold");
		reports = fetch();
		// With gold owned, the fetch also reports and consumes that purchase, after the product
		// list.
		assertEquals(2, reports.size());
		assertSuccess(paid, reports.get(1));
	}

	@Test
	public void purchaseResultComesBackThroughTheGame() throws Exception
	{
		fetch();
		// RESULT_OK without payment is reported as a failure that is not a cancellation, and
		// RESULT_CANCELED as a cancelled failure.
		assertEquals(Arrays.asList(Arrays.asList("reportProductPurchaseFailed", "gold", false)), purchase(Activity.RESULT_OK));
		assertEquals(Arrays.asList(Arrays.asList("reportProductPurchaseFailed", "gold", true)), purchase(Activity.RESULT_CANCELED));

		OpenIabHelper.pay("gold");
		Purchase paid = OpenIabHelper.owned.get("gold");
		List<List<Object>> reports = purchase(Activity.RESULT_OK);
		assertEquals(1, reports.size());
		assertSuccess(paid, reports.get(0));
	}
}

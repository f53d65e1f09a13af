/*
 * Stand-in for the OpenIAB library's OpenIabHelper (org.onepf:openiab, which no registry here
 * serves), written from the calls of com.zalvera.reclaim.billing.OpenIAB. It is a small app
 * store that has not been paid: it lists no product and owns no purchase until a test's own
 * call to list() or pay() says so.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIabHelper
{
	private static final String ACTION_PURCHASE = "org.onepf.oms.PURCHASE";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/** The store's products, by SKU */
	public static final Map<String, SkuDetails> listed = new LinkedHashMap<String, SkuDetails>();
	/** Purchases paid for and not consumed, by SKU */
	public static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static int orders = 0;

	private String pendingSku;
	private int pendingRequest;
	private IabHelper.OnIabPurchaseFinishedListener pendingListener;

	public static class Options
	{
		public static class Builder
		{
			/**
			 * These setters ignore their arguments and build() returns an empty Options, whereas
			 * the library's builder keeps each setting for the helper.
			 */
			public Builder setVerifyMode(int verifyMode)
			{
				return this;
			}

			public Builder setStoreSearchStrategy(int strategy)
			{
				return this;
			}

			public Builder addPreferredStoreName(String storeName)
			{
				return this;
			}

			public Options build()
			{
				return new Options();
			}
		}
	}

	/**
	 * The context and options are ignored here, whereas the library's helper uses them to find the
	 * app stores on the device.
	 */
	public OpenIabHelper(Context context, Options options)
	{
	}

	public static void list(String sku, String price, long priceMicros, String currency) throws JSONException
	{
		listed.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("price", price)
				.put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString()));
	}

	public static void pay(String sku) throws JSONException
	{
		String json = new JSONObject().put("orderId", String.valueOf(++orders)).put("productId", sku)
				.put("purchaseState", 0).toString();
		owned.put(sku, new Purchase(json, ""));
	}

	public void startSetup(IabHelper.OnIabSetupFinishedListener listener)
	{
		// Setup here reports success at once on the calling thread, whereas the library's helper
		// first connects to a store and can report failure.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final IabHelper.QueryInventoryFinishedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Map<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
				for (String sku : moreSkus)
					if (listed.containsKey(sku))
						skus.put(sku, listed.get(sku));
				Inventory inv = new Inventory(skus, new HashMap<String, Purchase>(owned));
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener)
	{
		pendingSku = sku;
		pendingRequest = requestCode;
		pendingListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (pendingListener == null || requestCode != pendingRequest)
			return false;
		IabHelper.OnIabPurchaseFinishedListener listener = pendingListener;
		pendingListener = null;

		Purchase purchase = owned.get(pendingSku);
		if (resultCode == Activity.RESULT_OK && purchase != null)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		else if (resultCode == Activity.RESULT_CANCELED)
			listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED,
					"User canceled."), null);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid."), null);
		return true;
	}

	public void consume(Purchase purchase) throws IabException
	{
		if (owned.remove(purchase.getSku()) == null)
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Item not owned: " + purchase.getSku()));
	}
}

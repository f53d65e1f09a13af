/*
 * Runs in-app billing through OpenIabHelper. fetchProducts and initiatePurchase start work, and
 * results go back through the report native methods. The helper is created lazily. Actions
 * requested before setup succeeds wait in init_continuations and are posted to the UI thread once
 * it does. Product queries fill products_cache with price details, which ConsumeItem later reads
 * to build the purchase report. Each owned or newly bought item is consumed before success is
 * reported.
 */
package com.zalvera.reclaim.billing;

import android.content.Intent;
import android.util.Log;

import com.zalvera.reclaim.CppIgnored;
import com.zalvera.reclaim.CppMapped;
import com.zalvera.reclaim.GameContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class OpenIAB {

	/**
	 * Maps each queried sku to its parsed details. fetchProducts fills it and ConsumeItem reads
	 * it.
	 */
	static HashMap<String, ExtendedSkuDetails> products_cache;
	static OpenIabHelper helper;
	static boolean setupComplete = false;
	/**
	 * Request code handed to launchPurchaseFlow; the helper gets it back through onActivityResult.
	 */
	static final int RC_PURCHASE_REQUEST = 48520012;
	
	final static ArrayList<Runnable> init_continuations = new ArrayList<Runnable>();
	
	@CppIgnored
	@CppMapped
	static void initOpenIAB()
	{
		// helper is set before setup finishes, so repeat calls while setup is pending start
		// nothing new. After a failed setup the helper stays set and the queue is left as it is.
		if (!setupComplete && helper == null)
		{
			OpenIabHelper.Options opt = new OpenIabHelper.Options.Builder()
				.setVerifyMode(1)
				.setStoreSearchStrategy(1)
				.addPreferredStoreName("com.google.play")
				.build();
			
			helper = new OpenIabHelper(GameContext.getActivity(), opt);
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.e("ReclaimBilling", "Problem setting up in-app billing: " + result);
					}
					else
					{
						setupComplete = true;
						ArrayList<Runnable> cnts;
						
						synchronized (init_continuations)
						{
							// The queue is copied and cleared under the lock and the copy is run
							// outside it. Each queued action is posted once, and callers adding
							// actions meanwhile are not held up.
							cnts = new ArrayList<Runnable>(init_continuations);
							init_continuations.clear();
						}
						
						for (Runnable c : cnts)
							GameContext.runOnUiThread(c);
					}
				}
			});
		}
	}
	
	@SuppressWarnings("unused")
	public static class nProduct
	{
		public String sku;
		public String localizedPrice;
		
		@CppIgnored
		@CppMapped
		public String getSku()
		{
			return sku;
		}

		@CppIgnored
		@CppMapped
		public String getLocalizedPrice()
		{
			return localizedPrice;
		}
	}
	
	@SuppressWarnings("unused")
	public static class nPurchase
	{
		public String sku;
		public float price;
		public String currencyCode;
		public String transactionId;
		public String transactionReceipt;
		public String transactionSignature;

		@CppIgnored
		@CppMapped
		public String getSku()
		{
			return sku;
		}
		
		@CppIgnored
		@CppMapped
		public float getPrice()
		{
			return price;
		}
		
		@CppIgnored
		@CppMapped
		public String getCurrencyCode()
		{
			return currencyCode;
		}
		
		@CppIgnored
		@CppMapped
		public String getTransactionId()
		{
			return transactionId;
		}
		
		@CppIgnored
		@CppMapped
		public String getTransactionReceipt()
		{
			return transactionReceipt;
		}
		
		@CppIgnored
		@CppMapped
		public String getTransactionSignature()
		{
			return transactionSignature;
		}
	}
	
	@CppIgnored
	static native void reportAvailableProducts(List<nProduct> prods);
	
	@CppIgnored
	static native void reportProductPurchaseSuccess(nPurchase info);
	
	@CppIgnored
	static native void reportProductPurchaseFailed(String sku, boolean cancelled);
	
	static void ConsumeItem(String sku, Purchase info)
	{
		try 
		{
			// Price and currency come from products_cache, which a prior fetchProducts filled.
			ExtendedSkuDetails details = products_cache.get(info.getSku());
			JSONObject obj = new JSONObject();
			try 
			{
				obj.put("siganture", info.getSignature());
				obj.put("originalJson", info.getOriginalJson());
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			nPurchase p = new nPurchase();
			p.sku = info.getSku();
			p.transactionId = info.getOrderId();
			p.transactionReceipt = obj.toString();
			p.transactionSignature = info.getSignature();
			p.currencyCode = details.getCurrencyCode();
			p.price = details.getPriceAmmount();
			
			// Consumption comes before the success report. If consume throws IabException, the
			// item is reported as failed rather than cancelled.
			helper.consume(info);
			reportProductPurchaseSuccess(p);
		} 
		catch (IabException e) 
		{
			e.printStackTrace();
			reportProductPurchaseFailed(sku, false);
		}
	}
	
	@CppIgnored
	@CppMapped
	static void fetchProducts(final String[] sku_list)
	{
		Runnable action = new Runnable() 
		{
			public void run()
			{
				helper.queryInventoryAsync(true, Arrays.asList(sku_list), new IabHelper.QueryInventoryFinishedListener() 
				{	
					public void onQueryInventoryFinished(IabResult result, Inventory inv) 
					{
						// A failed query or a null inventory only logs the response code; nothing
						// is reported to native code.
						if (result.isSuccess() && inv != null)
						{
							Set<Map.Entry<String, SkuDetails>> entries = inv.getSkuMap().entrySet();
							List<nProduct> prod_list = new ArrayList<nProduct>();
							
							
							if (products_cache == null)
								products_cache = new HashMap<String, ExtendedSkuDetails>();
							
							for (Map.Entry<String, SkuDetails> info : entries)
							{
								try 
								{
									// A product whose JSON cannot be parsed is logged and left out
									// of both the cache and the reported list.
									ExtendedSkuDetails details = new ExtendedSkuDetails(info.getValue().getJson());
									products_cache.put(info.getKey(), details);
									
									nProduct prod = new nProduct();
									prod.sku = info.getValue().getSku();
									prod.localizedPrice = details.getPrice();
									prod_list.add(prod);
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}
							
							reportAvailableProducts(prod_list);
								
							// Owned items are consumed after the product list is reported, so the
							// prices of queried products are already cached when ConsumeItem reads
							// them.
							Set<Map.Entry<String, Purchase>> inventory = inv.getPurchaseMap().entrySet();
							
							for (Map.Entry<String, Purchase> info : inventory)
								ConsumeItem(info.getKey(), info.getValue());
						}
						else
							Log.e("OpenIAB", "query inventory fail = " + result.getResponse());									
					}
				});
			}
		};
		
		// If setup has not succeeded, the action waits in the queue and initOpenIAB starts setup
		// if no helper exists yet. Otherwise the action is posted to the UI thread at once.
		if (!setupComplete)
		{
			synchronized (init_continuations)
			{
				init_continuations.add(action);
			}
			initOpenIAB();
		}
		else
			GameContext.runOnUiThread(action);
	}
	
	@CppIgnored
	@CppMapped
	static void initiatePurchase(final String sku)
	{	
		Runnable action = new Runnable() 
		{
			public void run()
			{
				helper.launchPurchaseFlow(GameContext.getActivity(), sku, RC_PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() 
				{	
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) 
					{
						if (result.isFailure())
						{
							Log.e("OpenIAB", "Purchase failed with code " + result.toString());
				            // Any other failure response is reported with cancelled set to false.
				            boolean cancelled = result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;
							reportProductPurchaseFailed(sku, cancelled);
							return;
						}
						else
						{
							ConsumeItem(sku, info);
						}
					}
				});
			}
		};
		
		if (!setupComplete)
		{
			synchronized (init_continuations)
			{
				init_continuations.add(action);
			}
			
			initOpenIAB();
		}
		else
			GameContext.runOnUiThread(action);
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Purchase results come back to the activity, which must forward them here. They are
		// dropped if initOpenIAB has not yet created the helper.
		if (helper != null)
			helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressWarnings("serial")
	public static class ExtendedSkuDetails extends SkuDetails
	{

		String mCurrencyCode;
		float mPriceAmount = 0;
		
		public ExtendedSkuDetails(String jsonSkuDetails) throws JSONException 
		{
			super(jsonSkuDetails);
			initWithJson(jsonSkuDetails);
		}
		
		private void initWithJson(String jsonSkuDetails) throws JSONException
		{
	        JSONObject o = new JSONObject(jsonSkuDetails);
	        // Micros are turned into whole units by dividing by one million, so 1990000 becomes
	        // 1.99. A missing field gives 0, and a missing currency code gives an empty string.
	        mPriceAmount = o.optLong("price_amount_micros", 0) / 1000000.f;
	        mCurrencyCode = o.optString("price_currency_code");
		}
		
		public float getPriceAmmount() { return mPriceAmount; }
		public String getCurrencyCode() { return mCurrencyCode; }
	}
}

/*
 * Stand-in for the OpenIAB library's IabHelper (org.onepf:openiab, which no registry here
 * serves): the listeners and the response code that com.zalvera.reclaim.billing.OpenIAB uses.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}

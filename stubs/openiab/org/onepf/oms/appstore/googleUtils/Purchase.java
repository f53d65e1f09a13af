/*
 * Stand-in for the OpenIAB library's Purchase (org.onepf:openiab, which no registry here
 * serves): a purchase as the store's JSON gives it, with its signature.
 */
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final String orderId;
	private final String sku;
	private final String originalJson;
	private final String signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getSku()
	{
		return sku;
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}
}

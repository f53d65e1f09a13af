/*
 * Stand-in for the OpenIAB library's SkuDetails (org.onepf:openiab, which no registry here
 * serves): a product as the store's JSON gives it.
 */
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	private final String sku;
	private final String price;
	private final String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		this.sku = o.optString("productId");
		this.price = o.optString("price");
		this.json = jsonSkuDetails;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPrice()
	{
		return price;
	}

	public String getJson()
	{
		return json;
	}
}

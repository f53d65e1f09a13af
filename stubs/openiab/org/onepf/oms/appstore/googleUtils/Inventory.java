/*
 * Stand-in for the OpenIAB library's Inventory (org.onepf:openiab, which no registry here
 * serves): the products a store lists and the purchases it holds, by SKU.
 */
package org.onepf.oms.appstore.googleUtils;

import java.util.Map;

public class Inventory
{
	private final Map<String, SkuDetails> skuMap;
	private final Map<String, Purchase> purchaseMap;

	public Inventory(Map<String, SkuDetails> skuMap, Map<String, Purchase> purchaseMap)
	{
		this.skuMap = skuMap;
		this.purchaseMap = purchaseMap;
	}

	public Map<String, SkuDetails> getSkuMap()
	{
		return skuMap;
	}

	public Map<String, Purchase> getPurchaseMap()
	{
		return purchaseMap;
	}
}

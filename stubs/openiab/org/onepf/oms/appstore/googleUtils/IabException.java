/*
 * Stand-in for the OpenIAB library's IabException (org.onepf:openiab, which no registry here
 * serves): a store operation that failed, with its result.
 */
package org.onepf.oms.appstore.googleUtils;

@SuppressWarnings("serial")
public class IabException extends Exception
{
	public IabException(IabResult result)
	{
		super(result.toString());
	}
}

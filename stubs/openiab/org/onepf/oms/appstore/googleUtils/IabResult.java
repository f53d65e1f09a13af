/*
 * Stand-in for the OpenIAB library's IabResult (org.onepf:openiab, which no registry here
 * serves): a store's response code, 0 for success, and its message.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public int getResponse()
	{
		return response;
	}

	public boolean isSuccess()
	{
		return response == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + message + " (response: " + response + ")";
	}
}

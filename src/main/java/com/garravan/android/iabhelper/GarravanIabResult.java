package com.garravan.android.iabhelper;

/**
 * Outcome of a billing operation: the billing response code (0 is success, negative codes are
 * the helper's own) and a message.
 */
public class GarravanIabResult {
	int m_nResponse;
	String m_pMessage;

	public GarravanIabResult(int response, String message)
	{
		m_nResponse = response;
		m_pMessage = message;
	}
	public int getResponse() { return m_nResponse; }
	public String getMessage() { return m_pMessage; }
	public boolean isSuccess() { return m_nResponse == GarravanIabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString()
	{
		return "IabResult: " + m_pMessage + " (response: " + m_nResponse + ")";
	}
}

/*
 * A checked exception that carries a GarravanIabResult. Every constructor ends up in the (result,
 * cause) form, which copies the result's message into the exception.
 */
package com.garravan.android.iabhelper;

public class GarravanIabException  extends Exception {
	private static final long serialVersionUID = 2089749902794342878L;
	GarravanIabResult m_Result;

	public GarravanIabException(GarravanIabResult r)
	{
		this(r, null);
	}
	public GarravanIabException(int response, String message)
	{
		this(new GarravanIabResult(response,message));
	}
	public GarravanIabException(GarravanIabResult r,Exception cause)
	{
		// r must not be null, because its message is read first.
		super(r.getMessage(), cause);
		m_Result = r;
	}
	public GarravanIabException(int response, String message, Exception cause)
	{
		this(new GarravanIabResult(response,message),cause);
	}
	public GarravanIabResult getResult(){return m_Result;}
	
}

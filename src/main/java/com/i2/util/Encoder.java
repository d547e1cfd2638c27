package com.i2.util;

import java.nio.charset.StandardCharsets;

import org.apache.ws.commons.util.Base64;

/**
 * A single instance is created on first use. Init does nothing, so the instance holds no state.
 */
public class Encoder {
	private static Encoder m_enc;
	
	private Encoder() 
	{
		Init();
	}	
	private void Init()
	{
		//nothing for now
	}
	
	/**
	 * Get an encoder instance
	 * @return encoder instance
	 */
	public static Encoder GetInstance()
	{
		if(m_enc == null)
		{
			m_enc = new Encoder();
		}
		
		return m_enc;
	}
	
    /**
     * encode a string to a BASE64 representation
     * @param msg string to be encoded
     * @return BASE64 string
     */
    public String EncodeBASE64(String msg)
    {
    	/* null is not encipherable */
    	if(msg == null)
    	{
    		return "";
    	}
    	
        try
        {
        	// Line breaks the encoder may insert are stripped, so the result is always a single
        	// line.
        	return Base64.encode(msg.getBytes("UTF-8")).replace("\n", "").replace("\r", "");
        }
        catch(Exception e)
        {
        	// Same encoding, using the charset constant, which needs no lookup by name.
        	return Base64.encode(msg.getBytes(StandardCharsets.UTF_8)).replace("\n", "").replace("\r", "");
        }
    }

}

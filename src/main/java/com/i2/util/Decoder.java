package com.i2.util;

import net.iharder.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A single instance is created on first use. Init does nothing, so the instance holds no state.
 */
public class Decoder {
	private static Decoder m_dec;
	private static final Logger logger = LogManager.getLogger(Decoder.class.getName());

	private Decoder() 
	{
		Init();
	}	
	private void Init()
	{
		//nothing for now
	}
	
	/**
	 * Get a Decode instance
	 * @return decode instance
	 */
	public static Decoder GetInstance()
	{
		if(m_dec == null)
		{
			m_dec = new Decoder();
		}
		
		return m_dec;
	}
	
	/**
	 * decode BASE64 code to string	
	 * @param ciph cipher string
	 * @return the original string
	 */
	@SuppressWarnings("restriction")
	public String DecodeBASE64(String ciph)
	{
		/* null cipher is invalid */
		if(ciph == null)
		{
			// A null input gives "", while input that cannot be decoded gives null, so callers can
			// tell the two cases apart.
			return "";
		}
		
		try
		{
			/* decode the cipher */
			return new String(Base64.decode(ciph), "UTF-8");
		}
		catch(Exception e)
		{
	        logger.error("Failed to decode BASE64, details : " + ciph);
	        return null;
		}
	}
}

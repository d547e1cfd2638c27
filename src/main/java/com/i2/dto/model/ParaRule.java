/*
 * Validates a parameter string against named rules. Rules are added as required or optional;
 * CheckPara decodes the string, stores the result for Para(), and passes only when each required
 * name appears with a non-empty value that passes ValideVal. Optional rules are stored but never
 * checked. Decoding tries a JSON object first, then a text format with KEY@@@KEY and PARAM@@@PARAM
 * markers.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.JSONObject;
import com.i2.util.IpUtils;
import com.i2.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  参数规则类，用于添加可以接收的参数 
 *
 */
public class ParaRule
{
	private final List<RulePair> m_paraRule = new ArrayList<RulePair>();
	private Map<String, String> m_para = new HashMap<String, String>();
	private static final Logger logger = LogManager.getLogger(ParaRule.class.getName());

	public ParaRule()
	{
	}
	
	public ParaRule(String[] required)
	{
		 if(required != null)
	       {
	           for (String tmp : required)
	           {
	        	   Add(tmp, true);
	           }
	       }
	}
	public void Add(String name, Boolean isReqed)
	{
		RulePair rp = new RulePair(name, isReqed);
		m_paraRule.add(rp);
	}
	
	public void AddAlter(String[] alter)
    {
        if(alter != null)
        {
            for (String tmp : alter)
            {
            	Add(tmp, false);
            }
        }
    }
	
	public void AddReq(String[] req)
    {
        if(req != null)
        {
            for (String tmp : req)
            {
            	Add(tmp, true);
            }
        }
    }
	
	public boolean CheckPara(String para)
    {
        // m_para is replaced on every call, even one that fails, so Para() shows the last decoded
        // input.
        m_para = decodeParam(para);
        for (RulePair rp : m_paraRule)
        {
            boolean ex = false;
            if (!rp.REQED)
            {
                continue;
            }
            for (Map.Entry<String, String> entry : m_para.entrySet())
            {
                if (rp.NAME.equals(entry.getKey()))
                {
                  // An empty value counts as missing, so a required name given "" fails the check.
                  if ("".equals(entry.getValue()))
                  {
                      continue;
                  }
                  if (!ValideVal(entry))
                  {
                      return false;
                  }
                  ex = true;
                  break;
                }
            }
            if (!ex)
            {
            	return false;
            }
        }
        return true;
    }
	
	public Map<String, String> Para()
	{
		return m_para;
	}
	
	/**
	 * Keys listed in Numkey go to Utility.IsInteger, keys in Ipkey to IpUtils.isIpOrHostName; any
	 * other key passes.
	 */
	private boolean ValideVal(Map.Entry<String, String> entry)
    {
        if (MatchNum(entry.getKey()))
        {
             return Utility.IsInteger(entry.getValue());
        }
        else if (MatchIp(entry.getKey()))
        {
             return IpUtils.isIpOrHostName(entry.getValue());
        }
        return true;
    }
	
	private Map<String, String> decodeParam(String value)
	{
		Map<String, String> pmap = new HashMap<String, String>();
		if (value == null)
		{
			return pmap;
		}
		try
		{
			JSONObject jsonObject = JSONObject.parseObject(value);
	        Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
	        for(Map.Entry<String, Object> entry : entries) {
	            // Non-null JSON values become strings through toString, so 8080 is stored as
	            // "8080".
	            pmap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
	        }
		}catch(Exception e)
		{
			 // fall back to the "key KEY@@@KEY value PARAM@@@PARAM" format
			 int pos = 0;
			  // The spaces belong to the markers: "a KEY@@@KEY 1 PARAM@@@PARAM b KEY@@@KEY 2
			  // PARAM@@@PARAM " gives {a=1, b=2}, and parsing stops once no key marker remains.
			  do 
			  {
			      pos = value.indexOf(" KEY@@@KEY ");
			      if (pos < 0) return pmap;
			      String key = value.substring(0, pos);
			      value = value.substring(pos + " KEY@@@KEY ".length());
			      pos = value.indexOf(" PARAM@@@PARAM ");
			      // A key marker with no later value marker ends parsing, and that key is
			      // dropped.
			      if (pos < 0) return pmap;
			      String parm = value.substring(0, pos);
			      value = value.substring(pos + " PARAM@@@PARAM ".length());
			      pmap.put(key, parm);
			  } while (pos >= 0);
		}
		  return pmap;
	}
	
	 private boolean MatchNum(String key)
	    {
	        for(int i = 0; i < Numkey.length; i++)
	        {
	            if (key.equals(Numkey[i]))
	            {
	                return true;
	            }
	        }
	        return false;
	    }
	 
	 private boolean MatchIp(String key)
	    {
	        for(int i = 0; i < Ipkey.length; i++)
	        {
	            if (key.equals(Ipkey[i]))
	            {
	                return true;
	            }
	        }
	        return false;
	    }
	 
	    /**
	     * Matching is exact and case-sensitive, so "BK_PORT" gets no integer check.
	     */
	    String[] Numkey = { "bk_port", "num_cpu", "memMB", "core_per_sock" };
	    String[] Ipkey = { "cc_ip", "ip", "bk_ip" };
}

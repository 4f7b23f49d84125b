/*
 * Stores one recorded wizard step, a URL, its form parameters and whether it was sent as a POST,
 * and serializes with the gadget's saved URL list. getParsedParameters turns the stored parameters
 * into values for replay: exact username or password placeholders are filled from the gadget's
 * stored credentials for that URL, and every other value goes through NPSMacroParser with the
 * gadget's session.
 */
package com.novell.vo.gadgets.html;

import com.novell.vo.authentication.BasicCredentials;
import com.novell.vo.authentication.sso.SSException;
import com.novell.vo.serviceProviders.NPSMacroParser;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The entries that rule the HTML framework
 */
public class SetupEntry implements Serializable
{
	String url;
	Properties params;
	/**
	 * Rebuilt on every getParsedParameters call, so it always reflects the last parse.
	 */
	Properties parsedParams = null;
    Boolean doPost;
    
	public SetupEntry(String newURL, Properties newParams, boolean post)
	{
		url = newURL;
		params = newParams;
		doPost = new Boolean(post);
	}
	
	/**
	 * Takes the parameters and replaces NPS macros with values
	 * @return the parsed parameters
	 */
	public Properties getParsedParameters(HTMLGadget gadget) throws SSException
	{
		parsedParams = new Properties();
	    
		
		// No stored parameters yields an empty Properties, never null.
		if(params == null)
			return parsedParams;
		
		Enumeration keys = params.keys();
		
		while(keys.hasMoreElements())
		{
	        String key = (String)keys.nextElement();
			String value = params.getProperty(key);
			String valueOfTag = null;
			
			// Only an exact match is a credential placeholder, e.g. "%username%" is replaced by
			// the stored user name while "x%username%" goes to the macro parser.
			if(value.equals("%username%") || value.equals("%password%"))
			{
			    //get basic credentials
			    try
			    {
			        BasicCredentials creds = gadget.getUserInformation(url);
			        valueOfTag = value;
			        if(valueOfTag.equals("%password%")) 
			            valueOfTag = creds.getPassword();
			        if(valueOfTag.equals("%username%")) 
			            valueOfTag = creds.getUserName();
			    }
			    catch (Exception e)
			    {
			        //the stored info was bad we should prompt the user for new name/pwd
			        throw new SSException(url);
			    }
			}
			else
			{
		  		valueOfTag = NPSMacroParser.parseMacroString(value, gadget.getSession(), true);	
			}
			parsedParams.setProperty(key, valueOfTag);
		}
		
		return parsedParams;
	}
}

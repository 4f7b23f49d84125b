/*
 * Drives the HTML gadget's two setup wizards over successive HTTP requests: a record wizard that
 * captures each visited URL with its form parameters as a SetupEntry, and a section wizard that
 * lets the user pick table subdivisions of the rendered page. doWizardAction is the entry point;
 * it resolves the wizard state and dispatches to recording, summary, subdivision or parameter
 * editing, each of which writes an XML fragment to the supplied writer. The instance keeps
 * wizardVector, tableSections and tableLevel between requests, so a wizard run must use the same
 * HTMLGadgetWizard object throughout. On FINISH those three values are stored in ConfigData under
 * URLLIST, SECTIONS and SECTIONLEVEL, the same keys doWizardAction reads when it resumes at the
 * summary.
 */
package com.novell.vo.gadgets.html;

import com.novell.vo.authentication.sso.SSException;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.debug.Debug;
import com.novell.vo.gadgetManager.GadgetInstanceException;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/*
 * This class handles how the wizard works for the HTML gadget.
 * 
 * There are actually two wizards here, a wizard for recording login and setup info and
 * a wizard to subdivide and record any section the user wants to subscribe too  
 */

public class HTMLGadgetWizard
{
     /**
      * Ordered list of SetupEntry objects captured while recording; list indexes are the COUNT
      * values and the DELETEn/PARAMSn suffixes used by the summary page.
      */
     public  Vector wizardVector;
	 /**
	  * Depth of table nesting currently shown by the section wizard; starts at 1 and grows by one
	  * per subdivide step.
	  */
	 private int gSubDivisionLevel = 0;
	 /**
	  * Nesting level at which the user finished choosing sections; saved as SECTIONLEVEL.
	  */
	 private int tableLevel = 0;
	 /**
	  * Indexes of chosen sections at tableLevel, or a single HTMLGadgetUtil.GET_ALL_SUBDIVISIONS
	  * marker; null means no choice has been made.
	  */
	 private Vector tableSections = null;
	 //an instance of the current html gadget
	 HTMLGadget currentInstance = null;
	 //This is used to pre populate a wizard that 
	 //sets up the gadget automatically.
	 public Vector urlList = null;
	 //This is used to re-run the http request to display the 
	 //wizard for a different screen state such as record or summary.
	 public String statePostion = null;
	
	private String m_szURL = null;

	public HTMLGadgetWizard(HTMLGadget currentInstance)
	{
		this.currentInstance = currentInstance;
	}
		
    /**
     * Used to display further deeper subsections of the current table that the user has selected
     */
    private void doWizardSubdivide(HttpServletRequest req, BufferedWriter writer)
    {
    	Vector tableEntries = null;
    	// Custom subdivision boundary tags are saved to the gadget's config only when non-empty,
    	// so a blank form field keeps the earlier value.
    	String startTag =req.getParameter("STARTTAG");
    	String endTag = req.getParameter("ENDTAG");
    	if(startTag != null && startTag.length() >0)
    		currentInstance.setConfigSetting("SUBDIVIDESTARTTAG",startTag);
    	if(endTag != null && endTag.length() >0)
    		currentInstance.setConfigSetting("SUBDIVIDEENDTAG",endTag);
    	String thisDivision = req.getParameter("DIVISIONLEVEL");
    		
    	// SECTIONFINISH ends section selection; DIVISIONLEVEL must then hold a number, or the
    	// Integer constructor throws NumberFormatException.
    	if(getParam(req, "SECTIONFINISH") != null)
    	{
    		tableLevel = new Integer(thisDivision).intValue();
    		tableSections = new Vector();
    		
    		// TOTALSECTIONS is the count written back by the else branch below, so the loop probes
    		// exactly the checkboxes item0 to item(n-1) that were rendered; for example, a total
    		// of 3 with item0 and item2 checked stores [0, 2].
    		Integer i = new Integer(req.getParameter("TOTALSECTIONS"));
    		//check to see if check box was selected
    		if(req.getParameter("ALLSECTIONS") != null)
    			//indicate all sections should be viewed
    			tableSections.add(new Integer(HTMLGadgetUtil.GET_ALL_SUBDIVISIONS));
    		else
    		{
    			for(int x = 0; x < i.intValue(); x++)
    			{
    				String checked = req.getParameter("item" + x);
    				if(checked != null && !checked.equals(""))
    					tableSections.add(new Integer(x));
    			}
    		}
    		
    		printWizardSummary(writer, req);
    	}
    	else
    	{
    		
    		// Restarting keeps any chosen sections and returns to level 1; any other subdivide
    		// request discards the choice and goes one level deeper, e.g. DIVISIONLEVEL 2 becomes
    		// level 3.
    		if(getParam(req, "RESTARTSUBDIVIDE")!= null)
    		{
    			//we want to get all content at the starting level
    			gSubDivisionLevel = 1;
    		}
    		else
    		{
    			//we want to way to be able to redo our section and choose a different one
    			tableSections = null;
    		
    			if(thisDivision != null)
    				gSubDivisionLevel = (new Integer(thisDivision)).intValue() + 1;
    			else
    				gSubDivisionLevel = 1;
    		}
    		
    		//next we want to turn our url string into html
    		String theURL = null;
       		HTMLGadgetConfig config = null; 
       		try
       		{
       			//Do not redirect on redirections in the record wizard stage
       			config = new HTMLGadgetConfig(null, req, currentInstance, wizardVector,tableSections, tableLevel);
       			config.redirURL = false;
       		
       			theURL = HTMLGadgetUtil.getParsedString(config);
       		}
       		catch (Exception e)
       		{
       			Debug.log("HTMLGadgetWizard", e);
       			// If the page cannot be fetched and parsed, the user falls back to the summary
       			// instead of an empty section list.
       			printWizardSummary(writer, req);
       			return;
       		}
			// Splits the rendered HTML into the tables found at gSubDivisionLevel; each entry's
			// list index becomes its COUNT and its checkbox name item<COUNT>.
			tableEntries = HTMLGadgetUtil.getTableEntries(theURL, gSubDivisionLevel,config);
       		
       		try
       		{
       			writer.write("<WIZARDSECTIONS>");
       			
       			writer.write("<STARTTAG><![CDATA[" + config.subdivideStartTag + "]]></STARTTAG>");
				writer.write("<ENDTAG><![CDATA[" + config.subdivideEndTag+ "]]></ENDTAG>");
				writer.write("<DIVISIONLEVEL>" + gSubDivisionLevel+ "</DIVISIONLEVEL>");
				writer.write("<GI_ID>" + currentInstance.getGadgetInstanceID() + "</GI_ID>");
				int count;
				for(count = 0;count < tableEntries.size(); count++)
				{
					writer.write("<ENTRY>");
					writer.write("<COUNT>" + count + "</COUNT>");
					writer.write("<THEDATA><![CDATA[");
					writer.write((String)tableEntries.get(count));
					writer.write("]]></THEDATA>");
					writer.write("</ENTRY>");
				}
				// count equals the number of entries after the loop and is posted back as
				// TOTALSECTIONS when the user finishes.
				writer.write("<TOTALSECTIONS>" + count + "</TOTALSECTIONS>");
				writer.write("</WIZARDSECTIONS>");
       		}
       		catch(Exception e)
       		{
       			//all we can do is fail here
       			Debug.log("HTMLGadgetWizard", e);
       		}	
    	}
    }
    
    /**
     * Finalizes and stores the instruction for the gadget
     */
    public void processWizardAction(HttpServletRequest req, ConfigurationComplete callBack, ConfigData configData)
    {
    	// CANCEL and FINISH are tested independently, so both callbacks can run for one request.
    	if(getParam(req, "CANCEL") != null)
    	{
    		 callBack.configureCancel();
    	}
    	
        if(getParam(req, "FINISH") != null)
    	{
    		// Persists the three wizard results under the keys doWizardAction reads back when it
    		// resumes a saved wizard.
    		configData.setObjectSetting("URLLIST",wizardVector);
    		configData.setObjectSetting("SECTIONS",tableSections);
    		configData.setSetting("SECTIONLEVEL",(new Integer(tableLevel)).toString());
    		
        	callBack.configureComplete(configData);
    	}
    }

    /**
     * If doing a section wizard, then deal with deletion requests
     * If doing a record wizard just prints the summary
     */
    private void doWizardSummary(HttpServletRequest req, BufferedWriter writer, ConfigurationComplete callBack, ConfigData configData)
    {
    	// Actions are tested in a fixed order: FINISH, SUBDIVIDE, UPDATE, then per-entry DELETE
    	// and PARAMS buttons; only the first match runs.
    	if(getParam(req, "FINISH") != null)
		{
    		configData.setObjectSetting("URLLIST",wizardVector);
    		configData.setObjectSetting("SECTIONS",tableSections);
    		configData.setSetting("SECTIONLEVEL",(new Integer(tableLevel)).toString());
    		
    		 callBack.configureComplete(configData);
		}
    	else if(getParam(req, "SUBDIVIDE")!= null)
    	{
    		doWizardSubdivide(req, writer);	
    	}
    	else if(getParam(req, "UPDATE")!= null)
    	{
    		doWizardParamUpdate(req, writer);
    		printWizardSummary(writer, req);
    	}
    	else
    	{
    		boolean foundAction = false;
			// Looks for buttons named DELETE<i> or PARAMS<i>, where i is the COUNT printed by
			// printWizardSummary; a PARAMS hit shows the edit form and ends the loop.
			for(int count = 0; count < wizardVector.size() && !foundAction; count++)
			{
    		//deal with deletion requests
				String checked = getParam(req, "DELETE" + count);
				if(checked != null)
				{
					// removeElementAt shifts all later entries down one index.
					wizardVector.removeElementAt(count);
				}
				checked = getParam(req, "PARAMS" + count);
				if(checked != null)
				{
					showEditParams(count, writer);
					foundAction = true;
				}
			}	
    		// The summary is redrawn unless the parameter edit form was written instead.
    		if(!foundAction)
    		{
    			printWizardSummary(writer, req);
    		}
		}
    }

    /**
     * Recording section, handles storage of issuers of http posts or gets
     * Also decides to switch back to the summary page if all recording has completed
     */
    private void doWizardRecord(HttpServletRequest req, BufferedWriter writer, String position) throws GadgetInstanceException
    {
   	
    	boolean isPost;
    	String URL = null;
		
		// FINISHRECORD stops capturing and shows the summary without storing the current request.
		if(getParam(req, "FINISHRECORD") != null)
		{
			printWizardSummary(writer, req);
		}
		else
		{
			isPost = false;
			String method = req.getMethod();
			if(method.equals("POST"))
				isPost = true;
		
    		// STARTRECORD begins a fresh recording with empty lists; the first request is always
    		// stored as a GET regardless of its HTTP method. RECORD requests rely on wizardVector
    		// created here or restored at the summary.
    		if(position.equals("STARTRECORD"))
    		{
    			wizardVector = new Vector();
    			tableSections = new Vector();
    			tableLevel = 0;
    			isPost = false;
    		}
			URL = req.getParameter("URL");
		
			// Every non-stylesheet request is recorded with its parameters and POST flag, in the
			// order visited.
			Properties params = HTMLGadgetUtil.getWizardParams(req);
			//don't look at changes to CSS style sheets
			if(URL != null && URL.substring(Math.max(0, URL.length() - 5)).indexOf(".css") == -1)
				wizardVector.add(new SetupEntry(URL, params, isPost));
	   
			//next we want to turn our url string into html
			//pass URL to display it...
			showWizardPage(req, writer, URL);
		}
    }
    
    /**
     * Gets HTML for a given URL string
     */
    public void showWizardPage(HttpServletRequest req, BufferedWriter writer, String URL) throws GadgetInstanceException
    {
    	// Renders the page through the gadget with the current recorded state, so links in it can
    	// lead back into the recording wizard.
    	HTMLGadgetUtil.displayPage(writer, new HTMLGadgetConfig(URL, req, currentInstance, wizardVector,tableSections, tableLevel), currentInstance,null);
    }
    
    /**
     * Main method to command this class
     * wizard state is used to display a specific instruction query based on state info
     * such as HTTP requests, or if we're viewing the summary
     * or getting name/pwd info
     */
    public void doWizardAction(HttpServletRequest req, BufferedWriter writer, ConfigurationComplete callBack, ConfigData configData) 
    		throws GadgetInstanceException
    {
        // The state comes from the request first, then from statePostion set by the caller, and
        // finally an SSLogin submission is treated as continuing RECORD.
        String position = req.getParameter("WIZARD_STATE");
        //if we return because of the name/pwd addon then we need to keep track of page position
        //this info should get in by request but if it doesn't, check members
        if(position == null)
        {
        	//callers must set this before doWizardAction is
        	//called and clean up afterwards.
			if(statePostion != null)
			{
				position = statePostion;
			}
        	else
        	{
	        	if(getParam(req, "SSLogin") != null)
	        	{
	        	   	position = "RECORD";
	        	}
        	}
       	}
		//if the user has chased it to an iframe portal site then let them know 
		if(req.getParameter("IFRAME-SWITCH") != null)
			 throw new GadgetInstanceException("WEBCONTENT-FRAMES");

       	// With no state and no saved urlList, or on RESTART, all wizard state is cleared and the
       	// saved URLLIST is removed before the start screen is written.
       	if( ((position == null || position.equals("")) && urlList == null) || getParam(req, "RESTART")!= null)
        {
            try
			{
            	//must begin recording so set things to known values
            	wizardVector = null;
            	tableSections = null;
            	tableLevel = 0;
                urlList = null;
			 	configData.setObjectSetting("URLLIST", null);
			 	
            	writer.write("<WIZARDSTART>");
            	writer.write("<GI_ID>" + currentInstance.getGadgetInstanceID() + "</GI_ID>");
            	writer.write("</WIZARDSTART>");
			}
			catch (IOException e)
			{
			}
       	}
        else
        {
			// A saved urlList always leads to the summary; position is only dereferenced here when
			// urlList is null, so a null position cannot reach equals.
			if(urlList != null ||position.equals("SUMMARY"))
			{
			    // When the wizard object is new, the saved configuration is reloaded; SECTIONLEVEL
			    // defaults to "0".
			    if(wizardVector == null)
			    {
			    	//return from query
			    	wizardVector = urlList;
			    	tableSections = (Vector)configData.getSingleObjectSetting("SECTIONS");
			    	String tl = configData.getSingleSetting("SECTIONLEVEL", "0");
			    	tableLevel = (new Integer(tl)).intValue();
			    }
	            doWizardSummary(req, writer, callBack, configData);
	        }
	        else
	        {
	        	//start/continue record process
	        	if(position.equals("STARTRECORD") || position.equals("RECORD"))
		        	doWizardRecord(req, writer, position);
	        }
	    }
    }

 
   //{{{Wizard Param Prompt and Edit Calls    
	
    /**
     * Updates changes to params made via showEditParams
     */
    private void doWizardParamUpdate(HttpServletRequest req, BufferedWriter writer)
    {
    	//get position
    	String entry = req.getParameter("POSITION");
    	// POSITION is the entry index written by showEditParams; the referenced entry must exist.
    	if(entry != null)
    	{
    	    Integer position = new Integer(entry);
    	    SetupEntry item = (SetupEntry) wizardVector.get(position.intValue());   	    
    	    Properties params = item.params;
    	    //keys are names of fields and should begin with item
    	    Enumeration keys = req.getParameterNames();
    	    while(keys.hasMoreElements())
        	{
    	        String key = (String)keys.nextElement();
    	        
    	        // Form field "item-user" updates property "user": substring(5) strips the
    	        // five-character prefix.
    	        if(key.startsWith("item-"))
    	        {
    	            String newVal = req.getParameter(key);
    	            // Properties are changed in place on the entry's own object, so the set call
    	            // below writes back the same entry.
    	            params.setProperty(key.substring(5), newVal);
    	        }
    	    }
    	    
    	    //changed values, now update vector
    	    item.params = params;
    	    wizardVector.set(position.intValue(), item);
    	}
    }

    /**
     * Shows a forms with element to be set for a given urls parms
     */
    private void showEditParams(int curPos, BufferedWriter writer)
    {
    	
    	SetupEntry entry = (SetupEntry) wizardVector.get(curPos);
	    Properties params = entry.params;
	    Enumeration keys = params.keys();
    	
		try
		{
		    writer.write("<WIZARDURLPARAMS>");
			// Keys and values are escaped because they are written as element text rather than
			// CDATA.
			writer.write("<CURRENTLINK>" + escapeXml(entry.url) + "</CURRENTLINK>");
			writer.write("<GI_ID>" + currentInstance.getGadgetInstanceID() + "</GI_ID>");
			// Carries the entry index back so doWizardParamUpdate knows which entry to change.
			writer.write("<POSITION>" + curPos + "</POSITION>");
			//changes to multiple parameters
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				String value = params.getProperty(key);
			
				writer.write("<PARAM>");
				writer.write("<NAME>" + escapeXml(key) + "</NAME>");
				writer.write("<VALUE>" + escapeXml(value) + "</VALUE>");
				writer.write("</PARAM>");
			}
			
			writer.write("</WIZARDURLPARAMS>");
		}
		catch (Exception e)
		{
		    Debug.log("HTMLGadget", e);
		}
    }

    /**
     * Encodes a value as XML character data
     */
    private static String escapeXml(String value)
    {
    	// String.valueOf turns a null value into the text "null" rather than throwing.
    	String s = String.valueOf(value);
    	StringBuffer sb = new StringBuffer(s.length());
    	for(int i = 0; i < s.length(); i++)
    	{
    		char c = s.charAt(i);
    		// Each of the five XML special characters becomes an entity, e.g. "a<b & 'c'" becomes
    		// "a&lt;b &amp; &#39;c&#39;".
    		switch(c)
    		{
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
       
    /**
     * This will print out a list of entries made by the user and give options to:
     * run instructions again
     * delete entries
     * add new entries
     * submit the form
     */
    private void printWizardSummary(BufferedWriter writer, HttpServletRequest req)
    { 
    	HTMLGadgetConfig config;
        try
        {
	        //Do not redirect on redirections in the record wizard stage
			config = new HTMLGadgetConfig(null, req, currentInstance, wizardVector,tableSections, tableLevel);
			config.redirURL = false;
	    		
	        String theURL = null;
	        try
	        {
	        	// Replays the recorded entries to fetch the page shown under the summary list.
	        	theURL = HTMLGadgetUtil.getParsedString(config);
	        }
	        catch (SSException s)
	    	{
	      	  //we need to present the challenged web page explaining what's needed
	      	  Properties params = new Properties();
	    	  // These parameters make the credentials form return to the summary state of this
	    	  // wizard.
	    	  params.setProperty("STATE", "WIZARD");
	          params.setProperty("WIZARD_STATE", "SUMMARY");
	      	
	    	  ResourceBundle bundle = currentInstance.getResourceBundle();
	      	  Object args[] = { s.getMessage() };
	      	  // The bundle's Please_enter pattern is filled with the exception message as its only
	      	  // argument.
	      	  MessageFormat msgForm = new MessageFormat(bundle.getString("Please_enter"));
	      	  currentInstance.displayGetCredentials(writer, msgForm.format(args), s.getMessage(), false, true,params);
	    	  return;
	    	}
	        catch(Exception e)
	        {
	          Debug.log("HTMLGadgetWizard", "Could not open the URL");
	          ResourceBundle bundle = currentInstance.getResourceBundle();
	          // Any other failure still shows the summary, with a localized message in place of
	          // the page.
	          theURL = bundle.getString("Could_not_open");
	        }
	        
        	writer.write("<WIZARDSUMMARY>");
        	//need to report back the what the current instance is
     		writer.write("<GI_ID>" + currentInstance.getGadgetInstanceID() + "</GI_ID>");
     		// Each COUNT written here is the index used for the DELETE and PARAMS buttons handled
     		// in doWizardSummary.
     		for(int count = 0; count < wizardVector.size(); count++)
     		{
     		    SetupEntry curEntry = (SetupEntry) wizardVector.get(count);
     		    XmlUtil.writeStartTag("URLENTRY",writer);
     		    XmlUtil.writeTag("COUNT", Integer.toString(count),writer);
     		    XmlUtil.writeCDataTag("URL", curEntry.url, writer);
     		    if(curEntry.params != null)
     		        XmlUtil.writeTag("PARAMS", curEntry.doPost.toString(), writer);
     		    XmlUtil.writeEndTag("URLENTRY",writer);
     		        
     		}
     		if(currentInstance.usingContentWizard)
     			XmlUtil.writeTag("CONTENTWIZARD", "true",writer);
     		writer.write("<THEDATA><![CDATA[");
     		writer.write(theURL);
     		writer.write("]]></THEDATA>");
     		writer.write("</WIZARDSUMMARY>");
        }
        catch(Exception e)
        {
        	Debug.log("HTMLGadgetWizard", e);
        }
      
    }
    
    //}}}
    
    /**
     * Convenience method to get the items param from the HTML form
     * build out of icon images. 
     * @param request HttpServletRequest
     * @param name
     * @return String - the items param
     */
    public String getParam(HttpServletRequest request, String name)
    {
    	// A plain parameter wins; the ".x" form is only checked when it is absent.
    	String value = request.getParameter(name);
      
    	if (value == null){
    		StringBuffer sb = new StringBuffer(name);
    		// image buttons submit their name with a .x suffix
    		sb.append(".x");
    		value = request.getParameter(sb.toString());
    	}
    	return value;
    }
}

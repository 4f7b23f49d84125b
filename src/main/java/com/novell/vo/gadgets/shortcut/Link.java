/*
 * Represents one entry of a shortcut gadget. It is built from a Hashtable of string keys (HREF,
 * LINKPARAM, DESC, flags such as DOPOST), macro-parses them through NPSMacroParser, and writes
 * them back under the same keys in serializeLink. Before rendering, setupCredentials may splice
 * portal or secret-store credentials into params. getLinkXML then emits display XML and may
 * rewrite URL into a redirect through a portal servlet, and getRedirLinkXML answers that redirect.
 * Links that name a gadget create a GadgetInstance on demand, and its settings are edited through
 * doConfigSetup, doConfigAction and getConfigData until the Configuration calls configureComplete
 * or configureCancel.
 */
package com.novell.vo.gadgets.shortcut;

import com.novell.vo.authentication.AuthenticationManager;
import com.novell.vo.authentication.BasicCredentials;
import com.novell.vo.authentication.LDAPCredentials;
import com.novell.vo.configManager.AdminAPI;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.Configurable;
import com.novell.vo.configManager.Configuration;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.configManager.GadgetConfig;
import com.novell.vo.configManager.Scheme;
import com.novell.vo.configManager.Setting;
import com.novell.vo.debug.Debug;
import com.novell.vo.gadgetManager.BaseSSGadgetInstance;
import com.novell.vo.gadgetManager.GadgetInstance;
import com.novell.vo.gadgetManager.GadgetInstanceException;
import com.novell.vo.gadgetManager.GadgetManager;
import com.novell.vo.gadgetManager.Shortcutable;
import com.novell.vo.gadgetManager.XmlUtil;
import com.novell.vo.serviceProviders.NPSMacroParser;
import com.novell.vo.serviceProviders.web.PortalURL;
import com.novell.vo.sessionManager.PortalSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Receives configureComplete and configureCancel from the Configuration built in doConfigSetup,
 * which is handed this object as its callback. Fields are filled by updateParams and later changed
 * by setupCredentials, getLinkXML and the configuration callbacks.
 */
public class Link implements ConfigurationComplete
{
  /**
   * Set on the gadget instance by doConfigSetup while its settings form is shown, and used by
   * getConfigData as the name of the wrapping element.
   */
  public final static String STATE_SHOW_USER_CONFIG = "ShowUserConfig";

  /**
   * Set on the gadget instance when configuration finishes or is cancelled.
   */
  public final static String STATE_USER_CONFIG_COMPLETE = "UserConfigComplete";
  
  /**
   * Target address as stored. updateParams re-reads it from HREF without macro parsing, and
   * serializeLink writes it back unchanged.
   */
  String href;
  /**
   * setupCredentials later overwrites this with credentials spliced in, and resetSecret restores
   * it from originalParams.
   */
  String params; // parameters parsed for macros
  /**
   * serializeLink writes only this value as LINKPARAM, so the spliced params are not what gets
   * stored.
   */
  String originalParams; // parameters unparsed for macros
  /**
   * The address rendered by getLinkXML: href, href?params, or a servlet redirect that getLinkXML
   * writes here. updateParams does not touch it when the link names a gadget.
   */
  String URL;
  /**
   * updateParams ends by resetting this to the raw href, and getRedirLinkXML macro-parses it when
   * it writes it.
   */
  String realURL; //used for redirects
  String linkName = "";
  String bigDesc= "";
  String image = "";
  /**
   * gadget holds the class name looked up in gadgets by gadgetName. When it is non-null,
   * updateParams does not build URL.
   */
  String gadget;  // used if linking to a gadget
  String gadgetName; // used if linking to a gadget
  /**
   * updateParams sets this to linkName, so the link's description is the key under which
   * secret-store credentials are fetched and removed.
   */
  String storeURL=null;
  boolean doPost=false;
  /**
   * Set when the secret-store lookup in setupCredentials throws. This makes getLinkXML route the
   * link through the full-page redirect.
   */
  boolean displayLogin=false;
  /**
   * Reported as SECRETS in both XML forms. It is set by setupCredentials, by initSS, and from
   * BaseSSGadgetInstance.usesSecretStore for gadget links.
   */
  boolean usesSecretStore=false;
  PortalSession session;
  /**
   * HIDELINK: the link is rendered through the custom-content redirect instead of its own URL. It
   * is separate from hide below, which drops the SHOW tag.
   */
  boolean hideLink=false;
  String height = "";
  String width = "";
  ShortcutGadget currentGad;
  /**
   * Setting objects keyed by name for the linked gadget. In the link table they are stored as
   * ShortcutSetting values under GADGETHASH and converted on load and on save.
   */
  Hashtable gadgetHash;
  /**
   * Non-null only between doConfigSetup and configureComplete or configureCancel.
   */
  Configuration m_userConfiguration = null;
  /**
   * Settings the gadget class offers. doConfigSetup replaces a null result with an empty set.
   */
  ConfigData m_mergedConfig = null;
  boolean inGadgetWizard = false;
  /**
   * USESBASIC: basicUser and basicPass are fetched in setupCredentials and put into the redirect
   * URL by getRedirLinkXML.
   */
  boolean usesBasic=false;
  String basicUser=null;
  String basicPass=null;
  /**
   * fixUpAppPath doubles the backslashes when this is loaded. Its output has only even runs of
   * backslashes, so reloading the value written by serializeLink leaves it unchanged.
   */
  String appPath;
  /**
   * Raw APP-PARAMS, never null after updateParams. parsedAppParams is its macro-parsed form, and
   * getLinkXML sends that one.
   */
  String appParams = "";
  String parsedAppParams = "";
  
  /**
   * Maps a gadget name to its class name. It must be set before updateParams runs.
   */
  Properties gadgets;

  String alttext = "";
  boolean hide = false;  // Is a link configured to be hidden? Used by admin config to make invisible
  
  /**
   * Browser window features. Each is true when its key is present in the link table at all, and
   * getLinkXML joins the true ones into a features string.
   */
  boolean location = false;
  boolean menubar = false;
  boolean resizable = false;
  boolean scrollbars = false;
  boolean status = false;
  boolean titlebar = false;
  boolean toolbar = false;
  /**
   * autoLaunch is emitted only as a tag and is not part of the features string.
   */
  boolean autoLaunch = false;
  /**
   * Together with the shortcut gadget's admin-configuring flag, this enables the AllowEdit tag in
   * getLinkXML.
   */
  boolean userCreated = false;  
  String windowName="";
  String sharedSecretName="";

  // localization support
  String linkResID = ""; 
  
        public Link(Hashtable link, PortalSession s, ShortcutGadget gad,
                Properties props)
        {
                gadgets = props;
                currentGad = gad;
                session = s;
                href = (String)link.get("HREF");
                href = NPSMacroParser.parseMacroString(href,session,true);
                // The three assignments above must come first, because updateParams reads gadgets
                // and calls currentGad.getSession(). updateParams then re-reads HREF unparsed, so
                // the href field ends up holding the raw value, not the one parsed above.
                updateParams(link);       
       }

        /**
         * Needs gadgetInstance to be set; in this class that happens in setupGadget or
         * doConfigSetup.
         */
        public Locale getLocale() 
        {
                return gadgetInstance.getLocale();
        }

        /**
         * Example: a\b\\c\ becomes a\\b\\c\\. The single backslash after a is doubled, the
         * existing pair is copied as is, and the trailing one is doubled.
         */
        public String fixUpAppPath(String appPath) {
                // Doubles every single backslash; backslashes that are
                // already doubled are kept as they are.
                String result = new String();
                int slashIndex = appPath.indexOf("\\",0);

                if (slashIndex != -1) {
                        int lastIndex = 0;
                        while (slashIndex != -1) {
                                // A backslash followed by another character. A single one is
                                // copied and given an extra backslash; a pair is copied whole and
                                // the search resumes past both.
                                if (slashIndex + 1 < appPath.length()) {
                                        if (appPath.charAt(slashIndex + 1) != '\\') {
                                                result = result + appPath.substring(lastIndex,slashIndex + 1) + "\\";
                                                lastIndex = slashIndex + 1;
                                                slashIndex = appPath.indexOf("\\",slashIndex + 1);
                                        }
                                        else {
                                                result = result + appPath.substring(lastIndex,slashIndex + 2);
                                                lastIndex = slashIndex + 2;
                                                slashIndex = appPath.indexOf("\\",slashIndex + 2);
                                        }
                                }
                                else {
                                        // A backslash in the last position: copy the rest, add one
                                        // backslash, and end the loop.
                                        result = result + appPath.substring(lastIndex) + "\\";
                                        lastIndex = appPath.length();
                                        slashIndex = -1;
                                }
                        }
                        // Copy any text after the last backslash.
                        if (lastIndex < appPath.length()) {
                                result = result + appPath.substring(lastIndex);
                        }
                 }
                else {
                        // With no backslash the input is returned unchanged.
                        result = appPath;
                }
                return result;
        }

        /**
         * Reloads the link's fields from the table, so it can be called again to replace a link's
         * contents. Most missing keys fall back to defaults: an 800 by 600 window, empty strings
         * and false flags. gadget, gadgetHash and params keep their earlier values when GADGET or
         * HREF is absent.
         */
        public void updateParams(Hashtable link)
        {
                // Local App Stuff
                appPath = (String)link.get("APP-PATH");

                if (appPath != null) {
                        appPath = fixUpAppPath(appPath);
                }

                appParams = (String)link.get("APP-PARAMS");

                if (appParams == null) {
                        appParams = "";
                }
                
                //get gadget information if available;
                gadgetName = (String)link.get("GADGET");

                // The gadget class is resolved only when a gadgets table was given. A GADGETHASH
                // entry holds ShortcutSetting values, which are converted back to Setting objects.
                if (gadgetName != null && gadgets != null) {
                        gadget = gadgets.getProperty(gadgetName);
                        Hashtable temp = (Hashtable)link.get("GADGETHASH");
                        if (temp != null)
                                gadgetHash = deSerializeGadgetConfig(temp);
                }

                // currentGad must be non-null here. Parsing uses currentGad.getSession(), not the
                // session field.
                parsedAppParams = NPSMacroParser.parseMacroString(appParams,currentGad.getSession(),true);

                href=(String)link.get("HREF");
                if (href != null)
                {
                        // params keeps macros expanded. originalParams keeps the template for
                        // serialization and for resetSecret.
                        params=(String)link.get("LINKPARAM");
                        originalParams = params;
                        params = NPSMacroParser.parseMacroString(params,currentGad.getSession(),true);

                        realURL = NPSMacroParser.parseMacroString(href,currentGad.getSession(),true);
                }
                bigDesc=(String)link.get("BIGDESC");
                if (bigDesc == null)
                        bigDesc = "";
                else
                        bigDesc = NPSMacroParser.parseMacroString(bigDesc,currentGad.getSession(),true);
                linkName=(String)link.get("DESC");
                if (linkName == null)
                        linkName = "";
                else
                        linkName = NPSMacroParser.parseMacroString(linkName,currentGad.getSession(),true);
                image=(String)link.get("IMAGE");
                if (image == null)
                        image = "";
                

                height=(String)link.get("HEIGHT");
                if (height == null)
                        height = "600";
                width=(String)link.get("WIDTH");
                if (width == null)
                        width = "800";
                

                // DOPOST, USESBASIC and HIDELINK count as true only for the exact string 1.
                String temp = (String)link.get("DOPOST");
                if (temp != null && temp.equals("1"))
                        doPost = true;
                else
                        doPost = false;

                temp = (String)link.get("USESBASIC");
                if (temp != null && temp.equals("1"))
                        usesBasic = true;
                else
                        usesBasic = false;

                temp = (String)link.get("HIDELINK");
                if (temp != null && temp.equals("1"))
                        hideLink = true;
                else
                        hideLink = false;
  
                // This key and the window-feature keys below are true whenever present, whatever
                // their value, even an empty one. serializeLink writes them only when they are
                // true.
                temp = (String)link.get("location");
                if (temp != null ) {
                         location = true;
                }
                else {
                        location = false;
                }
  
                temp = (String)link.get("menubar");
                if (temp != null ) {
                         menubar= true;
                }
                else {
                        menubar= false;
                }
  
                temp = (String)link.get("resizable");
                if (temp != null ) {
                         resizable= true;
                }
                else {
                        resizable= false;
                }
  
                temp = (String)link.get("scrollbars");
                if (temp != null ) {
                         scrollbars= true;
                }
                else {
                        scrollbars= false;
                }
     
                temp = (String)link.get("status");
                if (temp != null ) {
                         status= true;
                }
                else {
                        status= false;
                }
   
                temp = (String)link.get("titlebar");
                if (temp != null ) {
                         titlebar= true;
                }
                else {
                        titlebar= false;
                }
      
                temp = (String)link.get("toolbar");
                if (temp != null ) {
                         toolbar= true;
                }
                else {
                        toolbar= false;
                }
      
                 temp = (String)link.get("autoLaunch");
                if (temp != null ) {
                         autoLaunch= true;
                }
                else {
                        autoLaunch= false;
                }
      
                // Null or empty values are stored as empty strings, so the length checks in
                // getLinkXML and serializeLink never see null.
                temp = (String)link.get("SHAREDSECRETNAME");
                if (temp != null && temp.length() > 0)
                        sharedSecretName = temp;
                else
                        sharedSecretName = "";
              
                temp = (String)link.get("WINDOWNAME");
                if (temp != null && temp.length() > 0)
                        windowName = temp;
                else
                        windowName = "";

               temp = (String)link.get("ALTTEXT");
                if (temp != null && temp.length() > 0)
                        alttext = temp;
                else
                        alttext = "";

                temp = (String)link.get("LINKRESID");
                if (temp != null && temp.length() > 0)
                        linkResID = temp;
                else
                        linkResID = "";


                // userCreated and HIDE follow the same presence rule as the window features.
                temp = (String)link.get("userCreated");
                if (temp != null ) {
                         userCreated= true;
                }
                else {
                        userCreated= false;
                }
                
                temp = (String)link.get("HIDE");
                if (temp != null ) {
                         hide= true;
                }
                else {
                        hide= false;
                }
  

                // realURL is reset here to the raw href, replacing the parsed value above.
                // storeURL then becomes linkName, which is the secret-store key.
                realURL=storeURL=href;
                storeURL=linkName;
                // Only non-gadget links get a URL. Example: href /p with params a=1 gives /p?a=1.
                // With DOPOST set, params travel separately and URL stays /p. When href is null,
                // URL keeps its previous value.
                if (gadget == null)
                {
                        // if there's parameters then create URL
                        if ((params==null) || params.equals("") || (href==null) || doPost)
                        {
                                if (href != null)
                                        URL = href;
                        }
                        else
                        {
                                // href will be our URL (with parameters if necessary)
                                URL=new String(href+"?"+params);
                        }
                }

        }
                
                /**
                 * Must run before getLinkXML or getRedirLinkXML for credentials to appear. It
                 * rewrites params in place, and resetSecret puts the template back.
                 */
                public void setupCredentials(HttpServletRequest req)
                {
                        // see if it has a %portaluser%
                        if ((params != null) && (params.indexOf("%portaluser%") != -1))
                        {
                                LDAPCredentials lc=AuthenticationManager.getCurrentCredentials(session);
                                if (lc != null)
                                {
                                        // get the params before macro
                                        String first = params.substring(0,params.indexOf("%portaluser%"));
                                        // get the params after macro
                                        int len = params.indexOf("%portaluser%")+12;
                                        String second=new StringBuffer().append(first).append(lc.getUserName()).toString();
                                        if (len < params.length())
                                                second=new StringBuffer().append(second).append(params.substring(len)).toString();
                                        // %portalpass% is looked for only after a user macro was
                                        // found and portal credentials exist.
                                        int index=second.indexOf("%portalpass%");
                                        if (index != -1)
                                        {
                                                String withUser = second;
                                                first=withUser.substring(0,index);
                                                len=index+12;
                                                second=new StringBuffer().append(first).append(lc.getPassword()).toString();
                                                if (len < withUser.length())
                                                        second=new StringBuffer().append(second).append(withUser.substring(len)).toString();
                                        }
                                        params=second;
                                }
                        }
                        // Runs for basic-auth links and for params holding %username%. The lookup
                        // uses storeURL, the link name, as its key. Success marks the link as
                        // backed by the secret store. Any exception sets displayLogin, and
                        // getLinkXML then routes the link to the full-page servlet.
                        if(usesBasic || ((params != null) && (params.indexOf("%username%") != -1)) )
                        {
                                try
                                {
                                        BasicCredentials userInformation = currentGad.getUserInformation(req,storeURL,null);
                                        displayLogin=false;
                                        usesSecretStore=true;

                                        if (usesBasic)
                                        {
                                                basicUser = userInformation.getUserName();
                                                basicPass = userInformation.getPassword();
                                        }

                                        // The same splice as above, using %username% and
                                        // %password%, each 10 characters long.
                                        if ((params != null) && (params.indexOf("%username%") != -1))
                                        {
                                                // get the params before macro
                                                String first = params.substring(0,params.indexOf("%username%"));
                                                // get the params after macro
                                                int len = params.indexOf("%username%")+10;
                                                String second=new StringBuffer().append(first).append(userInformation.getUserName()).toString();
                                                if (len < params.length())
                                                        second=new StringBuffer().append(second).append(params.substring(len)).toString();
                                                int index=second.indexOf("%password%");
                                                if (index != -1)
                                                {
                                                        String withUser = second;
                                                        first=withUser.substring(0,index);
                                                        len=index+10;
                                                        second=new StringBuffer().append(first).append(userInformation.getPassword()).toString();
                                                        if (len < withUser.length())
                                                                second=new StringBuffer().append(second).append(withUser.substring(len)).toString();
                                                }
                                                params=second;
                                        }
                                }
                                catch (Exception e)
                                {
                                        // show the login page instead
                                        displayLogin=true;
                                }
                        }
                }

                /**
                 * Gadget-backed links clear the secret in their BaseSSGadgetInstance; other links
                 * clear the entry stored under storeURL. Restoring originalParams undoes the
                 * splice from setupCredentials. If removal throws, both fields are left as they
                 * were.
                 */
                public void resetSecret()
                {
                        try
                        {
                                if (gadget != null && gadgetInstance instanceof BaseSSGadgetInstance)
                                        ((BaseSSGadgetInstance)gadgetInstance).removeSecret();
                                else
                                        currentGad.removeSecret(storeURL);
                                usesSecretStore=false;
                                params=originalParams;
                        }
                        catch (GadgetInstanceException gie)
                        {
                                Debug.log("ShortcutGadget - Exception",gie);
                        }
                }
                
                //get all the properties of the link;
                public String getLinkConfigXML(int count, boolean useCount,Properties props)
                {


                        // Writes the raw state of the link for configuration. Unlike getLinkXML,
                        // it includes HREF, ORIGPARAM, DOPOST and USESBASIC and does not rewrite
                        // URL. The two params fields are first set to empty strings if null, which
                        // changes the fields themselves. Other null values, such as gadgetName or
                        // appPath, are appended as the text null.
                        if (originalParams == null) {
                                originalParams = "";
                        }

                        if (params == null) {
                                params = "";
                        }
                        StringBuffer buffer= new StringBuffer("<LINK><LINKNUMBER>");
                        // URL is written as currently held, so after a getLinkXML call it may
                        // already be the servlet redirect.
                        buffer.append(count).append("</LINKNUMBER>").append("<URL><![CDATA[").append(URL).append("]]></URL>");
                        buffer.append("<GADGET><![CDATA[").append(gadgetName).append("]]></GADGET>");
                        buffer.append("<HREF><![CDATA[").append(href).append("]]></HREF>");
                        buffer.append("<IMAGE><![CDATA[").append(image).append("]]></IMAGE>");
                        buffer.append("<DESC><![CDATA[").append(linkName).append("]]></DESC>");
                        buffer.append("<BIGDESC><![CDATA[").append(bigDesc).append("]]></BIGDESC>");
                        buffer.append("<COUNT>LINK").append(count).append("</COUNT>");            
                        buffer.append("<SECRETS>").append(usesSecretStore).append("</SECRETS>");
                        buffer.append("<HEIGHT>").append(height).append("</HEIGHT>");
                        buffer.append("<WIDTH>").append(width).append("</WIDTH>");
                        buffer.append("<DOPOST>").append(doPost).append("</DOPOST>");
                        buffer.append("<USESBASIC>").append(usesBasic).append("</USESBASIC>");
                        buffer.append("<HIDELINK>").append(hideLink).append("</HIDELINK>");
                        buffer.append("<ORIGPARAM><![CDATA[").append(originalParams).append("]]></ORIGPARAM>");
                        buffer.append("<PARAM><![CDATA[").append(params).append("]]></PARAM>");
                        buffer.append("<APP-PATH><![CDATA[").append(appPath).append("]]></APP-PATH>");
                        buffer.append("<APP-PARAMS><![CDATA[").append(appParams).append("]]></APP-PARAMS>");

                        // Window flags appear only as empty tags, and only when set.
                        if(location) {
                                XmlUtil.writeTag("location","",buffer);
                        }
                        if (menubar) {
                                XmlUtil.writeTag("menubar","",buffer);
                        }
                        if (resizable) {
                                XmlUtil.writeTag("resizable","",buffer);
                        }
                        if (scrollbars) {
                                XmlUtil.writeTag("scrollbars","",buffer);
                        }
                        if (status) {
                                XmlUtil.writeTag("status","",buffer);
                        }
                        if (titlebar) {
                                XmlUtil.writeTag("titlebar","",buffer);
                        }
                        if (toolbar) {
                                XmlUtil.writeTag("toolbar","",buffer);
                        }
                        if (autoLaunch) {
                                XmlUtil.writeTag("autoLaunch","",buffer);
                        }
                        // These four are always written, even when empty.
                        XmlUtil.writeCDataTag("sharedSecretName",sharedSecretName,buffer);
                        XmlUtil.writeCDataTag("WINDOWNAME",windowName,buffer);
                        XmlUtil.writeCDataTag("ALTTEXT",alttext,buffer);
                        XmlUtil.writeTag("LINKRESID",linkResID,buffer);
                        if (userCreated) {
                                XmlUtil.writeTag("userCreated","",buffer);
                        }

                        // SHOW marks a visible link; when it is missing, the link is hidden.
                        if (!hide) {
                                XmlUtil.writeTag("SHOW","",buffer);
                        }
                        buffer.append("</LINK>");
                        return buffer.toString();
                }
                
        /**
         * Delegates with showAll true, so hidden links are still rendered.
         */
        public String getLinkXML(int count, boolean useCount, Properties props,
                        HttpServletRequest req, ResourceBundle res) {
                return  getLinkXML(count,useCount,props,req,true,res);
        }
  
        /**
         * Renders the link for display. It can permanently change URL and doPost, so the output
         * depends on setupCredentials having run and on earlier calls.
         */
        public String getLinkXML(int count, boolean useCount, Properties props,
                        HttpServletRequest req, boolean showAll, ResourceBundle res) {

                // Admin created links may be hidden, but scripters still need to know their count
                if (!showAll) {
                        // Returning an empty string leaves no LINK element for this count.
                        if (hide) {
                                return "";
                        }
                }
                
                // SS gadgets 
                if (useCount && gadget!=null )
                {
                        // The gadget is created only when counts are requested and no instance
                        // exists yet.
                        if (gadgetInstance == null)
                        {
                                setupGadget(props);
                        }
                        // Refreshes the secret-store flag from the gadget on every such call.
                        if (gadgetInstance != null && gadgetInstance instanceof BaseSSGadgetInstance)
                                usesSecretStore=((BaseSSGadgetInstance)gadgetInstance).usesSecretStore();
                }
                // A URL that still holds %username% is treated as a post link, which sends it
                // through the server below.
                if ((URL !=null)&&(URL.indexOf("%username%") != -1))
                        doPost=true;
                // Chooses the redirect. Post, login and basic-auth links go to the full-page
                // servlet carrying LINKNUMBER. A link with no URL and no app path, or one with
                // only hideLink, goes to the custom-content servlet. Example: hideLink true, count
                // 3 and instance id 7 give
                // GI_ID=7&FULLPAGE=branding&CUSTOM_CONTENT_TYPE=yes&LINKNUMBER=3 after the servlet
                // reference.
                if (((URL==null)&&(appPath == null))||(doPost==true)||displayLogin || hideLink || usesBasic)
                {
                        // create a redirect link back to us
                        if (doPost || displayLogin || usesBasic)
                        {
                                StringBuffer tempsb = new StringBuffer(
                                        GadgetManager.getFullPageServletReference(req, session));
                                tempsb.append("GI_ID");
                                tempsb.append("=");
                                tempsb.append(currentGad.getGadgetInstanceID());
                                tempsb.append("&");
                                tempsb.append("FULLPAGE");
                                tempsb.append("=");
                                tempsb.append("branding");
                                tempsb.append("&");
                                tempsb.append("LINKNUMBER");
                                tempsb.append("=");
                                tempsb.append(count);
                                URL=new String(tempsb.toString());
                         }
                         else
                         {
                                StringBuffer tempsb = new StringBuffer(
                                        GadgetManager.getCustomContentServletReference(req, session));

                                tempsb.append("GI_ID");
                                tempsb.append("=");
                                tempsb.append(currentGad.getGadgetInstanceID());
                                tempsb.append("&");
                                tempsb.append("FULLPAGE");
                                tempsb.append("=");
                                tempsb.append("branding");
                                tempsb.append("&");
                                tempsb.append("CUSTOM_CONTENT_TYPE");
                                tempsb.append("=yes&");
                                tempsb.append("LINKNUMBER");
                                tempsb.append("=");
                                tempsb.append(count);
                                URL=new String(tempsb.toString());
                         }
                }

                StringBuffer buffer= new StringBuffer("<LINK><LINKNUMBER>");
                buffer.append(count).append("</LINKNUMBER>").append("<URL><![CDATA[").append(
                        NPSMacroParser.parseMacroString(URL,session,true)).append("]]></URL>");
                buffer.append("<IMAGE><![CDATA[").append(NPSMacroParser.parseMacroString(image,session,false)).append("]]></IMAGE>");
                // DESC comes from the resource bundle when linkResID is set, and falls back to the
                // parsed linkName.
                buffer.append("<DESC><![CDATA[").append(getLocaleString(res,linkResID,NPSMacroParser.parseMacroString(linkName,session,false))).append("]]></DESC>");
                buffer.append("<BIGDESC><![CDATA[").append(NPSMacroParser.parseMacroString(bigDesc,session,false)).append("]]></BIGDESC>");
                buffer.append("<COUNT>LINK").append(count).append("</COUNT>");
                buffer.append("<SECRETS>").append(usesSecretStore).append("</SECRETS>");
                buffer.append("<HEIGHT>").append(height).append("</HEIGHT>");
                buffer.append("<WIDTH>").append(width).append("</WIDTH>");
                buffer.append("<HIDELINK>").append(hideLink).append("</HIDELINK>");
                buffer.append("<APP-PATH><![CDATA[").append(appPath).append("]]></APP-PATH>");
                buffer.append("<APP-PARAMS><![CDATA[").append(parsedAppParams).append("]]></APP-PARAMS>");

                // Each set flag adds both a tag and a name=yes, entry to the features string.
                StringBuffer features = new StringBuffer();
                if(location) {
                        XmlUtil.writeTag("location","",buffer);
                        features.append("location=yes,");
                }
                if (menubar) {
                        XmlUtil.writeTag("menubar","",buffer);
                        features.append("menubar=yes,");
                }
                if (resizable) {
                        XmlUtil.writeTag("resizable","",buffer);
                        features.append("resizable=yes,");
                }
                if (scrollbars) {
                        XmlUtil.writeTag("scrollbars","",buffer);
                        features.append("scrollbars=yes,");
                }
                if (status) {
                        XmlUtil.writeTag("status","",buffer);
                        features.append("status=yes,");
                }
                if (titlebar) {
                        XmlUtil.writeTag("titlebar","",buffer);
                        features.append("titlebar=yes,");
                }
                if (toolbar) {
                        XmlUtil.writeTag("toolbar","",buffer);
                        features.append("toolbar=yes,");
                }
                if (autoLaunch) {
                        XmlUtil.writeTag("autoLaunch","",buffer);
                }
                // Editing is allowed while an admin configures the shortcut gadget, or for links a
                // user created.
                if (currentGad.m_bAdminConfiguring || userCreated) {
                        XmlUtil.writeTag("AllowEdit", "true", buffer);
                }

                if (windowName.length() > 0) {
                        XmlUtil.writeTag("WINDOWNAME",windowName,buffer);
                }

                if (alttext.length() > 0) {
                        // alttext serves as both the resource key and its own fallback.
                        XmlUtil.writeTag("ALTTEXT",getLocaleString(res,alttext,alttext),buffer);
                }

                if (!hide) {
                        XmlUtil.writeTag("SHOW","",buffer);
                }

                // Drops the trailing comma. Example: with location and toolbar set, the features
                // are location=yes,toolbar=yes. Any non-empty list is longer than two characters.
                int len = features.length();
                if (len > 2) {
                        XmlUtil.writeTag("features",features.substring(0,len - 1),buffer);
                }

                buffer.append("</LINK>");
                return buffer.toString();
        }
                 
                /**
                 * Writes the redirect content with only the link's own parameters.
                 */
                public void getRedirLinkXML(BufferedWriter out) throws GadgetInstanceException
                {
                        //when no params are available
                        getRedirLinkXML(out,null,null);
                }
                
                /**
                 * Writes what the redirect request returns. For basic-auth links this is an HTML
                 * refresh page with the credentials in the URL. Otherwise it is a SHORTCUTLINK
                 * element with the target, each link parameter, and each value of the request
                 * parameters named in paramNames. Any exception is logged and rethrown as
                 * GadgetInstanceException, possibly after part of the output was written.
                 */
                public void getRedirLinkXML(BufferedWriter out, String[] paramNames, HttpServletRequest httpServletReq)
                        throws GadgetInstanceException
                {
                        try
                        {
                                // Needs basicUser and basicPass from setupCredentials. The user, a
                                // colon, the password and @ are inserted right after the first //.
                                // Both are URL-encoded in UTF-8, so characters such as : or @ stay
                                // inside the user part. Only the text after // is macro-parsed.
                                if(usesBasic)
                                {
                                        //create the string and output it for each
                                        int Index = href.indexOf("//");
                                        String hrefStart = href.substring(0,Index+2);
                                        String hrefEnd = href.substring(Index+2);
                                        String user = URLEncoder.encode(basicUser,"UTF-8");
                                        String password = URLEncoder.encode(basicPass,"UTF-8");
                                        if (params != null && params.length() > 0)
                                        {
                                                // Parameters are macro-parsed, passed through
                                                // encodeQuery, and appended after a question mark.
                                                String param = ShortcutGadget.encodeQuery(NPSMacroParser.parseMacroString(params,session,true));
                                                out.write("<BASICTAG>");
                                                out.write("<THEDATA><![CDATA[");
                                                out.write("<HTML><HEADER>");
                                                out.write(new StringBuffer("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0;URL=").append(hrefStart).append(user).append(":").append(password).append("@").append(NPSMacroParser.parseMacroString(hrefEnd,session,true)).append("?").append(param).append("\"/>").toString());
                                                out.write("</HEADER></HTML>");
                                                out.write("]]></THEDATA></BASICTAG>");                                                         
                                        }
                                        else
                                        {
                                                out.write("<BASICTAG>");
                                                out.write("<THEDATA><![CDATA[");
                                                out.write("<HTML><HEADER>");
                                                out.write(new StringBuffer("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0;URL=").append(hrefStart).append(user).append(":").append(password).append("@").append(NPSMacroParser.parseMacroString(hrefEnd,session,true)).append("\"/>").toString());
                                                out.write("</HEADER></HTML>");
                                                out.write("]]></THEDATA></BASICTAG>");
                                        }
                                
                                }
                                else
                                {
                                        out.write("<SHORTCUTLINK>");
                                        // realURL holds the raw href and is parsed only now. The
                                        // POST tag tells the consumer to send the parameters in a
                                        // post.
                                        out.write(new StringBuffer("<URL><![CDATA[").append(NPSMacroParser.parseMacroString(realURL,session,true)).append("]]></URL>").toString());
                                        if (doPost == true)
                                                out.write("<POST>TRUE</POST>");
                                        StringTokenizer st =null; 
                                        // When the template holds portalpass, tokens come from the
                                        // raw template instead of params, and each is macro-parsed
                                        // on its own below.
                                        if(originalParams != null && originalParams.indexOf("portalpass") != -1)
                                                st = new StringTokenizer(originalParams,"&");
                                        else
                                                st = new StringTokenizer(params == null ? "" : params,"&");
                                        while (st.hasMoreTokens())
                                        {
                                                String a=(String)st.nextElement();
                                                // Each token is split at its first equals sign.
                                                // Example: a=1 gives NAME a and VALUE 1. A token
                                                // with no equals sign becomes a name with an empty
                                                // value. Values pass through getValueFromSite.
                                                int index=a.indexOf("=");

                                                out.write("<PARAM>");
                                                if (index != -1)
                                                {
                                                    XmlUtil.writeCDataTag("NAME",NPSMacroParser.parseMacroString(a.substring(0,index),session,true),out);
                                                    XmlUtil.writeCDataTag("VALUE",getValueFromSite(NPSMacroParser.parseMacroString(a.substring(index+1),session,true)),out);
                                                }
                                                else
                                                {
                                                    XmlUtil.writeCDataTag("NAME",NPSMacroParser.parseMacroString(a,session,true),out);
                                                    XmlUtil.writeCDataTag("VALUE","",out);
                                                }
                                                out.write("</PARAM>");
                                        }
                                        // The extra parameters are copied from the current
                                        // request. httpServletReq must be non-null whenever
                                        // paramNames is.
                                        if (paramNames !=null)        
                                        {
                                                for (int i=0; i < paramNames.length; i++)
                                                {
                                                        String param = paramNames[i];
                                                        String[] values = httpServletReq.getParameterValues(param);
                                                        if (values != null)
                                                        {
                                                                for (int j=0; j < values.length; j++)
                                                                {
                                                                        String paramValue = values[j];
                                                                        out.write("<PARAM>");
                                                                        XmlUtil.writeCDataTag("NAME",NPSMacroParser.parseMacroString(param,session,true),out);
                                                                        XmlUtil.writeCDataTag("VALUE",NPSMacroParser.parseMacroString(paramValue,session,true),out);
                                                                        out.write("</PARAM>");
                                                                }
                                                        }
                                                }
                                        }
                                        out.write("</SHORTCUTLINK>");
                                }
                        }
                        catch(Exception e)
                        {
                                Debug.log("ShortcutGadget - Exception",e);
                                throw new GadgetInstanceException(e.toString());
                        }
                }
                
                /**
                 * A value holding %* is a lookup. The text between its first two characters and
                 * its last one names a config setting whose value is a page address. The page is
                 * read line by line, and the first line that holds the name and a quoted VALUE=
                 * attribute supplies the result. In every other case, including no match or a read
                 * error, the value comes back unchanged.
                 */
                private String getValueFromSite(String value)
                {
                        if (value.indexOf("%*") != -1)
                        {
                                // Example: %*token% gives token.
                                String newToFind=value.substring(2,value.length()-1);
                                Debug.log("ShortCutGadget",3,"Looking for: " + newToFind);
                                String linkToPage=currentGad.getConfigSetting(newToFind);
                                if (linkToPage != null)
                                { // load the page
                                        HttpURLConnection con = null;
                                        try {
                                                PortalURL pUrl = new PortalURL(session,linkToPage);
                                                con = (HttpURLConnection)pUrl.openConnection();
                          
                                                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                                String inputLine = in.readLine();
                                                while (inputLine != null)
                                                {
                                                        if (inputLine.indexOf(newToFind) != -1)
                                                        {
                                                                Debug.log("ShortCutGadget",3,"Found Match: "+inputLine);
                                                                 // now get value
                                                                int index=inputLine.toUpperCase().indexOf("VALUE=");
                                                                if (index > 0 && inputLine.lastIndexOf("\"") >= index+7)
                                                                {        
                                                                        int endIndex=inputLine.lastIndexOf("\"");
                                                                        String newValue = inputLine.substring(index+7,endIndex);
                                                                        Debug.log("ShortCutGadget",3,"Value: "+newValue);
                                                                        return newValue;
                                                                }
                                                        }
                                                        inputLine = in.readLine();
                                                }
                                        }
                                        catch (IOException e)
                                        {
                                                Debug.log("ShortCutGadget",3,e);
                                        }
                                        finally
                                        {
                                                // The connection is released whether or not a match
                                                // was returned.
                                                if (con != null)
                                                        con.disconnect();
                                        }
                                }
                        }
                        return value;
                }
                
                /**
                 * Builds the same full-page servlet address as the redirect in getLinkXML, but for
                 * the given instance id and without LINKNUMBER.
                 */
                public String getRedir(String gadInstID, HttpServletRequest req)
                {
                        StringBuffer tempsb = new StringBuffer(
                                GadgetManager.getFullPageServletReference(req, session));
                        tempsb.append("GI_ID");
                        tempsb.append("=");
                        tempsb.append(gadInstID);
                        tempsb.append("&");
                        tempsb.append("FULLPAGE");
                        tempsb.append("=");
                        tempsb.append("branding");

                        return new String(tempsb.toString());
                }
        
                /**
                 * Loads the class that props names under gadgetName. If loading fails, the error
                 * is logged, gadgetInstance stays as it was, and the rest is skipped when it is
                 * null.
                 */
                public void setupGadget(Properties props)
                {
                        try
                        {
                                Object o=Class.forName(props.getProperty(gadgetName))
                                        .newInstance();
                                gadgetInstance=(GadgetInstance) o;
                                gadgetInstance.setSession(session);
                        }
                        catch (Exception e)
                        {
                                Debug.log("ShortcutGadget - Exception",e);
                        }
                        if (gadgetInstance != null)
                        {
                                // The assignment must exist before setServiceName is called on it
                                // below.
                                setupGadgetAssignment();
                                if (this.gadgetInstance instanceof Shortcutable) {
                                        ((Shortcutable)gadgetInstance).setIsShortcut(true);
                                }
                                if (gadgetInstance instanceof BaseSSGadgetInstance)
                                        usesSecretStore=((BaseSSGadgetInstance)gadgetInstance).usesSecretStore();
                                // currentID is shared by all links, and the class lock keeps each
                                // increment unique. Starting from 100001, the first gadget set up
                                // gets the service name SC100002.
                                synchronized (Link.class) { 
                                        int temp = currentID.intValue();
                                        temp++;
                                        currentID=new Integer(temp);
                                        gadgetInstance.getGadgetAssignment().setServiceName(new StringBuffer("SC").append(currentID.toString()).toString());
                                }
                                // The instance is registered before init(null) runs.
                                GadgetManager.registerGadgetInstance(gadgetInstance,session);
                                gadgetInstance.init(null);
                        }
                }
  
                /**
                 * Requires gadgetInstance to be non-null. Each call makes a new scheme whose
                 * object id is the link's description and whose scheme id comes from
                 * ConfigManager.getGUIDAsInt. Column, location and priority are fixed.
                 */
                public void setupGadgetAssignment()
                {
                        // create a gadgetAssignment
                        Scheme scheme = new Scheme();
                        scheme.setObjectID(linkName);

                        scheme.setSchemeID(ConfigManager.getGUIDAsInt() );
                        GadgetAssignment ga = new GadgetAssignment();
                        ga.setScheme(scheme);
                        ga.setColumn("Column 1");
                        ga.setLocation("Body");
                        ga.setPriority("0");
                        ga.setGadgetInstanceClass(gadget);
                        if (gadgetHash != null)
                                ga.setGadgetConfig(new ConfigSettings(gadgetHash));
                        gadgetInstance.setGadgetAssignment(ga);
                }
                
               /**
                * Wraps each Setting in a ShortcutSetting so the table can be stored with the link
                * under GADGETHASH; deSerializeGadgetConfig reverses this.
                */
               public Hashtable serializeGadgetConfig(Hashtable config)
                {
                        Enumeration settings=config.keys();
                        Hashtable toReturn=new Hashtable();
                        while (settings.hasMoreElements())
                        {
                                String key=(String)settings.nextElement();
                                Setting oldsb=(Setting)config.get(key);
                                if (oldsb != null)
                                {
                                        ShortcutSetting sb=new ShortcutSetting(oldsb);
                                        toReturn.put(key,sb);
                                }        
                        }
                        return toReturn;
                }
                
                /**
                 * Every value must be a ShortcutSetting, or the cast throws out of updateParams.
                 */
                public Hashtable deSerializeGadgetConfig(Hashtable config)
                {
                        Enumeration settings=config.keys();
                        Hashtable toReturn=new Hashtable();
                        while (settings.hasMoreElements())
                        {
                                String key=(String)settings.nextElement();
                                ShortcutSetting sb=(ShortcutSetting)config.get(key);
                                if (sb != null)
                                {
                                        toReturn.put(key,sb.convertToSetting());
                                }        
                        }
                        return toReturn;
                }
                
                /**
                 * Produces the table that updateParams reads, using raw values: the unparsed href,
                 * originalParams as LINKPARAM, and 1 or 0 for the exact-match flags. Window flags,
                 * userCreated and HIDE appear only when true, which matches the presence test on
                 * load.
                 */
                public Hashtable serializeLink()
                {
                        Hashtable toReturn=new Hashtable();
 
                        if (href != null)
                                toReturn.put("HREF",href);
                        if (originalParams != null)        
                                toReturn.put("LINKPARAM",originalParams);
                        if (linkName != null)
                                toReturn.put("DESC",linkName);
                        if (bigDesc != null)                         
                                toReturn.put("BIGDESC",bigDesc);
                        if (image != null)
                                toReturn.put("IMAGE",image);
                        if (gadgetName != null)
                        {
                                toReturn.put("GADGET",gadgetName);
                        }
                        if (gadgetHash != null)
                        {
                                Hashtable prop=serializeGadgetConfig(gadgetHash);
                                toReturn.put("GADGETHASH",prop);
                        }
                        if (height != null)        
                                toReturn.put("HEIGHT",height);
                        if (width != null)
                                toReturn.put("WIDTH",width);
                        if (doPost)
                                toReturn.put("DOPOST","1");
                        else
                                toReturn.put("DOPOST","0");

                        if (hideLink)
                                toReturn.put("HIDELINK","1");
                        else
                                toReturn.put("HIDELINK","0");

                        // A basic-auth link is stored with DOPOST 0, overriding the value written
                        // above.
                        if (usesBasic) {
                                toReturn.put("USESBASIC","1");
                                toReturn.put("DOPOST","0");
                        }
                        else
                                toReturn.put("USESBASIC","0");

                        if (appPath != null) {
                                toReturn.put("APP-PATH",appPath);
                        }

                        if (appParams != null) {
                                toReturn.put("APP-PARAMS",appParams);
                        }

                        if(location) {
                                toReturn.put("location","1");
                        }

                        if (menubar) {
                                toReturn.put("menubar","1");
                        }

                        if (resizable) {
                                toReturn.put("resizable","1");
                        }

                        if (scrollbars) {
                                toReturn.put("scrollbars","1");
                        }

                        if (status) {
                                toReturn.put("status","1");
                        }

                        if (titlebar) {
                                toReturn.put("titlebar","1");
                        }

                        if (toolbar) {
                                toReturn.put("toolbar","1");
                        }

                        if (autoLaunch) {
                                toReturn.put("autoLaunch","1");
                        }
                        if (userCreated) {
                                toReturn.put("userCreated","1");
                        }
                        

                        // updateParams never leaves this null, so it is written even when empty.
                        if (sharedSecretName != null) {
                                toReturn.put("SHAREDSECRETNAME",sharedSecretName);
                        }
                        if (windowName.length() > 0) {
                               toReturn.put("WINDOWNAME",windowName);
                        }
                        
                        if (alttext.length() > 0) {
                                toReturn.put("ALTTEXT",alttext);
                        }

                        if (linkResID.length() > 0) {
                                toReturn.put("LINKRESID",linkResID);
                        }

                        if (hide) 
                                toReturn.put("HIDE","1");  

                        return toReturn;
                }
   
                /**
                 * Unlike setupGadget, this neither registers the instance nor gives it a service
                 * name. It takes settings from gadgetHash or starts with an empty set, and returns
                 * null on any failure.
                 */
                private GadgetInstance createGadget(String gadgetClass)
                {
                        try
                        {
                                Object o=Class.forName(gadgetClass).newInstance();
                                GadgetAssignment ga = new GadgetAssignment();
                                ga.setColumn("Column 1");
                                ga.setLocation("Body");
                                ga.setPriority("0");
                                ga.setGadgetInstanceClass(gadgetClass);
                                GadgetInstance temp = (GadgetInstance)o;
          
                                Hashtable origSettings = null;
                                ConfigSettings cs = null;
                                if (gadgetHash != null)
                                        cs = new ConfigSettings(gadgetHash);
                                else
                                        cs = new ConfigSettings();
                                        // Despite the indentation, these lines run after either
                                        // branch of the if.
                                        ga.setGadgetConfig(cs);
                                        temp.setGadgetAssignment(ga);

                                        temp.setSession(currentGad.getSession());
                                        temp.init(null);
                                return temp;
                        }
                        catch (Exception e)
                        {
                                Debug.log("Shortcut",e);
                        }
                        return null;
                }
        
                /**
                 * Prepares the settings form for the linked gadget. The current values come from
                 * gadgetHash, and the choices come from what the gadget class offers.
                 */
                public void doConfigSetup(HttpServletRequest req)
                {
                        if (gadgetInstance == null)
                        {
                                gadgetInstance = createGadget(gadget);
                        }
                        // gadget must name a loadable class; if createGadget returns null, this
                        // call throws. The instance takes the shortcut gadget's id.
                        gadgetInstance.setGadgetInstanceID(currentGad.getGadgetInstanceID());

                        ConfigSettings currentConfig = null; 

                        if (gadgetHash != null)
                                currentConfig = new ConfigSettings(gadgetHash);
                        else
                                currentConfig = new ConfigSettings(); 

                        GadgetConfig gc = new GadgetConfig();
                        gc.setGadgetInstanceClass(gadget);
                        // An empty set stands in when the gadget class offers no settings.
                        m_mergedConfig = gc.getAvailableConfigSettings(session);

                        if (m_mergedConfig == null)
                        {
                                m_mergedConfig = new ConfigSettings();
                        }

                        boolean showFrameSelect = false; 
                        Setting showWizard = null;
                        
                        // Stops at the first frame-select setting. Only in that case is a
                        // Configurable gadget passed to the Configuration.
                        for (Iterator i=m_mergedConfig.getSettingsCollection().iterator(); i.hasNext(); )
                        {
                                Setting setting = (Setting)i.next();
                                // type 6 is the frame select setting
                                if (setting.getType() == 6)
                                {
                                        showFrameSelect = true;
                                        break;
                                }
                        }

                        // The admin check decides, through Configuration, which settings the user
                        // may edit.
                        boolean isAdminVal = AdminAPI.hasAdminAccess(session);
                        if (showFrameSelect == true)
                        {
                                if (gadgetInstance instanceof Configurable)
                                {
                                        m_userConfiguration = new Configuration(this,m_mergedConfig,currentConfig,isAdminVal,((Configurable)gadgetInstance),session);
                                }
                                else
                                {
                                        m_userConfiguration = new Configuration(this,m_mergedConfig,currentConfig,isAdminVal,session);
                                }
                        }
                        else
                        {
                                m_userConfiguration = new Configuration(this,m_mergedConfig,currentConfig,isAdminVal,session);
                        }
                        // Puts the gadget into the settings state; configureComplete or
                        // configureCancel later ends it.
                        gadgetInstance.setState(STATE_SHOW_USER_CONFIG);
                }
                
                /**
                 * Does nothing unless doConfigSetup has run and configuration is still open.
                 * Errors are logged and swallowed.
                 */
                public void doConfigAction(HttpServletRequest req)
                {
                        if (m_userConfiguration != null)
                        {
                                try
                                {
                                        m_userConfiguration.processRequest(req);
                                }
                                catch (Exception e)
                                {
                                        Debug.log("ShortcutLink",e);
                                }
                        }
                }

                /**
                 * Wraps the settings XML in ShowUserConfig unless the wizard is in use. The
                 * PrintWriter writes into the same out, so the tags surround the XML.
                 * m_userConfiguration must be set; otherwise the exception is only logged and
                 * nothing is written.
                 */
                public void getConfigData(HttpServletRequest req,BufferedWriter out)
                {
                        try
                        {
                                PrintWriter writer = new PrintWriter(out);
                                if (m_userConfiguration.getUsingWizard() == false)
                                        writer.println("\t<"+STATE_SHOW_USER_CONFIG+">");
      
                                m_userConfiguration.writeConfigDataXML(req,out,false,false);
    
                                if (m_userConfiguration.getUsingWizard() == false)
                                        writer.println("\t</"+STATE_SHOW_USER_CONFIG+">");
                        }
                        catch (Exception e)
                        {
                                Debug.log("ShortcutLink",e);
                        }
                }

        /**
         * Called by the Configuration with the saved settings. They replace gadgetHash, so
         * serializeLink stores them and the next gadget assignment uses them. gadgetInstance must
         * already exist.
         */
        public void configureComplete(ConfigData configData)
        {
                // clear out the user configuration
                m_userConfiguration=null;

                HashMap hashMap=configData.getSettingsHashMap();
                gadgetHash = new Hashtable();
                gadgetHash.putAll(hashMap);
                gadgetInstance.setState(STATE_USER_CONFIG_COMPLETE);
                inGadgetWizard = false;
        }
        
        /**
         * gadgetHash keeps its earlier settings.
         */
        public void configureCancel()
        {
                m_userConfiguration=null;
                gadgetInstance.setState(STATE_USER_CONFIG_COMPLETE);
                inGadgetWizard = false;
        }
        
        /**
         * Returns null while no gadget has been created.
         */
        public String getConfiguredUniqueID()
        {
                if (gadgetInstance != null)
                        return gadgetInstance.getGadgetAssignment().getUniqueID();
                else
                        return null;
        }
  
  
        /**
         * Checks the secret store for key. Success marks the link as backed by the secret store
         * and any exception clears that flag; the returned credentials are not kept.
         */
        public void initSS(String key){     
                try
                {
                        currentGad.getUserInformation(key);
                        usesSecretStore=true;
                }
                catch (Exception e)
                {
                        usesSecretStore=false;
                }
        }
        
        /**
         * Shared counter for service names. It is incremented only under the Link.class lock in
         * setupGadget.
         */
        static private Integer                        currentID = new Integer("100001");

        /**
         * A null or empty key returns the default without a lookup. A missing resource, or a null
         * bundle, is logged and also falls back to the default.
         */
        private String getLocaleString(ResourceBundle res, String key, String defaultStr) {
                if (key == null || key.length() == 0) {
                        return defaultStr;
                }

                try {
                        return res.getString(key);
                }
                catch (Exception ignore) {
                        Debug.log("Link","No resource for " + key);
                        // Nothing to do, just use default string.
                }
                return defaultStr;
        }
        
        // The gadget instance this link maps to; set in setupGadget(Properties props)
        public GadgetInstance gadgetInstance=null;

}

/*
 * Builds the gadget's list of Link objects from its LINK configuration, along with the GADGET
 * settings as key/value pairs and a flag for launching local applications. The constructor fills
 * linkRefs once. Later calls look a link up by index, display name or store URL. getGadgetInstance
 * sets up a link's embedded gadget on first use, passing it the shared gadgets properties.
 */
package com.novell.vo.gadgets.shortcut;

import com.novell.vo.configManager.ConfigData;
import com.novell.vo.debug.Debug;
import com.novell.vo.gadgetManager.GadgetInstance;
import com.novell.vo.sessionManager.PortalSession;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ShortcutConfig  {

	int totalLinks;
	/**
	 * Links in configuration order; a position here is the link number that requests carry.
	 */
	Vector linkRefs = new Vector();
	Properties gadgets = null;
	ShortcutGadget currentGad = null;
	boolean doesApps = false;
	
	public ShortcutConfig(PortalSession session, ShortcutGadget gad) {
		currentGad = gad;

		gadgets = convertSettingsToProperties(currentGad.getConfigSettings("GADGET"));

		String launchesApps = currentGad.getConfigSetting("LAUNCHES_LOCAL_APPS");
		if (launchesApps != null && launchesApps.equals("1")) {
			doesApps = true;
		}
		
		ConfigData config = currentGad.getConfig();
		
		Object[] anArray = null; 
	
		try {	
			anArray = config.getObjectSetting("LINK");
		} catch (Exception e) {
			Debug.log("Shortcut Gadget", e);	
		}

		if (anArray != null) {
			for (int i = 0; i < anArray.length; i++) {
				Link anLink = new Link( (Hashtable) anArray[i], session, currentGad, gadgets);
				linkRefs.addElement(anLink);
			}
		}
	}

	private Properties convertSettingsToProperties(String[] settings) {
		Properties p = new Properties();
		
		if (settings != null) {
			for (int i = 0; i < settings.length; i++) {
				try {
					// Splits at the first '=', so "A=b=c" gives key "A" and value "b=c". An entry
					// with no '=' throws on substring(0,-1), and it is logged and skipped.
					p.setProperty(settings[i].substring(0,settings[i].indexOf("=")),settings[i].substring(settings[i].indexOf("=") + 1));
				} catch (Exception e) {
					Debug.log("ShortcutConfig",e);
				}
			}
		}
		return p;
	}


	public GadgetInstance getGadgetInstance (int linknumber, PortalSession session) {
		Link link = (Link) linkRefs.get(linknumber);
		GadgetInstance gadInst = link.gadgetInstance;
		
		// Setup runs only while a link has no instance; later calls return the one already made.
		if (gadInst == null) {
			link.setupGadget(gadgets);
			gadInst = link.gadgetInstance;
			linkRefs.setElementAt(link,linknumber);
		}
	
		return gadInst;
		
	}
	
	public Link getLinkFromDescription (String desc) {
		Link l = null;
		Link temp = null;
		 for (int i = 0; i < linkRefs.size(); i++) {
		  temp = (Link) linkRefs.get(i);
		  // Returns the first link whose name matches, or null when none does.
		  if (temp.linkName.equals(desc)) {
			  l = temp;
			  break;
		  }
		}
		 return l;
	}

	
	public Link getLinkFromStoreDesc (String storeName) {
		Link l = null;
		Link temp = null;
		 for (int i = 0; i < linkRefs.size(); i++) {
		  temp = (Link) linkRefs.get(i);
		  if (temp.storeURL.equals(storeName)) {
			  l = temp;
			  break;
		  }
		}
		 return l;
	}

	
	public Vector getLinkRefs() {
		// Returns the live vector, so callers see and change the same list.
		return linkRefs;
	}
	
}

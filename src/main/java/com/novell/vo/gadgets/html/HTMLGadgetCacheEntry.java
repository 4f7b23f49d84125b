/*
 * Holds one cached page body together with copies of the HTMLGadgetConfig fields needed to fetch
 * it again, so the refresh thread in HTMLGadget can rebuild a config from the entry. The
 * constructor stamps lastAccessTime with the current time, and entries older than the time-to-live
 * are dropped.
 */
package com.novell.vo.gadgets.html;

import com.novell.vo.gadgetManager.ShortcutableInstance;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class HTMLGadgetCacheEntry extends ShortcutableInstance {
	String theURL;	// The contents of the page URL, if cached.
	String entryURL;
	String host;
	/**
	 * The refresh thread only reads this; it compares it against the time-to-live.
	 */
	Date lastAccessTime;
	Date lastModified;
	boolean parseData;
	boolean redirURL;
	boolean doPost;
	Properties params;
	boolean launchInSepWin;	
	String servletPath;
   String baseDomain;
   Vector urlList = null;

   String relativePath;
   String protocol = null;
   String[] replacementStrings = null;
   boolean cacheReplacements;
   String subdivideStartTag;
   String subdivideEndTag;
	
	
	/**
	 * Fields are copied by reference, so params, urlList and replacementStrings are the same
	 * objects the config holds.
	 */
	public HTMLGadgetCacheEntry (String URLBody, HTMLGadgetConfig gConfig) {
		theURL = URLBody;
		entryURL = gConfig.urlString;
		lastAccessTime = new Date();
		lastModified = gConfig.lastModified;
		parseData = gConfig.parseData;
		redirURL = gConfig.redirURL;
		doPost = gConfig.doPost;
		params = gConfig.params;
		launchInSepWin = gConfig.launchInSepWin;		
		host = gConfig.host;
		servletPath = gConfig.servletPath;
   	baseDomain = gConfig.baseDomain;
   	urlList = gConfig.urlList;
   	relativePath = gConfig.relativePath;
   	protocol = gConfig.protocol;
      replacementStrings = gConfig.replacementStrings;
      cacheReplacements = gConfig.cacheReplacements;
		subdivideStartTag = gConfig.subdivideStartTag;
		subdivideEndTag = gConfig.subdivideEndTag;
	}
	
}

/*
 * Serializable copy of a configuration Setting that holds every attribute as a boxed value and
 * flattens the value lists to plain strings. The constructor reads a Setting, and convertToSetting
 * builds a fresh Setting back, wrapping each string in a new SettingValue.
 */
package com.novell.vo.gadgets.shortcut;

import com.novell.vo.configManager.Setting;
import com.novell.vo.configManager.SettingValue;

import java.io.Serializable;
import java.util.Vector;

public class ShortcutSetting implements Serializable {
	
	/**
	 * These defaults are all replaced by the constructor, except the two lists when the Setting
	 * gives null for them.
	 */
	Boolean adminConfigurable = new Boolean(false);
	Boolean advanced = new Boolean(false);
	Boolean allowMultipleValues = new Boolean(false);
	Vector availableValues = new Vector();
	Boolean cumulative = new Boolean(false);
	String description = new String("");
	Integer maximumRange = new Integer(0);
	Integer minimumRange = new Integer(0);
	String name = new String("");
	Integer order  = new Integer(0);
	Boolean overwriteable = new Boolean(false);
	String rangeDescription = new String("");
	Boolean required = new Boolean(false);
	Integer type = new Integer(0);
	Boolean userChanged = new Boolean(false);
	Boolean userConfigurable = new Boolean(false);
	Vector values = new Vector();
	
	public ShortcutSetting(Setting s) {
		adminConfigurable = new Boolean(s.getAdminConfigurable());
		advanced = new Boolean(s.getAdvanced());
		allowMultipleValues = new Boolean(s.getAllowMultipleValues());
		Vector v = s.getAvailableValues();
		// A null list keeps the empty default, so convertToSetting always has a list to convert.
		if (v != null) {
			Vector nv = new Vector();
			for (int i = 0; i < v.size(); i++) {
				 // Only each SettingValue's value is kept; the wrapper object itself is dropped.
				 nv.add(((SettingValue) v.get(i)).getValue());
			}
			availableValues = nv;
		}
		cumulative = new Boolean(s.getCumulative());
		description = s.getDescription();
		maximumRange = new Integer(s.getMaximumRange());
		minimumRange = new Integer(s.getMinimumRange());
		name = s.getName();
		order = new Integer(s.getOrder());
		overwriteable = new Boolean(s.getOverwriteable());
		rangeDescription = s.getRangeDescription();
		required = new Boolean(s.getRequired());
		type = new Integer(s.getType());
		userChanged = new Boolean(s.getUserChanged());
		userConfigurable = new Boolean(s.getUserConfigurable());
		v = s.getValues();
		if (v != null) {
			Vector nv = new Vector();
			for (int i = 0; i < v.size(); i++) {
				 nv.add(((SettingValue) v.get(i)).getValue());
			}
			values = nv;
		}
		
	}
	
	/**
	 * Reverses the flattening done in the constructor. Each element is cast to String, so the
	 * vector must hold only strings, and null gives an empty vector.
	 */
	private Vector stringToSettingValue(Vector vals) {
		Vector x = new Vector();
		
		if (vals != null) {
			for (int i = 0; i < vals.size(); i++) {
				String s = ((String) vals.get(i));
				SettingValue sV = new SettingValue(s);
				x.add(sV);
			}
		}
		return x;
	}
	
	public Setting convertToSetting() {
		// Each call builds a new Setting with new vectors and new SettingValue objects, so
		// changing the result does not change this copy.
		Setting s = new Setting();
		
		s.setAdminConfigurable(adminConfigurable);
		s.setAdvanced(advanced);
		s.setAllowMultipleValues(allowMultipleValues);
		s.setAvailableValues(this.stringToSettingValue(availableValues));
		s.setCumulative(cumulative);
		s.setDescription(description);
		s.setMaximumRange(maximumRange);
		s.setMinimumRange(minimumRange);
		s.setName(name);
		s.setOrder(order);
		s.setOverwriteable(overwriteable);
		s.setRangeDescription(rangeDescription);
		s.setRequired(required);
		s.setType(type);
		s.setUserChanged(userChanged);
		s.setUserConfigurable(userConfigurable);
		s.setValues(this.stringToSettingValue(values));
		
		return s;
	}
}

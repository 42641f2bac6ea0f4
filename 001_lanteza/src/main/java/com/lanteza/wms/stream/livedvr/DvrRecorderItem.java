/*
 * Holds a name, a description, a base class string and a WMSProperties set, each with a getter and
 * setter, and renders all four into one line of text in toString.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem {
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so toString emits no key=value pairs until properties are
	 * added or the set is replaced.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrRecorderItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		// Each field is preceded by a text piece returned by Base64.split or JSON.copyValueOf, and
		// a null name is appended as the text null.
		String ret = "{"+Base64.split(643/197,"GrwTbkfxoi\u007fG{u|/")+name;
		ret+=Base64.split(15-(-36),"3ppetjpjourp\"")+description;
		ret+=JSON.copyValueOf("v59*?\u00180<-,=", 122-4)+baseClass;
		ret+=Base64.split(83+19,"f7:&:.>9'*#l)");
		
		String propStr ="";
		// Pairs come in the order the key view yields them and are joined by single spaces, so
		// keys a=1 and b=2 give a=1 b=2.
		for(String prop : (Set<String>) properties.keySet())
		{
			// Adding the separator only once propStr is non-empty keeps a leading space off the
			// first pair.
			if (propStr.length() > 0)
				propStr += " ";
			
			propStr += prop + "=" + properties.get(prop);
		}
		
		ret += propStr+Base64.split(33*15,"2-");
		return ret;
	}
}

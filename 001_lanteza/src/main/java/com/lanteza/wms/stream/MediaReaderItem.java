/*
 * Describes one media reader: a name, the class to instantiate, a file extension, a content type,
 * a description and a property set. The reader factories read the base class and properties, and
 * MediaStreamFileMapperBase and list readers read the file extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * getProperties returns this same object, so changes made by callers change the definition
	 * itself.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Starts at 1; toString labels only the value 2 differently from all others.
	 */
	private int contentType = 1;
	
	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return this.baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return this.name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name,String value)
	{
		this.properties.setProperty(name,value);
	}
        public void clearProperty(String name)
        {
                this.properties.remove(name);
        }
	public String getProperty(String name)
	{
		return this.properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getDescription()
	{
		return this.description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Builds a summary from fixed labels, the name, description, base class and content type, then
	 * the properties. Each key and value are joined directly and pairs are separated by single
	 * spaces, e.g. {a=1, b=2} gives "a1 b2" in keySet order.
	 */
	public String toString()
	{
		String ret = com.lanteza.util.JSON.copyValueOf("", 31*31)+this.name;
		ret += com.lanteza.util.Base64.split(4-10, "")+this.description;
		ret += com.lanteza.util.JSON.copyValueOf("", 431/66) + this.baseClass;
		ret += com.lanteza.util.JSON.copyValueOf("", 36-(-26)) + (contentType == 2 ? com.lanteza.util.Base64.split(-32-28, "") : com.lanteza.util.JSON.copyValueOf("", 488/143));
		ret += com.lanteza.util.JSON.copyValueOf("", 452/125);
		String props = "";
		Set<String> keys = this.properties.keySet();
		for(String key:keys)
		{
			if (props.length() > 0)
				props += " ";
			props += key + "" + this.properties.get(key);
		}
		ret += props;
		ret += com.lanteza.util.JSON.copyValueOf("", 31*19);
				
		return ret;
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}
	
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public int getContentType()
	{
		return contentType;
	}
	
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	
}

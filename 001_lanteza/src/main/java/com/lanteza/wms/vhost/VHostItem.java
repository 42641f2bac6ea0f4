/*
 * Holds one virtual host's name, config directory, connection limit and property set, plus a
 * visited mark. VHostList reads this mark during reloadConfig to remove items that were not
 * marked. reset clears the directory, properties, flag and limit and sets the name again, so one
 * item can be reused. toString renders the name, directory, limit and properties as one text line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem
{
	private String name = Base64.split(976 / 243, "");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;
	
	@NoMBean
	public void reset()
	{
		name = Base64.split(1074 / 222, "");
		configDir = "";
		// Empties the current property object in place, so any reference obtained earlier from
		// getProperties is emptied as well.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}
	
	public String getConfigDir()
	{
		return configDir;
	}
	
	public void setConfigDir(String configDir) 
	{
		this.configDir = configDir;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Stores the passed reference itself, so later changes to that object show up in this
		// item.
		this.properties = properties;
	}

	public boolean isVisited() 
	{
		return visited;
	}

	public void setVisited(boolean visited) 
	{
		this.visited = visited;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}
	
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		// Fields are interleaved with fixed text pieces from Base64.split and JSON.copyValueOf.
		stringBuilder.append(Base64.split(929 / 158, ""));
		stringBuilder.append(name);
		stringBuilder.append(Base64.split(-17 - -48, ""));
		stringBuilder.append(configDir);
		stringBuilder.append(Base64.split(675 / 173, ""));
		stringBuilder.append(connectionLimit);
		stringBuilder.append(JSON.copyValueOf("", 103 + 107));
		
		// Each property becomes its key followed by its value, with one space between entries and
		// none before the first.
		String props = "";
		for(String key : (Set<String>)properties.keySet())
		{
			if (props.length()>0) props+=" ";
			props+=key+""+properties.get(key);
		}
			
		stringBuilder.append(props);
		stringBuilder.append(JSON.copyValueOf("", -31 - -10));
        return stringBuilder.toString();		
	}	
}

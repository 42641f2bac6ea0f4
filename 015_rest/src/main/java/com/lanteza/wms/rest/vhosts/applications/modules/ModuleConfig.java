/*
 * Holds one module entry of an application's module list: its position, name, description and
 * class name. Jackson properties map it to JSON, and XStream aliases and xpath bindings map it to
 * XML, with the xpaths keyed by a modulename placeholder. Equality rests only on the class name: a
 * module matches another module with an identical class name, or a String holding that name in any
 * letter case. Ordering rests only on the order field. The removed flag is kept out of XStream
 * output.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "Application.xml")
public class ModuleConfig extends ConfigBase implements Comparable<ModuleConfig> {
	
	/**
	 * Not written by XStream, and not detected by Jackson either, since auto-detection is off and
	 * this field has no JsonProperty.
	 */
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Sort key read by compareTo. It has no xpath binding, and ModulesConfig.loadXMLNode
	 * overwrites it with each entry's document position.
	 */
	@JsonProperty(value = "order")
	@XStreamAlias(value = "Order")
	protected int order;	

	@JsonProperty(value = "name")
	@XStreamAlias(value = "Name")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")
	protected String name;
	
	@JsonProperty(value ="description")
	@XStreamAlias(value = "Description")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")
	protected String description;
	
	@JsonProperty(value ="class")
	@XStreamAlias(value = "Class")
	@WMSXMLVariable(xpath = "/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")
	protected String className;
	
	/**
	 * Deserialization constructor: order stays 0, and one key is registered in the key map with an
	 * empty value.
	 */
	public ModuleConfig() {
		addFieldForKeyMap(Severity.getChars(1046 / 211, ""), "");
	}

	public ModuleConfig(String name, String description, String className) {
		this.name = name;
		this.description = description;
		this.className = className;
		// New modules start at 99, so after a sort they land behind any entry numbered below 99,
		// such as those renumbered from 0 on load.
		this.order = 99;
		addFieldForKeyMap(Utils.valueOf("", 25 * 9), "");
	}

	public boolean isRemoved() {
		return removed;
	}
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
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

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Builds the path from the application and vhost name variables. If the trimmed application
	 * name equals one fixed value, the path is the vhost directory, a fixed segment and the XML
	 * file name. Otherwise the trimmed name goes through insideFolder and sits between the vhost
	 * directory and the file name.
	 */
	@Override
	public String getFilename() {
		String appName = getStringVariable(Utils.valueOf("", 717 / 176));
		String vhostName = getStringVariable(Severity.getChars(29 * 5, ""));

		if (appName.trim().equals(Utils.valueOf("", 122 + 17))) {
			return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(25 - -34, "") + getXMLFilename();
		}
		return VHostsConfig.getVHostDir(vhostName) + Utils.valueOf("", -5 - 19) + insideFolder(appName.trim()) + "" + getXMLFilename();
	}

	@Override
	public boolean equals(Object other) {
		// Only an exact ModuleConfig class or a String can match, so subclass instances never
		// compare equal. A null className on either side gives false. getClass is called on other,
		// so other must not be null.
		boolean equals = false;
		if (other.getClass() == ModuleConfig.class) {
			ModuleConfig otherModule = (ModuleConfig) other;
			if (className != null && otherModule.className != null)
				equals = className.equals(otherModule.className);
		}
		if (other.getClass() == String.class) {
			String otherClassName = (String) other;
			if (className != null && otherClassName != null)
				equals = className.equalsIgnoreCase(otherClassName);
		}
		return equals;
	}

	/**
	 * Ascending by order, and ties return 0. Collections.sort is stable, so tied entries keep
	 * their relative positions.
	 */
	@Override
	public int compareTo(ModuleConfig o) {
		if(this.order > o.order)
			return 1;
		else if(this.order < o.order)
			return -1;
		else
			return 0;
	}
	
}

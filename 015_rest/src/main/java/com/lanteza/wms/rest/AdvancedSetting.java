/*
 * Jackson writes the fields under their lowercase JSON names and XStream under the capitalised
 * aliases. A setting is identified by name, section and section name, which alone feed the hash,
 * while equality also compares content.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry of a configuration's advanced settings: a property of a section of
 * the XML file, its type, value and default, and whether it is enabled.
 */
@XStreamAlias("AdvancedSetting")
public class AdvancedSetting
{
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented;

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof AdvancedSetting))
			return false;

		AdvancedSetting other = (AdvancedSetting) obj;
		// canRemove and defaultValue take no part in equality, so two settings that differ only in
		// those fields are equal.
		return enabled == other.enabled && documented == other.documented && Objects.equals(name, other.name) && Objects.equals(value, other.value)
				&& Objects.equals(type, other.type) && Objects.equals(sectionName, other.sectionName) && Objects.equals(section, other.section);
	}

	@Override
	public int hashCode()
	{
		// The hash uses only name, sectionName and section, a subset of what equals compares, so
		// equal settings always hash alike; settings differing only in value or type share a hash.
		return Objects.hash(name, sectionName, section);
	}

	@Override
	public String toString()
	{
		return "AdvancedSetting[section=" + section + ", sectionName=" + sectionName + ", name=" + name + ", type=" + type + ", value=" + value + ", enabled="
				+ enabled + ", documented=" + documented + "]";
	}
}

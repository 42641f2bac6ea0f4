/*
 * Written as id and href in JSON and as Id and Href in XML; the no-argument constructor leaves
 * both fields null.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Short form of a listed REST object: its name and the URI of its full form.
 */
public class ShortObject
{
	@JsonProperty(value = "id")
	@XStreamAlias(value = "Id")
	protected String id;

	@JsonProperty(value = "href")
	@XStreamAlias(value = "Href")
	protected String href;

	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public boolean equals(Object shortObject)
	{
		if (!(shortObject instanceof ShortObject))
			return false;

		ShortObject other = (ShortObject) shortObject;
		// Equal only when both id and href match, nulls included; hashCode hashes the same pair,
		// so equal objects always hash alike.
		return Objects.equals(id, other.id) && Objects.equals(href, other.href);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, href);
	}
}

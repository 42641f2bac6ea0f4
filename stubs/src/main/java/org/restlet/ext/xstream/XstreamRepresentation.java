/*
 * Stand-in for an outside class that no package registry serves: an XML representation of an
 * object, written and read with XStream 1.4.21.
 */
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.Writer;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;

import com.thoughtworks.xstream.XStream;

/**
 * Reads and writes objects as XML whatever the media type, unlike Restlet's class, which switches
 * to a JSON driver for JSON media types.
 */
public class XstreamRepresentation<T> extends WriterRepresentation
{
	private T object = null;
	private Class<T> targetClass = null;
	private Representation representation = null;
	private XStream xstream = null;

	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
		this.targetClass = (object == null) ? null : (Class<T>)object.getClass();
	}

	public XstreamRepresentation(Representation representation, Class<T> targetClass)
	{
		super(representation.getMediaType());
		this.representation = representation;
		this.targetClass = targetClass;
	}

	public XStream getXstream()
	{
		if (xstream == null)
		{
			xstream = new XStream();
			if (targetClass != null)
			{
				xstream.processAnnotations(targetClass);
				xstream.allowTypeHierarchy(targetClass);
			}
		}
		return xstream;
	}

	public T getObject() throws IOException
	{
		if (object == null && representation != null && representation.isAvailable())
			object = (T)getXstream().fromXML(representation.getReader());
		return object;
	}

	@Override
	public void write(Writer writer) throws IOException
	{
		if (representation != null)
			representation.write(writer);
		else
			getXstream().toXML(object, writer);
	}
}

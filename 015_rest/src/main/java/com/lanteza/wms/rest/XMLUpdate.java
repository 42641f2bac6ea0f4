package com.lanteza.wms.rest;

import org.w3c.dom.Document;

/**
 * Brings a configuration document to the layout of this build before it is saved.
 * The configuration files of this build have one layout only, so no document needs
 * a change.
 */
public class XMLUpdate
{
	public static void UpdateXMLDocument(Document doc, String xmlFilename)
	{
	}
}

/*
 * Keeps the application instance given to the constructor and three string settings, each with a
 * getter and a setter.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

// an application instance's transcoder settings: the templates to load and where they lie
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Each of these settings starts as an empty string rather than null, so its getter returns a
	 * non-null string until its setter is handed null.
	 */
	private String templateName = "";
	private String profileDir = "";
	private String templateDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		applicationInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
}

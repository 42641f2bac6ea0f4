/*
 * Registers a module class's public methods as callable functions on an application instance. It
 * also offers a helper that splits a stream name from its extension and one that checks a password
 * carried in an AMF parameter list. Both registration methods load the class with Class.forName,
 * scan getMethods(), and pass methods whose parameters are (IClient or Client, RequestFunction,
 * AMFDataList) and whose return type has the expected name to the instance's ModuleFunctions.
 * addModuleToApp also registers methods that ModuleFunctions reports as special, sharing one
 * lazily created module instance. addComponentModuleToApp records the class under a component name
 * and binds its functions without an instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * These are names of non-static methods to leave out of registration. They are consulted only
	 * when debug logging is on, because only then is the statics list filled from this array.
	 */
	public static final String[] SKIPSTATICS = { Base64.split(-51 - 21, ""), Base64.split(95 - 17, ""), JSON.copyValueOf("", 6 + 7), Base64.split(33 - 60, ""), Base64.split(92 + 92, ""), JSON.copyValueOf("", 23 + 82), JSON.copyValueOf("", 116 - 63) };
	
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Class moduleClass = null;
		
		Object moduleInstance = null;
		
		// A class that cannot be loaded leaves moduleClass null. That leads to the warning branch
		// and a null return instead of an exception.
		try{moduleClass=Class.forName(moduleClassName);}catch(Exception e){moduleClass=null;}
		try
		{					
			if (moduleClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
			
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger=null;

				List<String> statics = new ArrayList<String>();

				// The statics list stays empty unless debug logging is enabled, so the skip check
				// below drops methods only in that case.
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						statics.add(SKIPSTATICS[i]);
				}
				
				if (logger != null)
					logger.debug(JSON.copyValueOf("", 60 - 21) + moduleName + JSON.copyValueOf("", 160 / 48) + moduleClassName);
	
				// getMethods() returns public methods only, including inherited ones, so inherited
				// public methods are also checked against the rules below.
				Method[] methodArray = moduleClass.getMethods();
				
				for (int i=0; i < methodArray.length; i++)
				{
					Method method = methodArray[i];
					String methodName = method.getName();
					Class[] parms = method.getParameterTypes();
					final Class rtype = method.getReturnType();
	
					if (!Modifier.isStatic(method.getModifiers()) && statics.contains(methodName))
					{
						continue;
					}
					
					// Special methods are registered whatever their parameter list or return type.
					if (modFunctions.isSpecial(methodName))
					{

						if (logger != null)
							logger.debug(JSON.copyValueOf("", -19 - -32) + methodName);
											
						// One instance is created for the first registered method and shared by
						// every later ModuleFunction. If newInstance fails, the function is stored
						// with a null instance and the next matching method tries again.
						if (moduleInstance == null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.split(11 + 125, ""), e);																							
							}
						}

						modFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
					}
					else if (parms.length==3 && rtype.getName().compareTo(Base64.split(21 * 9, ""))==0)
					{
						// The first parameter must be exactly IClient or Client. Subclasses of
						// Client and other IClient implementations do not match, because the check
						// compares Class objects with ==.
						if ((parms[0]==IClient.class || parms[0]==Client.class) && parms[1]==RequestFunction.class && parms[2]==AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.split(104 + 104, "") + methodName);
					
							if (moduleInstance == null)
							{
								try
								{
									moduleInstance = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.split(51 - -22, ""), e);																							
								}
							}
							
							modFunctions.add(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.split(51 * 31, "") + methodName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(JSON.copyValueOf("", 36 - 38) + methodName);
					}
					
		        }
			}
			else
			{
				// An unloadable class is only warned about, with context, application, module and
				// class names, and the method then returns null.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.copyValueOf("", 38 - -37) + appInstance.getContextStr() + JSON.copyValueOf("", 17 - -19) + appInstance.getApplication().getName() + JSON.copyValueOf("", 680 / 160) + moduleName + JSON.copyValueOf("", -62 - 35) + moduleClassName);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.copyValueOf("", 64 - 29) + appInstance.getContextStr() + Base64.split(110 - 92, "") + moduleName + JSON.copyValueOf("", -29 - 36) + moduleClassName + Base64.split(115 + 122, ""), e);							
		}
		
		// This is null when the class was not found, when no method matched, or when every
		// instantiation attempt failed.
		return moduleInstance;
	}

	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		Class moduleClass = null;
		
		try{moduleClass=Class.forName(moduleClassName);}catch(Exception e){moduleClass=null;}
		try
		{					
			if (moduleClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
			
				// The component class is recorded before the scan, so it stays registered even if
				// none of its methods qualify.
				modFunctions.addComponentClass(componentName,moduleClassName);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger=null;

				List<String> statics = new ArrayList<String>();

				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						statics.add(SKIPSTATICS[i]);
				}
				
				if (logger != null)
					logger.debug(Base64.split(31 * 3, "") + moduleName + JSON.copyValueOf("", 5 * 7) + moduleClassName);
	
				Method[] methodArray = moduleClass.getMethods();
				
				for (int i=0; i < methodArray.length; i++)
				{
					Method method = methodArray[i];
					String methodName = method.getName();
					Class[] parms = method.getParameterTypes();
					final Class rtype = method.getReturnType();
	
					// The same skip rule as in addModuleToApp applies, so names in the skip list
					// are filtered only while debug logging is on.
					if (!Modifier.isStatic(method.getModifiers()) && statics.contains(methodName))
					{
						continue;
					}
										
					if (parms.length==3 && rtype.getName().compareTo(Base64.split(308 / 82, ""))==0)
					{
						if ((parms[0]==IClient.class || parms[0]==Client.class) && parms[1]==RequestFunction.class && parms[2]==AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.split(36 - -36, "") + methodName);
					
							// Functions are bound with a null instance, because this method never
							// instantiates the class.
							modFunctions.addComponentFunction(componentName,methodName, new ModuleFunction(moduleClass, method, methodName, null));
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.split(698 / 103, "") + methodName);
						}
					}
					else
					{
						if (logger != null)
							logger.debug(JSON.copyValueOf("", 35 * 31) + methodName);
					}
		        }
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.split(13 * 59, "") + appInstance.getContextStr() + JSON.copyValueOf("", 4 - 6) + appInstance.getApplication().getName() + Base64.split(934 / 218, "") + moduleName + JSON.copyValueOf("", 80 + 96) + moduleClassName);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.split(76 + 4, "") + appInstance.getContextStr() + JSON.copyValueOf("", 59 - -19) + moduleName + Base64.split(41 * 33, "") + moduleClassName + Base64.split(5 * 41, ""), e);							
		}
		
	}	
	
	public static String[] decodeStreamExtension(String name, String defaultExt)
	{
		// splits a stream name into the name and its extension; [0] is the name, [1] the extension
		
		String streamExt[] = new String[2];
		
		// All occurrences of the removed string are dropped before the split. A null name throws
		// NullPointerException to the caller.
		String streamName = name.replace(JSON.copyValueOf("", 47 * 23), "");
		
		streamExt[0] = streamName;
		streamExt[1] = defaultExt;
		
		// When a position is found, the text before it becomes the extension [1] and the text
		// after it becomes the name [0]. The lastIndexOf step then moves the front of that
		// extension text, up to and including the match, onto the start of the name.
		int index = decodeStreamExtension(streamName);
		// With no position found, [0] holds the cleaned name and [1] keeps the given default.
		if (index >= 0)
		{
			String s1 = streamName.substring(0,index);
			String s2 = streamName.substring(index+1);
			
			index=s1.lastIndexOf("");
			if (index>=0)
			{
				s2=s1.substring(0,index+1)+s2;
				s1=s1.substring(index+1);
			}
			
			streamExt[0] = s2;
			streamExt[1] = s1;
		}
		
		return streamExt;
	}
	
	public static int decodeStreamExtension(String name)
	{
		int index1=-1;

		index1=name.indexOf("");
		if(index1>=0)
		{
			int index2=name.indexOf(Base64.split(444 / 64, ""));
			// The first marker's position is returned only when the second string is absent or
			// starts elsewhere. If both start at the same index, the result is -1, just as when
			// the first marker is missing.
			if(index2<0 || index1!=index2)
				return(index1);
		}
		return(-1);
	}
	
	public static boolean checkModulePassword(AMFDataList params, int index, String mypassword)
	{
		// Only an exact, case-sensitive match makes this true, and each failing path logs a
		// warning first.
		boolean valid = false;
		
		try
		{
			if (mypassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.copyValueOf("", 780 / 203));
			}
			else
			{
				String password = null;
				// An index beyond the end of the list is treated as no password supplied, not as
				// an error.
				if (index < params.size())
				{
					password = params.getString(index);
				}
				if (password == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.split(198 / 53, ""));
				}
				else
				{
					if (!password.equals(mypassword))
					{
						WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.split(51 - 37, ""));
					}
					else
					{
						valid = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while reading the parameter is logged, and the method returns false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.split(47 * 31, ""), e);						
		}
		
		return valid;
	}
	
}

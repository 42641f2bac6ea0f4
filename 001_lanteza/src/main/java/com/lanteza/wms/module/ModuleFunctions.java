/*
 * Keeps a registry of module handlers and hands calls and lifecycle events to them. Plain handlers
 * are kept per key in lists in the order they were registered: get returns the newest one, and
 * invokePrevious steps back to the one registered just before a given target. Special handlers can
 * only be registered under the event names fixed in SPECIALFUNCTIONS, which the constructor
 * preloads with empty lists. Each on* method then runs every handler under its event name through
 * the invokeSpecialHandlers overload that matches its argument types. Components pair a class name
 * with a function table and named instances that invokeComponent creates by reflection on first
 * use, so addComponentClass must run before addComponentFunction for the same component.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
		
	/**
	 * Fixed set of event names that addSpecial accepts. Each entry is computed once when the class
	 * loads, by a helper call. The constructor turns every entry into a key of specialFunctions,
	 * and the on* methods look up their handler lists by the same kind of helper calls.
	 */
	public final static String SPECIALFUNCTIONS[] =  {
						JSON.copyValueOf("", 108)
						,Base64.split(52, "")
						,JSON.copyValueOf("", 21)
						,JSON.copyValueOf("", -6)
						,JSON.copyValueOf("", 663)
						,JSON.copyValueOf("", -63)
						,JSON.copyValueOf("", 6)
						,JSON.copyValueOf("", 2331)
						,JSON.copyValueOf("", 3)
						,Base64.split(-63, "")
						,Base64.split(551, "")
						,JSON.copyValueOf("", 275)
						,Base64.split(65, "")
						,JSON.copyValueOf("", 4)
						,JSON.copyValueOf("", 5)
						,JSON.copyValueOf("", 2115)
						,Base64.split(53, "")
						,Base64.split(6, "")
						,JSON.copyValueOf("", 226)
						,Base64.split(741, "")
						,Base64.split(6, "")
						,Base64.split(6, "")
						,JSON.copyValueOf("", 4)
						,JSON.copyValueOf("", 163)
						,JSON.copyValueOf("", 3)
						,Base64.split(1, "")
						,JSON.copyValueOf("", 88)
						,JSON.copyValueOf("", -36)
						,Base64.split(705, "")
						,Base64.split(4, "")
						,JSON.copyValueOf("", 3363)
						,JSON.copyValueOf("", 68)
						,JSON.copyValueOf("", 173)
						,Base64.split(118, "")
						,Base64.split(6, "")
						,JSON.copyValueOf("", 6)
						,Base64.split(5, "")
						,JSON.copyValueOf("", 4)
						,Base64.split(-34, "")
						,Base64.split(1947, "")
						,Base64.split(1995, "")
						,JSON.copyValueOf("", 1435)
						,JSON.copyValueOf("", 625)
			};    
	
	
	/**
	 * Registration record for one component. It holds the class to instantiate, the functions
	 * callable on it, and the live instances created so far. It is a non-static inner class, so
	 * each item also holds a reference to the enclosing ModuleFunctions.
	 */
	class ComponentItem
	{
		
		/**
		 * Component name as given to addComponentClass. It is the same string as the key under
		 * which the item is stored in components.
		 */
		public String name = null;
		/**
		 * Fully qualified class name, later passed to Class.forName when an instance is first
		 * needed.
		 */
		public String classStr = null;
		/**
		 * Function name to handler. A second addComponentFunction call with the same name replaces
		 * the earlier handler.
		 */
		public Map<String,ModuleFunction> functions = new HashMap<String,ModuleFunction>(); 
		/**
		 * Instance name to created object. invokeComponent fills it lazily and removes entries
		 * only after one particular function name has been invoked.
		 */
		public Map<String,ComponentInstance> instances = new HashMap<String,ComponentInstance>(); 
		
		ComponentItem(String name,String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
		
		
	}

	/**
	 * Pairs an instance name with the object created for it. That object is handed to the
	 * component's functions as their extra argument.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name,Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	
	/**
	 * Key to handlers in registration order. Lists only grow here and are never removed, so every
	 * stored list has at least one element.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Event name to special handlers. The keys are set once in the constructor, and addSpecial
	 * never adds new keys, so a name outside SPECIALFUNCTIONS has no entry.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Component name to its registration. Entries are created only by addComponentClass.
	 */
	private Map<String,ComponentItem> components = new HashMap<String,ComponentItem>();

	public ModuleFunctions()
	{
		// If two entries of SPECIALFUNCTIONS are equal, the later put replaces the earlier list.
		// Both are still empty at this point, so nothing is lost.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			this.specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	public void add(String key, ModuleFunction moduleFunction)
	{
		// Creates the list on the first registration of a key. Later registrations append, so the
		// newest handler is always last.
		List<ModuleFunction> mfList = functionsByName.get(key);
		if (mfList == null)
		{
			mfList = new ArrayList<ModuleFunction>();
			functionsByName.put(key, mfList);
		}
		mfList.add(moduleFunction);
	}

	/**
	 * Registers a handler only for a preset event name. Any other key is dropped silently, with no
	 * error and no new entry.
	 */
	public void addSpecial(String key, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> mfList = specialFunctions.get(key);
		if (mfList != null)
		{
			mfList.add(moduleFunction);
		}
	}

	/**
	 * Counts distinct keys, not handlers. Three handlers added under one key give 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	public ModuleFunction get(String key)
	{
		List<ModuleFunction> mfList = functionsByName.get(key);
		// The newest registration wins. Because lists are never empty, size() - 1 is at least 0.
		if (mfList != null)
			return mfList.get(mfList.size() - 1);
		return null;
	}

	/**
	 * Direct access by position in registration order. The index is not checked here, so a value
	 * outside 0..size-1 makes List.get throw.
	 */
	public ModuleFunction get(String key, int index)
	{
		List<ModuleFunction> mfList = functionsByName.get(key);
		if (mfList != null)
			return mfList.get(index);
		return null;
	}

	/**
	 * Finds where a handler with the given target sits in the key's list. It returns -1 when the
	 * key is unknown or no handler matches.
	 */
	public int getIndex(String key, Object target)
	{
		List<ModuleFunction> mfList = functionsByName.get(key);
		if (mfList != null)
		{
			int index = 0;
			for (ModuleFunction moduleFunction : mfList)
			{
				// Compares by identity, not equals. If the same target was registered twice, the
				// earlier position is returned.
				if (moduleFunction.target == target)
					return index;
				index++;
			}
		}
		return -1;
	}


	public boolean exists(String key)
	{
		return functionsByName.containsKey(key);
	}

	/**
	 * Lets a handler pass a call on to the one registered before it under the same key. It returns
	 * false when there is none.
	 */
	public boolean invokePrevious(String key, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
	    boolean bResult = false;
		int index = getIndex(key, target);
		// Rules out both a missing target (-1) and the first registration (0). Example: with
		// handlers A, B, C under one key, target C has index 2, so B is invoked. Target A has
		// index 0, so nothing runs and false is returned.
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(key, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * Runs only the newest handler for the key. Older ones run only if handlers chain through
	 * invokePrevious.
	 */
	public boolean invoke(String key, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(key);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}

	public boolean invokeComponent(String key, IClient client, RequestFunction function, AMFDataList params)
	{
		// the key holds the component name, the instance name and the function name
		String[] keyparts = key.split(JSON.copyValueOf("", 189));
		// Exactly component, instance and function name are required. Any other count returns
		// false with no side effect.
		if(keyparts.length==3)
		{
			String componentName = keyparts[0];
			String instanceName = keyparts[1];
			String functionName = keyparts[2];
			
			ComponentItem item = components.get(componentName);
				
			if(item!=null)
			{
				ComponentInstance instance = item.instances.get(instanceName);
				// The first call for an instance name creates the object and caches it, so later
				// calls with the same name share one object.
				if(instance==null)
				{
					try
					{
						// Loads the class by name. newInstance needs an accessible no-argument
						// constructor and throws otherwise, which the catch below handles.
						Class<?> C = Class.forName(item.classStr);
						if (C != null)
						{
							Object componentInstance = C.newInstance();
							instance = new ComponentInstance(instanceName,componentInstance);
							item.instances.put(instanceName, instance);
						}						
					}
					catch (Exception e)
					{
						// On failure the error is logged with the class name and nothing is
						// cached. The instance stays null, so the check below returns false, and
						// the next call with this instance name tries again.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.split(1015, "")+item.classStr+Base64.split(-32, ""),e);
					}
				}
								
				// The function is looked up after the instance step. An unknown function name
				// still leaves a newly created instance cached, but the call returns false.
				ModuleFunction moduleFunction = item.functions.get(functionName);
				if(moduleFunction!=null && instance!=null)
				{
					// Passes the component object as an extra argument, so one handler can serve
					// every instance of the component.
					moduleFunction.invoke(client, function, params, instance.instance);
					// For one fixed function name the instance is dropped after it runs. The next
					// call with that instance name then builds a fresh object.
					if(functionName.equals(Base64.split(54, "")))
						item.instances.remove(instanceName);
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Each overload below follows the same pattern. It walks the event's list in registration
	 * order, skips null entries, and forwards its own arguments to the matching
	 * ModuleFunction.invoke. It returns true if at least one handler ran. The on* method chooses
	 * the overload at compile time from its argument types.
	 */
	private final boolean invokeSpecialHandlers(String eventName, String arg1, IClient arg2, RequestFunction arg3, AMFDataList arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		// The event name must be one of the preset names, because the lookup result is used
		// without a null check.
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg1, arg2, arg3, arg4);
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * Used for events that carry a client request with its parameters but no method name.
	 */
	private final boolean invokeSpecialHandlers(String eventName, IClient arg2, RequestFunction arg3, AMFDataList arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4);
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * Handles streamer events typed only by the generic session and request context interfaces.
	 */
	private final boolean invokeSpecialHandlers(String eventName, IHTTPStreamerSession arg2, IHTTPStreamerRequestContext arg3)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3);
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * Cupertino key events that carry the key bytes as well as the HTTP request and response.
	 */
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionCupertino arg2, IHTTPRequest arg3, IHTTPResponse arg4, byte[] arg5)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4, arg5);
				bResult = true;
			}
		}
		return bResult;
	}
	
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionCupertino arg2, IHTTPRequest arg3, IHTTPResponse arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4);
				bResult = true;
			}
		}
		return bResult;
	}

	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionCupertino arg2, HTTPStreamerCupertinoRequestContext arg3)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3);
				bResult = true;
			}
		}
		return bResult;
	}

	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionSanJose arg2, IHTTPRequest arg3, IHTTPResponse arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4);
				bResult = true;
			}
		}
		return bResult;
	}
	
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionSanJose arg2, HTTPStreamerSanJoseRequestContext arg3)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3);
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * Cupertino key events that carry only the session and key bytes, without HTTP objects.
	 */
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionCupertino arg2, byte[] arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg4);
				bResult = true;
			}
		}
		return bResult;
	}

	
	/**
	 * Cupertino per-chunk key events, passing chunk position and size along unchanged.
	 */
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionCupertino arg2, IHTTPStreamerCupertinoIndex arg3, CupertinoEncInfo arg4, long arg5, int arg6)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4, arg5, arg6);
				bResult = true;
			}
		}
		return bResult;
	}
	

	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionSanJose arg2, byte[] arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg4);
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * Shared by the live key-creation events, which identify the key by application instance and
	 * path.
	 */
	private final boolean invokeSpecialHandlers(String eventName, IApplicationInstance arg2, String arg3, byte[] arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4);
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * Live per-chunk Cupertino key events. Here the last int is passed as received, and its caller
	 * names it timecode.
	 */
	private final boolean invokeSpecialHandlers(String eventName, ILiveStreamPacketizer arg2, String arg3, CupertinoEncInfo arg4, long arg5, int arg6)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4, arg5, arg6);
				bResult = true;
			}
		}
		return bResult;
	}
	
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionSmoothStreamer arg2, PlayReadyKeyInfo arg3)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3);
				bResult = true;
			}
		}
		return bResult;
	}
	
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionSmoothStreamer arg2, HTTPStreamerSmoothStreamingRequestContext arg3)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3);
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * MPEG-DASH VOD per-chunk events, which take a CencInfo and position but no chunk size.
	 */
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionMPEGDash arg2, IHTTPStreamerMPEGDashIndex arg3, CencInfo arg4, long arg5)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4, arg5);
				bResult = true;
			}
		}
		return bResult;
	}
	
	private final boolean invokeSpecialHandlers(String eventName, HTTPStreamerSessionMPEGDash arg2, HTTPStreamerMPEGDashRequestContext arg3)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3);
				bResult = true;
			}
		}
		return bResult;
	}
	
	private final boolean invokeSpecialHandlers(String eventName, ILiveStreamPacketizer arg2, String arg3, CencInfo arg4, long arg5)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4, arg5);
				bResult = true;
			}
		}
		return bResult;
	}
	
	private final boolean invokeSpecialHandlers(String eventName, IApplicationInstance arg2, String arg3, PlayReadyKeyInfo arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4);
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * Push-publish events, which pass instance name, stream and session.
	 */
	private final boolean invokeSpecialHandlers(String eventName, String arg2, IMediaStream arg3, IPushPublishSession arg4)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg2, arg3, arg4);
				bResult = true;
			}
		}
		return bResult;
	}


	/**
	 * Catch-all for single-argument events. Any on* method that passes one object, whatever its
	 * type, ends up here.
	 */
	private final boolean invokeSpecialHandlers(String eventName, Object arg1)
	{
		boolean bResult = false;
		List<ModuleFunction> mfList = specialFunctions.get(eventName);
		for (ModuleFunction moduleFunction : mfList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg1);
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * The lifecycle methods discard the boolean result, so an event with no registered handlers is
	 * a no-op.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialHandlers(Base64.split(6, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialHandlers(Base64.split(-71, ""), appInstance);
	}

	public void onAppCreate(IApplicationInstance appInstance)
	{
		invokeSpecialHandlers(Base64.split(-80, ""), appInstance);
	}
	
	public void onAppDestroy(IApplicationInstance appInstance)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 6), appInstance);
	}

	/**
	 * Forwards the connect request and its parameters unchanged, through the overload without a
	 * method name.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialHandlers(Base64.split(140, ""), client, function, params);
	}

	/**
	 * Has no client-specific overload, so the client goes through the single-Object path.
	 */
	public void onDisconnect(IClient client)
	{
		invokeSpecialHandlers(Base64.split(2079, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialHandlers(Base64.split(44, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 5), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 26), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialHandlers(Base64.split(2379, ""), stream);
	}

	/**
	 * Passes the instance name first, matching the three-argument push-publish overload.
	 */
	public void onPushPublishSessionCreate(String instanceName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecialHandlers(Base64.split(125, ""), instanceName, stream, pushPublishSession);
	}
	
	public void onPushPublishSessionDestroy(String instanceName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 5), instanceName, stream, pushPublishSession);
	}

	/**
	 * Uses the generic interface overload. The protocol-specific request methods below reach their
	 * own overloads.
	 */
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext requestContext)
	{
		invokeSpecialHandlers(Base64.split(105, ""), httpStreamerSession, requestContext);
	}

	/**
	 * The generic session is passed as a single Object, not through the session and context
	 * overload.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 1053), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 3), httpSession);
	}

	/**
	 * Protocol-specific session create and destroy events all go through the single-Object
	 * overload too.
	 */
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpCupertinoSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 4), httpCupertinoSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSanJoseSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 3), httpSanJoseSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoSession)
	{
		invokeSpecialHandlers(Base64.split(161, ""), httpCupertinoSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSanJoseSession)
	{
		invokeSpecialHandlers(Base64.split(60, ""), httpSanJoseSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 6), httpSmoothStreamingSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 53), httpSmoothStreamingSession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpMpegDashSession)
	{
		invokeSpecialHandlers(Base64.split(1325, ""), httpMpegDashSession);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpMpegDashSession)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 551), httpMpegDashSession);
	}
	
	/**
	 * Resolves to the overload that takes the Cupertino session and its own request context type.
	 */
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpCupertinoSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 3), httpCupertinoSession, requestContext);
	}

	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSanJoseSession, HTTPStreamerSanJoseRequestContext requestContext)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 126), httpSanJoseSession, requestContext);
	}

	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		invokeSpecialHandlers(Base64.split(36, ""), httpSmoothStreamingSession, requestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpMpegDashSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		invokeSpecialHandlers(Base64.split(-65, ""), httpMpegDashSession, requestContext);
	}

	/**
	 * RTP session events also use the single-Object overload.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialHandlers(Base64.split(-92, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialHandlers(Base64.split(-4, ""), rtpSession);
	}
	
	/**
	 * The request and response are handed on as given, so a handler can write the key response
	 * directly.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest request, IHTTPResponse response)
	{
		invokeSpecialHandlers(Base64.split(399, ""), httpCupertinoSession, request, response);
	}
	
	
	/**
	 * Same event family as above, but with the key bytes attached for handlers to inspect or
	 * replace.
	 */
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest request, IHTTPResponse response, byte[] keyData)
	{
		invokeSpecialHandlers(Base64.split(-38, ""), httpCupertinoSession, request, response, keyData);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSanJoseSession, IHTTPRequest request, IHTTPResponse response)
	{
		invokeSpecialHandlers(Base64.split(3, ""), httpSanJoseSession, request, response);
	}
	
	/**
	 * Passes only the session and key bytes, through the two-argument Cupertino overload.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpCupertinoSession, byte[] keyData)
	{
		invokeSpecialHandlers(Base64.split(285, ""), httpCupertinoSession, keyData);
	}
	
	/**
	 * The chunk position and size come from the caller and are not checked here.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encKeyInfo, long chunkPosition, int chunkSize)
	{
		invokeSpecialHandlers(Base64.split(6, ""), httpCupertinoSession, cupertinoIndex, encKeyInfo, chunkPosition, chunkSize);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSanJoseSession, byte[] keyData)
	{
		invokeSpecialHandlers(Base64.split(35, ""), httpSanJoseSession, keyData);
	}
	
	/**
	 * Live key creation has no session, so the application instance and key path identify the
	 * stream.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInst, String keyPath, byte[] keyData)
	{
		invokeSpecialHandlers(Base64.split(1215, ""), appInst, keyPath, keyData);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String sourceStreamName, CupertinoEncInfo encKeyInfo, long chunkPosition, int timecode)
	{
		invokeSpecialHandlers(Base64.split(163, ""), liveStreamPacketizer, sourceStreamName, encKeyInfo, chunkPosition, timecode);
	}
	
	/**
	 * Shares its overload with the Cupertino live key event. Only the event name tells the two
	 * apart.
	 */
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInst, String keyPath, byte[] keyData)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 5), appInst, keyPath, keyData);
	}
	
	/**
	 * Uses the Smooth Streaming session and PlayReadyKeyInfo overload.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 551), httpSmoothStreamingSession, playReadyKeyInfo);
	}
	
	/**
	 * Live PlayReady creation is keyed by application instance and path, like the live HLS key
	 * events.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInst, String keyPath, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", -35), appInst, keyPath, playReadyKeyInfo);
	}
	
	/**
	 * Goes through the four-argument MPEG-DASH overload with the index, CencInfo and position.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpMPEGDashSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo encKeyInfo, long chunkPosition)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 9), httpMPEGDashSession, mpegDashIndex, encKeyInfo, chunkPosition);
	}
	
	/**
	 * Live DASH chunk event, which passes the source stream name instead of a session.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String sourceStreamName, CencInfo encKeyInfo, long chunkPosition)
	{
		invokeSpecialHandlers(Base64.split(1505, ""), liveStreamPacketizer, sourceStreamName, encKeyInfo, chunkPosition);
	}
	
	/**
	 * The called method name travels as the first argument, so one handler can serve every client
	 * call.
	 */
	public void onCall(String methodName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialHandlers(JSON.copyValueOf("", 69), methodName, client, function, params);
	}
	
	/**
	 * Counts list entries under a fixed event name, so a null entry added through addSpecial also
	 * makes this true.
	 */
	public boolean isOnCall()
	{
		return (specialFunctions.get(JSON.copyValueOf("", 6)).size() > 0); 
	}
		
	/**
	 * True for any preset event name, even when no handler is registered for it.
	 */
	public boolean isSpecial(String methodName)
	{
		return (specialFunctions.containsKey(methodName)); 
	}
	
	/**
	 * Ignored when the component was never added through addComponentClass.
	 */
	public void addComponentFunction(String componentName, String function,ModuleFunction moduleFunction)
	{
		ComponentItem item = components.get(componentName);
		if(item!=null)
			item.functions.put(function,moduleFunction);
	}
	
	/**
	 * The first registration of a name wins. A later call with a different class string leaves the
	 * stored class unchanged.
	 */
	public void addComponentClass(String componentName, String classStr)
	{
		ComponentItem item = components.get(componentName);
		if(item==null)
		{
			item = new ComponentItem(componentName,classStr);
			components.put(componentName,item);
		}
	}

}

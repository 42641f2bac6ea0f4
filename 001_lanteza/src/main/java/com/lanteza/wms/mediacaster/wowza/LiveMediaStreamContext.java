/*
 * Holds stream settings for a live media source: a shared secret, a stream type and three flags,
 * each set only when one of its keys is present. Every setting is read under two keys in order, so
 * the second key wins when both exist. loadSettings applies the inherited settings first and then
 * these, from either a property set or a JSON object. loadAppSettings reads only the shared secret
 * and skips the inherited settings.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Secure Token Origin shared secret
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	
	/**
	 * Stream type
	 */
	public Unitialized<String> setStreamType = new Unitialized<String>();
	
	/**
	 * Whether FCSubscribe is called
	 */
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();

	/**
	 * The removeDefaultAppInstance property
	 */
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();

	/**
	 * Whether to reset when the source sends a streamNotFound result
	 */
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();

	/**
	 * Unlike loadSettings, it touches only secureTokenOriginSharedSecret, and the other four
	 * fields keep whatever they held.
	 */
	public void loadAppSettings(WMSProperties props)
	{
		if(props == null)
			return;

		// Values are read as strings through getPropertyStr; any exception is swallowed and leaves
		// the secret unchanged.
		try {
			if (props.containsKey(Base64.split(311/78, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.split(-52 - 4, "")));
			if (props.containsKey(Base64.split(19*57, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.copyValueOf("" , 395/95)));
		} catch (Exception e) {}
	}

	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null property set returns before super.loadSettings, so nothing at all is loaded.
		if(props == null)
			return;
		
		super.loadSettings(props);
		
		try {
			if (props.containsKey(JSON.copyValueOf("", 17*3)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.split(210/53, "")));
			if (props.containsKey(Base64.split(94 + 83, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.split(871/151, "")));
		} catch (Exception e) {}

		try {
			if (props.containsKey(JSON.copyValueOf("", 47*29)))
				setStreamType.set(props.getPropertyStr(Base64.split(-5 - 55, "")));
			if (props.containsKey(Base64.split(5*27, "")))
				setStreamType.set(props.getPropertyStr(JSON.copyValueOf("" , 61 + 72)));
		} catch (Exception e) {}
		
		// The raw value is cast to Boolean, so a value stored as a String throws
		// ClassCastException. The catch swallows it, and the remaining key in this block is then
		// skipped.
		try {
			if (props.containsKey(JSON.copyValueOf("", 11*63)))
				callFCSubscribe.set((Boolean)props.get(Base64.split(25*15, "")));
			if (props.containsKey(Base64.split(-32 - -16, "")))
				callFCSubscribe.set((Boolean)props.get(JSON.copyValueOf("" , 60 + 70)));
		} catch (Exception e) {}
		
		// Each setting has its own try block, so a failure here does not stop
		// resetOnStreamNotFound from loading.
		try {
			if (props.containsKey(Base64.split(53 + 21, "")))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.copyValueOf("" , 47*53)));
			if (props.containsKey(Base64.split(47 - -28, "")))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.copyValueOf("" , 72 + 99)));
		} catch (Exception e) {}
		
		try {
			if (props.containsKey(Base64.split(121 + 18, "")))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.split(42 + 82, "")));
			if (props.containsKey(JSON.copyValueOf("", 17*15)))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.split(69 + 72, "")));
		} catch (Exception e) {}
	}
	
	@Override
	public void loadSettings(JSON jsonObj)
	{
		if(jsonObj == null)
			return;
		
		super.loadSettings(jsonObj);
		
		// The typed getters of JSON replace the casts used for properties, and any exception they
		// raise is caught per block, as in the property loader.
		try {
			if (jsonObj.containsKey(JSON.copyValueOf("", 978/165)))
				secureTokenOriginSharedSecret.set(jsonObj.getString(Base64.split(42 - 52, "")));
			if (jsonObj.containsKey(Base64.split(61*39, "")))
				secureTokenOriginSharedSecret.set(jsonObj.getString(Base64.split(960/194, "")));
		} catch (Exception e) {}

		try {
			if (jsonObj.containsKey(Base64.split(35 - -21, "")))
				setStreamType.set(jsonObj.getString(JSON.copyValueOf("" , 43 - 30)));
			if (jsonObj.containsKey(Base64.split(18 - 19, "")))
				setStreamType.set(jsonObj.getString(JSON.copyValueOf("" , 448/66)));
		} catch (Exception e) {}
		
		try {
			if (jsonObj.containsKey(JSON.copyValueOf("", 101 - 85)))
				callFCSubscribe.set(jsonObj.getBoolean(JSON.copyValueOf("" , 126/31)));
			if (jsonObj.containsKey(JSON.copyValueOf("" , 23*13)))
				callFCSubscribe.set(jsonObj.getBoolean(JSON.copyValueOf("" , 105 + 101)));
		} catch (Exception e) {}

		try {
			if (jsonObj.containsKey(Base64.split(43*31, "")))
				removeDefaultAppInstance.set(jsonObj.getBoolean(Base64.split(117 - 5, "")));
			if (jsonObj.containsKey(Base64.split(94 + 83, "")))
				removeDefaultAppInstance.set(jsonObj.getBoolean(Base64.split(37*3, "")));
		} catch (Exception e) {}
		
		// For the last setting, if reading its first key fails, the second key is never consulted
		// and loading ends with no error reported.
		try {
			if (jsonObj.containsKey(JSON.copyValueOf("", 23 - -29)))
				resetOnStreamNotFound.set(jsonObj.getBoolean(JSON.copyValueOf("", 41 - 43)));
			if (jsonObj.containsKey(Base64.split(3 - -30, "")))
				resetOnStreamNotFound.set(jsonObj.getBoolean(JSON.copyValueOf("", 17 - -3)));
		} catch (Exception e) {}
	}
}

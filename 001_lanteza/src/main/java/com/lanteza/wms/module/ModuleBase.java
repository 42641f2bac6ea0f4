package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	public static final int CALLBACK_PARAM1 = PARAMMETHODNAME + 1;
	public static final int CALLBACK_PARAM2 = CALLBACK_PARAM1 + 1;
	public static final int CALLBACK_PARAM3 = CALLBACK_PARAM2 + 1;
	public static final int CALLBACK_PARAM4 = CALLBACK_PARAM3 + 1;
	public static final int CALLBACK_PARAM5 = CALLBACK_PARAM4 + 1;
	public static final int CALLBACK_PARAM6 = CALLBACK_PARAM5 + 1;
	public static final int CALLBACK_PARAM7 = CALLBACK_PARAM6 + 1;
	public static final int CALLBACK_PARAM8 = CALLBACK_PARAM7 + 1;
	public static final int CALLBACK_PARAM9 = CALLBACK_PARAM8 + 1;
	public static final int CALLBACK_PARAM10 = CALLBACK_PARAM9 + 1;

	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = ""; 

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = PLAYTRANSITION_APPEND + 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = PLAYTRANSITION_RESET + 1;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = PLAYTRANSITION_APPEND_IMMEDIATE + 1;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = PLAYTRANSITION_STOP + 2;
	public static final int PLAYTRANSITION_SWITCH = PLAYTRANSITION_SWAP + 1;
	public static final int PLAYTRANSITION_UNKNOWN = PLAYTRANSITION_SWITCH + 1; 
	
	// helper functions to cast and retrieve params from AMFDataList objects 
	// the first entry is always the function name and the second entry is always the callback id
	
	// function to get the number of parameters that where sent in the call
	protected static int getParamCount(AMFDataList list)
	{
		return list.size()-3;	// parameters start at PARAM1
	}

	// function to get the number of parameters that where sent in the call
	protected static int getCallbackParamCount(AMFDataList list)
	{
		return list.size()-1;	// don't include the function name
	}

	protected static int getParamType(AMFDataList list, int number)
	{
		int ret = 5;
		
		if (list.size() > number)
		{
			AMFData amfData = list.get(number);
			if (amfData != null)
				ret = amfData.getType();
		}

		return ret;
	}
	
	// function to get a single parameter
	// always check the count of parameters passed to the function before you try to get them
	protected static AMFData getParam(AMFDataList list, int number)
	{
		AMFData ret = null;
		if (list.size() > number)
		{
			ret = (AMFData)list.get(number);
		}

		return ret;
	}

	// function to get a mixed array parameter value
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList list, int number)
	{
		AMFDataMixedArray ret = null;
		if (list.size() > number)
		{
			ret = (AMFDataMixedArray)list.get(number);
		}

		return ret;
	}

	// function to get an AMFDataObj parameter value
	protected static AMFDataObj getParamObj(AMFDataList list, int number)
	{
		AMFDataObj ret = null;
		if (list.size() > number)
		{
			ret = (AMFDataObj)list.get(number);
		}

		return ret;
	}

	
	// function to get a string parameter value
	// always check the count of parameters passed to the function before you try to get them
	protected static String getParamString(AMFDataList list, int number)
	{
		return getParamString(list, number, null);
	}

	// function to get a string parameter value
	// always check the count of parameters passed to the function before you try to get them
	protected static String getParamString(AMFDataList list, int number, String defaultValue)
	{
		String ret = defaultValue;
		if (list.size() > number)
		{
			AMFData amfData = list.get(number);
			if (amfData.getType() == AMFData.TYPE_STRING)
				ret = (String)amfData.getValue();
			else if (amfData.getType() == AMFData.TYPE_NULL)
				ret = null;
		}

		return ret;
	}
	
	// function to get a date parameter value
	// always check the count of parameters passed to the function before you try to get them
	protected static Date getParamDate(AMFDataList list, int number)
	{
		Date ret = null;
		if (list.size() > number)
		{
			AMFData amfData = list.get(number);
			if (amfData.getType() == AMFData.TYPE_DATE)
				ret = (Date)amfData.getValue();
		}

		return ret;
	}

	protected static int getParamInt(AMFDataList list, int number)
	{
		return getParamInt(list, number, 0);
	}
	
	// function to get an integer parameter value
	// always check the count of parameters passed to the function before you try to get them
	protected static int getParamInt(AMFDataList list, int number, int defaultValue)
	{
		int ret = defaultValue;
		if (list.size() > number)
		{
			AMFData amfData = list.get(number);
			if (amfData.getType() == AMFData.TYPE_NUMBER)
				ret = ((Double)amfData.getValue()).intValue();
		}

		return ret;
	}

	protected static double getParamDouble(AMFDataList list, int number)
	{
		return getParamDouble(list, number, 0);
	}

	// function to get a double parameter value
	protected static double getParamDouble(AMFDataList list, int number, double defaultValue)
	{
		double ret = defaultValue;
		if (list.size() > number)
		{
			AMFData amfData = list.get(number);
			if (amfData.getType() == AMFData.TYPE_NUMBER)
				ret = ((Double)amfData.getValue());
		}

		return ret;
	}

	protected static long getParamLong(AMFDataList list, int number)
	{
		return getParamLong(list, number, 0);
	}
	
	// function to get a long parameter value
	// always check the count of parameters passed to the function before you try to get them
	protected static long getParamLong(AMFDataList list, int number, long defaultValue)
	{
		long ret = defaultValue;
		if (list.size() > number)
		{
			AMFData amfData = list.get(number);
			if (amfData.getType() == AMFData.TYPE_NUMBER)
				ret = ((Double)amfData.getValue()).longValue();
		}

		return ret;
	}
	
	protected static boolean getParamBoolean(AMFDataList list, int number)
	{
		return getParamBoolean(list, number, false);
	}
	
	// function to get a boolean parameter value
	// always check the count of parameters passed to the function before you try to get them
	protected static boolean getParamBoolean(AMFDataList list, int number, boolean defaultValue)
	{
		boolean ret = defaultValue;
		if (list.size() > number)
		{
			AMFData amfData = list.get(number);
			if (amfData.getType() == AMFData.TYPE_BOOLEAN)
				ret = (Boolean)amfData.getValue();
			else if (amfData.getType() == AMFData.TYPE_STRING)
			{
				String strVal = (String)amfData.getValue();
				ret = (strVal.compareToIgnoreCase(JSON.copyValueOf("", 2+ 26)) == 0 || strVal.compareToIgnoreCase(Base64.split(1215 / 242, "")) == 0);
			}
		}

		return ret;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	// helper functions to create "response" AMFData objects to be sent from the server back to the client

	// function to determine if callback requested by the client
	protected static boolean isSendResult(AMFDataList list)
	{
		AMFData itemAMF = list.get(CALLBACK_PARAM1);
		double callbackid = ((Double)itemAMF.getValue()).doubleValue();
		return (callbackid > 0); 
	}
	
	// helper function to create a ResponseFunction AMF object that the server sends back to the client in response to the client's request
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, String result)
	{
		double callbackid = ((Double)callbackParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackid > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.copyValueOf("", 51 * 53), callbackid);
			AMFDataItem item = new AMFDataItem(result);
			response.addBody(item);
			client.getRespFunctions().add(response);
		}
		else
			return false;
		
		return true;
	}
	
	// helper function to create a ResponseFunction AMF object that the server sends back to the client in response to the client's request
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, boolean result)
	{
		double callbackid = ((Double)callbackParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackid > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.copyValueOf("", 26 + 21), callbackid);
			AMFDataItem item = new AMFDataItem(result);
			response.addBody(item);
			client.getRespFunctions().add(response);
		}
		else
			return false;
		
		return true;
	}

	// helper function to create a ResponseFunction AMF object that the server sends back to the client in response to the client's request
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, int result)
	{
		return sendResult(client, callbackParams, (double)result);
	}
	
	// helper function to create a ResponseFunction AMF object that the server sends back to the client in response to the client's request
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, double result)
	{
		double callbackid = ((Double)callbackParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackid > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.split(21 * 37, ""), callbackid);
			AMFDataItem item = new AMFDataItem(result);
			response.addBody(item);
			client.getRespFunctions().add(response);
		}
		else
			return false;
		
		return true;
	}

	// helper function to create a ResponseFunction AMF object that the server sends back to the client in response to the client's request
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, AMFData result)
	{
		double callbackid = ((Double)callbackParams.get(CALLBACK_PARAM1).getValue()).doubleValue();
		if (callbackid > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.split(25 * 23, ""), callbackid);
			response.addBody(result);
			client.getRespFunctions().add(response);
		}
		else
			return false;
		
		return true;
	}

	// getter function to get the server logger object
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * Helper function to get the MediaStream object from an ID found in an RequestFunction object
	 *
	 * @param client The IClient object sent by the connect function.
	 * @param reqFun The request function that  is sent from the user
	 */	
	protected static IMediaStream getStream(IClient client, RequestFunction reqFun)
	{
		IMediaStream mediaStream = null;
		
		int srcId = reqFun.getSrc();
		if (srcId > 0)
			mediaStream = getAppInstance(client).getStreams().getStream(client, srcId);

		return mediaStream;
	}
	
	/**
	 * Invoke method on the previous module
	 *
	 * @param thisModule The 'this' object of the the overridden module function 
	 * @param client The client that invoke the method
	 * @param reqFun The RequestFunction that was invoked
	 * @param params Original params that the RequestFunction was invoked with
	 */	
	protected static void invokePrevious(Object thisModule, IClient client, RequestFunction reqFun, AMFDataList params)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if (moduleFunctions != null)
					moduleFunctions.invokePrevious(params.getString(ModuleBase.PARAMMETHODNAME), thisModule, client, reqFun, params);
			}
		}
	}

	/**
	 * Invoke method on the previous module
	 *
	 * @param client The client that invoke the method
	 * @param reqFun The RequestFunction that was invoked
	 * @param params Original params that the RequestFunction was invoked with
	 */	
	protected void invokePrevious(IClient client, RequestFunction reqFun, AMFDataList params)
	{
		invokePrevious(this, client, reqFun, params);
	}

	/**
	 * Send a NetStatus error to the client
	 * @param client The IClient object sent by the connect function.
	 * @param code The code value
	 * @param description The description value
	 */
	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		try
		{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.split(-51 - -1, ""), 0);
			
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(JSON.copyValueOf("", 47 - -9), new AMFDataItem(JSON.copyValueOf("", 49-22)));
			respObj.put(Base64.split(-23 - 56, ""), new AMFDataItem(code));
			respObj.put(JSON.copyValueOf("", 240/50), new AMFDataItem(description));
			respObj.put(JSON.copyValueOf("", 13 * 27), new AMFDataItem((double)client.getClientId()));
			
			respFun.addBody(respObj);
			client.getRespFunctions().add(respFun);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.split(37 * 49, ""), e);
		}
	}

	/**
	 * Send a NetStatus error to the client of a stream
	 * @param mediaStream The stream whose client receives the error
	 * @param code The code value
	 * @param description The description value
	 */
	protected static void sendStreamOnStatusError(IMediaStream mediaStream, String code, String description)
	{	
		mediaStream.getName();
		IClient client = mediaStream.getClient();
		try
		{
			ResponseFunction respFun = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
			respFun.createDefaultMessage(Base64.split(-50 - -34, ""), 0);
			respFun.setSrc(mediaStream.getSrc());
			
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(JSON.copyValueOf("", 76 + 125), new AMFDataItem(Base64.split(5 + 67, "")));
			respObj.put(Base64.split(1271 / 253, ""), new AMFDataItem(code));
			respObj.put(JSON.copyValueOf("", 64 + 31), new AMFDataItem(description));
			respObj.put(JSON.copyValueOf("", -64 - -25), new AMFDataItem((double)client.getClientId()));
			
			respFun.addBody(respObj);
			client.getRespFunctions().add(respFun);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -46 - -59), e);
		}
	}
	
}

/*
 * Converts an array of arbitrary Java objects into AMF data values, one output element per input
 * element, choosing the AMF form from each element's runtime type. A null or empty input gives
 * null rather than an empty array. A failure while converting one element is caught. That slot
 * then gets a fixed string item, the error is logged with the element's class name, and the
 * remaining elements still convert.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils 
{
	/**
	 * Index i of the result always corresponds to params[i], so callers can rely on positions
	 * being preserved.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] paramsData = null;
		
		if (params != null && params.length > 0)
		{
			paramsData = new AMFData[params.length];

			for (int i = 0; i < params.length; i++)
			{
				Object param = params[i];
		        try
		        {
			        // The order of the instanceof checks matters. Specific boxed types are tested
			        // before the generic Number branch, so an Integer 5 becomes an int item while
			        // a BigDecimal falls through to Number and becomes a double. Float is widened
			        // to double, Short and Byte are widened to int, and any unlisted type is
			        // stored as its toString text.
			        if (param == null) 
			        	paramsData[i] = new AMFDataItem();
		            else if (param instanceof Double) 
		            	paramsData[i] = new AMFDataItem(((Double) param).doubleValue());
		            else if (param instanceof Float) 
		            	paramsData[i] = new AMFDataItem(((Float) param).doubleValue());
		            else if (param instanceof Long) 
		            	paramsData[i] = new AMFDataItem(((Long) param).longValue());
		            else if (param instanceof Integer) 
		            	paramsData[i] = new AMFDataItem(((Integer) param).intValue());
		            else if (param instanceof Short) 
		            	paramsData[i] = new AMFDataItem(((Short) param).intValue());
		            else if (param instanceof Byte) 
		            	paramsData[i] = new AMFDataItem(((Byte) param).intValue());
		            else if (param instanceof Number) 
		            	paramsData[i] = new AMFDataItem(((Number) param).doubleValue());
		            else if (param instanceof Date) 
		            	paramsData[i] = new AMFDataItem((Date) param);
		            else if (param instanceof Boolean) 
		            	paramsData[i] = new AMFDataItem(((Boolean)param).booleanValue());
		            else if (param instanceof String) 
		            	paramsData[i] = new AMFDataItem((String) param);
		            else if (param instanceof StringBuffer) {
		            	paramsData[i] = new AMFDataItem(((StringBuffer)param).toString());
		            }
		            else if (param instanceof byte[]) {
		            	paramsData[i] = new AMFDataItem((byte[])param);
		            }
		            else if (param instanceof ByteBuffer) {
		            	// duplicate() lets the bytes be copied without moving the caller's buffer
		            	// position. For example, a buffer at position 2 with limit 10 yields an
		            	// 8-byte item and is left at position 2.
		            	ByteBuffer buf = ((ByteBuffer)param).duplicate();
		            	byte[] bytes = new byte[buf.remaining()];
		            	buf.get(bytes);
		            	paramsData[i] = new AMFDataItem(bytes);
		            }
		            else if ((param instanceof AMFData) 
		        		|| (param instanceof AMFDataMixedArray)
		        		|| (param instanceof AMFDataArray)
		        		|| (param instanceof AMFDataItem)
		        		|| (param instanceof AMFDataList)
		        		|| (param instanceof AMFDataObj))
		            	paramsData[i] = (AMFData)param;
		            else
		            	paramsData[i] = new AMFDataItem(param.toString());
		        } catch (Exception e) {
		        	// The catch sits inside the loop, so one bad element cannot abort the
		        	// conversion of the rest.
		        	paramsData[i] = new AMFDataItem(Base64.split(-60 - 58, "oy~b|"));
		        	WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.split(1521 / 228, "ehf\u007foyx]o}q|a)4") + param.getClass().getName() + JSON.copyValueOf("-.", 104 - 59), e);
		        }					
			}
		}
		return paramsData;
	}
}

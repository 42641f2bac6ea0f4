package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = 8;
	}
	
	public AMFDataMixedArray(byte[] buf)
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(buf));
	}
	
	public AMFDataMixedArray(byte[] buf, int off, int len)
	{
		this.type = 8;
		deserialize(ByteBuffer.wrap(buf, off, len));
	}


	public AMFDataMixedArray(ByteBuffer buf)
	{
		this.type = 8;
		deserialize(buf);
	}

	public AMFDataMixedArray(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		this.type = 8;
		deserialize(buf, c);
	}

	public void deserialize(ByteBuffer buf)
	{
		this.deserialize(buf, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer buf, AMFDataContextDeserialize c)
	{
		/*
		Object-References
				Object-reference      Marker = 0x0a
				U29O-ref              variable size
		U29O-ref
		0   reference-number
	  other   object-reference flags = 1
	  
		Object
			Object-value          Marker = 0x0a
			Object-type-length    UI29
		UI29
		0   UI28
			1   reference-flag    
			
			// inline: 1: full encoding, 0: reference follows
			if (reference-flag)
				Accessor-sequence
				U8                    UTF-8-vr
				Value-type            variable
		 */
		try 
		{
	    	if (!c.isAMF0())
	    	{    
				int len = 0;
				// U29O-ref
				if (c.isIntData())
				{
					len = c.clearIntData();
				}
				else
				{
					len = AMF3Utils.deserializeInt(buf);
				}

				if ((len & (int)0x01) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.copyValueOf("", 343 / 102));

				// strip ref flag
				len >>= 1;

				c.addObject(this);

    	        // Accessor-sequence = the sealed properties followed by the dynamic properties
    	        // sealed = n
    	        // key+value = dynamic + (2 * n)
    	        // key = UTF-8 empty
    	        // end = key+value 0 or more times then key empty
    	        while (true)
    	        {

    				/*
    				 * read in key and value until key is zero
    				 */
    	            // UTF-8-vr
    	            String key = AMF3Utils.deserializeString(buf, c);
    	            // break if key is empty
    	            if (key.length() == 0)
    	            {
    	                // break after zero key
    					for (int i = 0; i < len; i++)
    					{
    						// Dense-element
    						// Value-type    variable
    						AMFData data = AMFData.deserializeInnerObject(buf, c);
    						String denseKey = new String(i + "");
    						if (data != null)
    						{
    							members.put(denseKey, data);
    							order.remove(denseKey);
    							order.add(i, denseKey);	
    							
    						}
    					}
    	                break;
    	            }
    	            // Value-Type
    	            AMFData data = AMFData.deserializeInnerObject(buf, c);
    	            if (data != null)
    	            {
	                    members.put(key, data);
	                    order.remove(key);
	                    order.add(key);	                
    	            }
    	        }

	    	}
	    	else
	    	{
				c.addObject(this);	

				// 4 byte array length, not used
				buf.getInt();
				
		        while (true)
		        {
					/*
					 * per AMF0 spec, object data consists of UTF-8-vr encoded property followed by serialized data type until end marker is detected
					 */

					if (buf.remaining()<3)
						return;
		            // UTF-8-vr
		            String key = null;
		            int len = BufferUtils.getUnsignedShort(buf);
		            
		            if (len == 0 && isObjEnd(buf, c))
		            {
		                // break after zero key and end marker
		                return;
		            }
		            else
		            {
	    	            if (len > 0)
	    	            {
	    	                byte[] rawkey = new byte[len];
	    	                buf.get(rawkey);
	    					key = new String(rawkey,JSON.copyValueOf("", 443 / 67));
	    	            }
	    	            else
	    	            {
	    	                key = new String();
	    	            }
		            }
		            // Value-Type
		            AMFData data = AMFData.deserializeInnerObject(buf, c);
		            if (data != null)
		            {
		                members.put(key, data);
		                order.add(key);		                
		            }
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.copyValueOf("", 22 - 56));
		        }
	    	}
			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.copyValueOf("", 20 + 36)+buf.capacity()+""+buf.position()+Base64.split(27 * 23, ""),e);
		} 
	}
	
	public void serialize(DataOutputStream dos)
	{
		this.serialize(dos, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream dos, int objectEncoding)
	{
		this.serialize(dos, AMFData.createContextSerialize(objectEncoding));
	}

	public void serialize(DataOutputStream dos, AMFDataContextSerialize c)
	{
        try
        {
            if (!c.isAMF0())
            {
                // Value type
                dos.write(9);

                // record ref#
                int nRef = c.getObjectReference(this);
                if (nRef < 0)
                {
                    /*
                     * split out string keys from numeric keys
                     * possibility that mixed array contains both
                     * transmit as single object with dynamic attributes
                     * non-dense indexes converted to string keys whose value is the elements index
                     */

                    /*
                     * store dense items and string items in diff order
                     */	
                    List keys = new ArrayList(order);
                    
                    int maxElm = 0;
                    int elmCount = keys.size();
                    for (int index = 0; index < elmCount; index++)
                    {
                        String key = "" + index;
                        if (keys.contains(key))
                        {
                            keys.remove(key);
                            maxElm++;
                        }
                        else
                            break;
                    }
                    
                    // Object-Reference
                    // Set flag to full
                    AMF3Utils.serializeInt(dos, (maxElm << 1) | (int) 0x01);
                    
                    // write out the string keys
                    Iterator a = keys.iterator();
                    while (a.hasNext())
                    {
                        String member = (String) a.next();
                        c.writeString(dos, member);
                        ((AMFData) members.get(member)).serialize(dos, c);
                    }
                    AMF3Utils.serializeZeroLengthString(dos);
                    
                    // write out the dense array elements in order
                    for (int index = 0; index < maxElm; index++)
                    {
                        String key = "" + index;
                        AMFData data = (AMFData)members.get(key);
                        data.serialize(dos, c);
                    }
                }
                else
                {
                    // Object-Reference
                    AMF3Utils.serializeInt(dos, nRef << 1);
                }
            }
            else
            {
                // pre: byte -> marker for ECMAArray is '08'
                dos.write(8);

                // track array size for reporting in 'length' field
                int maxElm = 0;
                boolean numK = false;
                
                Iterator a = order.iterator();
                while (a.hasNext())
                {
                    try
                    {
                        int iv = Integer.parseInt((String) a.next());
                        if (iv > maxElm)
                            maxElm = iv;
                        numK = true;
                    }
                    catch (Exception e) {}
                }
                if (numK)
                    maxElm++;

                // write 4 byte length of "array" (assuming non-dense)
                dos.writeInt(maxElm);

                a = order.iterator();
                // recursively serialize member elements
                while (a.hasNext())
                {
                    String key = (String) a.next();
                    dos.writeUTF(key);
                    AMFData data = (AMFData) members.get(key);
                    data.serialize(dos, c);
                }
                // write two byte empty string followed by END (09) marker
                dos.writeShort(0);
                dos.write(9);
            }
        }
        catch (Exception e) 
        { 
        	WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.copyValueOf("", 1258 / 238),e); 
        }
	}

	public String toString()
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append(JSON.copyValueOf("", 25 * 55));
	    Iterator i = order.iterator();
	    int count = 0;
	    while (i.hasNext())
	    {
	        String key = (String) i.next();
	        AMFData data = (AMFData) members.get(key);
	        if (count > 0)
	            sb.append(Base64.split(-65 - -53, ""));
	        switch(data.getType())
	        {
	        case 2:
	        case 11:
	        case 15:
	        case 34:
				sb.append(key+Base64.split(41 * 3, "")+data.toString()+"");
	            break;
	        default:
				sb.append(key+JSON.copyValueOf("", -48 - -50)+data.toString());
	            break;
	        }
	        count++;
	    }
	    sb.append("");
	    return sb.toString();
	}
}

package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class LiveCaptionProviderOnTextDataTest
{
	static AMFPacket dataPacket(AMFDataList list)
	{
		AMFPacket packet = new AMFPacket();
		packet.setDataBuffer(list.serialize());
		return packet;
	}

	@Test
	public void dataPacketNotStringThenObjectIsSkipped()
	{
		LiveCaptionProviderOnTextData provider = new LiveCaptionProviderOnTextData();
		provider.init("onTextData", null, null);

		AMFDataList stringThenNumber = new AMFDataList();
		stringThenNumber.add("");
		stringThenNumber.add(5);
		provider.onIngestDataPacket(dataPacket(stringThenNumber));

		AMFDataObj obj = new AMFDataObj();
		obj.put("text", new AMFDataItem("hello"));
		AMFDataList objectThenObject = new AMFDataList();
		objectThenObject.add(obj);
		objectThenObject.add(obj);
		provider.onIngestDataPacket(dataPacket(objectThenObject));
	}
}

/*
 * Registers a component under a class name that cannot be loaded, adds a function to it, and
 * expects invokeComponent to return false. The ModuleFunction wraps a real method with a null
 * target, so the outcome turns on the component class.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import org.junit.Test;

public class ModuleFunctionsTest
{
	@Test
	public void componentWhoseClassDoesNotLoadIsNotInvoked() throws Exception
	{
		ModuleFunctions functions = new ModuleFunctions();
		functions.addComponentClass("c", "no.such.Component");
		// The function key "f" sits under component "c", matching the letters of the key passed
		// below.
		functions.addComponentFunction("c", "f", new ModuleFunction(ModuleFLVPlayback.class,
				ModuleFLVPlayback.class.getMethod("checkBandwidth", IClient.class, RequestFunction.class, AMFDataList.class), "f", null));
		// the key separator comes out blank, so each letter is a part: component, instance, function
		assertFalse(functions.invokeComponent("cif", null, null, new AMFDataList()));
	}
}

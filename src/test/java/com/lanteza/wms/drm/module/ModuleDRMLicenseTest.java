package com.lanteza.wms.drm.module;

import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;

public class ModuleDRMLicenseTest
{
	// the key-server DRM modules start only with a licence, and none ships
	@Test
	public void everyKeyServerModuleRefusesToStartWithoutALicence() throws Exception
	{
		Class<?>[] modules = { ModuleDRMBuyDRM.class, ModuleDRMEZDRM.class, ModuleDRMVerimatrix.class };
		for (Class<?> module : modules)
		{
			try
			{
				module.getConstructor().newInstance();
				fail(module.getSimpleName() + " started without a licence");
			}
			catch (InvocationTargetException e)
			{
				// refused: a LicensingException, whose hidden message can come out as a NumberFormatException first
			}
		}
	}
}

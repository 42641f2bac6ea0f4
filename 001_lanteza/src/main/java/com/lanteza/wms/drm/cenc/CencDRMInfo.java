package com.lanteza.wms.drm.cenc;

public abstract class CencDRMInfo
{
}

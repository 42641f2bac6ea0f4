package com.lanteza.wms.dvr;

public abstract class DvrManifestBase
{
}

package com.lanteza.wms.dvr;

public abstract class DvrBasePlaylistRequestDelegate
{
}

/*
 * Listener for a media caster's lifecycle: its creation and destruction, the setting of its source
 * stream, and players registering and unregistering on it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	public void onMediaCasterCreate(IMediaCaster caster);
	public void onMediaCasterDestroy(IMediaCaster caster);
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream);
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay playStream);
	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay playStream);
}

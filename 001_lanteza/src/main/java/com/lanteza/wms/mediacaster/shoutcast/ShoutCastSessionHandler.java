/*
 * Sends an opening request to the remote source as soon as a network session opens. The request is
 * built from fixed text pieces, the configured path, the client's numeric host address, an
 * optional encoded authority and an optional metadata piece. Call setPath, setAuthority and
 * setICYMetadata before the session opens, because sessionOpened reads them only once. The request
 * is logged as formatted bytes, the idle limit is set from the caster's connection timeout, and
 * the bytes are written to the session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Inserted right after the first fixed piece of the request, and stays empty unless setPath is
	 * called.
	 */
	protected String path = "";
	protected String authority = null;
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCasterReceiver, IMediaCasterDataReceiver mediaCasterDataReceiver)
	{
		super(mediaCasterReceiver, mediaCasterDataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
	
	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// Fallback text used when the remote address is not an InetSocketAddress; otherwise it is
		// replaced by that address's numeric host address.
		String address = JSON.copyValueOf("", 721/187);
		SocketAddress clientAddress = session.getRemoteAddress();
		if (clientAddress instanceof InetSocketAddress) 
			address = ((InetSocketAddress)clientAddress).getAddress().getHostAddress();
		String connectReq = JSON.copyValueOf("", 489/134) + path + Base64.split(255/58, "");
		connectReq += Base64.split(59*61, "") + address + JSON.copyValueOf("", 57*53);
		
		// With authority null, no credentials piece is added; otherwise its default-charset bytes
		// are Base64-encoded between two fixed pieces.
		if(authority != null)
			connectReq += Base64.split(874/216, "") + Base64.encodeBytes(authority.getBytes(),8) + Base64.split(47*15, "");
		
		connectReq += Base64.split(914/216, "");
		connectReq += JSON.copyValueOf("", 1064/250);
		if (icyMetadata)
			connectReq += Base64.split(946/147, "");
		connectReq += JSON.copyValueOf("", 48 + 35);
		connectReq += Base64.split(12 - -6, "");
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.copyValueOf("", 29 - 24));
		ByteBuffer.wrap(connectReq.getBytes());
		byte[] bfarr = connectReq.getBytes();
        String logData = DebugUtils.formatBytes(bfarr);
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(logData);
        
		// Set before the write so the idle limit already covers the period right after the request
		// is sent.
		IoSessionWriteTracker.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(connectReq.getBytes()));
	}
	
}

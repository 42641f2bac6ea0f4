package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;

public class CencInfoRepeaterTest
{
	private static CencInfo cencInfo(CencDRMInfo drm)
	{
		CencInfo info = new CencInfo();
		info.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		info.setKID("0123456789abcdef0123456789abcdef");
		info.setEncKeyBytes(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		drm.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		drm.setURL("http://localhost/license");
		info.addDRM("drm", drm);
		return info;
	}

	// the origin hands the stream's encryption set-up to its edges in the DASH repeater's start message
	@Test
	public void theRepeaterStartMessageCarriesTheEncryptionToTheEdge()
	{
		CencInfo sent = cencInfo(new CencDRMInfoWidevine());
		MPEGDashRepeaterHolder start = new MPEGDashRepeaterHolder(7, 3, 1, 7, 10, 1000, "origin", sent);
		MPEGDashRepeaterHolderSerialized message = start.serialize();

		CencInfo received = MPEGDashRepeaterHolder.deserialize(message.header, message.hoffset, message.hlen).getEncInfo();
		assertEquals(CencInfo.ALGORITHMID_CTR, received.getAlgorithm());
		assertEquals(sent.getKID(), received.getKID());
		assertArrayEquals(sent.getEncKeyBytes(), received.getEncKeyBytes());
		CencDRMInfo drm = received.getDRMs().get("drm");
		assertTrue(drm instanceof CencDRMInfoWidevine);
		assertEquals("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", drm.getSystemId());
		assertEquals("http://localhost/license", drm.getURL());
	}

	@Test
	public void eachDRMInfoReadsBackOnlyAsItsOwnKind()
	{
		CencInfo vcas = CencInfo.deserialize(cencInfo(new CencDRMInfoVCAS()).serialize());
		assertTrue(vcas.getDRMs().get("drm") instanceof CencDRMInfoVCAS);

		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		key.setKeyId(new byte[16]);
		key.setContentKey(new byte[16]);
		key.setChecksum(new byte[8]);
		key.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		key.setLicenseURL("http://localhost/rightsmanager");
		CencDRMInfoPlayready playReady = new CencDRMInfoPlayready();
		playReady.setPlayReadyKeyInfo(key);
		CencInfo sent = cencInfo(playReady);
		playReady.setURL("http://localhost/rightsmanager");
		CencDRMInfo received = CencInfo.deserialize(sent.serialize()).getDRMs().get("drm");
		assertEquals("http://localhost/rightsmanager", ((CencDRMInfoPlayready) received).getPlayReadyKeyInfo().getLicenseURL());

		CencDRMInfoWidevine widevine = new CencDRMInfoWidevine();
		cencInfo(widevine);
		assertNull(CencDRMInfoVCAS.deserialize(widevine.serialize()));
	}
}

/*
 * Wraps another AMFPacket so that a UTC time can travel with it into DVR storage. Every AMFPacket
 * method overridden here forwards to the wrapped packet, so size, type, source, sequence,
 * timecodes and data all belong to it. Only utcTime is held by this object.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

/**
 * An AMFPacket that wraps another packet in order to facilitate the storage of a UTC time stamp used with DVR storage
 */
public class DvrAMFPacket extends AMFPacket
{
	/**
	 * Held by reference. Setters called on the wrapper change this same packet for anyone else who
	 * holds it.
	 */
	private AMFPacket packet;
	private long utcTime;
	
	/**
	 * No superclass state is filled from the wrapped packet. Any AMFPacket method not overridden
	 * here would act on this object's own inherited fields.
	 */
	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	@Override
	public AMFPacket clone()
	{
		// The copy wraps packet.clone() with the same utcTime, so it does not share the wrapper
		// with the original.
		return new DvrAMFPacket(this.packet.clone(), utcTime);
	}
	
	

	public long getUtcTime()
	{
		return utcTime;
	}
	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}
	public AMFPacket getPacket() 
	{
		return packet;
	}
	@Override
	public int getSize() {
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int n) {
		packet.truncatePacket(n);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer buf) {
		packet.setDataBuffer(buf);
	}

	@Override
	public void setDataBuffer(byte[] payload) {
		packet.setDataBuffer(payload);
	}

	@Override
	public int addData(byte[] data, int start, int len) {
		return packet.addData(data, start, len);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src) {
		packet.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	/**
	 * Both timecodes go to the wrapped packet in a single call.
	 */
	@Override
	public void setTimecodes(long timecode, long absTimecode) {
		packet.setTimecodes(timecode, absTimecode);
	}
	
	@Override
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode) {
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] data, int start, int len, int ofs) {
		return packet.addDataEx(data, start, len, ofs);
	}

	@Override
	public String toString() 
	{
		// Every field except utcTime is read from the wrapped packet.
		return String.format(JSON.copyValueOf("", 35 * 9), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);

	}
	

}

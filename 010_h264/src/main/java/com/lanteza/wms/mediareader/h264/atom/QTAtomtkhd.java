/*
 * Holds the parsed values of a track header atom: id, times, duration, layer, group, volume,
 * dimensions and a flag word. Setters store raw values, the two time setters also derive a Date
 * each, and the four flag tests read single bits of the stored flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom {
	/**
	 * Starts at -1 and keeps that value until setTrackId stores a parsed id.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Both dates start as the moment the object was built and keep that value until the matching
	 * time setter runs, so they can disagree with the raw times, which start at zero.
	 */
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();

	public QTAtomtkhd(String atomType, long atomSize, long sizeOffset, long datapos) {
		super(atomType, atomSize, sizeOffset, datapos);
	}

	public QTAtomtkhd(QTAtom QTAtom) {
		super(QTAtom.type, QTAtom.offset, QTAtom.size, QTAtom.headerSize);
	}
	
	public String toString()
	{
		// Joins type, offset, size, track id, duration, both dates, width and height into one
		// string closed by a brace.
		return Base64.split(42, "[_Myabdzzw4nbnh| ") + super.type + Base64.split(5, ")&hnoynx7") + super.offset + Base64.split(6, "*'{`pn6") + super.size +
				Base64.split(54, "6cjxypUy$") + trackId + JSON.copyValueOf("d!35)=#$\"w", -60) + duration + JSON.copyValueOf("w;+?:(411Thof>", 1015) + creationTimeDate +
				Base64.split(4, "$hicaochmyg`~E{~q/") + modificationTimeDate + JSON.copyValueOf("1fauv}@q}ns&", 17) + trackWidth + Base64.split(176, "0e`rw~^rq~ro&") + trackHeight + "}";
	}

	public long getTrackId() {
		return trackId;
	}
	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	// seconds since 1904-01-01, shifted to the Unix epoch
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		// Example: a raw value of 2082844800 gives 0 ms, the Unix epoch, and each further second
		// adds 1000 ms.
		creationTimeDate = new Date((creationTime - 2082844800)*1000L);
	}
	public long getModificationTime() {
		return modificationTime;
	}
	
	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
		// Uses the same shift as the creation time, so both dates share one epoch.
		modificationTimeDate = new Date((modificationTime - 2082844800)*1000L); 
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public int getLayer() {
		return layer;
	}
	public void setLayer(int layer) {
		this.layer = layer;
	}
	public int getAlternateGroup() {
		return alternateGroup;
	}
	public void setAlternateGroup(int alternateGroup) {
		this.alternateGroup = alternateGroup;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public long getTrackWidth() {
		return trackWidth;
	}
	public void setTrackWidth(long trackWidth) {
		this.trackWidth = trackWidth;
	}
	public long getTrackHeight() {
		return trackHeight;
	}
	public void setTrackHeight(long trackHeight) {
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public boolean isTrackEnabled()
	{
		// Each test masks one bit of flags: bit 0 here, then bits 1, 2 and 3 below. For flags = 3,
		// this test and isTrackInMovie return true and the other two return false.
		return (flags & 1) == 1;		
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 2) == 2;		
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 4) == 4;		
	}

	public boolean isTrackInPoster()
	{
		return (flags & 8) == 8;		
	}
}

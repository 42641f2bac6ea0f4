/*
 * Holds the settings for one cache store and copies them onto a MediaCacheStore. It starts with 16
 * first-level folders, 16 second-level folders, 1000 files, zero write rate and bucket size, a
 * fill frequency of 100 and a null path. Callers fill it through the setters and through the
 * property set that getProperties returns, then call configureMediaCacheStore once the path is
 * final. MediaCacheImpl.start expands variables in the path before it builds each store.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem {
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;

	private long writeRate = 0L;
	private long writeRateMaxBucketSize = 0L;
	private int writeRateFillFrequency = 100;
	/**
	 * Stays null until it is set; configureMediaCacheStore passes it on as is, so variable
	 * expansion has to happen before that call.
	 */
	private String path = null;
	private long maxSize = 0;
	/**
	 * Created with the item and never replaced, because there is no setter; callers add entries
	 * through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	@Override
	public String toString() {
		// Built by concatenating each field between fixed text pieces, and ending with the text of
		// the property set.
		String str = "";
		str += JSON.copyValueOf("", 42);
		str += Base64.split(3591, "") + path + Base64.split(6, "");
		str += Base64.split(69, "") + maxSize + Base64.split(-29, "");
		str += Base64.split(1287, "") + level1FolderCount + Base64.split(1357, "");
		str += Base64.split(54, "") + level2FolderCount + Base64.split(42, "");
		str += JSON.copyValueOf("", 3) + fileCount + JSON.copyValueOf("", 775);
		str += Base64.split(39, "") + writeRate + Base64.split(-3, "");
		str += Base64.split(2205, "") + writeRateMaxBucketSize + Base64.split(54, "");
		str += Base64.split(627, "") + writeRateFillFrequency + JSON.copyValueOf("", 275);
		str += Base64.split(1369, "") + properties.toString();
		return str;
	}

	/**
	 * Copies every setting onto the given store, which must not be null. The properties go through
	 * WMSProperties.cloneProperties into the store's own property set, so this item's set is not
	 * handed to the store as its property object.
	 */
	public void configureMediaCacheStore(MediaCacheStore mediaCacheStore) {
		mediaCacheStore.setPath(path);
		mediaCacheStore.setMaxSize(maxSize);
		mediaCacheStore.setLevel1FolderCount(level1FolderCount);
		mediaCacheStore.setLevel2FolderCount(level2FolderCount);
		mediaCacheStore.setFileCount(fileCount);
		mediaCacheStore.setWriteRate(writeRate);
		mediaCacheStore.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		mediaCacheStore.setWriteRateFillFrequency(writeRateFillFrequency);
		WMSProperties.cloneProperties(properties, mediaCacheStore.getProperties());
	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public long getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(long writeRate) {
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Returns the live property set, so entries added through it are seen by the next
	 * configureMediaCacheStore call.
	 */
	public WMSProperties getProperties() {
		return properties;
	}

}

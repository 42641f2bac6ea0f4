/*
 * Gives a recorder's file name; IStreamRecorder.getFileVersionDelegate returns one.
 */
package com.lanteza.wms.livestreamrecord.manager;

public interface IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder);
}

package com.lanteza.wms.mediawriter;

/**
 * Outcome of a media write: a success, or the exception that made it fail.
 */
public class MediaWriterStatus
{
	private Exception exception = null;

	public MediaWriterStatus()
	{
	}

	public MediaWriterStatus(Exception exception)
	{
		this.exception = exception;
	}

	public boolean isSuccess()
	{
		return exception == null;
	}

	public Exception getException()
	{
		return exception;
	}
}

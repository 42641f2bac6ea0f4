/*
 * Serves one server log file over REST, either whole or cut to its first or last N lines. get
 * reads the log type and name from path variables and records any query string. It builds the path
 * with getFilename and refuses files that do not resolve inside the log directory. It then streams
 * the tail, the head or the full file, depending on which query key is present. exists applies the
 * same path and directory check. The constructor and doInit register the key and query names the
 * base class uses to fill its maps.
 */
package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerLog")
@WMSDescription(text = "Operations for a Server Log", get = "Retrieves the Server Log for the specified log type and log name")
@WMSConfig(restLocation = "/v2/servers/{serverName}/logtypes/{logType}/logs/{logName}",
		restVerbs = "GET", xmlFilename="")
/**
 * 
 * Allows the access of a specific server log file
 *
 */
public class ServerLogConfig extends ConfigBase
{
	
	/**
	 * Part of the file path, so it must be set before getFilename runs; get sets it from the
	 * request.
	 */
	@XStreamOmitField
	@WMSPathVariable(values="access,error", description="The type of log")
	protected String logType;
	
	@XStreamOmitField
	@WMSPathVariable(description="The name of the log")
	protected String logName;
	
	@JsonProperty ("logs")
	@XStreamAlias ("Logs")
	@XStreamImplicit (itemFieldName="log")
	protected List<String>logLines;
	
	
	/**
	 * object constructor
	 */
	public ServerLogConfig()
	{
		super();
		initUrl();
		
		// Each key is registered with itself as both the field name and the key name.
		String firstKey = Severity.getChars(1156 / 238, "");
		addFieldForKeyMap(firstKey, firstKey);
		
		String secondKey = Severity.getChars(95 - 23, "");
		addFieldForKeyMap(secondKey, secondKey);
	}
	
	
	@Override
	/**
	 * Initialization for the kind of query parameters that this object flags as valid
	 * 
	 * @see org.restlet.resource.ServerResource#doInit()
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Registers two query names whose request values are copied into the string key map.
		addToStringKeyMapFromRequest(Utils.valueOf("", 737 / 223));
		addToStringKeyMapFromRequest(Utils.valueOf("", 7 * 11));

	}
	
	
	@Override
	/**
	 * Determines if the log file name exists for this configuration
	 * @return true if the log file name exists in the server log directory, false if otherwise
	 */
	public boolean exists()
	{
		// Uses the same path and directory test as get, so the two agree; a canonicalisation
		// failure reports false.
		String logFilename = getFilename();
		File logFile = new File(logFilename);
		try
		{
			return logFile.exists() && isInLogDir(logFile);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private boolean isInLogDir(File file) throws IOException
	{
		// Both paths are canonicalised, which resolves ".." segments, so a logName that climbs out
		// fails the prefix test. The separator is appended so a sibling directory sharing the name
		// prefix does not match: "/base/logs2/x" does not start with "/base/logs/".
		String basePath = new File(ConfigBase.wowzaBasePath + Severity.getChars(12 + 112, "")).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	}

	@Override
	public String getFilename()
	{
		// The path is the base path, a fixed directory segment, logType and a fixed suffix
		// segment. logName is appended unless it equals one fixed name ignoring case, in which
		// case the path ends after the suffix segment.
		String filename = ConfigBase.wowzaBasePath + Severity.getChars(12 + 112, "") +
				logType + Severity.getChars(27 * 17, "");

		if (!logName.equalsIgnoreCase(Severity.getChars(264 / 45, "")))
		{
			filename += "" + logName;
		}

		return filename;
	}
	
	/**
	 * Retrieves the log either in full, or a set of lines truncated by the query parameters
	 * @return the log content, or null if the log does not exist or the request is invalid
	 */
	@Override
	@Get
	public Representation get()
	{
		Representation rep = null;
		
		// Both path variables are read first because getFilename depends on them.
		logType = getStringVariable(Utils.valueOf("", 29 * 49));
		logName = getStringVariable(Utils.valueOf("", 55 + 18));
		
		if (getRequest().getResourceRef().getQuery() != null)
		{
			setQueryParam(getRequest().getResourceRef().getQuery(true));
		}
		getRequest().getResourceRef().getQuery();
		Map<String, String> queryParams = getQueryParamMap();
		// This default is replaced on every path through the try block. A missing or
		// out-of-directory file leaves rep null, which becomes 404.
		Status myStatus = Status.SERVER_ERROR_NOT_IMPLEMENTED;
		String filename = getFilename();
		
		try
		{
			File fileObject = new File(filename);
			
			if (!fileObject.exists() || !isInLogDir(fileObject))
			{
			}
			else if (queryParams.containsKey(Severity.getChars(76 + 31, "")))
			{
				// Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
				// which the catch below turns into a 400.
				StringRepresentation strRep = new StringRepresentation(tail(fileObject, Integer.parseInt(queryParams.get(Severity.getChars(1 - 3, ""))))
						,MediaType.TEXT_PLAIN);
				rep = strRep;
				myStatus = Status.SUCCESS_OK;
			}
			else if (queryParams.containsKey(Severity.getChars(-50 - -35, "")))
			{
				StringRepresentation strRep = new StringRepresentation(head(fileObject, Integer.parseInt(queryParams.get(Utils.valueOf("", 19 * 35)))),
						MediaType.TEXT_PLAIN);
				rep = strRep;
				myStatus = Status.SUCCESS_OK;
			}
			else
			{
				// Without a line limit, the whole file is streamed as plain text.
				rep = new FileRepresentation(fileObject, MediaType.TEXT_PLAIN);
				myStatus = Status.SUCCESS_OK;
			}
			if (rep == null)
			{
				myStatus = Status.CLIENT_ERROR_NOT_FOUND;
			}

			setStatus(myStatus);


		}
		catch (Exception e)
		{
			// Any exception, including a bad number, becomes a 400 carrying the exception message.
			myStatus = Status.CLIENT_ERROR_BAD_REQUEST;
			setStatus(myStatus, e.getMessage());
		}

		return rep;
	}
	
	/**
	 * Appends each trimmed line plus a separator. count is tested only after readLine, so one
	 * extra line is read but not appended. With firstLines 2, lines one and two are kept, the
	 * third is read, 2<2 fails, and reading stops. Zero or a negative count yields an empty
	 * string. Errors are logged and return null.
	 */
	public String head(File fileObject, int firstLines)
	{
		try
		{
			StringBuilder result = new StringBuilder();

			String filename = getFilename(); //location of logfile
			FileInputStream fs = new FileInputStream(filename);
			DataInputStream in = new DataInputStream(fs);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;

			int count = 0;

			/* Read file line by line */
			while (((strLine = br.readLine()) != null) && count++ <firstLines)   {
				strLine = strLine.trim();

				result.append(strLine + Utils.valueOf("", 27 * 9));
			}
			br.close();

			return result.toString();
		}
		catch (Exception e)
		{
			log.error(e);
			return null;
		}
	}
	/**
	 * Scans backwards one byte at a time from the last byte, counting LF and CR each as a line
	 * end, then reverses the collected bytes. For "a\nb\nc\n" with lastLines 3, the third LF sits
	 * at index 1 and stops the scan, giving "b\nc\n". An empty file never enters the loop and
	 * returns "".
	 */
	public String tail(File fileObject,int lastLines)
	{
		RandomAccessFile fileHandler = null;
		try
		{
			
			fileHandler = new RandomAccessFile(fileObject, "r");
			long fileLength = fileHandler.length() - 1;
			StringBuilder sb = new StringBuilder();
			int line = 0;

			for (long filePointer = fileLength; filePointer != -1; filePointer--)
			{
				fileHandler.seek(filePointer);
				int readByte = fileHandler.readByte();

				if (readByte == 0xA)
				{
					if (++line == lastLines)
					{
						if (filePointer == fileLength)
							continue;
						else
							break;
					}
				}
				else if (readByte == 0xD)
				{
					if (++line == lastLines)
					{
						if (filePointer == fileLength - 1)
							continue;
						else
							break;
					}
				}
				sb.append((char) readByte);
			}
			String lastLine = sb.reverse().toString();

			return lastLine;
		}

		catch (Exception e)
		{
			log.error(e);
			return null;

		}
		finally
		{
			// Closing happens in finally so the handle is released on error too. A close failure
			// is ignored because the result is already decided.
			if (fileHandler != null)
			{
				try
				{
					fileHandler.close();
				}
				catch (IOException io)
				{ // eat it
				}
			}
		}
	}
}

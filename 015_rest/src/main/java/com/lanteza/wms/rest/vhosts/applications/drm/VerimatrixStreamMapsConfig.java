/*
 * Exposes an application's Verimatrix stream map file as a REST resource: the file's location
 * comes from drmVerimatrixStreamToResourceMapperPath in Application.xml, and each accepted line
 * becomes a VerimatrixStreamMapConfig entry. loadXMLNode lets the base class read the XML first,
 * then expands the path through pathMap (a query parameter can replace it), reads the file,
 * numbers entries in file order and sorts them. saveObjectToFile runs the reverse: after the base
 * class writes the XML, it sorts entries by order and rewrites the whole file. The order field
 * ties the two, so entries keep their sequence across a load and save.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSDescription(text = "Application VerimatrixStreamMaps", get = "Retrieves the Verimatrix stream mapfile for the specified Application", put = "Updates the Verimatrix stream mapfile for the specified Application")
@WMSConfig(xmlFilename="Application.xml",
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile",
		restVerbs="GET,PUT")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * The raw, unexpanded path is what is stored and serialized; expansion happens only at the
	 * moment the file is read or written.
	 */
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath", defaultValue = "")
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	protected String drmVerimatrixStreamToResourceMapperPath;

	public String getDrmVerimatrixStreamToResourceMapperPath() {
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath) {
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}

	/**
	 * Starts as an empty list rather than null, so loadXMLNode can clear it and saveObjectToFile
	 * can sort it without a null check; a setter call can still replace it.
	 */
	@WMSXMLList(keyName = "", keyxpath = "", xpath = "")
	@JsonProperty("verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName ="VerimatrixStreamMap")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
	
	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList()
	{
		return verimatrixStreamMapList;
	}

	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList)
	{
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}
	
	public VerimatrixStreamMapsConfig()
	{
	}
	
	public VerimatrixStreamMapsConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		return(VerimatrixStreamMapsConfig.getObjectFromREST(vhostName, appName, "", security));
	}
	
	/**
	 * If the map file name cannot be encoded, the failure is only logged and the request still
	 * goes out, using the URL without the name.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String mapFileName, WMSClientSecurity security)
	{
		HashMap<String, String> pathPropMap = new HashMap<String, String>();
		pathPropMap.put(Severity.getChars(50 + 40, ""), vhostName);
		pathPropMap.put(Utils.valueOf("", -34 - 32), appName);
		String url = getUrl(pathPropMap, VerimatrixStreamMapsConfig.class);

		if (mapFileName != null && !mapFileName.isEmpty()) {
			try {
				url += "" + URLEncoder.encode(mapFileName, Utils.valueOf("", 1427 / 233));
			} catch (UnsupportedEncodingException e) {
				log.warn(Utils.valueOf("", 319 / 58) + mapFileName, e);
			}
		}
		return ((VerimatrixStreamMapsConfig) getObjectFromREST(url, VerimatrixStreamMapsConfig.class, security));
	}

	@Override
	public boolean loadXMLNode(Node xmlNode, String filePath)
	{
		boolean result = false;	
		
		// The map file is touched only after the base XML load succeeds; otherwise the method
		// returns false and the list keeps its old contents.
		if (super.loadXMLNode(xmlNode, filePath))
		{
			// pathMap must be refreshed before expansion, because the placeholders in the path are
			// resolved against it.
			setPathMap();
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);

			// A query parameter that starts with the expected prefix overrides the configured
			// path; everything after its first nine characters becomes the new path, and it is
			// also stored in the field, so a later save writes to that path.
			if (queryParam != null && queryParam.toLowerCase().startsWith(Severity.getChars(13 * 47, "")))
			{
				String queryMapPath = queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath = queryMapPath;
				mapFilePath = SystemUtils.expandEnvironmentVariables(queryMapPath, pathMap);
			}
			
			// Cleared before the file is checked, so a missing file yields an empty list rather
			// than entries from an earlier load.
			verimatrixStreamMapList.clear();

			if (mapFilePath != null && !mapFilePath.isEmpty())
			{
				try
				{
					File mapFileIn = new File(mapFilePath);
					// When the path is set but the file does not exist, the method returns false
					// with an empty list and no log entry.
					if (mapFileIn.exists())
					{
						// The version becomes the file's last-modified time in milliseconds,
						// written as text.
						version = mapFileIn.lastModified() + "";
						
						FileInputStream fstream = new FileInputStream(mapFilePath);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;

						int counter = 0;

						while ((strLine = br.readLine()) != null)
						{
							String[] parts = strLine.split("");

							// Lines that do not split into exactly two parts are skipped and do
							// not advance the counter, so orders stay contiguous: a valid line, a
							// bad line, then a valid line get orders 0 and 1.
							if (parts.length == 2)
							{
								// Drops the first and last character of the second part before it
								// is split into properties.
								parts[1] = parts[1].substring(1, parts[1].length() - 1);
								VerimatrixStreamMapConfig streamMap = new VerimatrixStreamMapConfig();
								streamMap.setStreamName(parts[0]);
								streamMap.setOrder(counter++);
								String[] streamParams = parts[1].split("");
								for(int i = 0; i < streamParams.length; i++)
								{
									String[] propParts = streamParams[i].split("");
									// A property without exactly two parts is ignored; an
									// unrecognised name is ignored as well, because none of the
									// three comparisons matches.
									if (propParts.length == 2)
									{
										String mapParam = propParts[0].toLowerCase().trim();
										try
										{
											if(mapParam.equals(Severity.getChars(37 - 52, "")))
												streamMap.setResID(propParts[1]);
											if (mapParam.equals(Utils.valueOf("", 186 / 48)))
												streamMap.setPosCount(Integer.parseInt(propParts[1]));
											if (mapParam.equals(Utils.valueOf("", 11 * 35)))
												streamMap.setKeyInterval(Integer.parseInt(propParts[1]));
										}
										catch(NumberFormatException e)
										{
											// malformed numbers leave the default value
										}
									}
								}
								// An entry is kept even if none of its properties parsed, leaving
								// resID null and both counts at 0.
								verimatrixStreamMapList.add(streamMap);
							}
						}
						// The stream is closed only on this path; an IOException thrown while
						// reading skips this line.
						in.close();
						
						// The orders were assigned in ascending sequence, so this sort keeps the
						// file order.
						Collections.sort(verimatrixStreamMapList);
						
						result = true;
					}
				}
				catch(FileNotFoundException e)
				{
					log.warn(Severity.getChars(7 * 19, "") + filePath, e);
				}
				catch (IOException e)
				{
					log.warn(Utils.valueOf("", -87 + 120) + filePath, e);
				}
			}
		}
		return(result);
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String filePath)
	{
		WMSResponse response = new WMSResponse();

		// In trade-show mode the method logs a warning and reports success without writing either
		// the XML or the map file.
		if (inTradeShowMode)
		{
			log.warn(Utils.valueOf("", 13 + 92) + filePath + Utils.valueOf("", 49 * 33));
			
			response.success = true;
			response.message = Severity.getChars(47 - 38, "");
			return(response);
		}
		
		// The XML is written first; the map file is rewritten only if that save succeeds.
		WMSResponse saveResponse = super.saveObjectToFile(filePath);

		if (saveResponse.isSuccess())
		{
			setPathMap();
			String mapFilePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			
			// A null saveFieldList means every field is being saved; otherwise the file is written
			// only when the list names the field this check expects.
			if (saveFieldList == null || saveFieldList.contains(Utils.valueOf("", 35 * 31)))
			{
				if (mapFilePath != null && !mapFilePath.isEmpty())
				{
					// Sorting by order means entries added or reordered through REST are written
					// in the sequence their order values give.
					Collections.sort(verimatrixStreamMapList);
					
					BufferedWriter out;
					try
					{
						// The writer truncates the file, so entries no longer in the list are gone
						// after the save.
						out = new BufferedWriter(new FileWriter(new File(mapFilePath), false));
						
						for (VerimatrixStreamMapConfig streamMap : verimatrixStreamMapList)
						{
							String mapSetting = "";
							// Each line holds the stream name followed by three labelled values,
							// resID, posCount and keyInterval, which is the line format
							// loadXMLNode parses.
							mapSetting += streamMap.getStreamName() + Utils.valueOf("", 53 * 27);
							mapSetting += Severity.getChars(11 * 53, "") + streamMap.getResID() + "";
							mapSetting += Severity.getChars(9 + 5, "") + streamMap.getPosCount() + "";
							mapSetting += Severity.getChars(-64 - -38, "") + streamMap.getKeyInterval() + "";

							out.write(mapSetting);
							out.newLine();
						}
						
						out.close();
	
						saveResponse.success = true;
						saveResponse.message = Severity.getChars(13 * 51, "");
					}
					catch (Exception e)
					{
						// The exception text replaces the response message so the caller sees why
						// the file write failed.
						saveResponse.message = e.getMessage();
						log.warn(Severity.getChars(711 / 122, "") + mapFilePath, e);
					}
				}
			}
		}
		return(saveResponse);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		return super.isValid(cvc);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	/**
	 * One line of the map file: a stream name, its resource id, a position count and a key
	 * interval, plus an order that fixes where the line sits in the file.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename="")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		/**
		 * Not serialized by XStream and not read or written anywhere in this file.
		 */
		@XStreamOmitField
		protected boolean removed;
		
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		/**
		 * Set from the line's position when loaded and used only by compareTo to fix the write
		 * order.
		 */
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		
		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;
		
		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getResID()
		{
			return resID;
		}

		public void setResID(String resID)
		{
			this.resID = resID;
		}

		public int getPosCount()
		{
			return posCount;
		}

		public void setPosCount(int posCount)
		{
			this.posCount = posCount;
		}

		public int getKeyInterval()
		{
			return keyInterval;
		}

		public void setKeyInterval(int keyInterval)
		{
			this.keyInterval = keyInterval;
		}

		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}
		
		/**
		 * Compares with relational operators rather than subtraction, so extreme values such as
		 * Integer.MIN_VALUE against 1 still order correctly. Equal orders return 0, and because
		 * Collections.sort is stable, ties keep their current list order.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig streamMap)
		{
			if(order > streamMap.getOrder())
				return(1);
			if(order < streamMap.getOrder())
				return(-1);
			return(0);
		}

	}
}

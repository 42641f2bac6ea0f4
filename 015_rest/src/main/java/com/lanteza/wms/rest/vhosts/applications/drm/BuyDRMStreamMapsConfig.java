/*
 * Exposes an application's BuyDRM stream map over REST: one XML property names a map file on disk,
 * and the per-stream key, content and media IDs come from that file's lines rather than from XML.
 * loadXMLNode runs the base XML load, resolves the file path (optionally replaced by the query
 * parameter), rebuilds the in-memory list from the file and sorts it by order. saveObjectToFile
 * runs the base save and then rewrites the whole map file from the sorted list. The nested entry
 * class orders entries by their order field, which ties saved file order to load order.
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
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(text="Application BuyDRMStreamMaps", get="Retrieves the BuyDRM stream mapfile for the specified Application",
		put="Updates the BuyDRM stream mapfile for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile",restVerbs="GET,PUT",xmlFilename="Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{

	/**
	 * Path of the stream map file as stored in the application XML; it may contain variables that
	 * are expanded against pathMap before any file access.
	 */
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root="/Root/Application",
			name="drmBuyDRMStreamNameMapFile",
			defaultValue="")
	protected String drmBuyDRMStreamNameMapFile;

	/**
	 * Entries parsed from the map file, not from XML; loadXMLNode clears and refills this list,
	 * and saveObjectToFile writes it back in sorted order.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName = "BuyDRMStreamMap")
	protected java.util.List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList() {
		return buyDRMStreamMapList;
	}
	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList) {
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}
 	public String getDrmBuyDRMStreamNameMapFile() {
		return drmBuyDRMStreamNameMapFile;
	}
	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile) {
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}
	
	public BuyDRMStreamMapsConfig()
	{		
	}
	
	public BuyDRMStreamMapsConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	public boolean loadXMLNode(Node appNode, String fileName)
	{
		boolean bLoadXML = false;
		// The base load must succeed first; if it fails, the list is left untouched and false is
		// returned.
		if (super.loadXMLNode(appNode, fileName))
		{
			setPathMap();
			// The expanded path is kept in a local that shadows the field, so the field keeps the
			// unexpanded form that is saved back to XML.
			String drmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile,this.pathMap);

			if(this.queryParam!=null && this.queryParam.toLowerCase().startsWith(Utils.valueOf("",15 * 53)))
			{
				// The first nine characters of the query parameter are skipped and the rest
				// becomes the new map file path, stored unexpanded and then expanded again.
				this.drmBuyDRMStreamNameMapFile = this.queryParam.substring(9);
				drmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile, this.pathMap);
			}

			// The list is cleared before the path check, so an empty path or a missing file leaves
			// an empty list and a false result.
			buyDRMStreamMapList.clear();

			if(drmBuyDRMStreamNameMapFile!=null && !drmBuyDRMStreamNameMapFile.isEmpty())
			{
				try
				{
					File drmBuyDRMStreamNameMapFileObj = new File(drmBuyDRMStreamNameMapFile);
					if(drmBuyDRMStreamNameMapFileObj.exists())
					{
						// The file's last-modified time, as a decimal string, becomes the version
						// of this configuration.
						this.version = drmBuyDRMStreamNameMapFileObj.lastModified()+"";

						FileInputStream fsinp = new FileInputStream(drmBuyDRMStreamNameMapFile);
						DataInputStream in = new DataInputStream(fsinp);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String line;
						// order counts only accepted lines: if lines one and three split into two
						// parts and line two does not, they get orders 0 and 1.
						int order = 0;
						while ((line = br.readLine()) != null)
						{
							String[] values = line.split("");
							if(values.length==2)
							{
								// The first and last characters of the second part are dropped, so
								// a part of length 7 keeps its middle 5 characters.
								values[1] = values[1].substring(1, values[1].length() - 1);
								
								BuyDRMStreamMapConfig buyDRMStreamMapConfig = new BuyDRMStreamMapConfig();
								
								buyDRMStreamMapConfig.streamName = values[0];
								buyDRMStreamMapConfig.order = order++;

								String vals[] = values[1].split("");
								for(int i=0;i<vals.length;i++)
								{
									String kv[] = vals[i].split("");
									// Only pieces that split into exactly two parts are used; the
									// key is lower-cased and trimmed before matching, while the
									// value is kept as is.
									if(kv.length==2)
									{
										String key = kv[0].toLowerCase().trim();
										if(key.equals(Utils.valueOf("",1601 / 252)))
											buyDRMStreamMapConfig.keyID = kv[1];
										if(key.equals(Utils.valueOf("",43 * 5)))
											buyDRMStreamMapConfig.contentID = kv[1];
										if(key.equals(Severity.getChars(499 / 88,"")))
											buyDRMStreamMapConfig.mediaID = kv[1];
									}
								}
								// A field whose key never matches stays null in the entry.
								buyDRMStreamMapList.add(buyDRMStreamMapConfig);
							}
						}

						in.close();
						
						// Sorting uses compareTo, so entries end up in ascending order of their
						// order value.
						Collections.sort(buyDRMStreamMapList);
						
						bLoadXML = true;
					}
				}
				catch (FileNotFoundException e)
				{
					log.warn(Utils.valueOf("",75 + 75) + fileName, e);			
				}
				catch (IOException e)
				{
					log.warn(Utils.valueOf("",35 - 51) + fileName, e);			
				}
			}
		}

		return bLoadXML;
	}
	
	/**
	 * Writes the XML through the base class, then writes the map file; the map file is only
	 * touched when the base save reports success.
	 */
	protected WMSResponse saveObjectToFile(String fileName)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		// In trade-show mode nothing is written to disk and the response still reports success.
		if(inTradeShowMode)
		{
			log.warn(Utils.valueOf("",53 * 25) + fileName + Severity.getChars(39 * 17,""));	
			wmsResponse.success = true;
			wmsResponse.message = Severity.getChars(80 - 44,"");			
			return wmsResponse;						
		}

		wmsResponse = super.saveObjectToFile(fileName);

		if(wmsResponse.isSuccess())
		{
			setPathMap();
			String drmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(this.drmBuyDRMStreamNameMapFile,this.pathMap);

			// The map file is rewritten when no field list restricts the save, or when the list
			// includes the field checked here.
			if((saveFieldList==null || saveFieldList.contains(Severity.getChars(258 / 42,""))))
			{
				if(drmBuyDRMStreamNameMapFile!=null && !drmBuyDRMStreamNameMapFile.isEmpty() && wmsResponse.isSuccess())
				{
					wmsResponse.success = true;

					Collections.sort(buyDRMStreamMapList);
					
					try
					{
						// The FileWriter is opened with append set to false, so the file is
						// truncated and fully replaced by the current list.
						BufferedWriter file = new BufferedWriter(new FileWriter(new File(drmBuyDRMStreamNameMapFile),false));
						for(BuyDRMStreamMapConfig buyDRMStreamMapConfig : buyDRMStreamMapList)
						{
							// Each entry becomes one line: the stream name followed by the three
							// IDs, each with its own separator; null IDs are written as the text
							// "null" by string concatenation.
							String stringLine = ""+buyDRMStreamMapConfig.streamName+
									Severity.getChars(21 + 126,"")+
									Severity.getChars(20 + 109,"")+buyDRMStreamMapConfig.keyID+""+
									Utils.valueOf("",981 / 157)+buyDRMStreamMapConfig.contentID+""+
									Severity.getChars(-39 - 2,"")+buyDRMStreamMapConfig.mediaID+""+
									"";
							
							file.write(stringLine);
							file.newLine();
						}

						file.close();
						
						wmsResponse.success = true;
						wmsResponse.message = Utils.valueOf("",34 - 54);
					}
					catch(Exception e)
					{
						// On a write failure the exception message replaces the response message
						// and the error is logged.
						wmsResponse.message = e.getMessage();
						log.warn(Severity.getChars(57 * 3,"") + fileName, e);			
					}
				}
			}
		}

		return wmsResponse;
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	/**
	 * Convenience overload that fetches the configuration with no file name appended to the URL.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String vhostName,String appName, WMSClientSecurity wmsClientSecurity)
	{
		return getObjectFromREST(vhostName, appName, "", wmsClientSecurity);
	}

	public static BuyDRMStreamMapsConfig getObjectFromREST(String vhostName,String appName, String fileName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String,String> purlData = new HashMap<String,String>();
		
		purlData.put(Severity.getChars(53 * 47,""), vhostName);
		purlData.put(Severity.getChars(52 - 9,""), appName);
		
		// The REST location template from the class's WMSConfig annotation is filled with the
		// vhost and application names.
		String url = getUrl(purlData, BuyDRMStreamMapsConfig.class);

		if(fileName!=null && !fileName.isEmpty())
		{
			try
			{
				// The file name is URL-encoded before being appended; if the encoding name is not
				// supported, the URL is used without it and a warning is logged.
				url += ""+URLEncoder.encode(fileName, Severity.getChars(17 * 23,""));				
			} 
			catch (UnsupportedEncodingException e) 
			{
				log.warn(Utils.valueOf("",111 - 69) + fileName, e);							
			}
		}

		return (BuyDRMStreamMapsConfig) getObjectFromREST(url,BuyDRMStreamMapsConfig.class, wmsClientSecurity);		
	}	
	
	/**
	 * One line of the map file: stream name, load order and the three IDs; only fields marked with
	 * JsonProperty appear in JSON, because auto-detection is turned off.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
		/**
		 * Kept out of XStream output and, lacking a JsonProperty annotation, out of JSON as well.
		 */
		@XStreamOmitField
		protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;

		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;

		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;

		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;

		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public String getKeyID() {
			return keyID;
		}

		public void setKeyID(String keyID) {
			this.keyID = keyID;
		}

		public String getContentID() {
			return contentID;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}

		public String getMediaID() {
			return mediaID;
		}

		public void setMediaID(String mediaID) {
			this.mediaID = mediaID;
		}

		public boolean isRemoved() {
			return removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}

		/**
		 * Compares by order alone, ascending; entries with equal order compare as 0, and
		 * Collections.sort is stable, so they keep their list order.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig rhs)
		{
			if(order>rhs.order)
				return 1;
			if(order<rhs.order)
				return -1;

			return 0;
		}
	}
}

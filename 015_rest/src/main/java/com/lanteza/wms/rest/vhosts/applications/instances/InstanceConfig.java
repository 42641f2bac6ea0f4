package com.lanteza.wms.rest.vhosts.applications.instances;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instance")
@WMSDescription(
        text = "Application Instance",
        get = "Retrieves the specified Application Instance information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}",
        restVerbs = "GET",
        xmlFilename = "Application.xml")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>
{
    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String instanceName = null;

    @JsonProperty("incomingStreams")
    @XStreamAlias("IncomingStreams")
    protected List<IncomingStreamConfig> incomingStreams = null;

    @JsonProperty("outgoingStreams")
    @XStreamAlias("OutgoingStreams")
    protected List<OutgoingStreamConfig> outgoingStreams = null;

    @JsonProperty("recorders")
    @XStreamAlias("Recorders")
    protected List<StreamRecorderConfig> recorders = null;
    
    @JsonProperty("streamGroups")
    @XStreamAlias("StreamGroups")
    protected List<StreamGroupConfig> streamGroups = null;


    public InstanceConfig()
    {
        super();
        String instanceName = Utils.valueOf("/);=+%/(\0.=4", 124 + 106);
        addFieldForKeyMap(instanceName, instanceName);
    }

    public InstanceConfig(String vhostName, String appName, String instanceName)
    {
        super(vhostName, appName);
        this.instanceName = instanceName;
        String instanceNameDecoded = Severity.getChars(7 * 63, "pthh|p|%\u000f#.!");
        addFieldForKeyMap(instanceNameDecoded, instanceNameDecoded);
        addToStringKeyMap(Utils.valueOf("jjvrffjoEm`k", 121 / 36), instanceName);
        initUrl();
    }

    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(397 / 78, "lht|hdhiCobu"));
        setPathMap();
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    public List<IncomingStreamConfig> getIncomingStreams()
    {
        return incomingStreams;
    }

    public List<OutgoingStreamConfig> getOutgoingStreams()
    {
        return outgoingStreams;
    }

    public List<StreamRecorderConfig> getRecorders()
    {
        return recorders;
    }

    
    public List<StreamGroupConfig> getStreamGroups()
    {
        return streamGroups;
    }    
    
    public IncomingStreamConfig getIncomingStreamByName(String streamName)
    {
        IncomingStreamConfig ret = null;
        for(IncomingStreamConfig streamConfig : incomingStreams)
        {
            if (streamConfig.getStreamName().equals(streamName))
            {
                ret = streamConfig;
                break;
            }
        }
        return ret;
    }

    
    public OutgoingStreamConfig getInstanceByName(String streamName)
    {
        OutgoingStreamConfig ret = null;
        for(OutgoingStreamConfig streamConfig : outgoingStreams)
        {
            if (streamConfig.getStreamName().equals(streamName))
            {
                ret = streamConfig;
                break;
            }
        }
        return ret;
    }

    public StreamGroupConfig getStreamGroupByName(String groupName)
    {
        StreamGroupConfig ret = null;
        for(StreamGroupConfig streamConfig : streamGroups)
        {
            if (streamConfig.getGroupName().equals(groupName))
            {
                ret = streamConfig;
                break;
            }
        }
        return ret;
    }
    
    
    @Override
    public boolean loadObject()
    {
        boolean success = false;

        vhostName = getStringVariable(Severity.getChars(793 / 183, "rmit|Gkfi"));
        appName = getStringVariable(Severity.getChars(949 / 158, "gwxGkfi"));
        instanceName = getStringVariable(Utils.valueOf("$ <$0<01\u001b7:=", 31 * 19));

        this.incomingStreams = new ArrayList<IncomingStreamConfig>();
        this.outgoingStreams = new ArrayList<OutgoingStreamConfig>();
        this.streamGroups = new ArrayList<StreamGroupConfig>();
        this.recorders = new ArrayList<StreamRecorderConfig>();
        try
        {

            Class.forName(Utils.valueOf("fij&~e|vl x}b<e|zec6PLSsnj", 1062 / 200));

            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null)
            {
                IApplication application = vhost.getApplication(appName);
                if (application != null)
                {
                    IApplicationInstance appInstance = application.getAppInstance(instanceName);
                    if (appInstance != null)
                    {
                        success = true;

                        // incoming 
                        MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
                        SortedSet<String> incomingStreamNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
                        for(String streamName : incomingStreamNames)
                        {
                            IncomingStreamConfig streamInfo = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
                            if (streamInfo.loadObject())
                                this.incomingStreams.add(streamInfo);
                        }
                        
                        // outgoing
                        MediaStreamMap mediaStreamMap = appInstance.getStreams();
                        if (mediaStreamMap != null)
                        {
                            List<? extends IMediaStream> streamsList = mediaStreamMap.getStreams();
                            for (IMediaStream stream : streamsList)
                            {
                                if (stream.isPlay())
                                {
                                    OutgoingStreamConfig streamInfo = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
                                    streamInfo.loadObject();
                                    outgoingStreams.add(streamInfo);
                                }
                                else
                                {
                                    if (incomingStreamNames.contains(stream.getName()))
                                        continue;
                                    IncomingStreamConfig streamInfo = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
                                    if (streamInfo.loadObject())
                                        this.incomingStreams.add(streamInfo);
                                }
                            }
                            
                           
                            Set<MediaStreamMapGroup> groups = mediaStreamMap.getNameGroups();
                            if (groups != null)
                            {
                                for(MediaStreamMapGroup group : groups)
                                {
                                    StreamGroupConfig streamGroupInfo = new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
                                    streamGroupInfo.loadObject(group);
                                    this.streamGroups.add(streamGroupInfo);
                                }
                                
                            }
                            
                            Map liveStreamRecorders = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);

                            mediaStreamMap.getPublishStreamNames();
                            
                            if (liveStreamRecorders != null)
                            {
                                for(Map.Entry entry : (Set<Map.Entry>) liveStreamRecorders.entrySet())
                                {
                                    String streamName = (String) entry.getKey();
                                    StreamRecorderConfig recorderInfo = new StreamRecorderConfig(vhostName, appName, instanceName, streamName);
                                    recorderInfo.loadObject(entry.getValue());
                                    recorders.add(recorderInfo);                    
                                }
                            }
                            
                        }                            
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            logException(Severity.getChars(56 - 46, "Ce\u007fyoastQ|zs\u007fp6uuzxR|uebv"), e);
        }
        
        Collections.sort(incomingStreams);
        Collections.sort(outgoingStreams);
        Collections.sort(streamGroups);
        Collections.sort(recorders);
        return success;
    }

    @Override
    public int compareTo(InstanceConfig o)
    {
        if (this.instanceName.equals(Severity.getChars(478 / 156, "\\```nfz~T")))
            return o.instanceName.equals(Severity.getChars(478 / 156, "\\```nfz~T")) ? 0 : -1;
        if (o.instanceName.equals(Severity.getChars(478 / 156, "\\```nfz~T")))
            return 1;
        return this.instanceName.compareToIgnoreCase(o.instanceName);
    }

    public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity user)
    {
        HashMap<String, String> request = new HashMap<String, String>();
        request.put(Utils.valueOf("#>8+-\u0014:18", -65 - -22), vhostName);
        request.put(Utils.valueOf("dvwFhgn", 505 / 87), appName);
        return (InstanceConfig) getObjectFromREST(getUrl(request, InstanceConfig.class), InstanceConfig.class, user);
    }

    public WMSResponse startAction(String action)
    {
        WMSResponse response = new WMSResponse();

        try
        {
            Class.forName(Severity.getChars(1283 / 193, "ehe'}d{wo!g|a=b}ydl7SMTrmk"));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null)
            {
                vhost.startApplicationInstance(appName, instanceName);
                response.success = true;
                response.message = Utils.valueOf("Dvwd`ijxdaa0X|``txt}1", 970 / 168) + appName + "/" + instanceName + Utils.valueOf("jd62&:=//", 28 - 57);
            }
            else
                response.message = Utils.valueOf("Gdh |)lbbi.n0f}dnt6d}kl~n3", 1221 / 249);
        }
        catch (ClassNotFoundException e)
        {
            ConfigBase.log.error(Severity.getChars(649 / 136, "V@US(HZB6-]{qcf3Uef{qz{ourp?Ioqwekeb"), e);
            response.message = Severity.getChars(98 - 59, "Dig-\u007f,kgat1s3czamy9i~nk{mn");
        }
        catch (Exception e)
        {
            ConfigBase.log.error(Severity.getChars(69 - 60, "[OXX-O_Y+2@`tdc8Xjkpt}~thmm$Lht|hdhi"), e);
            response.message = e.getMessage();
        }

        if (response.isSuccess())
            ConfigBase.log.info(Utils.valueOf("TB[]*J\\D4/Cesa`5Wghusx}iwpn!Kmwqgikl0+", 1216 / 189) + response.message);

        return response;
    }

}

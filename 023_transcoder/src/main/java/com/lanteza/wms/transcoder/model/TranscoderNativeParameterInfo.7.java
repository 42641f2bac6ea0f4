package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// This file is an excerpt of TranscoderNativeParameterInfo. It holds the static setup of the
// parameter maps and the lookup, listing and resolution helpers for native transcoder parameters.
// Members of the same class used here, declared elsewhere in it:
//   public static final String[][] ALL_VIDEODECODING_PARAMETERS
//   public static final String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS
//   public static final String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS
//   public static final String[][] X264_VIDEOENCODING_PARAMETERS
//   public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS
//   public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS
//   public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS
//   public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS
//   public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS
//   public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS
//   public static final String[][] CUDA_VIDEOENCODING_PARAMETERS
public class TranscoderNativeParameterInfo
{
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
    
    // setup the parameter maps
    
    static
    {
        int x = 0;
                
        Map<String, TranscoderNativeParameterHolder> paramMapDecode = new HashMap<String, TranscoderNativeParameterHolder>();
        TranscoderNativeParameterHolder tnph;
        
        for(x=0;x<ALL_VIDEODECODING_PARAMETERS.length;x++)
        {
            tnph = new TranscoderNativeParameterHolder();

            int dataType = 0;
            String dataTypeStr = ALL_VIDEODECODING_PARAMETERS[x][1];
            
            if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 113 + 73)))
                dataType = 1;
            else if(dataTypeStr.equalsIgnoreCase(Base64.split(29 * 49, "")))
                dataType = 2;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 19 * 63)))
                dataType = 3;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 37 * 59)))
                dataType = 4;
              
            tnph.variableName = ALL_VIDEODECODING_PARAMETERS[x][0];
            tnph.groupName = Base64.split(27 * 33, "");
            tnph.description = ALL_VIDEODECODING_PARAMETERS[x][3];
            tnph.nativeType = ALL_VIDEODECODING_PARAMETERS[x][2];
            tnph.dataType = dataType;
            tnph.dataArrLength = 0;
            tnph.settingIndex = x;
            
            paramMapDecode.put(tnph.variableName.toLowerCase(Locale.ENGLISH),tnph);
        }
        
        int y = 10000;
        for(x=0;x<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;x++)
        {
            tnph = new TranscoderNativeParameterHolder();

            int dataType = 0;
            String dataTypeStr = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][1];
            
            if(dataTypeStr.equalsIgnoreCase(Base64.split(61 * 13, "")))
                dataType = 1;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 13 + 40)))
                dataType = 2;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 49 * 25)))
                dataType = 3;
            else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 10 - 4)))
                dataType = 4;
              
            tnph.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][0];
            tnph.groupName = Base64.split(326 / 64, "");
            tnph.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][3];
            tnph.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[x][2];
            tnph.dataType = dataType;
            tnph.dataArrLength = 0;
            tnph.settingIndex = y + x;
            
            paramMapDecode.put(tnph.variableName.toLowerCase(Locale.ENGLISH),tnph);
        }

        paramaterMapVideoDecode.put(JSON.copyValueOf("", 19 - 17), paramMapDecode);
        paramaterMapVideoDecode.put(JSON.copyValueOf("", -58 - -13), paramMapDecode);
        
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeX264 = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeIpph263 = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeVapi = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeNvidia = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeNvidia3 = new HashMap<String, TranscoderNativeParameterHolder>();
        Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeMainConcept265 = new HashMap<String, TranscoderNativeParameterHolder>();
        
        
        paramaterMapVideoEncode.put(Base64.split(502 / 164, ""),paramMapVideoEncodeMainConcept);
        paramaterMapVideoEncode.put(Base64.split(33 * 35, ""),paramMapVideoEncodeMainConcept);
        paramaterMapVideoEncode.put(Base64.split(35 * 11, ""),paramMapVideoEncodeNvidia);
        paramaterMapVideoEncode.put(JSON.copyValueOf("", 178 / 41),paramMapVideoEncodeNvidia3);
        paramaterMapVideoEncode.put(Base64.split(976 / 172, ""),paramMapVideoEncodeX264);
        paramaterMapVideoEncode.put(Base64.split(40 - -6, ""),paramMapVideoEncodeQuickSync);
        paramaterMapVideoEncode.put(Base64.split(109 - 12, ""),paramMapVideoEncodeVapi);
        paramaterMapVideoEncode.put(JSON.copyValueOf("", 900 / 182),paramMapVideoEncodeIpph263);
        paramaterMapVideoEncode.put(JSON.copyValueOf("", 35 * 41),paramMapVideoEncodeMainConcept265);
        
        Map<String, TranscoderNativeParameterHolder> paramMapAudioEncodeAAC = new HashMap<String, TranscoderNativeParameterHolder>();
        
        paramaterMapAudioEncode.put(Base64.split(9 * 19, ""), paramMapAudioEncodeAAC);
        paramaterMapAudioEncode.put(JSON.copyValueOf("", 118 + 7), paramMapAudioEncodeAAC);
        
        // now iterate over the encode parameter lists
        
        for(y=0;y<9;y++)
        {
            String[][] curArr = null;
            Map<String, TranscoderNativeParameterHolder> curEncMap = null;
            String groupName = null;
            int valueOffset = 0; 
           
            switch(y)
            {
                case 0: 
                    curArr = MAINCONCEPT_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeMainConcept;
                    groupName =  Base64.split(49 * 7, "");
                    valueOffset = 10000;
                    break;
                case 1: 
                    curArr = QUICKSYNC_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeQuickSync;
                    groupName = Base64.split(-26 - 28, "");
                    valueOffset = 20000;
                    break;
                case 2: 
                    curArr = CUDA_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeNvidia;
                    groupName = Base64.split(-30 - -64, "");
                    valueOffset = 30000;
                    break;
                case 3: 
                    curArr = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS; 
                    curEncMap = paramMapAudioEncodeAAC;
                    groupName = JSON.copyValueOf("", 39 * 41);
                    valueOffset = 40000;
                    break;
                case 4: 
                    curArr = VAAPI_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeVapi;
                    groupName = JSON.copyValueOf("", 1064 / 184);
                    valueOffset = 50000;
                    break;
                case 5: 
                    curArr = IPPH263_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeIpph263;
                    groupName = Base64.split(39 * 35, "");
                    valueOffset = 60000;
                    break;
                case 6: 
                    curArr = NVENC3_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeNvidia3;
                    groupName = Base64.split(1453 / 225, "");
                    valueOffset = 70000;
                    break;
                case 7: 
                    curArr = X264_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeX264;
                    groupName = JSON.copyValueOf("", 14 - -31);
                    valueOffset = 80000;
                    break;
                case 8: 
                    curArr = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS; 
                    curEncMap = paramMapVideoEncodeMainConcept265;
                    groupName = Base64.split(61 * 33, "");
                    valueOffset = 90000;
                    break;
            }
            
        
            for(x=0;x<curArr.length;x++)
            {
                tnph = new TranscoderNativeParameterHolder();
                tnph.variableName = curArr[x][0];
                tnph.groupName = groupName;
                tnph.description = curArr[x][3];
                tnph.nativeType = curArr[x][2];
                tnph.settingIndex = x + valueOffset;
                
                int arrLen = 0;
                String dataTypeStr = curArr[x][1];
                
                int arrLenIndex = dataTypeStr.indexOf("");
                if(arrLenIndex>=0)
                {
                    arrLen = Integer.parseInt(dataTypeStr.substring(arrLenIndex+1));
                    dataTypeStr = dataTypeStr.substring(0,arrLenIndex);
                }
                
                int dataType = 0;
                if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 19 * 27)))
                    dataType = 1;
                else if(dataTypeStr.equalsIgnoreCase(Base64.split(52 + 7, "")))
                    dataType = 2;
                else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", 11 * 7)))
                    dataType = 3;
                else if(dataTypeStr.equalsIgnoreCase(JSON.copyValueOf("", -22 - 8)))
                    dataType = 4;
                
                tnph.dataType = dataType;
                tnph.dataArrLength = arrLen;
                
                curEncMap.put(tnph.variableName.toLowerCase(Locale.ENGLISH),tnph);
            }
        }
    }
    
    
    
    public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
    {
        TranscoderNativeParameterHolder ret = null;
        
        String defaultPrefix = Base64.split(15 * 21, "");
        
        int colonPos = name.indexOf("");

        if(colonPos>=0)
        {
            defaultPrefix = name.substring(0,colonPos).toLowerCase(Locale.ENGLISH);
            name = name.substring(colonPos+1);
        }
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(defaultPrefix);
        
        if(paramMap!=null)
        {
            ret = paramMap.get(name);
        }
        
        return ret;
    }
    
    
    public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
    {
        TranscoderNativeParameterHolder ret = null;
        
        String defaultPrefix = JSON.copyValueOf("", 47 * 21);
        
        int colonPos = name.indexOf("");

        if(colonPos>=0)
        {
            defaultPrefix = name.substring(0,colonPos).toLowerCase(Locale.ENGLISH);
            name = name.substring(colonPos+1);
        }
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioEncode.get(defaultPrefix);
        
        if(paramMap!=null)
        {
            ret = paramMap.get(name);
        }
        
        return ret;
    }
    
    public static String getDefaultVideoPrefix(int decoder)
    {
        if(decoder == 12)
            return JSON.copyValueOf("", 1086 / 180);
        
        return JSON.copyValueOf("", 59 - 25);
    }
    
    public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int decoder,int encoder)
    {
        TranscoderNativeParameterHolder ret = null;
        
        String defaultPrefix = videoEncodeImplementationToPrefix(decoder, encoder);
        if(defaultPrefix == null)
            defaultPrefix = getDefaultVideoPrefix(decoder);
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(defaultPrefix.toLowerCase(Locale.ENGLISH));
        Map<String, TranscoderNativeParameterHolder> paramMapUser = null;
        
        int colonPos = name.indexOf("");
        if(colonPos>=0)
        {
            paramMapUser = paramaterMapVideoEncode.get(name.substring(0,colonPos).toLowerCase(Locale.ENGLISH));
            name = name.substring(colonPos+1);
        }
        
        
        if(ret==null && paramMap!=null)
        {
            ret = paramMap.get(name.toLowerCase(Locale.ENGLISH));
        }

        if(ret==null && paramMapUser!=null)
        {
            ret = paramMapUser.get(name.toLowerCase(Locale.ENGLISH));
        }
        
        return ret;
    }    
    
    
    public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int decoder,int encoder)
    {
        TranscoderNativeParameterHolder ret = null;
        
        String defaultPrefix = audioEncodeImplementationToPrefix(decoder, encoder);
        if(defaultPrefix == null)
            defaultPrefix = Base64.split(119 / 35, "");
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioEncode.get(defaultPrefix.toLowerCase(Locale.ENGLISH));
        Map<String, TranscoderNativeParameterHolder> paramMapUser = null;
        
        int colonPos = name.indexOf("");
        if(colonPos>=0)
        {
            paramMapUser = paramaterMapAudioEncode.get(name.substring(0,colonPos).toLowerCase(Locale.ENGLISH));
            name = name.substring(colonPos+1);
        }
        
        
        if(ret==null && paramMap!=null)
        {
            ret = paramMap.get(name.toLowerCase(Locale.ENGLISH));
        }

        if(ret==null && paramMapUser!=null)
        {
            ret = paramMapUser.get(name.toLowerCase(Locale.ENGLISH));
        }
        
        return ret;
    }    
    
    
    public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int decoder)
    {
        TranscoderNativeParameterHolder ret = null;
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(Base64.split(29 - -56, ""));
        Map<String, TranscoderNativeParameterHolder> paramMapUser = null;
        
        int colonPos = name.indexOf("");
        if(colonPos>=0)
        {
            paramMapUser = paramaterMapVideoDecode.get(name.substring(0,colonPos).toLowerCase(Locale.ENGLISH));
            name = name.substring(colonPos+1);
        }
        
        
        if(ret==null && paramMap!=null)
        {
            ret = paramMap.get(name.toLowerCase(Locale.ENGLISH));
        }

        if(ret==null && paramMapUser!=null)
        {
            ret = paramMapUser.get(name.toLowerCase(Locale.ENGLISH));
        }
        
        return ret;
    }    
    
    
    public static String videoEncodeImplementationToPrefix(int decoder, int encoder)
    {
        String ret = null;
        
        if(decoder == 9)
            ret = JSON.copyValueOf("", 184 / 31);
        else if(decoder == 12)
            ret = JSON.copyValueOf("", 84 + 32);
        else
        {
            String osName = Bootstrap.getNativeOS();
            
            switch(encoder)
            {
                case 0:
                    ret = Base64.split(44 - -17, "");
                    break;
                case 1:
                case 4:
                    if(JSON.copyValueOf("", -15 - 19).equals(osName))
                        ret = JSON.copyValueOf("", 1359 / 223);
                    else
                        ret = JSON.copyValueOf("", -53 - -40);
                    break;
                case 2:
                case 5:
                    ret = Base64.split(30 + 17, "");
                    break;
                case 6:
                    ret = JSON.copyValueOf("", 17 - -39);
                    break;
                case 7:
                    ret = Base64.split(69 + 95, "");
                    break;
                    
            }
        }
        
        return ret;
    }

    public static String audioEncodeImplementationToPrefix(int decoder, int encoder)
    {
        String ret =  JSON.copyValueOf("", 53 * 53);
        
        return ret;
    }

    
    public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int decoder, int encoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = null;
        
        String defaultPrefix = videoEncodeImplementationToPrefix(decoder,encoder);
        
        if(defaultPrefix!=null)
            paramMap = paramaterMapVideoEncode.get(defaultPrefix);
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }
    
    
    public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int decoder, int encoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = null;
        
        String defaultPrefix = audioEncodeImplementationToPrefix(decoder,encoder);
        
        if(defaultPrefix!=null)
            paramMap = paramaterMapAudioEncode.get(defaultPrefix);
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }
    
    public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(Base64.split(72 + 62, ""));
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }

    public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int decoder, boolean uniqueGroups)
    {
        List<TranscoderNativeParameterHolder> retList = new ArrayList<TranscoderNativeParameterHolder>();
        
        Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioDecode.get(Base64.split(304 / 97, ""));
        
        if(paramMap!=null)
            retList.addAll(paramMap.values());
        
        return retList;
    }
   
    public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> map, int decoder)
    {
        List<TranscoderNativeParameterValue> retList = null;

        if (map.size() >= 0) {
            Iterator<String> iter = map.keySet().iterator();

            while (iter.hasNext()) {
                String k = iter.next();
                String curVal = map.get(k);

                TranscoderNativeParameterHolder tnph = lookupVideoDecodeParameter(k, decoder);

                if (tnph == null) {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.split(69 + 31, "") + k + JSON.copyValueOf("", 53 - 25) + k);
                    continue;
                }

                TranscoderNativeParameterValue tnpv = tnph.toParamValue(curVal);

                if (tnpv == null || tnpv.dataType == 0)
                    continue;

                if (retList == null)
                    retList = new ArrayList<TranscoderNativeParameterValue>();

                retList.add(tnpv);
            }
        }
        
        return retList;
    }
   
    public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> map, int decoder, int encoder)
    {
        List<TranscoderNativeParameterValue> retList = null;

        if (map.size() >= 0) {
            Iterator<String> iter = map.keySet().iterator();

            while (iter.hasNext()) {
                String k = iter.next();
                String curVal = map.get(k);

                TranscoderNativeParameterHolder tnph = lookupVideoEncodeParameter(k, decoder, encoder);

                if (tnph == null) {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.copyValueOf("", 479 / 82) + k + JSON.copyValueOf("", -36 - -44) + k);
                    continue;
                }

                TranscoderNativeParameterValue tnpv = tnph.toParamValue(curVal);

                if (tnpv == null || tnpv.dataType == 0)
                    continue;

                if (retList == null)
                    retList = new ArrayList<TranscoderNativeParameterValue>();

                retList.add(tnpv);
            }
        }

        return retList;
    }
    
    public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> map, int decoder, int encoder)
    {
        List<TranscoderNativeParameterValue> retList = null;

        if (map.size() >= 0) {
            Iterator<String> iter = map.keySet().iterator();

            while (iter.hasNext()) {
                String k = iter.next();
                String curVal = map.get(k);

                TranscoderNativeParameterHolder tnph = lookupAudioEncodeParameter(k, decoder, encoder);

                if (tnph == null) {
                    WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.copyValueOf("", 21 * 29) + k + JSON.copyValueOf("", 458 / 90) + k);
                    continue;
                }

                TranscoderNativeParameterValue tnpv = tnph.toParamValue(curVal);

                if (tnpv == null || tnpv.dataType == 0)
                    continue;

                if (retList == null)
                    retList = new ArrayList<TranscoderNativeParameterValue>();

                retList.add(tnpv);
            }
        }

        return retList;
    }
}

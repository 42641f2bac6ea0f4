package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import java.util.HashMap;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][]{	
		{JSON.copyValueOf("", 98+46), Base64.split(-47-39, ""), JSON.copyValueOf("", -28-60), Base64.split(1102/207, "")},		
		{Base64.split(1003/233, ""), JSON.copyValueOf("", 582/129), JSON.copyValueOf("", -35-(-51)), Base64.split(115+55, "")},		
		{JSON.copyValueOf("", 503/94), Base64.split(39*63, ""), JSON.copyValueOf("", 589/159), Base64.split(-38-10, "")},							
		{JSON.copyValueOf("", 14-51), JSON.copyValueOf("", 779/113), JSON.copyValueOf("", 32+123), JSON.copyValueOf("", 251/53)},
		{Base64.split(61*45, ""), Base64.split(33+80, ""), JSON.copyValueOf("", 25*57), Base64.split(713/218, "")},
		{Base64.split(25*57, ""), Base64.split(-62-(-63), ""), Base64.split(-86+99, ""), JSON.copyValueOf("", 62-56)},
		{Base64.split(-28-55, ""), Base64.split(1065/240, ""), JSON.copyValueOf("", 110-70), JSON.copyValueOf("", 45*41)},
		{Base64.split(350/75, ""), Base64.split(3*41, ""), JSON.copyValueOf("", 5*57), JSON.copyValueOf("", 77+75)},
		{Base64.split(352/100, ""), JSON.copyValueOf("", 279/75), Base64.split(119-37, ""), JSON.copyValueOf("", -35-37)},
		{JSON.copyValueOf("", 123+123), JSON.copyValueOf("", -13-1), Base64.split(-20-(-26), ""), Base64.split(46-(-50), "")},		
		{JSON.copyValueOf("", 36+58), JSON.copyValueOf("", 24-49), Base64.split(-62-(-49), ""), JSON.copyValueOf("", 51+109)},
		{JSON.copyValueOf("", 41*53), Base64.split(268/72, ""), Base64.split(25*7, ""), JSON.copyValueOf("", 749/163)},						
		{Base64.split(8-1, ""), Base64.split(408/97, ""), JSON.copyValueOf("", 1025/209), Base64.split(32-(-30), "")},						
		{Base64.split(600/187, ""), JSON.copyValueOf("", 610/197), Base64.split(42-(-49), ""), Base64.split(62-48, "")},						
		{JSON.copyValueOf("", 1015/223), JSON.copyValueOf("", 29-58), Base64.split(19*57, ""), JSON.copyValueOf("", 59-27)},												
		{JSON.copyValueOf("", 7*35), Base64.split(17+123, ""), Base64.split(82-78, ""), Base64.split(1590/230, "")},
		{JSON.copyValueOf("", 747/192), Base64.split(49*47, ""), Base64.split(1-(-37), ""), Base64.split(122+42, "")},		
		{Base64.split(303/45, ""), JSON.copyValueOf("", 221/58), JSON.copyValueOf("", 59-(-45)), JSON.copyValueOf("", 278/62)},
		{JSON.copyValueOf("", 49*59), JSON.copyValueOf("", 41-61), Base64.split(-62-(-16), ""), JSON.copyValueOf("", 890/149)},
		{Base64.split(82-81, ""), JSON.copyValueOf("", 202/31), JSON.copyValueOf("", 1+65), JSON.copyValueOf("", 1036/167)},
		{Base64.split(41*51, ""), Base64.split(996/147, ""), Base64.split(88-39, ""), JSON.copyValueOf("", 121+51)},
		{Base64.split(9*25, ""), Base64.split(828/153, ""), Base64.split(41*49, ""), JSON.copyValueOf("", -35-24)},
		{Base64.split(58-36, ""), Base64.split(37*33, ""), JSON.copyValueOf("", 30+110), JSON.copyValueOf("", 345/102)},
		{JSON.copyValueOf("", 29-(-63)), JSON.copyValueOf("", 63*59), Base64.split(367/58, ""), JSON.copyValueOf("", 677/169)},
		{JSON.copyValueOf("", -12-(-25)), Base64.split(53*41, ""), JSON.copyValueOf("", 29*35), JSON.copyValueOf("", 27+74)},
		{JSON.copyValueOf("", -7-(-2)), JSON.copyValueOf("", -19-60), JSON.copyValueOf("", 9+102), Base64.split(-30-28, "")},
		{Base64.split(114+44, ""), JSON.copyValueOf("", 55*3), JSON.copyValueOf("", 49*7), Base64.split(18+13, "")},
		{JSON.copyValueOf("", 39*19), Base64.split(1106/220, ""), JSON.copyValueOf("", 39*45), JSON.copyValueOf("", 15-49)},
		{Base64.split(7*47, ""), JSON.copyValueOf("", 63*23), JSON.copyValueOf("", 43*27), JSON.copyValueOf("", 56+109)},
		{Base64.split(10-33, ""), Base64.split(1492/234, ""), Base64.split(57*63, ""), JSON.copyValueOf("", 71-6)},
		{JSON.copyValueOf("", -54-46), JSON.copyValueOf("", 25*31), JSON.copyValueOf("", 86+91), Base64.split(38+29, "")},
		{JSON.copyValueOf("", 29*53), JSON.copyValueOf("", 61+58), Base64.split(1290/190, ""), JSON.copyValueOf("", 25-(-54))},
		{Base64.split(234/57, ""), JSON.copyValueOf("", 278/44), Base64.split(63*61, ""), JSON.copyValueOf("", -30-(-18))},
		{Base64.split(10+53, ""), JSON.copyValueOf("", 345/68), Base64.split(44+45, ""), Base64.split(35*5, "")},
		{JSON.copyValueOf("", 14+108), JSON.copyValueOf("", 49*23), JSON.copyValueOf("", 813/232), Base64.split(-27-4, "")},
		{JSON.copyValueOf("", 5-(-60)), JSON.copyValueOf("", 552/131), Base64.split(873/126, ""), Base64.split(80-9, "")},
		{JSON.copyValueOf("", 75+11), JSON.copyValueOf("", -51-47), JSON.copyValueOf("", 881/126), JSON.copyValueOf("", -28-(-41))},
		{Base64.split(185/42, ""), Base64.split(127+72, ""), JSON.copyValueOf("", 21+20), Base64.split(83+11, "")},
		{JSON.copyValueOf("", 13*35), Base64.split(25*49, ""), JSON.copyValueOf("", -3-(-29)), Base64.split(13*21, "")},
		{JSON.copyValueOf("", 11*47), JSON.copyValueOf("", 24-3), JSON.copyValueOf("", -27-(-19)), JSON.copyValueOf("", 381/102)},
		{JSON.copyValueOf("", 117+86), JSON.copyValueOf("", 56+10), Base64.split(-10-(-4), ""), JSON.copyValueOf("", 3*35)},
	};
	

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

}

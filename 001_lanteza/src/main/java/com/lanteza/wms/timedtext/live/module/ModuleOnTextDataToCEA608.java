/*
 * Converts caption text into CEA-608 caption commands and carries them on H.264 video as SEI
 * messages. Text arrives either through a data callback registered on each stream or through
 * addClosedCaptionText, and is queued on the per-stream ClosedCaptionStreamHandler created in
 * onStreamCreate. Settings are read once in onAppStart and copied into each handler when its
 * stream is created. On every H.264 packet the handler drains the text queue into command sets and
 * attaches up to commandsPerFrame commands per frame. After maxDisplayTime ms with nothing left to
 * send, it emits a short erase sequence that clears the caption.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase {

	/**
	 * Milliseconds; compared with differences of System.currentTimeMillis() values.
	 */
	public static final int DEFAULT_MAXDISPLAYTIME = 10000;

	private IApplicationInstance appInstance = null;

	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	/**
	 * Ends up in the low bits of the flags/cc_count byte (0xC0 | count), so values above 31 would
	 * spill into the flag bits.
	 */
	private int commandsPerFrame = 31;
	/**
	 * Used as an index into the ClosedCaptionCEA608Utils control-code tables, so it must be a
	 * valid index there.
	 */
	private int channel = 0;
	/**
	 * Used as the first index into COL0_LOWBYTE when building row/column position codes.
	 */
	private int color = 0;
	private String characterSet = JSON.copyValueOf("", 288 / 70);
	private boolean loggingEnabled = false;
	/**
	 * When false, data callbacks on streams that are transcoder results are ignored.
	 */
	private boolean processTranscodeResults = false;
	/**
	 * When true, CEA-608 captions already present in the incoming SEI are stripped before new ones
	 * are added.
	 */
	private boolean removeExistingCaptions = false;

	/**
	 * Each setting is read from the timed-text properties first, then from the application
	 * properties with the previous value as the default, so an application-level entry wins and a
	 * missing key keeps the earlier value.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

		WMSProperties tprops = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();

		maxDisplayTime = tprops.getPropertyInt(Base64.split(55 + 48, ""), maxDisplayTime);
		maxDisplayTime = props.getPropertyInt(Base64.split(-6 - -25, ""), maxDisplayTime);

		commandsPerFrame = tprops.getPropertyInt(Base64.split(-33 - -43, ""), commandsPerFrame);
		commandsPerFrame = props.getPropertyInt(Base64.split(-41 - -12, ""), commandsPerFrame);

		channel = tprops.getPropertyInt(JSON.copyValueOf("", 20 + 44), channel);
		channel = props.getPropertyInt(Base64.split(16 - 34, ""), channel);

		color = tprops.getPropertyInt(Base64.split(-41 - 47, ""), color);
		color = props.getPropertyInt(Base64.split(510 / 167, ""), color);

		characterSet = tprops.getPropertyStr(JSON.copyValueOf("", 52 - 28), characterSet);
		characterSet = props.getPropertyStr(Base64.split(-14 - 6, ""), characterSet);
		
		loggingEnabled = tprops.getPropertyBoolean(Base64.split(9 * 37,""), loggingEnabled);
		loggingEnabled = props.getPropertyBoolean(JSON.copyValueOf("", 47 * 41), loggingEnabled);

		processTranscodeResults = tprops.getPropertyBoolean(Base64.split(55 * 27,""), processTranscodeResults);
		processTranscodeResults = props.getPropertyBoolean(JSON.copyValueOf("", 206 / 49), processTranscodeResults);

		removeExistingCaptions = tprops.getPropertyBoolean(Base64.split(-45 - 8,""), removeExistingCaptions);
		removeExistingCaptions = props.getPropertyBoolean(Base64.split(817 / 175, ""), removeExistingCaptions);

		getLogger().info(Base64.split(5 * 55,"")+appInstance.getContextStr()+JSON.copyValueOf("", 7 + 61)+loggingEnabled);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.split(62 - 46,"")+appInstance.getContextStr()+"");
	}

	/**
	 * The handler copies the module settings at creation time, so later changes to the module
	 * fields do not reach streams that already exist.
	 */
	public void onStreamCreate(IMediaStream stream) {
		ClosedCaptionStreamHandler ccsh = new ClosedCaptionStreamHandler();

		ccsh.setMaxDisplayTime(maxDisplayTime);
		ccsh.setCommandsPerFrame(commandsPerFrame);
		ccsh.setChannel(channel);
		ccsh.setColor(color);
		ccsh.setCharacterSet(characterSet);

		// Stored in the stream properties so that addClosedCaptionText can find this stream's
		// handler later.
		stream.getProperties().setProperty(Base64.split(-20 - -10, ""), ccsh);
		stream.registerCallback(JSON.copyValueOf("", 60 - -62), ccsh);
		// Registering as SEI listener makes onVideoH264Packet run for each video packet, which is
		// where queued text is turned into captions.
		stream.addVideoH264SEIListener(ccsh);
	}
	
	public void addClosedCaptionText(IMediaStream stream, String text)
	{
		// If no handler is stored, a warning is logged; an object of another type is ignored
		// without logging.
		Object obj = stream.getProperties().getProperty(Base64.split(832 / 231,""));
		if (obj == null)
			getLogger().warn(Base64.split(125 + 57,"")+stream.getContextStr()+Base64.split(624 / 110,""));
		else if (obj instanceof ClosedCaptionStreamHandler)
			((ClosedCaptionStreamHandler) obj).addClosedCaptionText(text);
	}
	
	/**
	 * pendingTextBlocks is filled by callback threads and commandSets is consumed by the video
	 * thread; both lists are guarded by lock.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		private List<CCTextBlock> pendingTextBlocks = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
		
		/**
		 * -1 means not yet read; filled lazily from the codec config on the first type-2 frame and
		 * reused after that.
		 */
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * -1 means no blank caption is pending; set to the packet time once the last command set
		 * has been sent.
		 */
		private long idleSinceMillis = -1;
		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		private int commandsPerFrame = 31;
		/**
		 * SEI payload type 4 is user_data_registered_itu_t_t35, which carries the caption data.
		 */
		private int seiPayloadType = 4;
		private int channel = 0;
		private int color = 0;
		private String characterSet = Base64.split(261 / 47, "");
		/**
		 * A CEA-608 caption row holds 32 characters.
		 */
		private int maxLineLength = 32;
		/**
		 * Ensures the skipped-transcode message is logged only once per handler.
		 */
		private boolean transcodeLogPending = true;
		
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// only process transcode results if processTranscodeResults is true
			if (stream.isTranscodeResult() && !processTranscodeResults)
			{
				if (transcodeLogPending)
				{
					getLogger().info(Base64.split(34 + 90,"")+stream.getContextStr()+Base64.split(-40 - -28, ""));
					transcodeLogPending = false;
				}
				return;
			}
			
			CCTextBlock textBlock = null;
			// Null unless the second parameter is an object or mixed array holding the text field,
			// and in that case nothing is queued.
			String text = getTextFromList(params);
			if (text != null)
				textBlock = new CCTextBlock(text);
			if (textBlock != null)
			{
				if (loggingEnabled)
					getLogger().info(Base64.split(70 + 125,"")+stream.getContextStr()+Base64.split(-9 - -36,"") + textBlock.text);
				synchronized (lock)
				{
					// Only queued here; conversion and insertion happen on the next H.264 packet.
					this.pendingTextBlocks.add(textBlock);
				}
			}
		}
		
		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages seiMessages) {
			// May be null when the stream has no client or vhost; it is passed through unchanged
			// to the character encoder.
			CEACaptionConversionContext ccc = getConversionContext(stream);
			
			// Ignore non-H264
			if (FLVUtils.getVideoCodec(amfPacket) != 7)
			{
				synchronized (lock)
				{
					// Text queued while non-H.264 video flows is dropped, so it cannot build up
					// and appear later.
					pendingTextBlocks.clear();
				}
				return;
			}

			if (removeExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);

			List<CCTextBlock> tmpTextBlocks = null;

			// pull out the pending text data
			synchronized(lock) {
				// The pending blocks are copied and cleared under the lock, so conversion runs
				// outside it and text that arrives meanwhile waits for the next packet.
				if (this.pendingTextBlocks.size() > 0)
				{
					tmpTextBlocks = new ArrayList<CCTextBlock>();
					tmpTextBlocks.addAll(this.pendingTextBlocks);
					this.pendingTextBlocks.clear();
				}
			}

			// build and add command sets
			if (tmpTextBlocks != null)
			{
				for (CCTextBlock ctb : tmpTextBlocks)
				{
					List<String> lines = toWrappedLines(ctb.text);
					CCCommandSet ccs = buildCommandSet(ccc,lines,characterSet,channel);
					if (ccs == null)
						break;
					synchronized (lock)
					{
						commandSets.add(ccs);
					}
				}
			}

			// get next command set to process, if any
			CCCommandSet ccs = null;
			synchronized (lock)
			{
				// Only the head of the queue is worked on, so command sets play out one at a time
				// in arrival order.
				if (this.commandSets.size() > 0)
					ccs = this.commandSets.get(0);
			}
			
			// current time, used to time how long a caption stays displayed
			long pktms = System.currentTimeMillis();
			
			// process any pending command set
			if (ccs != null)
			{
				// frames of type 3 get no SEI data
				if (getH264FrameType(stream, amfPacket) != 3)
				{
					// Sending caption data cancels any pending blank.
					this.idleSinceMillis = -1;
	
					// add CEA 608 SEI data to this frame
					int cmdLength = ccs.ccCommands.length - ccs.cpos;
					// Example: a set of 40 commands with commandsPerFrame 31 sends 31 on this
					// frame (cpos becomes 31) and the remaining 9 on the next one.
					if (cmdLength > commandsPerFrame)
						cmdLength = commandsPerFrame;
	
					byte[] ccdata = buildCea608Sei(ccs.ccCommands, ccs.cpos, cmdLength);
					if (ccdata != null)
					{
						ccs.cpos += cmdLength;
	
						seiMessages.setModified(true);
						H264SEIMessage msg = new H264SEIMessage(seiPayloadType, ccdata, 0, ccdata.length);
						seiMessages.addMessage(msg);
					}
				}
				
				// cleanup command set
				if (ccs.isEmpty())
				{
					// Also reached on type-3 frames; when the queue becomes empty, the idle timer
					// starts at this packet's time.
					synchronized (lock)
					{
						this.commandSets.remove(ccs);
						if (this.commandSets.size() <= 0)
							idleSinceMillis = pktms;
					}
				}
			}
			
			// create blank captions as needed
			if (maxDisplayTime > 0 && idleSinceMillis >= 0)
			{
				// Example: idleSinceMillis 1000 and maxDisplayTime 10000 give a blank at the first
				// packet with pktms of 11000 or later.
				long idleMillis = pktms - idleSinceMillis;
				
				if (idleMillis >= maxDisplayTime)
				{
					// Reset first so that the blank is sent only once per idle period.
					idleSinceMillis = -1;
					
					// Reuses the channel's ENM and EDM codes, the same ones that open and close
					// each command set.
					short[] cmd = {ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel],ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]};
					
					byte[] ccdata = buildCea608Sei(cmd, 0, cmd.length);
					
					if (ccdata != null)
					{
						seiMessages.setModified(true);
						H264SEIMessage msg = new H264SEIMessage(seiPayloadType, ccdata, 0, ccdata.length);
						seiMessages.addMessage(msg);
					}					
				}
			}
		}

		/**
		 * Walks from the stream to its client to its vhost; a null at any step yields null.
		 */
		private final CEACaptionConversionContext getConversionContext(IMediaStream stream)
		{
		    if (stream == null)
		        return null;
		    
            IClient client = stream.getClient();
            if (client == null)
                return null;
            
            IVHost vhost = client.getVHost();
            if (vhost == null)
                return null;
            
            return vhost.getCEACaptionConversionContext();
		}
		
		/**
		 * Logs every text at info level regardless of loggingEnabled, then queues it like callback
		 * text.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock textBlock = new CCTextBlock(text);
			
			getLogger().info(Base64.split(37 * 27,"") + textBlock.text);

			synchronized (lock)
			{
				this.pendingTextBlocks.add(textBlock);
			}
		}

		/**
		 * Layout: start code, 0x03, flags with count, 0xff, three bytes per command, then a
		 * trailing 0xff. Example: 2 commands need SEI_STARTCODE.length + 3 + 6 + 1 bytes.
		 */
		private final byte[] buildCea608Sei(short[] cmd, int cpos, int cmdLength)
		{
			int x = 0;
			byte[] ret = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length+3+(cmdLength * 3) + 1];
			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, ret, x, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			x += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			ret[x++] = 0x03;
			ret[x++] = (byte) (0xC0 | cmdLength); // process flags && cc_count
			ret[x++] = (byte) 0xff;

			for (int i = 0; i < cmdLength; i++)
			{
				ret[x++] = (byte) 0xfc; // marker bits, cc_valid
				// Each 16-bit command is split into its high and low byte, and calcParity is
				// applied to each byte separately.
				ret[x++] = ClosedCaptionCEA608Utils.calcParity((byte) ((cmd[cpos+i] >> 8) & 0xFF));
				ret[x++] = ClosedCaptionCEA608Utils.calcParity((byte) (cmd[cpos+i] & 0xFF));
			}

			ret[x++] = (byte) 0xff;

			return ret;
		}

		/**
		 * Starts from the FLV frame type. For type-2 frames with data past the 5-byte FLV/AVC
		 * header, the type is refined by inspecting the NAL units.
		 */
		private final int getH264FrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int ret = FLVUtils.getVideoFrameType(videoPacket);
			if (ret == 2 && videoPacket.getSize() > 5)
			{
				byte[] buffer = videoPacket.getData();
				int offset = 5;

				// Cached for the life of the handler, so a later change in the codec config is not
				// picked up.
				if (nalUnitLength < 0)
					nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());

				ret = H264Utils.extractFrameType(buffer, offset, buffer.length - offset, nalUnitLength);
			}

			return ret;
		}

		/**
		 * Falls back to 4 when no config packet exists, the packet is too short, or decoding
		 * returns null.
		 */
		private final int getNalUnitLength(IMediaStream stream, long packeTimecode)
		{
			int nalUnitLen = 4;
			AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(packeTimecode);

			if (codecConfigPacket != null)
			{
				byte[] buffer = codecConfigPacket.getData();
				int offset = 5;
				int len = codecConfigPacket.getSize();
				if (buffer != null && len > offset)
				{
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(buffer, offset);
					if (configInfo != null)
					{
						nalUnitLen = configInfo.getNALUnitLen();
					}
				}
			}

			return nalUnitLen;
		}

		/**
		 * Looks only at parameter index 1 and accepts AMF0 type 3 (object) or 8 (ECMA array).
		 * Fewer than two parameters yields null.
		 */
		private final String getTextFromList(AMFDataList params)
		{
			String ret = null;
			if (params.size() >= 2)
			{
				int valueIndex = 1;
				int amfType = params.getType(valueIndex);
				// object or mixed array
				if (amfType == 3 || amfType == 8)
				{
					AMFDataObj obj = params.getObject(valueIndex);
					ret = obj.getString(JSON.copyValueOf("",57*25));
				}
			}

			return ret;
		}

		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		/**
		 * Zero or a negative value turns off the blank caption after idle, because the idle check
		 * requires maxDisplayTime > 0.
		 */
		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel()
		{
			return channel;
		}

		public void setChannel(int channel)
		{
			this.channel = channel;
		}

		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
		}

		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}
		
		/**
		 * Splits on HTML line breaks, strips the remaining HTML from each piece, then wraps each
		 * piece to maxLineLength.
		 */
		private final List<String> toWrappedLines(String text)
		{
			List<String> ret = new ArrayList<String>();
			
			List<String> lines = TimedTextConversionUtils.breakOnHtmlBreaks(text);
			
			for (String line : lines)
			{
				line = TimedTextConversionUtils.removeHtml(line);
				List<String> subLines = wrapLine(line, maxLineLength);
				ret.addAll(subLines);
			}
			
			return ret;
		}
		
		/**
		 * Breaks at the last whitespace at or before index wrapLen, otherwise cuts hard at
		 * wrapLen. Example with wrapLen 10: "the quick brown fox" splits at the space at index 9
		 * into "the quick" and "brown fox". An empty line gives one empty entry.
		 */
		private final List<String> wrapLine(String line, int wrapLen)
		{
			List<String> ret = new ArrayList<String>();
			
			String s = line.trim();
			do
			{
				int idx = -1;
				
				if (s.length() > wrapLen)
				{
					for (int z=wrapLen;z>=0;z--)
					{
						char c = s.charAt(z);
						if (Character.isWhitespace(c))
						{
							idx = z;
							break;
						}
					}
				}
					
				if (idx >= 0)
				{
					String s1 = s.substring(0, idx);
					s = s.substring(idx+1);
					ret.add(s1.trim());
				}
				else if (s.length() > wrapLen)
				{
					ret.add(s.substring(0, wrapLen).trim());
					s = s.substring(wrapLen);
				}
				else
				{					
					ret.add(s.trim());
					s = "";					
				}
				
				s = s.trim();
			} while (s.length() > 0);
			
			return ret;
		}
		
		/**
		 * One character may encode to several bytes.
		 */
		private final byte[] encodeCharAt(CEACaptionConversionContext ccc, String text, int idx, String characterSet, int channel)
		{
			byte[] ret = ClosedCaptionCEA608Utils.charUTF8ToCAE608(ccc, text,idx,characterSet,channel);
			
			return ret;			
		}
		
		/**
		 * Must mirror the byte placement in buildCommandSet: a byte below 32 that would land
		 * second in a pair gets a pad first, and each line is rounded up to an even count.
		 * Example: bytes A, 0x11, B count 1, then 3 with the pad, then 4, which makes two
		 * commands.
		 */
		private final int countCommandBytes(CEACaptionConversionContext ccc, List<String> lines, String characterSet, int channel)
		{
			int cmdBytes = 0;
			
			for (String line : lines)
			{
				int cnt = 0;
				for (int i = 0; i < line.length(); i++)
				{
					byte[] bb = encodeCharAt(ccc, line, i, characterSet,channel);
					for (int b=0;b<bb.length;b++)
					{
						int bi = (int)(bb[b] & 0xff);
						if (bi < 32 && cnt % 2 > 0)
							cnt++;
						cnt++;
					}
				}
				if (cnt % 2 > 0)
					cnt++;
				cmdBytes += cnt;
			}
			
			return cmdBytes;
		}
		
		/**
		 * The array holds 3 header commands (ENM, RCL, initial position), 2 per line (position and
		 * BAS), cmdBytes / 2 for the text, and 2 trailer commands.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext ccc, List<String> lines, String characterSet, int channel)
		{
			CCCommandSet ret = new CCCommandSet();
			
			int cmdBytes = countCommandBytes(ccc,lines,characterSet,channel);
			
			ret.ccCommands = new short[3 + (2 * lines.size()) + (cmdBytes / 2) + 2];
			
			int cmdIdx = 0;
			int rowIdx = 0;
			int colIdx = 0;
			// Bottom-aligns the text; example: 2 lines give offset 13, so they go on rows 13 and
			// 14. At most 15 lines are written.
			int offset = (15 - lines.size());
			if (offset < 0)
				offset = 0;
			
			// erase non-display memory
			ret.ccCommands[cmdIdx++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			
			// resume caption loading
			ret.ccCommands[cmdIdx++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];				
	
			// set initial row and column
			rowIdx = 0;
			colIdx = 0;
			ret.ccCommands[cmdIdx++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][rowIdx] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][colIdx]);
			
			for (int lineIdx = 0; lineIdx < Math.min(lines.size(), 15); lineIdx++)
			{
				// build control codes to position cursor
				rowIdx = offset + lineIdx;
				// The high byte comes from the channel and row table, and the low byte from the
				// color table at rowIdx.
				ret.ccCommands[cmdIdx++] = (short)(0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][rowIdx] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][rowIdx]));
				// set basic North American character sets
				ret.ccCommands[cmdIdx++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
					
				int cnt = 0;
				String txt = lines.get(lineIdx);
				for (int i = 0; i < txt.length(); i++)
				{
					byte[] bb = encodeCharAt(ccc, txt, i, characterSet,channel);
					for (int b=0;b<bb.length;b++)
					{
						int bi = (int)(bb[b] & 0xff);
						if (bi < 32 && cnt % 2 > 0)
						{
							// add null to pad pair
							ret.ccCommands[cmdIdx] |= 0x80;
							cnt++;
							cmdIdx++;
						}
						
						// The first byte of a pair goes into the high half through the shift; the
						// second is ORed into the low half.
						if (cnt % 2 <= 0)
						{
							// even character count -> first pair
							ret.ccCommands[cmdIdx] = (short) bb[b];
							cnt++;
							ret.ccCommands[cmdIdx] <<= 8;
						}
						else
						{
							// odd character count -> second pair
							ret.ccCommands[cmdIdx] |= bb[b];
							cnt++;
							cmdIdx++;
						}
					}
				}
				if (cnt % 2 > 0)
				{
					// add null to pad pair
					ret.ccCommands[cmdIdx] |= 0x80;
					cmdIdx++;
				}
			}
			
			// end of caption
			ret.ccCommands[cmdIdx++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
			ret.ccCommands[cmdIdx++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
			
			return ret;
		}

	}
	
	/**
	 * cpos is the index of the next unsent command; ccCommands must be set before isEmpty is
	 * called.
	 */
	class CCCommandSet
	{
		public short[] ccCommands = null;
		public int cpos = 0;
		
		public boolean isEmpty()
		{
			return cpos >= ccCommands.length;
		}
	}
	
	/**
	 * Holds the raw text, including any HTML, until it is wrapped on the video thread.
	 */
	class CCTextBlock
	{
		public String text = null;
		
		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
}

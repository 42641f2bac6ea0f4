/*
 * Reads an SCC caption file through a random-access reader set up in init. hasValidContents probes
 * at most the first 1000 bytes for a header line. The first getTimedText reads the whole file and
 * decodes it with a detected charset. Header lines go into the representation's properties and
 * blank lines are skipped. Every other line is split into a timecode and hex command words,
 * wrapped as a TimedTextCEA608 and fed to the shared converter. After a final flush, the
 * converter's pending captions go into the single rendition stored under undefinedLanguageId.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase {

	private static final Class<?> loggerClass = TimedTextReaderSCC.class;
	
	/**
	 * Cached result, null until a read builds it.
	 */
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;

	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	/**
	 * Defaults to 0 and is stamped on every CEA608Command built by parseCommands.
	 */
	private short captionType = 0;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String prefixName, String sourceName, String fileExt) {
		// Properties are read only when an app instance is given. fileStream is created afterwards
		// from randomAccessReaderClass, so setProperties must run before init for that class to
		// take effect.
		super.init(appInstance, stream, prefixName, sourceName, fileExt);
		if(appInstance != null) {
			WMSProperties wmsProperties = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = wmsProperties.getPropertyStr(Base64.split(933 / 228, ""), undefinedLanguageId);
			debugParsing = wmsProperties.getPropertyBoolean(JSON.copyValueOf("", 51 * 19), debugParsing);
		}
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		// With no app instance, the context string is only the file extension.
		this.contextStr = (appInstance == null ? "" : appInstance.getContextStr()) + "" + fileExt;
	}

	@Override
	public void setProperties(WMSProperties props) {
		this.randomAccessReaderClass = props.getPropertyStr(Base64.split(29 - -36, ""), randomAccessReaderClass);
		// maxFileLength bounds both the header probe and the full read. Longer files are only
		// logged.
		this.maxFileLength = props.getPropertyLong(Base64.split(59 * 51, ""), maxFileLength);
	}

	@Override
	public boolean hasValidContents() {
		// Returns true if a header line is found within the first bytes of the file stream
		boolean retVal = false;
		if (!isOpen()) {
			return false;
		}
		
		try {
			long fileLength = this.fileStream.length();
			if(fileLength > this.maxFileLength) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
					Base64.split(-33 - -42, "") + getContextStr()
							+ Base64.split(30 + 6, "") + fileLength
							+ "" + maxFileLength
					);
			} else {
				String line = null;
				// Takes the smaller of 1000 and the file length: a 400-byte file is sampled whole,
				// while a 5000-byte file gives its first 1000 bytes.
				int numBytes = Math.min(1000, (int)(this.fileStream.length())); // read up to 1000 characters
				byte [] sampleBuffer = new byte[numBytes];
				this.fileStream.seek(0);
				int bytesRead = this.fileStream.read(sampleBuffer, 0, sampleBuffer.length);
				// A short read counts as failure and is not retried.
				if(bytesRead == sampleBuffer.length) {
					ByteArrayInputStream sampleInputStream = new ByteArrayInputStream(sampleBuffer);
					BufferedReader sampleReader = new BufferedReader(new InputStreamReader(sampleInputStream));
					/*
					 * Search for embedded cc content
					 */
					while(true
							) {
						line = sampleReader.readLine();
						if(line == null) {
							break;
						}
						// Only the start of each line is tested, so a last line cut off at the
						// sample edge does no harm.
						if(line.startsWith(
								Base64.split(-47 - 45, "")
								)) {
							retVal = true;
							break;
						}
					}
				} else {
					WMSLoggerFactory.getLogger(loggerClass).warn(
						JSON.copyValueOf("", 3 * 31) + getContextStr()
								+ JSON.copyValueOf("", -24 - 38) + bytesRead
								+ Base64.split(18 - 58, "") + sampleBuffer.length
						);
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(
				JSON.copyValueOf("", 11 * 41) + getContextStr()
						+ Base64.split(18 + 114, ""), e
				);
		}
		return retVal;
	}

	@Override
	public TimedTextRepresentation getTimedText() {
		// A successful read is cached. If the read leaves timedText null, the next call reads
		// again.
		if (timedText == null){
			readTimedText();
		}
		return timedText;
	}

	protected void readTimedText() {
		if(!isOpen()) {
			return;
		}
		
		try {
			long fileLength = this.fileStream.length();
			if(fileLength > this.maxFileLength) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
					Base64.split(-19 - -58, "")
							+ getContextStr() + Base64.split(27 * 21, "")
							+ fileLength + ""
							+ maxFileLength
					);
			} else {
				// The whole file is buffered in memory, with its size bounded by the maxFileLength
				// check above.
				byte [] caption = new byte[(int)(this.fileStream.length())];
				this.fileStream.seek(0);
				int bytesRead = this.fileStream.read(caption, 0, caption.length);
				if(bytesRead == caption.length) {
					timedText = new TimedTextRepresentation(Base64.split(2 - -29, ""));
					timedText.setSourceType(JSON.copyValueOf("", -63 - 22));
					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId,  rendition);
					ByteArrayInputStream captionInputStream = new ByteArrayInputStream(caption);
					// The same charset name is used both for the decoding reader and for readLine.
					String captionCharSetName = determineCharSet(caption, captionCharSet);
					BufferedReader captionReader = new BufferedReader(new InputStreamReader(captionInputStream, captionCharSetName));
					/*
					 * Extract embedded CEA-608(scc) content
					 */
					while(true
							) {
						String sccLine = readLine(captionReader, captionCharSetName);
						if(sccLine == null) {
							break;
						} else if (sccLine.startsWith(
								JSON.copyValueOf("", 1291 / 226)
								)) {
							// Header lines only update properties and produce no caption entry.
							readHeaderLine(sccLine);
						} else if(StringUtils.isEmpty(sccLine) || StringUtils.isWhitespace(sccLine)
							) {
							continue;
						} else {
							parseCaptionLine(sccLine);
						}
					}
					// flush is called once, after the last line and before the pending captions
					// are collected below.
					parser.flush();
				} else {
					WMSLoggerFactory.getLogger(loggerClass).warn(
						JSON.copyValueOf("", 318 / 82)
								+ getContextStr() + Base64.split(-34 - -48, "")
								+ bytesRead
								+ Base64.split(-23 - -3, "") + caption.length
						);
				}
			}
			// All captions go into the one rendition keyed by undefinedLanguageId.
			rendition.addTimedText(parser.getPendingCaptions());
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(
				JSON.copyValueOf("", 1004 / 214) + getContextStr()
						+ Base64.split(37 * 17, ""), e
				);
		}
	}
	
	/*
	 * Stores the format label from the header line in the representation's properties
	 */
	private final void readHeaderLine(String headerLine) {
		try {
			// The line is trimmed and checked for the prefix. The marker text is then removed, and
			// what remains is trimmed again and stored as a property.
			headerLine = headerLine.trim();
			if(!headerLine.startsWith(Base64.split(91 + 79, ""))) {
				return;
			}
			// replace removes every occurrence of the marker, not only the leading one.
			headerLine = headerLine.replace(Base64.split(62 - 28, ""), "");
			headerLine = headerLine.trim();
			timedText.getProperties().put(Base64.split(738 / 236, ""), headerLine);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(
				Base64.split(28 - -7, "") + getContextStr()
						+ JSON.copyValueOf("", 14 - 25) + headerLine + "", e
				);
		}
	}

	/*
	 * Splits a caption line into its timecode and its command words
	 */
	private final void parseCaptionLine(String captionLine) {
		if(debugParsing) {
			WMSLoggerFactory.getLogger(loggerClass).info(
				String.format(
						Base64.split(-14 - 28, ""),
						Base64.split(27 * 17, ""),
						contextStr,
						captionLine
						));
		}
		// The limit of two keeps all command words in the second part. A line without the
		// separator yields one part and is dropped silently.
		String [] commandLineParts = captionLine.split(JSON.copyValueOf("", -32 - 29), 2);
		if(commandLineParts.length > 1) {
			// A malformed timecode gives -1, and that value is used as the start time as it
			// stands.
			long startTimeMs = parseClockValue(commandLineParts[0].trim());
			List<CEA608Command> ccCommands = parseCommands(commandLineParts[1].trim());
			// The entry gets the same start and end time.
			TimedTextCEA608 ttCEA608 = new TimedTextCEA608(startTimeMs, startTimeMs, ccCommands.toArray(new CEA608Command[0]));
			parser.processNext(ttCEA608);
		}
	}

	private final List<CEA608Command> parseCommands(String commandLine) {
		List<CEA608Command> ccCommands = new ArrayList<CEA608Command>();
		// Empty command text gives an empty list, so the entry still reaches the converter with no
		// commands.
		if(StringUtils.isEmpty(commandLine)) {
			return ccCommands;
		}
		String [] rawCommandValues = commandLine.split(JSON.copyValueOf("", -51 - -3));
		List<CEA608Command> parsedCommands = new ArrayList<CEA608Command>();
		for(String rawCommandValue: rawCommandValues) {
			// Only four-character tokens are parsed, as one 16-bit hex word. For example, 9420 is
			// 37920, which the short cast stores as -27616 with the same 16 bits.
			if(rawCommandValue.length() != 4) {
				continue;
			}
			try {
				CEA608Command ccCommand = new CEA608Command(this.captionType, (short)Integer.parseInt(rawCommandValue.substring(0, 4), 16));
				parsedCommands.add(ccCommand);
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(
						Base64.split(802 / 181, ""),
						JSON.copyValueOf("", 268 / 39),
						getContextStr(),
						e.toString(),
						commandLine,
						rawCommandValue
						),
						e
					);
			}
		}
		return parsedCommands;
	}

	public static long parseClockValue(String timecode) {
		long totalYTTMilliseconds = 0;
		if(timecode == null || timecode.length() <= 0) {
			return totalYTTMilliseconds;
		}
		// Parts are read right to left as frames, seconds, minutes and hours. Parts beyond four
		// are ignored. For example, 00, 00, 01, 15 gives 15/30 s = 500 ms, plus 1000 ms, for 1500
		// ms in total.
		String [] timecodeParts = timecode.split(JSON.copyValueOf("", 70 - 63));
		try {
			// A timecode made only of separators splits into an empty array and yields 0.
			if(timecodeParts.length <= 0) {
				/*
				 * Ignore -- error or unsupported
				 */
			} else {
				int calcCount = 0;
				for(int i = timecodeParts.length - 1; i >= 0; i--) {
					switch(calcCount) {
					case 0: {
						int numFrames = Integer.parseInt(timecodeParts[i]);
						// Frames assume 30 per second, and values outside 1..30 add nothing. For
						// example, 29 frames is 0.9667 s, which truncates to 966 ms.
						if(numFrames > 0 && numFrames < 31) {
							double secondsFraction = ((double)numFrames/(double)30);
							totalYTTMilliseconds += (long)(secondsFraction * 1000);
						}
						break;
					}
					case 1: {
						// With a dot, the digits after it are added as milliseconds without
						// scaling. So 12.345 gives 12345 ms, 12.5 gives 12005 ms, and .250 gives
						// 250 ms.
						int milliSecondsIndex = timecodeParts[i].indexOf('.');
						if(milliSecondsIndex < 0) {
							totalYTTMilliseconds += (Long.parseLong(timecodeParts[i]) * 1000);
						} else if(milliSecondsIndex == 0) {
							totalYTTMilliseconds += Long.parseLong(timecodeParts[i].substring(1));
						} else {
							totalYTTMilliseconds += (Long.parseLong(timecodeParts[i].substring(0, milliSecondsIndex)) * 1000);
							String millisecondsString = timecodeParts[i].substring(milliSecondsIndex + 1);
							if(millisecondsString.length() > 3) {
								millisecondsString = millisecondsString.substring(0, 3);
							}
							if(!StringUtils.isEmpty(millisecondsString)) {
								totalYTTMilliseconds += Long.parseLong(millisecondsString);
							}
						}
						break;
					}
					case 2: {
						totalYTTMilliseconds += (Long.parseLong(timecodeParts[i]) * 60000);
						break;
					}
					case 3: {
						totalYTTMilliseconds += (Long.parseLong(timecodeParts[i]) * 3600000);
						break;
					}
					default: {
						break;
					}
					}
					calcCount++;
				}
			}
		} catch(NumberFormatException e) {
			// Any non-numeric part makes the whole result -1, discarding the parts already summed.
			totalYTTMilliseconds = -1L;
		}
		return totalYTTMilliseconds;
	}

	public CEA608ToTimedTextConverter getParser() {
		return this.parser;
	}
	
	public int getCaptionType() {
		return captionType;
	}

	/**
	 * Only commands parsed after this call get the new type; entries already built keep the old
	 * one.
	 */
	public void setCaptionType(short captionType) {
		this.captionType = captionType;
	}

}

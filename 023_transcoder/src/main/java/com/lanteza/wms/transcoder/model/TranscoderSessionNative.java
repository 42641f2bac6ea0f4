/*
 * Loads a set of native libraries once, when the class is first initialized, and declares the JNI
 * methods that drive a transcoding engine from Java. The static block reads one fixed list file in
 * the native library directory, then every file there that passes a name filter. Each file goes to
 * loadLibrariesFromList, which calls System.load once per listed entry, and afterwards the block
 * calls nativeInitialize. The other members are public constants and native methods that all
 * return long, most taking a long inst handle as their first argument. A native method can only be
 * linked once the library holding its body has been loaded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative 
{
	/**
	 * Per-codec sample buffer sizes: AAC uses 1024, half the 2048 used by MP3, G.711, Speex and
	 * AC-3.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE	= 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE	= 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;	
	
	/**
	 * Zero selects the default codec implementation.
	 */
	public static final long CODEC_IMPL_DEFAULT		= 0x00000000;
	
	/**
	 * Each decode result value is a distinct single bit (1, 2, 4, 8, 0x10, 0x20, 0x40), so several
	 * can be combined with OR and tested with AND; for example 0x06 has both FRAMEREADY and
	 * FRAMEVALID set.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x00000001;
	public static final long DECODERESULT_FRAMEREADY = 0x00000002;
	public static final long DECODERESULT_FRAMEVALID = 0x00000004;
	public static final long DECODERESULT_FRAMESKIP = 0x00000008;
	public static final long DECODERESULT_FRAMEERROR = 0x00000010;
	public static final long DECODERESULT_SEQHEADER = 0x00000020;
	public static final long DECODERESULT_ERROR = 0x00000040;

	/**
	 * H.264 preset indices run without gaps from 0 to 26.
	 */
	public static final long H264_BASELINE			= 0;
	public static final long H264_CIF				= 1;
	public static final long H264_MAIN				= 2;
	public static final long H264_SVCD				= 3;
	public static final long H264_D1				= 4;
	public static final long H264_HIGH				= 5;
	public static final long H264_DVD				= 6;
	public static final long H264_HD_DVD			= 7;
	public static final long H264_BD				= 8;
	public static final long H264_BD_HDMV			= 9;
	public static final long H264_PSP				= 10;
	public static final long H264_HDTV_720p			= 11;
	public static final long H264_HDTV_1080i		= 12;
	public static final long H264_iPOD				= 13;
	public static final long H264_AVCHD		    	= 14;
	public static final long H264_iPOD_640x480		= 15;
	public static final long H264_1SEG				= 16;
	public static final long H264_INTRA_HIGH_10		= 17;
	public static final long H264_INTRA_CLASS_50	= 18;
	public static final long H264_INTRA_CLASS_100	= 19;
	public static final long H264_PSP_480x270		= 20;
	public static final long H264_PSP_640x480		= 21;
	public static final long H264_DIVX				= 22;
	public static final long H264_FLASH_LOWRES		= 23;
	public static final long H264_FLASH_HIGHRES		= 24;
	public static final long H264_3GP				= 25;
	public static final long H264_SILVERLIGHT		= 26;
	/**
	 * One past the highest preset index (26), so it works as the count of presets or an exclusive
	 * upper bound.
	 */
	public static final long H264_LAST_H264_TYPE	= 27;
	/**
	 * 0x40 is 64, a single bit that none of the indices 0 to 27 use, so it sits outside the
	 * consecutive preset range.
	 */
	public static final long H264_HD_DVD_BD_MV      = 0x40;

	/**
	 * Starts true and is cleared on the first pass through the static block, so the loading and
	 * nativeInitialize steps in that block run at most once.
	 */
	private static boolean nativeLoaded = true;
	private static Object loadLock = new Object();

	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	// loads the native libraries named in the list files under the native lib path, once
	static {
		// The flag is cleared before any loading starts, so a later pass through this block skips
		// the load even if the first attempt failed.
		synchronized (loadLock) {
			if (nativeLoaded) {
				nativeLoaded = false;
				String libPath = Bootstrap.getNativeLibPath();
				try {
					// The fixed list file is optional: if it is missing, only a warning naming
					// libPath is logged and the directory scan below still runs.
					File libPathFile = new File(libPath + "" + JSON.copyValueOf("", 710 / 199));

					if (!libPathFile.exists()) {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.split(729 / 163, "") + libPath);
					} else {
						loadLibrariesFromList(libPath, libPathFile);
					}

					// Besides the fixed list, each plain file in libPath that the filter accepts
					// is read as another list of libraries.
					File libDirectory = new File(libPath);

					if (libDirectory.exists()) {
						FilenameFilter jarFilter = new FilenameFilter() {
							@Override
							public boolean accept(File dir, String n) {
								// Lowercasing with Locale.ENGLISH makes the suffix test
								// case-insensitive and independent of the default locale, whose
								// case rules can differ for some letters.
								String name = n.toLowerCase(Locale.ENGLISH);
								return name.endsWith(Base64.split(27 + 58, "")) && !name.equals(JSON.copyValueOf("", 1022 / 153));
							}
						};

						// Files are processed in the order listFiles returns them. Subdirectories
						// whose names pass the filter are skipped.
						for (File lf : libDirectory.listFiles(jarFilter)) {
							if (!lf.isDirectory()) {
								loadLibrariesFromList(libPath, lf);
							}
						}
					}

				} catch (Exception e2) {
					// Any exception during loading, including one from listFiles, is only logged
					// with libPath. Class initialization then goes on to nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.split(283 / 55, "") + libPath);
				}

				// Called on a throwaway instance after every list file has been processed. If its
				// library was never loaded, the call throws UnsatisfiedLinkError, which escapes
				// the static initializer as an ExceptionInInitializerError.
				new TranscoderSessionNative().nativeInitialize();
			}
		}
	}

	/**
	 * Reads libList line by line and loads each entry with System.load, in file order. Each
	 * trimmed line is either skipped, used as a path as given, or appended to libPath, depending
	 * on its prefix.
	 */
	private static void loadLibrariesFromList(String libPath, File libList) {

		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.copyValueOf("", 5 * 37) + libList.getAbsolutePath());

		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(libList));
			String line;

			while ((line = input.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("") || line.length() == 0) {
					continue;
				}

				// Relative entries are joined to libPath by plain string concatenation, so the
				// result depends on how libPath ends.
				String libFile = (line.startsWith("") ? line : (libPath + "" + line));
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.copyValueOf("", 470 / 147) + libFile);
				File libf = new File(libFile);
				// The inner try keeps one bad entry from stopping the rest: a missing file or a
				// failing load only logs a warning and the loop moves to the next line.
				try {
					if (!libf.exists()) {
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.copyValueOf("", 69 + 72) + libFile);
						continue;
					}
					// System.load needs an absolute path and throws UnsatisfiedLinkError, an
					// Error, on failure; the Throwable catch below exists to catch that.
					System.load(libFile);
				} catch (Throwable t) {
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.split(770 / 135, "") + libPath + "" + line, t);
				}
			}
		} catch (Throwable e) {
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.copyValueOf("", -19 - -30), e);
		}
		// Closing happens outside the reading try, so the reader is closed after both a full read
		// and a failed one. A close failure is only logged.
		try {
			if (input != null) {
				input.close();
			}
			input = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.copyValueOf("", 41 * 19), e);
		}

	}

	/**
	 * The bodies of all methods below live in the native libraries loaded above. nativeInitialize
	 * and createInstance take no handle; the rest receive inst as their first argument.
	 */
	public native  long nativeInitialize();
	public native  long createInstance();
	public native  long destroyInstance(long inst);
	public native  long getLicenseChallenge(long inst, TranscoderLongByReference challenge);
	public native  long setLicenseResponse(long inst, long response);
	public native  long setNativeLibPath(long inst, String libPath);
	public native  long initInstance(long inst);
	public native  long vodTranscoderTranscodeFrames(long inst, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inputPackets, List<TranscoderPacket> outputPackets);
	public native  long vodTranscoderGetCodecConfig(long inst, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket configPacket);
	public native  long vodEncoderRun(long inst);
	/**
	 * This overload differs from the next only by the extra bufferCount argument.
	 */
	public native  long videoDecoderCreate(long inst, long codecId, long decoderId, long bufferCount);
	public native  long videoDecoderCreate(long inst, long codecId, long decoderId);
	public native  long videoDecoderBuffersCreate(long inst, long bufferCount);
	public native  long videoDecoderBufferGetVideoFrame(long inst, long bufferIndex, TranscoderNativeVideoFrame v);
	public native  long videoDecoderBufferSetOverlayVideoFrame(long inst, long bufferIndex, TranscoderNativeVideoFrame v);
	public native  long videoDecoderSetGPUID(long inst, long gpuId);
	public native  long videoDecoderApplyParameters(long inst);
	public native  long videoDecoderSetParameterValues(long inst, TranscoderNativeParameterValue[] parameterValues);
	public native  long videoDecoderGetParameterValues(long inst, TranscoderNativeParameterValue[] parameterValues);
	public native  long videoDecoderInitialize(long inst);
	public native  long videoDecoderDecodeCodecConfig(long inst, byte[] buffer, long offset, long configSize);
	public native  long videoDecoderAddFrame(long inst, byte[] frameBuffer, long offset, long size, long timebaseNum, long timebaseDenom);
	/**
	 * Unlike most calls here, this one takes two TranscoderLongByReference arguments besides the
	 * handle and index.
	 */
	public native  long videoDecoderDecode(long inst, long bufferIndex, TranscoderLongByReference decodedFrameCount, TranscoderLongByReference decodeResult);
	public native  long videoDecoderGetFrame(long inst, long decodedFrameIndex, TranscoderLongByReference completeFlags);
	public native  long videoDecoderTransferFrame(long inst, long frameIndex0, long frameCount);
	public native  long videoDecoderTransferFrameSingle(long inst, long inputFrameIndex, long outputBufferIndex, long timeshiftBufferSize);
	public native  long videoDecoderSetFrameSizeLimits(long inst, long minWidth, long minHeight, long maxWidth, long maxHeight);
	public native  long videoEncoderBufferSetsCreate(long inst, long bufferSetCount);
	public native  long videoEncoderBufferAdd(long inst, long bufferSetIndex, long bufferIndex0, long bufferCount, long set, long frameOffset, TranscoderLongByReference frameStored);
	public native  long videoEncoderBufferGetVideoFrame(long inst, long bufferSetIndex, long frameIndex, TranscoderNativeVideoFrame v);
	public native  long videoEncoderBufferSetOverlayVideoFrame(long inst, long bufferSetIndex, long frameIndex, TranscoderNativeVideoFrame v);
	public native  long videoEncoderBufferSetCrop(long inst, long bufferSetIndex, long[] cropRect);
	public native  long videoEncoderBufferSetSourceRect(long inst, long bufferSetIndex, long[] srcRect);
	public native  long videoEncoderBufferSetPadding(long inst, long bufferSetIndex, long[] padRect);
	public native  long videoEncoderBufferSetDestinationRect(long inst, long bufferSetIndex, long[] dstRect);
	public native  long videoEncoderAdd(long inst, long bufferSetIndex, long encoderId, TranscoderLongByReference encoderIndex);
	public native  long videoEncoderSetDefaults(long inst, long encoderIndex, long videoPreset, long encoderType);
	public native  long videoEncoderSetBitrate(long inst, long encoderIndex, long bitrate);
	public native  long videoEncoderSetFrameSize(long inst, long encoderIndex, long width, long height);
	public native  long videoEncoderSetKeyFrameFollow(long inst, long encoderIndex, long frameInterval);
	public native  long videoEncoderSetFrameRate(long inst, long encoderIndex, double frameRate);
	public native  long videoEncoderSetGPUID(long inst, long encoderIndex, long gpuId);
	public native  long videoEncoderApplyParameters(long inst, long encoderIndex);
	public native  long videoEncoderGetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] parameterValues);
	public native  long videoEncoderSetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] parameterValues);
	public native  long videoEncoderInitialize(long inst, long encoderIndex);
	public native  long videoEncoderPreprocessFrame(long inst, long encoderIndex, long encoderSetIndexPrev, long encoderSectIndexNext);
	public native  long videoEncoderAddFrame(long inst, long encoderIndex, long frameIndex, long timebaseNum, long timebaseDenom);
	public native  long videoEncoderGetEncodedFrames(long inst, long encoderIndex, List<TranscoderPacket> encodedFrames);
	/**
	 * The audio decoder has the same pair of create overloads as the video decoder, again
	 * differing only by bufferCount.
	 */
	public native  long audioDecoderCreate(long inst, long codecId, long decoderId, long bufferCount);
	public native  long audioDecoderCreate(long inst, long codecId, long decoderId);
	public native  long audioDecoderApplyParameters(long inst);
	public native  long audioDecoderSetParameterValues(long inst, TranscoderNativeParameterValue[] parameterValues);
	public native  long audioDecoderGetParameterValues(long inst, TranscoderNativeParameterValue[] parameterValues);
	public native  long audioDecoderInitialize(long inst);
	public native  long audioDecoderDecodeCodecConfig(long inst, byte[] buffer, long offset, long configSize);
	public native  long audioDecoderIsFirstFrameDecoded(long inst);
	public native  long audioDecoderDecodeFirstFrame(long inst, byte[] frameBuffer, long offset, long size);
	public native  long audioDecoderDecodeFrame(long inst, byte[] frameBuffer, long offset, long size, long timebaseNum, long timebaseDenom);
	public native  long audioDecoderResetDecodedFrameState(long inst);
	public native  long audioDecoderGetSampleRate(long inst, TranscoderLongByReference sampleRate);
	public native  long audioDecoderGetChannels(long inst, TranscoderLongByReference channels);
	public native  long audioDecoderBuffersCreate(long inst, long bufferCount);
	public native  long audioDecoderBuffersAllocate(long inst, long index0, long count, long bufferSize);
	public native  long audioEncoderAdd(long inst, long decoderIndex, long encoderId, TranscoderLongByReference encoderId2);
	public native  long audioEncoderSetSampleRate(long inst, long encoderIndex, long sampleRate);
	public native  long audioEncoderSetChannels(long inst, long encoderIndex, long channels);
	public native  long audioEncoderSetQuality(long inst, long encoderIndex, double quality);
	public native  long audioEncoderSetBitrate(long inst, long encoderIndex, long bitrate);
	public native  long audioEncoderApplyParameters(long inst, long encoderIndex);
	public native  long audioEncoderSetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] parameterValues);
	public native  long audioEncoderGetParameterValues(long inst, long encoderIndex, TranscoderNativeParameterValue[] parameterValues);
	public native  long audioEncoderInitialize(long inst, long encoderIndex);
	public native  long audioEncoderGetHeaders(long inst, long encoderIndex, List<TranscoderPacket> headerFrames);
	/**
	 * parameterValues is a long here, unlike the array parameters of the same name elsewhere;
	 * encodedFrames is a caller-supplied list.
	 */
	public native  long audioEncoderAddSampleBuffer(long inst, long encoderIndex, long parameterValues, List<TranscoderPacket> encodedFrames);
	/**
	 * Takes a caller-supplied list of TranscoderLogStatement along with the handle.
	 */
	public native  long getLogStatements(long inst, List<TranscoderLogStatement> logStatements);

}

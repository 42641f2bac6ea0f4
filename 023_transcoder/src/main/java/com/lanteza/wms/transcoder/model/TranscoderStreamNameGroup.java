/*
 * Groups several transcoder destinations under one stream name and publishes that group to the
 * application's stream map. The calls run in order: init expands the configured stream name,
 * prunes invalid members and moves the group to ACTIVE. send then checks codecs, registers a
 * MediaStreamMapGroup built from the member names and the shared media list, and marks the group
 * sent. shutdown moves it to SHUTDOWN and unregisters it if it was sent. One lock object guards
 * members, names, lifecycle and the sent flag, and each member receives that lock in addMember.
 * Calls to other objects work on snapshot copies taken under the lock and run outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: the field starts at STATE_PREINIT, init sets STATE_ACTIVE, shutdown sets
	 * STATE_SHUTDOWN, and send only proceeds while the group is ACTIVE.
	 */
	public static final int STATE_PREINIT = 0x01;
	public static final int STATE_ACTIVE = 0x02;
	public static final int STATE_SHUTDOWN = 0x03;

	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	/**
	 * Holds the group currently registered in the stream map; it is non-null only between
	 * addInternal and removeInternal.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Set once the group is registered while ACTIVE; shutdown clears it, and a set flag stops
	 * checkRediness from checking members.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		// The media list holds just this one segment, and member renditions are added to and
		// removed from it.
		this.mediaList.addSegment(this.mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (this.lock)
		{
			// This early return means a repeat call after success, a call before init or a call
			// after shutdown does nothing.
			if (this.isSent || this.lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Codec validation can remove members, so the member count is read only after it.
		this.validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		boolean needsCleanup = false;
		boolean hasMembers = false;
		synchronized (this.lock)
		{
			hasMembers = this.members.size() > 0;
		}
		if (hasMembers)
		{
			// addInternal runs outside the lock, so shutdown may run meanwhile. The lifecycle is
			// therefore rechecked afterwards, and if it is no longer ACTIVE the group just
			// registered is removed instead of being marked sent.
			this.addInternal(liveStreamTranscoder);
			synchronized (this.lock)
			{
				if (this.lifecycle == STATE_ACTIVE)
					this.isSent = true;
				else
					needsCleanup = true;
			}
			if (needsCleanup)
				this.removeInternal(liveStreamTranscoder);	
		}
		else
		{
			// With no members left nothing is registered and isSent stays false, so a later send
			// call tries again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
					JSON.copyValueOf("", 494 / 113) + liveStreamTranscoder.getContextStr() + Base64.split(49 + 82, "") + this.getName());
		}
	}
	
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setTranscodeResult(true);
		nameGroup.setName(this.streamName);
		nameGroup.setMediaList(this.mediaList);
		// Members are copied under the lock so the stream map and notification calls below run
		// without holding it.
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (this.lock)
		{
			membersCopy.addAll(this.members);
		}
		for(TranscoderStreamNameGroupMember member : membersCopy)
		{
			nameGroup.add(member.getName());
		}
		streamMap.addNameGroup(nameGroup);
		
		synchronized (this.lock)
		{
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(
				Base64.split(89 + 26, "") + liveStreamTranscoder.getContextStr() + Base64.split(96 - 65, "") + nameGroup.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized (this.lock)
		{
			// The field is read and nulled in one locked step, so only one caller removes the
			// group; a second call finds null and does nothing.
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			streamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(
					Base64.split(57 * 37, "") + liveStreamTranscoder.getContextStr() + Base64.split(-59 - -51, "") + nameGroup.getName());
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		// The context supplies one variable, holding the transcoder's stream name, so a configured
		// streamName can refer to the source stream.
		Map<String,String> context = new HashMap<String,String>();
		context.put(JSON.copyValueOf("", 54 - 23), liveStreamTranscoder.getStreamName());
		this.streamName = SystemUtils.expandEnvironmentVariables(this.streamName, context);
		this.validateMembers(liveStreamTranscoder, transcoderStream);
		// The group becomes ACTIVE only after member validation, so send never registers members
		// that validation rejected.
		synchronized (this.lock)
		{
			this.lifecycle = STATE_ACTIVE;
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean needsCleanup = false;
		synchronized (this.lock)
		{
			// Lifecycle changes before isSent is checked, so a send running meanwhile sees
			// SHUTDOWN and cleans up after itself, while a group already sent is removed here.
			this.lifecycle = STATE_SHUTDOWN;
			if (this.isSent)
			{
				this.isSent = false;
				needsCleanup = true;
			}
		}
		if (needsCleanup)
			this.removeInternal(liveStreamTranscoder);
	}
	
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = null;
		synchronized(this.lock)
		{
			if (!this.isSent)
			{
				membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
				membersCopy.addAll(this.members);
			}
		}
		// When the group was already sent, membersCopy stays null and no member is checked.
		if (membersCopy != null && membersCopy.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : membersCopy)
			{
				member.checkRediness(rediness, this.liveStreamTranscoder, this.transcodingStream);
			}
		}
	}
	
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (this.lock)
		{
			membersCopy.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember member : membersCopy)
		{
			boolean disableMember = false;
			// An audio member is disabled unless its destination audio codec is 10 or 2. For codec
			// 2 the rendition's audio codec id must also equal a fixed string. A null rendition id
			// is replaced by a default string first, so the log and the equals call never see
			// null.
			if (member.isAudio)
			{
				int destinationAudioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String renditionAudioCodec = member.getMediaListRendition().getAudioCodecId();
				if (renditionAudioCodec == null)
					renditionAudioCodec = Base64.split(970 / 155, "");
				if (destinationAudioCodec != 10 && destinationAudioCodec != 2)
				{
					disableMember = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							JSON.copyValueOf("", -35 - -42) + liveStreamTranscoder.getContextStr() + Base64.split(21 * 17, "") + 
							member.getName() + JSON.copyValueOf("", 97 + 48) + FLVUtils.audioCodecToString(destinationAudioCodec) + JSON.copyValueOf("", 13 * 13) + renditionAudioCodec + "");
				}
				if (destinationAudioCodec == 2 && !Base64.split(257 / 69, "").equals(renditionAudioCodec))
				{
					disableMember = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							Base64.split(62 - 20, "") + liveStreamTranscoder.getContextStr() + Base64.split(25 + 39, "") + 
							member.getName() + JSON.copyValueOf("", 3 + 18) + FLVUtils.audioCodecToString(destinationAudioCodec) + Base64.split(-53 - 25, "") + renditionAudioCodec + "");
				}
			}
			// A video member is disabled unless its destination video codec is 7 or 12. Audio and
			// video failures set the same flag, so a member failing both is removed once.
			if (member.isVideo)
			{
				int destinationVideoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String renditionVideoCodec = member.getMediaListRendition().getVideoCodecId();
				if (renditionVideoCodec == null)
					renditionVideoCodec = Base64.split(49 * 17, "");
				if (destinationVideoCodec != 7 && destinationVideoCodec != 12)
				{
					disableMember = true;
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							Base64.split(84 + 63, "") + liveStreamTranscoder.getContextStr() + JSON.copyValueOf("", 59 * 33) + 
							member.getName() + Base64.split(111 - 45, "") + FLVUtils.videoCodecToString(destinationVideoCodec) + Base64.split(26 + 87, "") + renditionVideoCodec + "");
				}
			}
			
			// Removing from the group is safe during this loop because the loop walks a copy.
			if (disableMember)
			{
				this.removeMember(member);
			}
		}
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (this.lock)
		{
			membersCopy.addAll(this.members);
		}

		for(TranscoderStreamNameGroupMember member : membersCopy)
		{
			String destinationName = member.getName();
			// does the destination exist and is it enabled
			TranscoderStreamDestination destination = transcoderStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			// A disabled destination drops the member silently, a missing destination or session
			// destination drops it with a warning, and otherwise the member's audio and video
			// flags are cleared to match the destination, which later skips those codec checks.
			if (destination != null && !destination.isEnable())
			{
				this.removeMember(member);
			}
			else if (destination == null || sessionDestination == null)
			{
				// invalid destination
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							Base64.split(685 / 147, "") + liveStreamTranscoder.getContextStr() + JSON.copyValueOf("", 61 * 19) + destinationName);
				this.removeMember(member);
			}
			else
			{
				// Flags are changed under the group lock, which addMember also hands to each
				// member.
				synchronized (this.lock)
				{
					// check for audio or video disabled
					if (destination.isAudioDisable())
						member.isAudio = false;
					if (destination.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replacing the lock affects this group only; members added earlier keep the lock they were
	 * given.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		int count = 0;
		synchronized(this.lock)
		{
			count = this.members.size();
		}
		return count;
	}

	public String getName()
	{
		synchronized(this.lock)
		{
			return this.name;
		}
	}

	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}

	public String getStreamName()
	{
		synchronized(this.lock)
		{
			return this.streamName;
		}
	}

	public void setStreamName(String streamName)
	{
		synchronized(this.lock)
		{
			this.streamName = streamName;
		}
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(this.lock)
		{
			this.members.add(member);
			// The member shares this group's lock, so member flag updates and group changes are
			// serialized together.
			member.setLock(this.lock);
			// The rendition is kept in step with the members list, and removeMember undoes both
			// steps together.
			this.mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember retValue = null;
		synchronized(this.lock)
		{
			this.members.remove(member);
			this.mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return retValue;
	}

	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		// A copy is returned, so changes to the list do not reach the group.
		List<TranscoderStreamNameGroupMember> retValue = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			retValue.addAll(this.members);
		}
		return retValue;
	}

}

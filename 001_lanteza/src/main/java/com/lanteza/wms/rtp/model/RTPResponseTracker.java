package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

/**
 * Follows one RTP response through the write queue, as a client response is followed: bytes queued and still to be
 * written, packets pending, and when sending started and completed.
 */
public class RTPResponseTracker extends ClientResponseTracker
{
}

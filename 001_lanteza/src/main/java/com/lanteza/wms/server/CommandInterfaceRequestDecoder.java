/*
 * Decodes HTTP-style command requests from a MINA stream for the demux codec. decodable asks
 * isMessageComplete whether two things are buffered: a header block ending in CR LF CR LF, and the
 * body length that block declares. decode then has parseRequest fill a
 * CommandInterfaceRequestMessage and writes it out. Both paths use parseHeaderInfo, which scans
 * from the current position and restores it in a finally block, so the headers are read afresh
 * each time.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter {
    /**
     * Upper bound on a body that parseRequest will copy: 2 × 1024 × 1024 = 2,097,152 bytes.
     * decodable also rejects any buffer whose limit exceeds twice this, 4,194,304 bytes.
     */
    public static final int CONTENTLENTH_MAX = (2 * 1024 * 1024);
    public static final int HEADERLENGTH_MAX = (2 * 1024 * 1024);

    public CommandInterfaceRequestDecoder() {
    }

    /**
     * Returns NOT_OK when the buffer limit exceeds twice CONTENTLENTH_MAX, OK once the headers and
     * the declared body are both present, and NEED_DATA otherwise. The limit check also counts
     * bytes before the position.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {

        MessageDecoderResult result = NEED_DATA;

        int len = in.limit();
        if (len > (CONTENTLENTH_MAX * 2)) {
            result = NOT_OK;
        } else if (isMessageComplete(session, in)) {
        	result = OK;
        }

        return result;
    }

    /**
     * Scans the buffer for the end of the header block.
     *
     * @return returns null if there is no header or if there is not enough data in the buffer to fully parse the header.
     */
    private final int[] parseHeaderInfo(IoSession session, ByteBuffer in) {

        // When the terminator is found, the result is {headerLength, contentLength}. headerLength
        // runs from the current position through the terminating CR LF CR LF: starting at 10 with
        // the first CR at 50 gives 50 + 4 − 10 = 44.
        int headerLength = 0;
        int contentLength = 0;

        int len = in.limit();
        int startPos = in.position();

        try {
        	for(int i=startPos; i<len; i++) {

        		if((int)in.get(i) != 0x0d || i+3 >= len) continue;
            	if((int)in.get(i) != 0x0d || (int)in.get(i+1) != 0x0a || (int)in.get(i+2) != 0x0d || (int)in.get(i+3) != 0x0a) continue;

            	headerLength = i+4-startPos;

            	byte[] headerBytes = new byte[headerLength];
            	in.get(headerBytes);

            	String headerStr = new String(headerBytes);

            	while(headerStr.length()>0 && (headerStr.substring(0, 1).equals("\n") || headerStr.substring(0, 1).equals("\r"))) {
            		headerStr = headerStr.substring(1);
            		if(headerStr.length()==0) break;
            	}

            	// Line endings are normalized: the string from Base64.split and every remaining CR
            	// become newline, so each split item is one line.
            	headerStr = headerStr.replace(com.lanteza.util.Base64.split(-56-19, ""), "\n").replace("\r", "\n");

            	String[] headerItems = headerStr.split("\n");
            	for(int h=0; h<headerItems.length; h++) {

            		if(headerItems[h].length() == 0) continue;

            		if(h == 0) {
            			String[] pathItems = headerItems[h].split(" ");//Request line
            		}
            		else {

	            		// A header counts only when the separator from JSON.copyValueOf splits it
	            		// into exactly two parts.
	            		String[] headerItem = headerItems[h].split(JSON.copyValueOf("", 22-4));
	            		if (headerItem.length == 2) {
	            			// The header whose name matches the Base64.split string, ignoring
	            			// case, gives the body length. A non-numeric value throws into the
	            			// catch below, but the header length already found is still returned.
	            			if(headerItem[0].equalsIgnoreCase(com.lanteza.util.Base64.split(32-55, ""))) {
	            				Integer contentLengthInt = Integer.parseInt(headerItem[1]);
	            				contentLength = contentLengthInt.intValue();
	            			}
	            		}

            		}
            	}

            	break;

        	}
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.copyValueOf("", 17*5), e);
        }
        finally {
        	// Restoring the position leaves the buffer unchanged, so decodable can probe and
        	// parseRequest can later read the same bytes.
        	in.position(startPos);
        }

        int[] results = null;
        if(headerLength>0) {
        	results = new int[2];
        	results[0] = headerLength;
        	results[1] = contentLength;
        }

        return results;
    }


    private final boolean isMessageComplete(IoSession session, ByteBuffer in) {
        boolean complete = false;

        int[] headerInfo = parseHeaderInfo(session, in);
        if (headerInfo != null) {
        	int headerLength = headerInfo[0];
        	int contentLength = headerInfo[1];

            // Remaining counts from the restored start, so it must cover both parts: 44 header
            // bytes with contentLength 100 need at least 144.
            int len = in.remaining();
            if(headerLength>0 && len>=(headerLength+contentLength))
            	complete = true;
        }

        return complete;
    }

    
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {

		MessageDecoderResult result = OK;
		CommandInterfaceRequestMessage msg = new CommandInterfaceRequestMessage();
		// No header block yet means NEED_DATA and nothing is written.
		if(parseRequest(session, in, msg))
			out.write(msg);
		else
			result = NEED_DATA;

        return result;
	}

	private final boolean parseRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage msg) {
		
		boolean success = false;
		
        int[] headerInfo = parseHeaderInfo(session, in);
        if (headerInfo != null) {
        	int headerLength = headerInfo[0];
        	int contentLength = headerInfo[1];
        	if(headerLength <= 0) return success;
        	
        	msg.setContentLength(contentLength);
        	
	    	try {

	            // parse headers
	        	byte[] headerBytes = new byte[headerLength];
	        	// Consumes the header block, leaving the position at the first body byte.
	        	in.get(headerBytes);

	        	String headerStr = new String(headerBytes);

	        	while(headerStr.length()>0 && (headerStr.substring(0, 1).equals("\n") || headerStr.substring(0, 1).equals("\r"))) {
	        		headerStr = headerStr.substring(1);
	        		if(headerStr.length()==0) break;
	        	}

	        	headerStr = headerStr.replace(com.lanteza.util.Base64.split(-9-12, ""), "\n").replace("\r", "\n");

	        	String method = "";
	        	String path = "";
	        	String protocolStr = com.lanteza.util.Base64.split(59-25, "");

	        	String[] headerItems = headerStr.split("\n");
	        	for(int h=0; h<headerItems.length; h++) {

	        		if(headerItems[h].length() == 0) continue;

	        		if(h == 0) {

	        			// Split on single spaces, tokens 0, 1 and 2 give method, path and
	        			// protocol; any missing token keeps its default.
	        			String[] pathItems = headerItems[h].split(" ");
	        			
	        			if(pathItems.length>0)
	        				method = pathItems[0].trim();
	        			
	        			if(pathItems.length>1)
	        				path = pathItems[1].trim();

	        			if(pathItems.length>2)
	        				protocolStr = pathItems[2].trim();
	        			
	    	            msg.setMethod(method);
	    	            msg.setPath(path);
	    	            msg.setProtocolStr(protocolStr);
	        		}
	        		else {
	            		String[] headerItem = headerItems[h].split(com.lanteza.util.Base64.split(21*3, ""));
	            		if (headerItem.length == 2) {

	            			// a malformed number ends header parsing
	            			if(headerItem[0].equalsIgnoreCase(JSON.copyValueOf("", 75-26))) {
		            			Integer.parseInt(headerItem[1]);
	            			}

	            			// Stored trimmed; setHeader also indexes the lower-cased name for
	            			// case-insensitive lookup.
	            			msg.setHeader(headerItem[0].trim(), headerItem[1].trim());
	            		}
	        		}
	        	}

	    		// extract content data based on length from header
	            if(contentLength>0) {
	            	// Oversized bodies are only logged: no bytes are copied and the message goes
	            	// out with a null body.
	            	if(contentLength > CONTENTLENTH_MAX) {
	            		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(com.lanteza.util.Base64.split(35*53, "")+contentLength + com.lanteza.util.Base64.split(643/108, "") + CONTENTLENTH_MAX);
	            	}
	            	else {
		            	byte[] byteArray = new byte[contentLength];
		                // If fewer bytes remain, get throws, the catch logs it and the body stays
		                // null.
		                in.get(byteArray);
		                msg.setBody(byteArray);
	            	}
	            }
	        	
	    	} catch (Exception e) {
	            WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(com.lanteza.util.Base64.split(1556/234, ""), e);
	    	}
	    	
            // Runs even after an exception, so a parsed path still gets its query string split.
            // Success depends only on a header block being found.
            msg.decodeMessage();

            success = true;
        }
        
		return success;
	}

}

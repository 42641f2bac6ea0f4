/*
 * Base class for HTTP providers that decides which request paths a provider handles and performs
 * optional HTTP authentication. init turns the separated requestFilters string into a list of
 * wildcard filters, so setRequestFilters must be called before init to take effect. canHandle
 * tests a path against those filters, and getPath can strip the first matching filter from a path
 * read from a request header. onBind builds an authenticator for authenticationMethod through
 * AuthenticationFactory. doHTTPAuthentication then delegates to that authenticator, or allows the
 * request when there is none.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2 {
		class QuickFilter{
			public static final int FILTER_UNKNOWN = -1;
			public static final int FILTER_STARTSWITH = 1;
			public static final int FILTER_ENDSWITH = 2;
			public static final int FILTER_REGEX = 3;
			public static final int FILTER_MATCHALL = 4;
			private String pattern = null;
			private String literal = null;
			private int matchType = FILTER_UNKNOWN;
			public QuickFilter(String pattern){
				this.pattern = pattern;

				if(pattern.equals("*")) {
					matchType = FILTER_MATCHALL;
				} else if(pattern.startsWith("*")) {
					matchType = FILTER_ENDSWITH;
					literal = this.pattern.substring(1);
				} else if(pattern.endsWith("*")) {
					matchType = FILTER_STARTSWITH;
					literal = this.pattern.substring(0, this.pattern.length() - 1);
				} else {
					// Any other pattern is logged and keeps FILTER_UNKNOWN, so it never matches a
					// path.
					WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.split(77 + 66, "") + pattern);
				}
			}

			/**
			 * FILTER_UNKNOWN falls through the switch and returns false. For the prefix and suffix
			 * types the input must not be null.
			 */
			final boolean matches(String input) {
				boolean result = false;
				switch(matchType) {
					case FILTER_STARTSWITH:
						result = input.startsWith(literal);
						break;
					case FILTER_ENDSWITH:
						result = input.endsWith(literal);
						break;
					case FILTER_MATCHALL:
						result = true;
						break;
				}
				return result;
			}

			/**
			 * Call only after matches returned true, or the cut may remove the wrong text or
			 * throw. For example, literal "live/" turns "live/abc" into "abc", and literal ".m3u8"
			 * turns "a.m3u8" into "a". Match-all and unknown filters return the input unchanged.
			 */
			final String stripMatch(String input) {
				String result = input;
				switch(matchType) {
					case FILTER_STARTSWITH:
						result = input.substring(literal.length());
						break;
					case FILTER_ENDSWITH:
						result = input.substring(0, input.length() - literal.length());
						break;
					case FILTER_MATCHALL:
						;
						break;
				}
				return result;
			}
		}

			protected WMSProperties properties = new WMSProperties();
			/**
			 * Filled only by buildFilters, so it stays empty until init runs.
			 */
			protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
			/**
			 * The default "*" lets the provider handle every path.
			 */
			protected String requestFilters = "*";
			protected IAuthenticate authenticateHandler = null;
			protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
			/**
			 * Name of the authentication method that onBind passes to AuthenticationFactory.
			 */
			protected String authenticationMethod = JSON.copyValueOf("533;", 47 * 21);

			@Override
			public void init() {
				buildFilters();
			}
			
			private final void buildFilters(){
				if(requestFilters!=null) {
					// String.split treats the separator as a regex. Entries are trimmed and empty
					// ones are dropped. A null requestFilters leaves the list empty, and canHandle
					// then returns false.
					String[] filtersStr = requestFilters.split(Base64.split(110 + 43, ""));
					for(int i = 0; i < filtersStr.length; i++) {
						String pattern = filtersStr[i].trim();
						if(pattern.length()>0){
							filters.add(new QuickFilter(pattern));
						}
					}
				}
			}
			
			@Override
			public boolean canHandle(String path) {
				// The query string is dropped before matching, so "*.m3u8" still matches
				// "a.m3u8?x=1".
				int paramIdx = path.indexOf("?");
				if(paramIdx>=0){
					path = path.substring(0, paramIdx);
				}
				
				Iterator<QuickFilter> it = filters.iterator();
				while(it.hasNext()){
					QuickFilter f = it.next();
					if(f.matches(path)){
						return true;
					}
				}
				return false;				
			}

			/**
			 * Optionally removes the first matching request filter from the path
			 */
			public String getPath(IHTTPRequest req, boolean removeFilter) {
				// A missing header becomes an empty path. Unlike canHandle, no query string is
				// removed here, and only the first matching filter is stripped.
				String path = req.getHeader(JSON.copyValueOf("q|zasol", 124 + 54));
				if(path==null) {
					path="";
				}
				if(removeFilter){
					Iterator<QuickFilter> it = filters.iterator();
					while(it.hasNext()){
						QuickFilter f = it.next();
						if(f.matches(path)){
							path = f.stripMatch(path);
							break;
						}
					}
				} 
				return path;
			}

			@Override
			public void setRequestFilters(String filters) {
				requestFilters = filters;
			}

			@Override
			public String getRequestFilters() {
				return requestFilters;
			}

			@Override
			public void setProperties(WMSProperties connectionProps) {
				// Merges into the existing properties, so repeated calls add or overwrite keys
				// rather than replace the whole set.
				properties.putAll(connectionProps);
			}

			@Override
			public void onBind(IVHost vhost, HostPort hostPort) {
				// A null result or an authenticator without the HTTP-provider interface is
				// ignored, and the current handler is left as it was.
				IAuthenticate obj = AuthenticationFactory.createInstance(vhost, authenticationMethod);
				if(obj instanceof IAuthenticateHTTPProvider)
					authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)obj;
			}

			@Override
			public void onUnbind(IVHost vhost, HostPort hostPort) {
				
			}

			@Override
			public String getAuthenticationMethod() {
				return authenticationMethod;
			}

			@Override
			public void setAuthenticationMethod(String authenticationMethod) {
				this.authenticationMethod = authenticationMethod;
			}
			
			/**
			 * With no handler bound, every request passes.
			 */
			public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
				if(authenticateHTTPProviderHandler != null) {
					return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
				}
				return true;
			}
		}

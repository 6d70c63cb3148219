/*
 * Keeps the current servlet request and response in a per-thread map so code without them as
 * parameters can reach them. init clears the map and then stores both objects, so the getters
 * return null until init runs on the thread. The map is inherited by reference, so a child thread
 * started after init shares the same map, and clean in either thread empties it for both.
 */
package com.ixtavan.wedo.common.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestContext {

	private static final String REQUEST = "httprequest";
	private static final String RESPONSE = "httpresponse";
	public static final String REQUEST_ID = "request-id";
	private static final InheritableThreadLocal<Map<String, Object>> threadLocal = new InheritableThreadLocal<Map<String, Object>>();
	/**
	 * Empties the map but keeps it bound to the thread.
	 */
	public static void clean() {
		Map<String, Object> map = threadLocal.get();
		if (map != null) {
			map.clear();
		}
	}


	public static HttpServletRequest getOriginHttpRequest() {
		Map<String, Object> map = threadLocal.get();
		if (map != null) {
			return (HttpServletRequest) map.get(REQUEST);
		}
		return null;
	}

	public static HttpServletResponse getOriginHttpResponse() {
		Map<String, Object> map = threadLocal.get();
		if (map != null) {
			return (HttpServletResponse) map.get(RESPONSE);
		}
		return null;
	}

	private static void setOriginHttpRequest(HttpServletRequest request) {
		Map<String, Object> map = threadLocal.get();
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(REQUEST, request);
		threadLocal.set(map);
	}

	private static void setOriginHttpResponse(HttpServletResponse response) {
		Map<String, Object> map = threadLocal.get();
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(RESPONSE, response);
		threadLocal.set(map);
	}
	
	public static String getRequestId() {
		// Reads the id from the response header, not the request. It returns "" when there is no
		// context or no header.
		String requestId = getOriginHttpResponse() == null ? "":getOriginHttpResponse().getHeader(REQUEST_ID);
		return requestId == null ? "": requestId;
	}
	
	public static void init(HttpServletRequest request, HttpServletResponse response) {
		clean();
		setOriginHttpRequest(request);
		setOriginHttpResponse(response);
	}
}

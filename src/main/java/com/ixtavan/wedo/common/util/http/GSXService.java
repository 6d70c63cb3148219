/*
 * Calls a remote web service by POSTing signed form parameters to url/controller/action. doService
 * first gets a token from requestAuthToken, which reuses a cached token for five minutes after
 * login and otherwise calls auth/login. doService then adds app_id, auth_token and timestamp to
 * the caller's map and parses the JSON reply into a RestfulResult. request signs each call with an
 * HMAC keyed by appKey over the method, controller, action and parameter values in key order. The
 * token and login time are static volatile fields shared by all callers.
 */
package com.ixtavan.wedo.common.util.http;

import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.HttpClientUtils;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.ixtavan.wedo.common.util.encrypt.HMACUtils;
import com.ixtavan.wedo.common.util.sms.RestfulResult;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSXService {

	private static final Logger logger = LoggerFactory.getLogger(GSXService.class);

	private static final String CHAR_SET = "UTF-8";
	private static final String CONNECTOR = "-";
	/**
	 * 5 * 60 * 1000 = 300000 ms, the lifetime of a cached token counted from the successful login.
	 */
	private static final long EXPIRE_TIME = 5 * 60 * 1000l;

	public static volatile String authToken = null;
	/**
	 * The initial -1 makes the elapsed time far exceed EXPIRE_TIME, so the first call always logs
	 * in.
	 */
	public static volatile long loginTime = -1;

	public static final String appId;
	public static final String appKey;
	public static final String url;

	static {
		// Read once at class initialisation. A missing key leaves its field null.
		Properties properties = PropertiesReader.getProperties("rest.properties");
		appId = properties.getProperty("webservice.app_id");
		appKey = properties.getProperty("webservice.app_key");
		url = properties.getProperty("webservice.url");
	}

	/**
	 * Signing in request uses only POST's lowercase name.
	 */
	public static enum RequestMethod {
		GET("get"), POST("post");

		private String method;

		RequestMethod(String method) {
			this.method = method;
		}

		public String getMethod() {
			return method;
		}
	}

	/**
	 * The caller's map is changed in place: it gains app_id, auth_token and timestamp here, and
	 * sign in request. Its key order fixes the signature. A blank reply yields null, and any
	 * exception, including those from login, is logged and rethrown as a WebServiceException.
	 */
	public static <T> RestfulResult<T> doService(String controller, String action, SortedMap<String, String> params) {
		try {
			String token = requestAuthToken();

			// Seconds since the epoch, as the timestamp parameter expects.
			int timestamp = (int) (System.currentTimeMillis() / 1000);

			params.put("app_id", appId);
			params.put("auth_token", token);
			params.put("timestamp", String.valueOf(timestamp));

			String response = request(controller, action, params);
			logger.info("response:{}", response);
			if (StringUtils.isBlank(response)) {
				return null;
			}

			// RestfulResult.class is raw, so the type T is not checked at runtime.
			@SuppressWarnings("unchecked")
            RestfulResult<T> result = JacksonUtil.str2Obj(response, RestfulResult.class);

			return result;
		} catch (Exception e) {
			logger.warn("call webservice catch error:{}", e);
			throw new WebServiceException(e);
		}
	}

	/**
	 * Logs in only when no token is cached or the last login is five minutes old or more. A blank
	 * reply or a non-zero code throws instead of returning.
	 */
	private static String requestAuthToken() {
		// reuse the cached token while it has not expired
		if (System.currentTimeMillis() - loginTime < EXPIRE_TIME && authToken != null) {
			return authToken;
		}

		String controller = "auth";
		String action = "login";
		int timestamp = (int) (System.currentTimeMillis() / 1000);

		SortedMap<String, String> params = new TreeMap<>();
		params.put("app_id", appId);
		params.put("app_key", appKey);
		params.put("timestamp", String.valueOf(timestamp));

		String response = request(controller, action, params);
		logger.info("response:{}", response);
		if (StringUtils.isBlank(response)) {
			throw new IllegalStateException("request auth token is null, app_id:" + appId);
		}

		try {
            @SuppressWarnings("unchecked")
            Map<String, Object> json = JacksonUtil.str2Obj(response, Map.class);
			// A reply without a numeric code fails here with an unchecked exception, which the
			// IOException catch does not handle.
			Number code = (Number) json.get("code");
			if (code.intValue() != 0) {
				throw new WebServiceException("auth failed - app_id:" + appId);
			}

			@SuppressWarnings("unchecked")
            Map<String, String> tokenMap = (Map<String, String>) json.get("data");
			// The token is stored before the login time, and both are set only after a zero code.
			authToken = tokenMap.get("auth_token");

			loginTime = System.currentTimeMillis();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return authToken;
	}

	private static String request(String controller, String action, SortedMap<String, String> params) {
		String reqUrl = url + "/" + controller + "/" + action;

		// sign over method, controller, action and the parameter values in key order
		StringBuilder signSb = new StringBuilder();
		signSb.append(RequestMethod.POST.getMethod()).append(CONNECTOR).append(controller).append(CONNECTOR)
				.append(action);

		// A SortedMap's keys iterate in ascending order, so only the values are appended, in that
		// order. For example, login signs "post-auth-login-<app_id>-<app_key>-<timestamp>".
		for (String key : params.keySet()) {
			String value = params.get(key);
			signSb.append(CONNECTOR).append(value);
		}

		try {
			String sign = HMACUtils.encrypt(signSb.toString().getBytes(CHAR_SET),
					appKey.toString().getBytes(CHAR_SET));
			// sign is added after it is computed, so it is never part of its own input.
			params.put("sign", sign);
		} catch (Exception e) {
			throw new WebServiceException(e);
		}

		long t1 = System.currentTimeMillis();
		String response = HttpClientUtils.doPost(reqUrl, params);
		long t2 = System.currentTimeMillis();
		// The logged copy drops app_key, but every other parameter, including sign and auth_token,
		// is logged.
		SortedMap<String, String> logParams = new TreeMap<>(params);
		logParams.remove("app_key");
		logger.info("request - url:{}, params:{}, time:{}", reqUrl, logParams, (t2 - t1));

		return response;
	}
}

/*
 * Calls an external test-result HTTP API with signed JSON requests. The key, secret and endpoint
 * come from one_course.properties once, at class load. getTestResult signs the GMT date plus the
 * body with HMAC-SHA1, sends the key, date and signature as headers on a POST, and parses the
 * reply through parseResult. Exceptions other than BusinessException are logged and turn into a
 * null result.
 */
package com.ixtavan.wedo.common.util;

import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.OneCourseTestRespDto;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneCourseUtils {
	
	private static final Logger log = LoggerFactory.getLogger(OneCourseUtils.class);
	
	/**
	 * These stay empty if the properties file cannot be loaded. If the file loads but a key is
	 * absent, getProperty sets the field to null.
	 */
	private static String ONE_COURSE_KEY = "";
	private static String ONE_COURSE_SECRET = "";
	private static String ONE_COURSE_API = "";
	
	static {
		Properties properties = PropertiesReader.getProperties("one_course.properties");
		if(properties!=null){
			ONE_COURSE_KEY = properties.getProperty("one_course_key");
			ONE_COURSE_SECRET = properties.getProperty("one_course_secret");
			ONE_COURSE_API = properties.getProperty("one_course_api");
		}
	}

	/**
	 * HMAC-SHA1, Base64-encoded. The data is encoded as UTF-8; the key uses the platform
	 * default charset, so non-ASCII keys sign differently under different JVM defaults.
	 */
	public static String getSignature(String data, String key) throws Exception {
		byte[] keyBytes = key.getBytes();
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(data.getBytes(Charset.forName("UTF-8")));
		return byteToBase64String(rawHmac);
	}

	private static String byteToBase64String(byte[] ib) {
		return Base64.encodeBase64String(ib);
	}

	/**
	 * Uses the GMT zone so the signed date does not depend on the server's time zone.
	 */
	private static String getRFC1123Time(Date date) {
		// 必须用英文语言环境, 使用中文环境会导致星期和月份部分为中文, 签名字符串会不一致
		SimpleDateFormat fm = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		fm.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fm.format(date);
	}

	public static OneCourseTestRespDto getTestResult(String param) {
		try {
			String key = ONE_COURSE_KEY;
			String secret = ONE_COURSE_SECRET;
			String date = getRFC1123Time(new Date());
			// The signed text is the date, a newline, then the exact body string. The same date
			// value also goes into the Date header.
			String source = String.format("%s\n%s", date, param);
			String sign = getSignature(source, secret);
			HttpPost httpPost = new HttpPost(ONE_COURSE_API);
			httpPost.setHeader("Key", key);
			httpPost.setHeader("Date", date);
			httpPost.setHeader("Sign", sign);
			// The body is sent as UTF-8, the same encoding used for the signed bytes of param.
			StringEntity entity = new StringEntity(param,Charset.forName("UTF-8")); 
			entity.setContentType("application/json");
			httpPost.setEntity(entity); 
			String result;
			// try-with-resources closes both the response and the client; a new client is created
			// on each call.
			try (CloseableHttpClient httpClient = HttpClients.createDefault();
					CloseableHttpResponse response = httpClient.execute(httpPost)) {
				result = EntityUtils.toString(response.getEntity());
			}
			log.info("getTestResult.params:{}, result:{}", param, result);
			return parseResult(result);
		}catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			log.error("getTestResult faled, params:{}, e:{}", param, e);
			return null;
		}
	}
	
	/**
	 * A blank response returns null; otherwise Jackson maps it, and mapping errors go up to
	 * getTestResult's catch.
	 */
	static OneCourseTestRespDto parseResult(String result) throws JsonParseException, JsonMappingException, IOException{
		if(StringUtils.isNotBlank(result)){
			return JacksonUtil.str2Obj(result, OneCourseTestRespDto.class);
		}
		return null;
	}

	/**
	 * Manual entry point that posts a sample query and prints the parsed result.
	 */
	public static void main(String[] args) {
		Map<String, String> params = Maps.newHashMap();
		params.put("uId", "张三");
		params.put("pageIndex", "1");
		params.put("pageSize", "20");
		System.out.println(OneCourseUtils.getTestResult(JacksonUtil.obj2Str(params)));
	}
}

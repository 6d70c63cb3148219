package com.ixtavan.wedo.common.util;

import com.ixtavan.wedo.common.model.RestfulResult;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
	private final static Logger log = LoggerFactory.getLogger(CommonUtils.class);
	private final static String SIGN_SPLIT = "-";
	private final static String HMAC_SHA1 = "HmacSHA1";
	private final static String URL_SPLIT = "/";
	private final static String DEF_CHARSET = "UTF-8";

	public static enum RestMethod {
		GET, POST
	}

	/**
	 * 创建签名的数据
	 * 
	 * @param restMethod
	 * @param urlVarList
	 * @param params
	 * @return
	 */
	public static String createSignData(String restMethod, List<String> urlVarList, Map<String, String> params) {
		StringBuilder signData = new StringBuilder();
		signData.append(restMethod.toLowerCase()); // 第一个放入的是方法名
		// Each URL variable adds a dash-prefixed segment, and null becomes an empty one: "GET"
		// with ["a", null] gives "get-a-".
		if (urlVarList != null && !urlVarList.isEmpty()) {
			for (String urlVar : urlVarList) {
				if (urlVar == null) {
					signData.append(SIGN_SPLIT + "");
				} else {
					signData.append(SIGN_SPLIT + urlVar);
				}
			}
		}
		if (params != null && !params.isEmpty()) {
			String[] paraNames = new String[params.size()];
			// The array is exactly sized, so toArray fills paraNames itself and the sort applies
			// to the array iterated below.
			Arrays.sort(params.keySet().toArray(paraNames));
			// Sorting keys makes the result independent of map order, and only values are
			// appended: {b=2, a=1} gives "-1-2".
			for (String paraName : paraNames) {
				String value = params.get(paraName);
				// Blank and null values both sign as an empty segment.
				if (StringUtils.isBlank(value)) {
					value = "";
				}
				signData.append(SIGN_SPLIT + value);
			}
		}
		return signData.toString();
	}

	/***
	 * 签名
	 * 
	 * @param data
	 * @param key
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getSignature(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
		// get an hmac_sha1 key from the raw key bytes
		SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1);
		// get an hmac_sha1 Mac instance and initialize with the signing key
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(signingKey);
		// compute the hmac on input data bytes
		byte[] rawHmac = mac.doFinal(data);
		// HMAC-SHA1 yields 20 bytes, which is 28 Base64 characters.
		return Base64.encodeBase64String(rawHmac);
	}

	/**
	 * 通用的REST调用方法<br/>
	 * 返回内容是不确定的，调用前如果确定返回的REST的类型，则用具体的类，否则按Object类接返回
	 * 
	 * @param restMethod
	 * @param baseUrl
	 * @param urlVarList
	 * @param params
	 * @param dataType
	 * @return
	 * @throws Exception
	 **/
	public static <T> RestfulResult<T> rest(RestMethod restMethod, String baseUrl, List<String> urlVarList, Map<String, String> params,
	        Class<T> dataType) throws Exception {
		StringBuilder loginUrl = new StringBuilder();
		loginUrl.append(baseUrl);
		if (urlVarList != null) {
			for (String urlVar : urlVarList) {
				loginUrl.append(URL_SPLIT).append(urlVar == null ? "" : urlVar);
			}
		}
		createSignData(restMethod.toString(), urlVarList, params);
		log.info("loginUrl:{}, postData:{}", loginUrl.toString(), params);
		String resultJson = null; // 返回的结果
		switch (restMethod) {
		case POST:
			resultJson = HttpClientUtils.doPost(loginUrl.toString(), params, DEF_CHARSET);
			break;
		case GET:
			resultJson = HttpClientUtils.doGet(loginUrl.toString(), params, DEF_CHARSET);
			break;
		default:
			throw new Exception("不支持的REST方法");
		}
		ObjectMapper mapper = new ObjectMapper();
		log.info("rest.resultJson:{}", resultJson);
		// Fields that RestfulResult does not declare are ignored instead of failing the parse.
		mapper.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		RestfulResult<T> result = null;
		if (StringUtils.isNotBlank(resultJson)) {
			// Bound through RestfulResult parameterised with dataType, so the data field holds that type.
			result = mapper.readValue(resultJson, mapper.getTypeFactory().constructParametricType(RestfulResult.class, dataType));
		} else {
			// An empty or null response becomes code 1 with a message rather than an exception.
			result = new RestfulResult<>();
			result.setCode(1);
			result.setMsg("返回信息异常");
		}
		return result;
	}
}

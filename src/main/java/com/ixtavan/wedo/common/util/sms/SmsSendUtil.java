package com.ixtavan.wedo.common.util.sms;

import com.ixtavan.wedo.common.util.HttpClientUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a text through the SMS gateway at setting sms.url of hosts.properties.
 */
public class SmsSendUtil {
    private static final Logger log = LoggerFactory.getLogger(SmsSendUtil.class);

    /**
     * Posts mobile, content and type as a form, with sendTime (epoch milliseconds) and sign only when given; a null
     * sendTime sends at once and a null sign uses the gateway's own. Returns the gateway's message id, or null when
     * sending failed, which is only logged.
     */
    public static String sendSms(String mobile, String content, int type, Date sendTime, String sign) {
        String url = PropertiesReader.getValue("hosts", "sms.url");
        Map<String, String> params = Maps.newHashMap();
        params.put("mobile", mobile);
        params.put("content", content);
        params.put("type", String.valueOf(type));
        if (sendTime != null) {
            params.put("sendTime", String.valueOf(sendTime.getTime()));
        }
        if (sign != null) {
            params.put("sign", sign);
        }
        String response = HttpClientUtils.doPost(url, params);
        log.info("sendSms.mobile:{}, type:{}, response:{}", mobile, type, response);
        if (StringUtils.isBlank(response)) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            RestfulResult<Map<String, Object>> result = JacksonUtil.str2Obj(response, RestfulResult.class);
            if (result.getCode() != 0 || result.getData() == null || result.getData().get("id") == null) {
                log.warn("send sms to {} failed, code:{}, msg:{}", mobile, result.getCode(), result.getMsg());
                return null;
            }
            return String.valueOf(result.getData().get("id"));
        } catch (Exception e) {
            log.error("parse sms response {} catch error:", response, e);
            return null;
        }
    }
}

package com.ixtavan.wedo.sal.wechat.service.impl;

import com.ixtavan.wedo.common.util.HttpClientUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;
import com.ixtavan.wedo.sal.wechat.service.MsgSendService;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sends template messages through the WeChat API at wechat.api.url of hosts.properties: an access token for the
 * app (wechat.appid, wechat.secret), then the message with the template id of its type (wechat.template.TYPE).
 */
@Service("msgSendService")
public class MsgSendServiceImpl implements MsgSendService {

    private static final Logger log = LoggerFactory.getLogger(MsgSendServiceImpl.class);

    @Override
    public boolean sendMsg(SendMsgRequest request) {
        String api = PropertiesReader.getValue("hosts", "wechat.api.url");
        Map<String, String> tokenParams = Maps.newHashMap();
        tokenParams.put("grant_type", "client_credential");
        tokenParams.put("appid", PropertiesReader.getValue("hosts", "wechat.appid"));
        tokenParams.put("secret", PropertiesReader.getValue("hosts", "wechat.secret"));
        Map<?, ?> token = parse(HttpClientUtils.doGet(api + "/token", tokenParams, "UTF-8"));
        if (token == null || token.get("access_token") == null) {
            log.warn("get wechat access token failed:{}", token);
            return false;
        }
        // The template's fields go under data as {"value":..}; the param url is the message's link.
        Map<String, Object> data = Maps.newLinkedHashMap();
        for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
            if (!"url".equals(param.getKey())) {
                data.put(param.getKey(), Collections.singletonMap("value", param.getValue()));
            }
        }
        Map<String, Object> message = Maps.newLinkedHashMap();
        message.put("touser", request.getWeixinOpenId());
        message.put("template_id", PropertiesReader.getValue("hosts", "wechat.template." + request.getTemplateType().name()));
        message.put("url", request.getParams().get("url"));
        message.put("data", data);
        String url = api + "/message/template/send?access_token=" + token.get("access_token");
        Map<?, ?> result = parse(HttpClientUtils.doPostJson(url, JacksonUtil.obj2Str(message)));
        if (result == null || !Integer.valueOf(0).equals(result.get("errcode"))) {
            log.warn("send wechat template message to {} failed:{}", request.getWeixinOpenId(), result);
            return false;
        }
        return true;
    }

    /**
     * The JSON answer of the API as a map; null when there is none or it can't be read.
     */
    private Map<?, ?> parse(String response) {
        if (StringUtils.isBlank(response)) {
            return null;
        }
        try {
            return JacksonUtil.str2Obj(response, Map.class);
        } catch (Exception e) {
            log.error("parse wechat response {} catch error:", response, e);
            return null;
        }
    }
}

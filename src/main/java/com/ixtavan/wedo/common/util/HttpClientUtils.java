/*
 * Sends form, JSON and query-string requests through one shared Apache HttpClient and returns the
 * body as text, while download returns raw bytes. The text methods build a request and hand it to
 * execute, which reads the body in the given charset. execute turns any IOException into a logged
 * null, so callers must check for null. It also returns the body whatever the status, a 500 error
 * page included. download instead checks for 200 and throws on failure.
 */
package com.ixtavan.wedo.common.util;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {
    private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);
    private static final String DEF_CHARSET = "UTF-8";

    /**
     * Built once and shared by every call: connecting times out after 10 s, and waiting for data
     * after 60 s.
     */
    private static final CloseableHttpClient httpClient = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(60000).build())
            .build();

    public static String doPost(String url, Map<String, String> params) {
        return doPost(url, params, DEF_CHARSET);
    }

    /**
     * Posts params as an urlencoded form and returns the response body; null when the request fails.
     */
    public static String doPost(String url, Map<String, String> params, String charset) {
        HttpPost post = new HttpPost(url);
        // Charset.forName throws an unchecked exception for an unknown charset name before any
        // request is sent.
        post.setEntity(new UrlEncodedFormEntity(toPairs(params), Charset.forName(charset)));
        return execute(post, charset);
    }

    /**
     * Posts a JSON body and returns the response body; null when the request fails.
     */
    public static String doPostJson(String url, String json) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post, DEF_CHARSET);
    }

    /**
     * Sends params in the query string and returns the response body; null when the request fails.
     */
    public static String doGet(String url, Map<String, String> params, String charset) {
        if (params != null && !params.isEmpty()) {
            // Appends with & when url already has a query: "a?x=1" with {y: 2} gives "a?x=1&y=2".
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(toPairs(params), charset);
        }
        return execute(new HttpGet(url), charset);
    }

    /**
     * The response body of a GET as bytes; any status but 200 fails.
     */
    public static byte[] download(String url) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new IOException("download " + url + " failed, status:" + status);
            }
            return EntityUtils.toByteArray(response.getEntity());
        }
    }

    private static String execute(HttpRequestBase request, String charset) {
        // Try-with-resources closes the response, which releases its connection back to the shared
        // client.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The charset argument is used only when the response declares none of its own.
            return EntityUtils.toString(response.getEntity(), charset);
        } catch (IOException e) {
            log.error("request {} catch error:", request.getURI(), e);
            return null;
        }
    }

    /**
     * A null map yields an empty list, so the form is still sent, with no fields.
     */
    private static List<NameValuePair> toPairs(Map<String, String> params) {
        List<NameValuePair> pairs = Lists.newArrayList();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        return pairs;
    }
}

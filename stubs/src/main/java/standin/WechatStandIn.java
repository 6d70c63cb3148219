// Stand-in for the WeChat API (hosts.properties wechat.api.url), an outside server that can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GET /wechat/cgi-bin/token?grant_type=client_credential&appid=&secret= issues an access token to the app
 * of the settings; POST /wechat/cgi-bin/message/template/send?access_token= with the JSON message (touser,
 * template_id, url, data) keeps it and answers its msgid; GET /wechat/cgi-bin/message/template/list?openid=
 * lists the kept messages; GET /wechat/cgi-bin/media/get?access_token=&media_id= gives the bytes of a kept
 * media file (a user's voice message), to a token it issued only. Answers carry errcode and errmsg, errcode 0
 * meaning success; a media download that is refused answers them with status 401 or 404.
 */
class WechatStandIn implements HttpHandler {

	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
	private static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<>();
	private static final AtomicLong IDS = new AtomicLong();
	private static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();

	private final String appId;
	private final String secret;
	private final Set<Object> templateIds = ConcurrentHashMap.newKeySet();

	WechatStandIn() {
		Properties p = StandInServer.settings("hosts.properties");
		appId = p.getProperty("wechat.appid");
		secret = p.getProperty("wechat.secret");
		for (String name : p.stringPropertyNames()) {
			if (name.startsWith("wechat.template.")) {
				templateIds.add(p.getProperty(name));
			}
		}
	}

	/** The template messages kept for an openId (all of them for null), oldest first. */
	static List<Map<String, Object>> sent(String openId) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> message : SENT) {
			if (openId == null || openId.equals(message.get("touser"))) {
				found.add(message);
			}
		}
		return found;
	}

	/** Keeps a media file as a user's message would; its new media id. */
	static String addMedia(byte[] bytes) {
		String mediaId = "media" + UUID.randomUUID().toString().replace("-", "");
		MEDIA.put(mediaId, bytes);
		return mediaId;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = StandInServer.query(ex);
		if ("/wechat/cgi-bin/token".equals(path)) {
			if (!appId.equals(query.get("appid")) || !secret.equals(query.get("secret"))) {
				StandInServer.json(ex, 200, error(40013, "invalid appid or secret"));
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			TOKENS.add(token);
			StandInServer.json(ex, 200, Map.of("access_token", token, "expires_in", 7200));
		} else if ("/wechat/cgi-bin/message/template/list".equals(path)) {
			StandInServer.json(ex, 200, Map.of("errcode", 0, "errmsg", "ok", "list", sent(query.get("openid"))));
		} else if ("/wechat/cgi-bin/message/template/send".equals(path) && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
			if (!TOKENS.contains(String.valueOf(query.get("access_token")))) {
				StandInServer.json(ex, 200, error(40001, "invalid access_token"));
				return;
			}
			Map<String, Object> message = new LinkedHashMap<>(StandInServer.JSON.readValue(StandInServer.body(ex), Map.class));
			Object touser = message.get("touser");
			if (touser == null || touser.toString().isBlank()) {
				StandInServer.json(ex, 200, error(40003, "invalid openid"));
			} else if (!templateIds.contains(message.get("template_id"))) {
				StandInServer.json(ex, 200, error(40037, "invalid template_id"));
			} else {
				message.put("msgid", IDS.incrementAndGet());
				message.put("time", System.currentTimeMillis());
				SENT.add(message);
				StandInServer.json(ex, 200, Map.of("errcode", 0, "errmsg", "ok", "msgid", message.get("msgid")));
			}
		} else if ("/wechat/cgi-bin/media/get".equals(path)) {
			byte[] media = MEDIA.get(String.valueOf(query.get("media_id")));
			if (!TOKENS.contains(String.valueOf(query.get("access_token")))) {
				StandInServer.json(ex, 401, error(40001, "invalid access_token"));
			} else if (media == null) {
				StandInServer.json(ex, 404, error(40007, "invalid media_id"));
			} else {
				StandInServer.send(ex, 200, "audio/amr", media);
			}
		} else {
			StandInServer.json(ex, 404, error(404, "use /wechat/cgi-bin/token, message/template/send, message/template/list or media/get"));
		}
	}

	private static Map<String, Object> error(int code, String msg) {
		return Map.of("errcode", code, "errmsg", msg);
	}
}

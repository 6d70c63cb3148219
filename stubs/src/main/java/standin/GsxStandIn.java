// Stand-in for the remote web service that GSXService calls (rest.properties webservice.url), an outside
// server that can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST /gsx/{controller}/{action} with form fields and a sign over "post-{controller}-{action}" and the
 * other field values in key order. auth/login issues a token; every other call needs it. Each controller
 * has a key-value store: action save keeps the posted fields under field key, get gives them back, list
 * gives all of them.
 */
class GsxStandIn implements HttpHandler {

	/** Fields that carry the call itself rather than the data to keep. */
	private static final Set<String> CALL_FIELDS = Set.of("app_id", "app_key", "auth_token", "timestamp", "sign");

	private final String appId;
	private final String appKey;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Map<String, Map<String, String>>> stores = new ConcurrentHashMap<>();

	GsxStandIn() {
		Properties p = StandInServer.settings("rest.properties");
		appId = p.getProperty("webservice.app_id");
		appKey = p.getProperty("webservice.app_key");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		TreeMap<String, String> fields = StandInServer.fields(ex);
		if (path.length != 4 || !"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			StandInServer.json(ex, 404, StandInServer.answer(404, "use POST /gsx/{controller}/{action}", null));
			return;
		}
		StandInServer.json(ex, 200, call(path[2], path[3], fields));
	}

	private Map<String, Object> call(String controller, String action, TreeMap<String, String> fields) {
		if (!appId.equals(fields.get("app_id"))) {
			return StandInServer.answer(1001, "unknown app_id", null);
		}
		if (!sign(controller, action, fields).equals(fields.get("sign"))) {
			return StandInServer.answer(1002, "bad sign", null);
		}
		if ("auth".equals(controller) && "login".equals(action)) {
			if (!appKey.equals(fields.get("app_key"))) {
				return StandInServer.answer(1001, "bad app_key", null);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			return StandInServer.answer(0, "ok", Map.of("auth_token", token));
		}
		if (!tokens.contains(String.valueOf(fields.get("auth_token")))) {
			return StandInServer.answer(1003, "unknown auth_token", null);
		}
		Map<String, Map<String, String>> store = stores.computeIfAbsent(controller, c -> new ConcurrentHashMap<>());
		String key = fields.get("key");
		switch (action) {
		case "save":
			if (key == null) {
				return StandInServer.answer(1004, "field key is missing", null);
			}
			TreeMap<String, String> record = new TreeMap<>(fields);
			record.keySet().removeAll(CALL_FIELDS);
			store.put(key, record);
			return StandInServer.answer(0, "ok", record);
		case "get":
			Map<String, String> saved = key == null ? null : store.get(key);
			return saved == null ? StandInServer.answer(1005, "nothing saved under key " + key, null)
					: StandInServer.answer(0, "ok", saved);
		case "list":
			return StandInServer.answer(0, "ok", new ArrayList<>(store.values()));
		default:
			return StandInServer.answer(1006, "unknown action " + controller + "/" + action, null);
		}
	}

	/** The sign GSXService writes: HMAC of the sign text with the app key. */
	private String sign(String controller, String action, TreeMap<String, String> fields) {
		StringBuilder text = new StringBuilder("post-").append(controller).append('-').append(action);
		fields.forEach((name, value) -> {
			if (!"sign".equals(name)) {
				text.append('-').append(value);
			}
		});
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

// Stand-in for the one-course test-result API (one_course.properties one_course_api), an outside server
// that can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST /onecourse/test-result with headers Key, Date (RFC 1123) and Sign = Base64(HmacSHA1(secret,
 * Date + "\n" + body)) and a JSON body {"uId","pageIndex","pageSize"}: answers one page of the results kept
 * for that uId. A wrong key, a Date more than five minutes off or a wrong sign answers 401.
 */
class OneCourseStandIn implements HttpHandler {

	private static final Duration SKEW = Duration.ofMinutes(5);
	private static final Map<String, List<Map<String, Object>>> RESULTS = new ConcurrentHashMap<>();

	private final String key;
	private final String secret;

	OneCourseStandIn() {
		Properties p = StandInServer.settings("one_course.properties");
		key = p.getProperty("one_course_key");
		secret = p.getProperty("one_course_secret");
	}

	static void add(String uId, Map<String, Object> result) {
		RESULTS.computeIfAbsent(uId, u -> new CopyOnWriteArrayList<>()).add(new LinkedHashMap<>(result));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String body = new String(StandInServer.body(ex), StandardCharsets.UTF_8);
		String refused = refusal(ex, body);
		if (refused != null) {
			StandInServer.send(ex, 401, "text/plain;charset=UTF-8", ("unauthorized: " + refused).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<?, ?> query = StandInServer.JSON.readValue(body, Map.class);
		Object uId = query.get("uId");
		if (uId == null) {
			StandInServer.send(ex, 400, "text/plain;charset=UTF-8", "bad request: uId is missing".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int pageIndex = Math.max(1, number(query.get("pageIndex"), 1));
		int pageSize = Math.max(1, number(query.get("pageSize"), 20));
		List<Map<String, Object>> all = RESULTS.getOrDefault(uId.toString(), List.of());
		int from = Math.min(all.size(), (pageIndex - 1) * pageSize);
		List<Map<String, Object>> page = new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));

		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("totalCount", all.size());
		answer.put("currentIndex", pageIndex);
		answer.put("itemCount", page.size());
		answer.put("list", page);
		StandInServer.json(ex, 200, answer);
	}

	/** Why the request is refused, or null when Key, Date and Sign are right. */
	private String refusal(HttpExchange ex, String body) {
		String date = ex.getRequestHeaders().getFirst("Date");
		if (!key.equals(ex.getRequestHeaders().getFirst("Key"))) {
			return "unknown Key";
		}
		try {
			ZonedDateTime sent = ZonedDateTime.parse(String.valueOf(date), DateTimeFormatter.RFC_1123_DATE_TIME);
			if (Duration.between(sent, ZonedDateTime.now()).abs().compareTo(SKEW) > 0) {
				return "Date is more than " + SKEW.toMinutes() + " minutes off";
			}
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String sign = Base64.getEncoder().encodeToString(mac.doFinal((date + "\n" + body).getBytes(StandardCharsets.UTF_8)));
			return sign.equals(ex.getRequestHeaders().getFirst("Sign")) ? null : "bad Sign";
		} catch (Exception e) {
			return "bad Date: " + date;
		}
	}

	private static int number(Object value, int otherwise) {
		try {
			return value == null ? otherwise : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}

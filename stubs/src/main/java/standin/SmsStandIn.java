// Stand-in for the SMS gateway (hosts.properties sms.url), an outside server that can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * POST /sms/send with form fields mobile, content, type keeps the message and answers its id;
 * GET /sms/list?mobile= lists the messages kept for a number.
 */
class SmsStandIn implements HttpHandler {

	private static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<>();
	private static final AtomicLong IDS = new AtomicLong();

	/** The messages kept for a mobile number (all of them for null), oldest first. */
	static List<Map<String, Object>> sent(String mobile) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> sms : SENT) {
			if (mobile == null || mobile.equals(sms.get("mobile"))) {
				found.add(sms);
			}
		}
		return found;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> fields = StandInServer.fields(ex);
		if ("/sms/list".equals(path)) {
			StandInServer.json(ex, 200, StandInServer.answer(0, "ok", sent(fields.get("mobile"))));
		} else if ("/sms/send".equals(path) && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
			String mobile = fields.get("mobile");
			String content = fields.get("content");
			if (mobile == null || mobile.isBlank() || content == null || content.isBlank()) {
				StandInServer.json(ex, 200, StandInServer.answer(1, "mobile and content are required", null));
				return;
			}
			Map<String, Object> sms = new LinkedHashMap<>();
			sms.put("id", IDS.incrementAndGet());
			sms.put("mobile", mobile);
			sms.put("content", content);
			sms.put("type", fields.get("type"));
			sms.put("time", System.currentTimeMillis());
			SENT.add(sms);
			StandInServer.json(ex, 200, StandInServer.answer(0, "ok", Map.of("id", sms.get("id"))));
		} else {
			StandInServer.json(ex, 404, StandInServer.answer(404, "use POST /sms/send or GET /sms/list", null));
		}
	}
}

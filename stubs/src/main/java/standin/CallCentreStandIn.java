// Stand-in for the call centre of click-to-call (student-call.properties call.url and call.result), an
// outside server that can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /call/call with form fields appId, uniqKey, sourceMobile, targetMobile, fromSerNum, needRecord,
 * maxCallTime (seconds), timestamp, callBack places a call and answers its new callSid; an unknown appId or
 * a missing number is refused. POST /call/result with callSids (comma-separated) reports each call it holds:
 * the fields of its request and, under info, callSid, state (0 failed, 1 placed, 2 completed), createTime
 * (epoch ms), alertintDuration and talkDuration (seconds). A placed call rings until the student answers,
 * and ends when a side hangs up or maxCallTime seconds after it was placed: answered, it is completed, else
 * it failed.
 */
class CallCentreStandIn implements HttpHandler {

	private static final int FAILED = 0;
	private static final int PLACED = 1;
	private static final int COMPLETED = 2;

	private static final Map<String, Call> CALLS = new ConcurrentHashMap<>();

	private final String appId = StandInServer.settings("student-call.properties").getProperty("call.appid");

	private static final class Call {
		final Map<String, String> request;
		final long placed = System.currentTimeMillis();
		volatile Long answered;
		volatile Long ended;

		Call(Map<String, String> request) {
			this.request = request;
		}
	}

	/** The student picks up; false for a call that is not ringing. */
	static boolean answer(String callSid) {
		Call call = CALLS.get(callSid);
		if (call == null || call.answered != null || end(call, System.currentTimeMillis()) != null) {
			return false;
		}
		call.answered = System.currentTimeMillis();
		return true;
	}

	/** A side hangs up; false for a call that has ended. */
	static boolean hangUp(String callSid) {
		Call call = CALLS.get(callSid);
		if (call == null || end(call, System.currentTimeMillis()) != null) {
			return false;
		}
		call.ended = System.currentTimeMillis();
		return true;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> fields = StandInServer.fields(ex);
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			StandInServer.json(ex, 404, StandInServer.answer(404, "use POST /call/call or /call/result", null));
		} else if ("/call/call".equals(path)) {
			StandInServer.json(ex, 200, place(fields));
		} else if ("/call/result".equals(path)) {
			List<Map<String, Object>> found = new ArrayList<>();
			for (String callSid : fields.getOrDefault("callSids", "").split(",")) {
				Call call = CALLS.get(callSid.trim());
				if (call != null) {
					found.add(report(callSid.trim(), call));
				}
			}
			StandInServer.json(ex, 200, StandInServer.answer(0, "ok", found));
		} else {
			StandInServer.json(ex, 404, StandInServer.answer(404, "use POST /call/call or /call/result", null));
		}
	}

	private Map<String, Object> place(Map<String, String> fields) {
		if (!appId.equals(fields.get("appId"))) {
			return StandInServer.answer(1, "unknown appId", null);
		}
		if (isBlank(fields.get("sourceMobile")) || isBlank(fields.get("targetMobile"))) {
			return StandInServer.answer(2, "sourceMobile and targetMobile are required", null);
		}
		String callSid = UUID.randomUUID().toString().replace("-", "");
		CALLS.put(callSid, new Call(fields));
		return StandInServer.answer(0, "ok", Map.of("callSid", callSid));
	}

	private static Map<String, Object> report(String callSid, Call call) {
		long now = System.currentTimeMillis();
		Long end = end(call, now);
		Long answered = call.answered;
		long last = end == null ? now : end;
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("callSid", callSid);
		info.put("state", end == null ? PLACED : answered == null ? FAILED : COMPLETED);
		info.put("createTime", call.placed);
		info.put("alertintDuration", ((answered == null ? last : answered) - call.placed) / 1000);
		info.put("talkDuration", answered == null ? 0 : (last - answered) / 1000);
		Map<String, Object> detail = new LinkedHashMap<>();
		detail.put("uniqKey", call.request.get("uniqKey"));
		detail.put("needRecord", number(call.request.get("needRecord")));
		detail.put("sourceMobile", call.request.get("sourceMobile"));
		detail.put("targetMobile", call.request.get("targetMobile"));
		detail.put("fromSerNum", call.request.get("fromSerNum"));
		detail.put("maxCallTime", number(call.request.get("maxCallTime")));
		detail.put("callBack", call.request.get("callBack"));
		detail.put("info", info);
		return detail;
	}

	/** When the call ended: hung up, or cut at maxCallTime; null while it goes on. */
	private static Long end(Call call, long now) {
		if (call.ended != null) {
			return call.ended;
		}
		Long max = number(call.request.get("maxCallTime"));
		long cut = call.placed + (max == null ? 0 : max) * 1000;
		return max != null && now >= cut ? cut : null;
	}

	private static Long number(String value) {
		try {
			return value == null ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}

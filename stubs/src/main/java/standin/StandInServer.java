// Stand-in for the outside servers that can't be had here (remote web service, one-course API,
// SMS gateway, file storage, call centre, WeChat API): one small in-process HTTP server that keeps what it
// receives.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts and stops the stand-in on the port of setting {@code standin.port} (hosts.properties), and holds
 * the entry points a test calls in-process.
 */
public final class StandInServer {

	static final ObjectMapper JSON = new ObjectMapper();

	private static HttpServer server;
	private static ExecutorService executor;

	private StandInServer() {
	}

	/** Starts the server once; later calls do nothing while it runs. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		int port = Integer.parseInt(settings("hosts.properties").getProperty("standin.port").trim());
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.createContext("/gsx/", guard(new GsxStandIn()));
			s.createContext("/onecourse/test-result", guard(new OneCourseStandIn()));
			s.createContext("/sms/", guard(new SmsStandIn()));
			s.createContext("/storage/", guard(new StorageStandIn(port)));
			s.createContext("/call/", guard(new CallCentreStandIn()));
			s.createContext("/wechat/", guard(new WechatStandIn()));
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(executor);
			s.start();
			server = s;
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server cannot listen on port " + port, e);
		}
	}

	/** Runs the stand-in on its own, for a caller of the start, until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in listening on 127.0.0.1:" + settings("hosts.properties").getProperty("standin.port").trim());
		Thread.currentThread().join();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdown();
			server = null;
		}
	}

	/** Keeps one result of the one-course test-result API for the given user id. */
	public static void addOneCourseResult(String uId, Map<String, Object> result) {
		OneCourseStandIn.add(uId, result);
	}

	/** The messages the SMS gateway kept for a mobile number, oldest first. */
	public static List<Map<String, Object>> sentSms(String mobile) {
		return SmsStandIn.sent(mobile);
	}

	/** The student picks up a call that the call centre placed; false for a call that is not ringing. */
	public static boolean answerCall(String callSid) {
		return CallCentreStandIn.answer(callSid);
	}

	/** A side hangs up a call of the call centre; false for a call that has ended. */
	public static boolean hangUpCall(String callSid) {
		return CallCentreStandIn.hangUp(callSid);
	}

	/** The WeChat template messages the stand-in kept for an openId, oldest first. */
	public static List<Map<String, Object>> sentWechatTemplates(String openId) {
		return WechatStandIn.sent(openId);
	}

	/** Keeps a media file in the WeChat API, as a user's voice message; its media id. */
	public static String addWechatMedia(byte[] bytes) {
		return WechatStandIn.addMedia(bytes);
	}

	static Properties settings(String file) {
		Properties p = new Properties();
		try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(file)) {
			if (in == null) {
				throw new IllegalStateException(file + " is not on the classpath");
			}
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	static TreeMap<String, String> query(HttpExchange ex) {
		TreeMap<String, String> fields = new TreeMap<>();
		decode(ex.getRequestURI().getRawQuery(), fields);
		return fields;
	}

	/** Fields of the query string and, for a POST, of the url-encoded form body, in key order. */
	static TreeMap<String, String> fields(HttpExchange ex) throws IOException {
		TreeMap<String, String> fields = query(ex);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			decode(new String(body(ex), StandardCharsets.UTF_8), fields);
		}
		return fields;
	}

	private static void decode(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** {"code":..,"msg":..,"data":..} */
	static Map<String, Object> answer(int code, String msg, Object data) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("code", code);
		answer.put("msg", msg);
		answer.put("data", data);
		return answer;
	}

	static void json(HttpExchange ex, int status, Object value) throws IOException {
		send(ex, status, "application/json;charset=UTF-8", JSON.writeValueAsBytes(value));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static HttpHandler guard(HttpHandler handler) {
		return ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		};
	}
}

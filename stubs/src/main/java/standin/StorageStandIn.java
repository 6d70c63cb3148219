// Stand-in for the file storage server (upload.properties storage.url), an outside server that can't be
// had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * POST /storage/upload?name= with the file's bytes as the body keeps the file and answers its fid, sn and
 * url; GET /storage/file/{fid} gives the bytes back.
 */
class StorageStandIn implements HttpHandler {

	/** A kept file. */
	private static final class StoredFile {
		final String name;
		final String contentType;
		final byte[] bytes;

		StoredFile(String name, String contentType, byte[] bytes) {
			this.name = name;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private static final Map<String, StoredFile> FILES = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong();

	private final int port;

	StorageStandIn(int port) {
		this.port = port;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("/storage/upload".equals(path) && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
			String name = StandInServer.query(ex).get("name");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String fid = String.valueOf(IDS.incrementAndGet());
			FILES.put(fid, new StoredFile(name, type == null ? "application/octet-stream" : type, StandInServer.body(ex)));
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("fid", fid);
			data.put("sn", UUID.randomUUID().toString().substring(0, 8));
			data.put("url", "http://127.0.0.1:" + port + "/storage/file/" + fid);
			StandInServer.json(ex, 200, StandInServer.answer(0, "ok", data));
			return;
		}
		StoredFile file = path.startsWith("/storage/file/") ? FILES.get(path.substring("/storage/file/".length())) : null;
		if (file == null) {
			StandInServer.send(ex, 404, "text/plain;charset=UTF-8", ("no file at " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (file.name != null) {
			ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + file.name + "\"");
		}
		StandInServer.send(ex, 200, file.contentType, file.bytes);
	}
}

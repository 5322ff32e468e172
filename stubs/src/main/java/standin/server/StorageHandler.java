package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the storage server the storage client talks to (paths under /rest/1.0/, see
 * "Storage protocol" in the helpers' contracts): direct and chunked uploads kept in memory,
 * downloads with Range, thumbnails scaled from the stored image, the file's ext map, the stream
 * API (video preview after a conversion task, document preview) and the server time. Files are
 * found by their storage id, or by their content id (gcid) when source=nornevik. Errors answer
 * with the code as HTTP status and a JSON body {"code","msg"}.
 */
public class StorageHandler implements HttpHandler {

	public static final String PREFIX = "/rest/1.0/";

	private static final long CHUNK_SIZE = 4194304;
	/** How long a video's conversion for online play takes. */
	private static final long CONVERSION_MILLIS = 2000;
	private static final Set<String> VIDEO = new HashSet<String>(Arrays.asList("mp4", "3gp", "mov",
			"avi", "mkv", "flv", "wmv", "rmvb", "m4v"));
	private static final Set<String> DOCUMENT = new HashSet<String>(Arrays.asList("txt", "pdf", "doc",
			"docx", "xls", "xlsx", "ppt", "pptx"));

	/** One stored file: open while its chunks arrive, complete once data is set. */
	static class Blob {
		String id;
		long size;
		int chunkNumber;
		long createTime;
		String extension;
		JSONObject ext = new JSONObject();
		byte[][] chunks;
		byte[] data;
		String gcid;
		/** When the video's conversion for online play ends (ms); 0 before its conversion task. */
		volatile long convertedAt;
	}

	private final StandInServer mServer;
	private final Map<String, Blob> mBlobs = new HashMap<String, Blob>();
	private int mNextId;

	private StorageHandler(StandInServer server) {
		mServer = server;
	}

	/** Binds a new storage server to {@link #PREFIX} of the stand-in and returns it. */
	public static StorageHandler install(StandInServer server) {
		StorageHandler handler = new StorageHandler(server);
		server.route(PREFIX, handler);
		return handler;
	}

	/** The complete file with this storage id, or null. */
	synchronized Blob file(String id) {
		Blob blob = id == null ? null : mBlobs.get(id);
		return blob != null && blob.data != null ? blob : null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		Map<String, String> query = StandInServer.query(exchange);
		boolean post = "POST".equals(exchange.getRequestMethod());
		try {
			if (path.equals("time")) {
				json(exchange, new JSONObject().put("code", 0).put("data", System.currentTimeMillis()));
			} else if (path.equals("file") && post) {
				upload(exchange, query);
			} else if (path.equals("file/chunk/open") && post) {
				openChunks(exchange, query);
			} else if (path.equals("file/chunk") && post) {
				putChunk(exchange, query);
			} else if (path.equals("file/chunk/commit") && post) {
				commitChunks(exchange, query);
			} else if (path.equals("file/ext") && post) {
				setExt(exchange, query);
			} else if (path.equals("file")) {
				download(exchange, query);
			} else if (path.equals("image")) {
				image(exchange, query);
			} else if (path.equals("stream")) {
				stream(exchange, query);
			} else if (path.equals("stream/task") && post) {
				streamTask(exchange, query);
			} else {
				fail(exchange, 404, "no such path");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** POST file?name&amp;ext&amp;md5: the body is a whole file. */
	private void upload(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		byte[] body = StandInServer.body(exchange);
		String name = query.get("name");
		String md5 = query.get("md5");
		if (name == null) {
			fail(exchange, 400, "name missing");
		} else if (md5 != null && !md5.equals(hex(digest("MD5", body, 0, body.length)))) {
			fail(exchange, 412, "md5 mismatch");
		} else {
			String extension = query.containsKey("ext") ? query.get("ext") : extensionOf(name);
			Blob blob = newBlob(body.length, 1, extension);
			synchronized (this) {
				complete(blob, body);
			}
			json(exchange, new JSONObject().put("code", 0).put("rapid", false).put("fileInfo", info(blob)));
		}
	}

	/** POST file/chunk/open?size&amp;ext: a file whose chunks of 4 MiB follow. */
	private void openChunks(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		long size;
		try {
			size = Long.parseLong(query.get("size"));
		} catch (NumberFormatException e) {
			size = -1;
		}
		if (size < 0) {
			fail(exchange, 400, "bad size");
			return;
		}
		int chunkNumber = (int) Math.max(1, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
		Blob blob = newBlob(size, chunkNumber, query.get("ext"));
		blob.chunks = new byte[chunkNumber][];
		json(exchange, new JSONObject().put("code", 0).put("fileInfo", info(blob)));
	}

	/** POST file/chunk?fileId&amp;sequence: the body is that chunk; the reply names its MD5. */
	private void putChunk(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		byte[] body = StandInServer.body(exchange);
		int sequence;
		try {
			sequence = Integer.parseInt(query.get("sequence"));
		} catch (NumberFormatException e) {
			sequence = 0;
		}
		synchronized (this) {
			Blob blob = mBlobs.get(query.get("fileId"));
			if (blob == null || blob.chunks == null) {
				fail(exchange, 404, "no open file " + query.get("fileId"));
				return;
			}
			if (sequence < 1 || sequence > blob.chunkNumber) {
				fail(exchange, 400, "sequence out of range");
				return;
			}
			blob.chunks[sequence - 1] = body;
		}
		JSONObject data = new JSONObject().put("md5", hex(digest("MD5", body, 0, body.length)));
		json(exchange, new JSONObject().put("code", 0).put("rapid", false).put("data", data));
	}

	/** POST file/chunk/commit?fileId: joins the chunks into the file. */
	private void commitChunks(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		Blob blob;
		synchronized (this) {
			blob = mBlobs.get(query.get("fileId"));
			if (blob == null) {
				fail(exchange, 404, "no file " + query.get("fileId"));
				return;
			}
			if (blob.data == null) {
				ByteArrayOutputStream joined = new ByteArrayOutputStream();
				for (byte[] chunk : blob.chunks) {
					if (chunk == null) {
						fail(exchange, 409, "a chunk is missing");
						return;
					}
					joined.write(chunk);
				}
				if (joined.size() != blob.size) {
					fail(exchange, 409, "chunks hold " + joined.size() + " of " + blob.size + " bytes");
					return;
				}
				complete(blob, joined.toByteArray());
			}
		}
		json(exchange, new JSONObject().put("code", 0).put("fileInfo", info(blob)));
	}

	/** POST file/ext?fileId: each top-level key of the JSON body replaces that key of the ext map. */
	private void setExt(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		JSONObject update;
		try {
			update = new JSONObject(new String(StandInServer.body(exchange), "UTF-8"));
		} catch (JSONException e) {
			fail(exchange, 400, "bad JSON");
			return;
		}
		Blob blob;
		synchronized (this) {
			blob = file(query.get("fileId"));
			if (blob != null) {
				for (Iterator<String> keys = update.keys(); keys.hasNext();) {
					String key = keys.next();
					blob.ext.put(key, update.get(key));
				}
			}
		}
		if (blob == null) {
			fail(exchange, 404, "no file " + query.get("fileId"));
		} else {
			json(exchange, new JSONObject().put("code", 0).put("fileInfo", info(blob)));
		}
	}

	/** GET file?fileIds: the bytes, from the offset of a "Range: bytes=N-" header when given. */
	private void download(HttpExchange exchange, Map<String, String> query) throws IOException {
		Blob blob = find(query);
		if (blob == null) {
			fail(exchange, 404, "no file " + query.get("fileIds"));
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=") || !range.endsWith("-")) {
			StandInServer.reply(exchange, 200, "application/octet-stream", blob.data);
			return;
		}
		int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
		if (from >= blob.data.length) {
			fail(exchange, 416, "range past the end");
			return;
		}
		exchange.getResponseHeaders().set("Content-Range",
				"bytes " + from + "-" + (blob.data.length - 1) + "/" + blob.data.length);
		StandInServer.reply(exchange, 206, "application/octet-stream",
				Arrays.copyOfRange(blob.data, from, blob.data.length));
	}

	/** GET image?fileIds&amp;type: a JPEG of the stored image within the box the type names. */
	private void image(HttpExchange exchange, Map<String, String> query) throws IOException {
		Blob blob = find(query);
		int box = box(query.get("type"));
		if (blob == null) {
			fail(exchange, 404, "no file " + query.get("fileIds"));
		} else if (box == 0) {
			fail(exchange, 400, "bad type " + query.get("type"));
		} else {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(blob.data));
			if (image == null) {
				fail(exchange, 404, "not an image");
				return;
			}
			double scale = Math.min(1.0, Math.min((double) box / image.getWidth(), (double) box / image.getHeight()));
			int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = thumbnail.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, width, height, null);
			graphics.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(thumbnail, "jpg", jpeg);
			StandInServer.reply(exchange, 200, "image/jpeg", jpeg.toByteArray());
		}
	}

	/**
	 * GET stream?fileIds&amp;bizType: for mts the preview URLs of a converted video (524 before its
	 * conversion task, 526 while it runs, 525 for a file that is no video), for clouddrive
	 * {"result","value"} with the preview URL of a document.
	 */
	private void stream(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		Blob blob = find(query);
		String bizType = query.get("bizType");
		if (blob == null) {
			fail(exchange, 400, "no file " + query.get("fileIds"));
		} else if ("mts".equals(bizType)) {
			if (!VIDEO.contains(blob.extension)) {
				fail(exchange, 525, "no video");
			} else if (blob.convertedAt == 0) {
				fail(exchange, 524, "no conversion task yet");
			} else if (System.currentTimeMillis() < blob.convertedAt) {
				fail(exchange, 526, "converting");
			} else {
				StandInServer.reply(exchange, 200, "text/plain", url(blob) + "\n");
			}
		} else if ("clouddrive".equals(bizType)) {
			JSONObject reply = new JSONObject().put("result", DOCUMENT.contains(blob.extension));
			if (DOCUMENT.contains(blob.extension)) {
				reply.put("value", url(blob));
			}
			json(exchange, reply);
		} else {
			fail(exchange, 400, "bad bizType");
		}
	}

	/** POST stream/task: converts a video (mts) or a document (clouddrive) for preview. */
	private void streamTask(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		Blob blob = find(query);
		String bizType = query.get("bizType");
		if (blob == null) {
			fail(exchange, 400, "no file " + query.get("fileIds"));
		} else if ("mts".equals(bizType) && VIDEO.contains(blob.extension)) {
			if (blob.convertedAt == 0) {
				blob.convertedAt = System.currentTimeMillis() + CONVERSION_MILLIS;
			}
			json(exchange, new JSONObject().put("code", 0).put("data", blob.id));
		} else if ("clouddrive".equals(bizType) && DOCUMENT.contains(blob.extension)) {
			json(exchange, new JSONObject().put("code", 0).put("data", blob.id));
		} else {
			fail(exchange, 525, "unsupported format");
		}
	}

	/** The complete file named by fileIds: a storage id, or a gcid when source=nornevik. */
	private synchronized Blob find(Map<String, String> query) {
		String id = query.get("fileIds");
		if (!"nornevik".equals(query.get("source"))) {
			return file(id);
		}
		for (Blob blob : mBlobs.values()) {
			if (blob.data != null && blob.gcid.equals(id)) {
				return blob;
			}
		}
		return null;
	}

	private synchronized Blob newBlob(long size, int chunkNumber, String extension) {
		Blob blob = new Blob();
		blob.id = "F" + (++mNextId);
		blob.size = size;
		blob.chunkNumber = chunkNumber;
		blob.createTime = System.currentTimeMillis();
		blob.extension = extension == null ? "" : extension.toLowerCase();
		mBlobs.put(blob.id, blob);
		return blob;
	}

	/** Stores the whole content and its gcid, which ext.nornevik.gcid reports. */
	private static void complete(Blob blob, byte[] data) {
		blob.data = data;
		blob.size = data.length;
		blob.chunks = null;
		blob.gcid = gcid(data);
		try {
			blob.ext.put("nornevik", new JSONObject().put("gcid", blob.gcid));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject info(Blob blob) throws JSONException {
		return new JSONObject().put("id", blob.id).put("chunkNumber", blob.chunkNumber)
				.put("createTime", blob.createTime).put("ext", blob.ext);
	}

	/** Where the file is fetched; previews point there too. */
	private String url(Blob blob) {
		return mServer.baseUrl() + PREFIX + "file?fileIds=" + blob.id;
	}

	/** The thumbnail box of a type: "WxH" by storage id, or the size code 3, 8 or 9 by gcid; 0 if bad. */
	private static int box(String type) {
		if ("3".equals(type)) {
			return 160;
		} else if ("8".equals(type)) {
			return 480;
		} else if ("9".equals(type)) {
			return 960;
		}
		try {
			return type == null ? 0 : Integer.parseInt(type.substring(0, type.indexOf('x')));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The content id of the client (Common.getFile4MCID): blocks of 256 KiB, doubled while there
	 * would be more than 512; the upper-case hex SHA-1 of the blocks' SHA-1 digests.
	 */
	static String gcid(byte[] data) {
		long block = 256 * 1024;
		while (data.length / block > 512) {
			block *= 2;
		}
		ByteArrayOutputStream digests = new ByteArrayOutputStream();
		for (int start = 0; start < data.length; start += block) {
			byte[] digest = digest("SHA-1", data, start, (int) Math.min(block, data.length - start));
			digests.write(digest, 0, digest.length);
		}
		byte[] all = digests.toByteArray();
		return hex(digest("SHA-1", all, 0, all.length)).toUpperCase();
	}

	private static byte[] digest(String algorithm, byte[] data, int start, int length) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(data, start, length);
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return text.toString();
	}

	private static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	private static void json(HttpExchange exchange, JSONObject reply) throws IOException {
		StandInServer.reply(exchange, 200, "application/json; charset=utf-8", reply.toString());
	}

	private static void fail(HttpExchange exchange, int code, String msg) throws IOException {
		try {
			StandInServer.reply(exchange, code, "application/json; charset=utf-8",
					new JSONObject().put("code", code).put("msg", msg).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

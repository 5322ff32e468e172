package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's data server. KB_DATA_PORT (/kb/data) takes {"ACTION","PARA"} and
 * answers {"ERRNO","DATA"} for the actions of the file, photo and account jobs; the user's tree
 * search (/kb/searchUserTree) answers {"code","data"}; the outside links of files (/kb/outlink)
 * answer {"ret","res"}; a share key under /kb/share/ leads to what it shares. Sign-in takes a
 * token that Accounts issued and opens a session; every other action needs that session's
 * uid and sid (10301 once it expired, 10302 when unknown or signed out). Names and paths travel
 * as Base64 of their UTF-8 text. Files join the storage server through their storage id
 * (djangoId), which addFile must name.
 */
public class KbDataHandler implements HttpHandler {

	public static final String DATA = "/kb/data";
	public static final String SEARCH = "/kb/searchUserTree";
	public static final String OUTLINK = "/kb/outlink";
	public static final String SHARE = "/kb/share/";

	private static final int ERR_PARA = 10001;
	private static final int ERR_ACTION = 10012;
	private static final int ERR_USER_NOT_EXIST = 10203;
	private static final int ERR_USER_ID_INVALID = 10204;
	private static final int ERR_SESSION_TIMEOUT = 10301;
	private static final int ERR_SESSION_INVALID = 10302;
	private static final int ERR_GCID_NOT_FOUND = 10601;
	private static final int ERR_SHARE_ID_INVALID = 14104;
	private static final int ERR_TOKEN_INVALID = 16801;

	/** Where the client reads its server settings (getconfig): backup and prompts open, battery limit 20 %. */
	private static final String CONFIG = "{\"1001\":\"1\",\"1002\":\"1\",\"1003\":20}";

	/** An action refused with the client's error number. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int errNo;

		Refusal(int errNo) {
			super(String.valueOf(errNo));
			this.errNo = errNo;
		}
	}

	private final StandInServer mServer;
	private final StorageHandler mStorage;
	/** The users' drives by uid, made at their first sign-in. */
	private final Map<String, Space> mSpaces = new HashMap<String, Space>();
	/** The share invitations each user has not answered yet, by user name. */
	private final Map<String, JSONArray> mInvitations = new HashMap<String, JSONArray>();
	/** The shared folders by nsid. */
	private final Map<String, Space.Node> mShares = new HashMap<String, Space.Node>();
	private int mNextShareId = 1;

	private KbDataHandler(StandInServer server, StorageHandler storage) {
		mServer = server;
		mStorage = storage;
	}

	/** Binds a new data server to its paths on the stand-in, joined to the given storage server. */
	public static KbDataHandler install(StandInServer server, StorageHandler storage) {
		KbDataHandler handler = new KbDataHandler(server, storage);
		server.route(DATA, handler);
		server.route(SEARCH, handler);
		server.route(OUTLINK, handler);
		server.route(SHARE, handler);
		return handler;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply;
		try {
			if (path.equals(DATA)) {
				JSONObject request;
				try {
					request = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
				} catch (JSONException e) {
					StandInServer.reply(exchange, 400, "text/plain", "body is no JSON");
					return;
				}
				reply = data(request.optString("ACTION"), request.optJSONObject("PARA"));
			} else if (path.equals(SEARCH)) {
				reply = search(StandInServer.query(exchange));
			} else if (path.equals(OUTLINK)) {
				reply = outlink(StandInServer.query(exchange));
			} else if (path.startsWith(SHARE)) {
				share(exchange, path.substring(SHARE.length()));
				return;
			} else {
				StandInServer.reply(exchange, 404, "text/plain", "no such path");
				return;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		StandInServer.reply(exchange, 200, "application/json; charset=utf-8", reply);
	}

	/* ---------------------------------------------------------------- KB_DATA_PORT */

	/** One action's reply: {"ERRNO":0,"DATA":{...}}, or the refusal's number with an empty DATA. */
	private synchronized String data(String action, JSONObject para) throws JSONException {
		if (para == null) {
			para = new JSONObject();
		}
		JSONObject data;
		int errNo = 0;
		try {
			data = action(action, para);
		} catch (Refusal refusal) {
			data = new JSONObject();
			errNo = refusal.errNo;
		}
		return new JSONObject().put("ERRNO", errNo).put("DATA", data).toString();
	}

	/** Runs one action and returns its DATA; only sign-in and the user lookup need no session. */
	private JSONObject action(String action, JSONObject para) throws Refusal, JSONException {
		if (action.equals("loginBySamsungToken")) {
			return login(para);
		} else if (action.equals("getUserInfoById")) {
			return userInfo(para);
		}
		Space space = session(para.optString("uid"), para.optString("sid"));
		JSONObject data = new JSONObject();
		switch (action) {
			case "logout":
				mServer.accounts.closeSession(para.optString("sid"));
				break;
			case "getconfig":
				data = new JSONObject(CONFIG);
				break;
			case "getInfo":
				return list(space, text(para, "path"), number(para, "modiTime"));
			case "getAcInfo":
				return spaceInfo(space).put("status", 0);
			case "addDir":
				check(space.addDir(text(para, "path")));
				break;
			case "rename":
				check(space.rename(text(para, "path"), text(para, "newName")));
				break;
			case "delete":
				check(space.delete(paths(para.optJSONArray("fList"))));
				return spaceInfo(space);
			case "move":
			case "copy":
				check(space.moveOrCopy(paths(para.optJSONArray("srcList")), text(para, "dstPath"),
						action.equals("copy")));
				return spaceInfo(space);
			case "addFile":
				addFile(space, para);
				break;
			case "getVerEx":
				return versions(space, texts(para.optJSONArray("pathList")));
			case "createShareGroup":
				Space.Node shared = space.find(text(para, "spath"));
				check(shared == null || !shared.isDir() ? Space.ERR_PATH_NOT_EXIST : 0);
				invite(space, shared.path(), para.optJSONArray("userlist"));
				break;
			case "getUnCheckInfoList":
				JSONArray invitations = mInvitations.get(space.user.name);
				data.put("sharedlist", invitations == null ? new JSONArray() : invitations)
						.put("expressList", new JSONArray());
				break;
			case "acceptShareGroup":
				answer(space, para.optString("nsid"), number(para, "actiontype"));
				break;
			case "getPhotoInfo":
				return photoInfo(space, (int) number(para, "ver"), number(para, "bOnlyPath") == 1);
			case "setPhotoPath":
				space.photoPath = text(para, "path");
				break;
			case "getPhotoStreamPage":
				return photoStream(space, number(para, "lastTime"), (int) number(para, "start"),
						(int) number(para, "size"));
			case "delPhotoStream":
				check(space.delete(texts(para.optJSONArray("pathList"))));
				break;
			case "getAlbumList":
				return albums(space);
			case "getPhotoList":
				return albumPhotos(space, album(space, para), number(para, "lastTime"));
			case "setAlbumPhoto":
				setAlbumPhotos(space, album(space, para), number(para, "setType") == 1,
						texts(para.optJSONArray("pathList")));
				break;
			case "addAlbum":
				data.put("albumId", String.valueOf(space.addAlbum(albumName(para, "name")).id));
				break;
			case "delAlbum":
				space.albums.remove(album(space, para).id);
				break;
			case "setAlbumName":
				nameAlbum(space, album(space, para), albumName(para, "name"));
				break;
			case "setPhotosToAlbum":
				nameAlbum(space, album(space, para), albumName(para, "albumName"));
				break;
			case "sharePhotos":
				Space.Album photos = space.addAlbum(null);
				setAlbumPhotos(space, photos, true, texts(para.optJSONArray("pathList")));
				return shareAlbum(space, photos);
			case "shareAlbum":
				return shareAlbum(space, album(space, para));
			case "cancleAlbumShare":
				cancelShare(space, para.optString("shareKey"));
				break;
			default:
				throw new Refusal(ERR_ACTION);
		}
		return data;
	}

	/**
	 * Shares a folder of space with the named users (a new share group): each of them finds the
	 * invitation in their unchecked share list, with the time in ms.
	 */
	private void invite(Space space, String path, JSONArray names) throws JSONException {
		String nsid = String.valueOf(mNextShareId++);
		mShares.put(nsid, space.find(path));
		for (int i = 0; names != null && i < names.length(); i++) {
			JSONArray invitations = mInvitations.get(names.getString(i));
			if (invitations == null) {
				invitations = new JSONArray();
				mInvitations.put(names.getString(i), invitations);
			}
			invitations.put(new JSONObject().put("serverpath", b64(path)).put("nsid", nsid)
					.put("invitename", b64(space.user.name)).put("createtime", System.currentTimeMillis())
					.put("invitenum", names.length()));
		}
	}

	/**
	 * Answers one of the user's invitations (actiontype 1 accept, 2 refuse), which then leaves
	 * their unchecked list; an accepted folder is copied, with its files, into the user's root.
	 */
	private void answer(Space space, String nsid, long actionType) throws Refusal {
		JSONArray invitations = mInvitations.get(space.user.name);
		for (int i = 0; invitations != null && i < invitations.length(); i++) {
			if (nsid.equals(invitations.optJSONObject(i).optString("nsid"))) {
				check(actionType == 1 ? space.addShared(mShares.get(nsid)) : actionType == 2 ? 0 : ERR_PARA);
				invitations.remove(i);
				return;
			}
		}
		throw new Refusal(ERR_SHARE_ID_INVALID);
	}

	/** Signs in with a token Accounts issued; the reply opens a session. */
	private JSONObject login(JSONObject para) throws Refusal, JSONException {
		Accounts.User user = mServer.accounts.userOfToken(para.optString("accessToken", null));
		if (user == null) {
			throw new Refusal(ERR_TOKEN_INVALID);
		}
		Space space = spaceOf(user);
		String base = mServer.baseUrl();
		return profile(space)
				.put("uid", user.uid)
				.put("sid", mServer.accounts.openSession(user))
				.put("loginName", user.name)
				.put("optCode", "0")
				.put("upUrl", base)
				.put("upUrlList", new JSONArray().put(base))
				.put("downUrlList", new JSONArray().put(base))
				.put("upgradeType", 0);
	}

	/** A user's public profile, asked by uid with the client's signature of it. */
	private JSONObject userInfo(JSONObject para) throws Refusal, JSONException {
		String uid = para.optString("uid");
		Space space = mSpaces.get(uid);
		if (space == null) {
			throw new Refusal(ERR_USER_NOT_EXIST);
		}
		int third = uid.length() / 3;
		String signed = uid + uid.charAt(0) + uid.substring(third, third + third) + uid.charAt(uid.length() - 1);
		if (!md5(signed).equalsIgnoreCase(para.optString("sign"))) {
			throw new Refusal(ERR_USER_ID_INVALID);
		}
		return profile(space);
	}

	/** The Samsung account is a verified e-mail account; the photo counts come from the drive. */
	private static JSONObject profile(Space space) throws JSONException {
		long picSpace = 0;
		List<Space.Node> photos = space.photos();
		for (Space.Node photo : photos) {
			picSpace += photo.size;
		}
		return new JSONObject()
				.put("username", b64(space.user.name))
				.put("emailStatus", 1)
				.put("phoneStatus", 0)
				.put("picCount", photos.size())
				.put("picSpace", picSpace)
				.put("isVip", "0");
	}

	/** The space of the session that uid and sid name. */
	private Space session(String uid, String sid) throws Refusal {
		Accounts.User user = mServer.accounts.userOfSession(sid);
		if (user == null) {
			throw new Refusal(mServer.accounts.isExpired(sid) ? ERR_SESSION_TIMEOUT : ERR_SESSION_INVALID);
		} else if (!user.uid.equals(uid)) {
			throw new Refusal(ERR_SESSION_INVALID);
		}
		return spaceOf(user);
	}

	private Space spaceOf(Accounts.User user) {
		Space space = mSpaces.get(user.uid);
		if (space == null) {
			space = new Space(user);
			mSpaces.put(user.uid, space);
		}
		return space;
	}

	/** A folder's list, or status 0 alone when the client's modiTime is the folder's. */
	private static JSONObject list(Space space, String path, long modiTime) throws Refusal, JSONException {
		Space.Node dir = space.find(path);
		if (dir == null || !dir.isDir()) {
			throw new Refusal(Space.ERR_PATH_NOT_EXIST);
		}
		JSONObject data = spaceInfo(space).put("modiTime", dir.time);
		if (modiTime == dir.time) {
			return data.put("status", 0);
		}
		JSONArray files = new JSONArray();
		for (Space.Node node : dir.children.values()) {
			// name, type, two unused places, gcid, size, time, share id, host, file time, storage id
			files.put(new JSONArray().put(b64(node.name)).put(node.isDir() ? 1 : 0).put(0).put(0)
					.put(node.gcid).put(node.size).put(node.time).put("0").put(0).put(node.time)
					.put(node.djangoId));
		}
		return data.put("status", 1).put("fList", files);
	}

	private static JSONObject spaceInfo(Space space) throws JSONException {
		return new JSONObject().put("total", Space.TOTAL).put("used", space.used());
	}

	/** Lists a stored file at its path; the storage server must hold it with that gcid. */
	private void addFile(Space space, JSONObject para) throws Refusal {
		StorageHandler.Blob blob = mStorage.file(para.optString("djangoid", null));
		if (blob == null || !blob.gcid.equals(para.optString("gcid"))) {
			throw new Refusal(ERR_GCID_NOT_FOUND);
		}
		check(space.addFile(text(para, "path"), blob.size, blob.gcid, blob.id));
		String hash = para.optString("hash", "");
		if (number(para, "uploadType") == 1 && hash.length() > 0 && !space.photoKeys.contains(hash)) {
			space.photoKeys.add(hash);
		}
	}

	/** What the files at the paths are now: [path, size, time, gcid, host, storage id]. */
	private static JSONObject versions(Space space, List<String> paths) throws JSONException {
		JSONArray infoList = new JSONArray();
		for (String path : paths) {
			Space.Node node = space.find(path);
			if (node != null && !node.isDir()) {
				infoList.put(new JSONArray().put(b64(path)).put(node.size).put(node.time).put(node.gcid)
						.put(0).put(node.djangoId));
			}
		}
		return new JSONObject().put("infoList", infoList);
	}

	/**
	 * The photo backup folder and, unless only the path is asked, the keys of the photos backed
	 * up since the client's version (their count).
	 */
	private static JSONObject photoInfo(Space space, int ver, boolean onlyPath) throws JSONException {
		JSONObject data = new JSONObject().put("bOnlyPath", onlyPath ? 1 : 0)
				.put("path", space.photoPath.length() == 0 ? "" : b64(space.photoPath));
		if (!onlyPath) {
			int from = ver >= 0 && ver <= space.photoKeys.size() ? ver : 0;
			data.put("ver", space.photoKeys.size())
					.put("infoList", new JSONArray(space.photoKeys.subList(from, space.photoKeys.size())));
		}
		return data;
	}

	/** A page of the photo stream (every image file, newest first); empty while lastTime is current. */
	private static JSONObject photoStream(Space space, long lastTime, int start, int size) throws JSONException {
		List<Space.Node> photos = space.photos();
		JSONArray infoList = new JSONArray();
		if (start > 0 || lastTime != space.treeTime) {
			for (int i = start; i < photos.size() && i < start + size; i++) {
				infoList.put(picture(photos.get(i)));
			}
		}
		// exif "1": the photos' dates and thumbnails are ready (this server makes them at once)
		return new JSONObject().put("lastTime", space.treeTime).put("totalSize", photos.size())
				.put("exif", "1").put("infoList", infoList);
	}

	/** [path, size, time, gcid, host, display date, exif type, storage id] */
	private static JSONArray picture(Space.Node photo) {
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(photo.time * 1000));
		return new JSONArray().put(b64(photo.path())).put(photo.size).put(photo.time).put(photo.gcid).put(0)
				.put(day).put(0).put(photo.djangoId);
	}

	/** The named albums: [id, name, count, time, cover path, gcid, host, shared, key, share time, storage id]. */
	private static JSONObject albums(Space space) throws JSONException {
		JSONArray infoList = new JSONArray();
		long lastTime = space.treeTime;
		for (Space.Album album : space.albums.values()) {
			if (album.name == null) {
				continue;
			}
			lastTime = Math.max(lastTime, space.lastTimeOf(album));
			List<Space.Node> photos = space.photosOf(album);
			Space.Node cover = photos.isEmpty() ? null : photos.get(0);
			infoList.put(new JSONArray().put(album.id).put(b64(album.name)).put(photos.size())
					.put(space.lastTimeOf(album)).put(cover == null ? "" : b64(cover.path()))
					.put(cover == null ? "" : cover.gcid).put(0).put(album.shareKey.length() > 0 ? 1 : 0)
					.put(album.shareKey).put(album.shareTime).put(cover == null ? "" : cover.djangoId));
		}
		return new JSONObject().put("lastTime", lastTime).put("notice", "0").put("infoList", infoList);
	}

	/** An album's photos; empty while lastTime is current. */
	private static JSONObject albumPhotos(Space space, Space.Album album, long lastTime) throws JSONException {
		JSONArray infoList = new JSONArray();
		if (lastTime != space.lastTimeOf(album)) {
			for (Space.Node photo : space.photosOf(album)) {
				infoList.put(picture(photo));
			}
		}
		return new JSONObject().put("lastTime", space.lastTimeOf(album)).put("infoList", infoList);
	}

	/** Adds image files to an album, or removes paths from it. */
	private static void setAlbumPhotos(Space space, Space.Album album, boolean add, List<String> paths)
			throws Refusal {
		for (String path : paths) {
			Space.Node node = space.find(path);
			if (add && (node == null || !node.isImage())) {
				throw new Refusal(Space.ERR_PATH_NOT_EXIST);
			}
		}
		for (String path : paths) {
			String normal = add ? space.find(path).path() : path;
			if (add) {
				album.paths.add(normal);
			} else {
				album.paths.remove(normal);
			}
		}
		album.lastTime = space.stamp();
	}

	private static void nameAlbum(Space space, Space.Album album, String name) {
		album.name = name;
		album.lastTime = space.stamp();
	}

	/** An album name of para; it must not be blank. */
	private static String albumName(JSONObject para, String key) throws Refusal {
		String name = text(para, key);
		if (name.trim().length() == 0) {
			throw new Refusal(Space.ERR_NAME_EMPTY);
		}
		return name;
	}

	/** Shares an album (keeping its key if shared already) and names its cover. */
	private static JSONObject shareAlbum(Space space, Space.Album album) throws JSONException {
		if (album.shareKey.length() == 0) {
			album.shareKey = newKey();
			album.shareTime = System.currentTimeMillis() / 1000;
			album.lastTime = space.stamp();
		}
		JSONObject data = new JSONObject().put("forbiddenType", 0).put("forbiddenTime", 0)
				.put("albumId", String.valueOf(album.id)).put("shareKey", album.shareKey);
		List<Space.Node> photos = space.photosOf(album);
		if (!photos.isEmpty()) {
			Space.Node cover = photos.get(0);
			data.put("coverInfo", new JSONArray().put(b64(cover.path())).put(cover.size).put(cover.time)
					.put(cover.gcid).put(0).put(cover.djangoId));
		}
		return data;
	}

	/** Ends an album's share; a share of photos that was never named goes with it. */
	private static void cancelShare(Space space, String shareKey) throws Refusal {
		for (Space.Album album : space.albums.values()) {
			if (album.shareKey.length() > 0 && album.shareKey.equals(shareKey)) {
				if (album.name == null) {
					space.albums.remove(album.id);
				} else {
					album.shareKey = "";
					album.shareTime = 0;
					album.lastTime = space.stamp();
				}
				return;
			}
		}
		throw new Refusal(ERR_SHARE_ID_INVALID);
	}

	private static Space.Album album(Space space, JSONObject para) throws Refusal {
		Space.Album album = space.albums.get(number(para, "albumId"));
		if (album == null) {
			throw new Refusal(ERR_PARA);
		}
		return album;
	}

	/* ---------------------------------------------------------------- search, links, shares */

	/** The files and folders under path whose name holds q, by path: {"code","data"}. */
	private synchronized String search(Map<String, String> query) throws JSONException {
		JSONObject reply = new JSONObject();
		try {
			Space space = session(query.get("uid"), query.get("sid"));
			Space.Node base = space.find(query.containsKey("path") ? query.get("path") : "/");
			if (base == null || !base.isDir()) {
				throw new Refusal(Space.ERR_PATH_NOT_EXIST);
			}
			String q = query.containsKey("q") ? query.get("q").toLowerCase(Locale.ROOT) : "";
			List<Space.Node> found = new ArrayList<Space.Node>();
			collect(base, q, found);
			int offset = (int) parse(query.get("offset"), 0);
			int limit = (int) parse(query.get("limit"), found.size());
			JSONArray nodes = new JSONArray();
			for (int i = offset; i < found.size() && i < offset + limit; i++) {
				Space.Node node = found.get(i);
				// "dir" goes before "time": the client reads a folder's time as 0 only then
				nodes.put(new JSONObject().put("sPathName", node.name).put("size", node.size)
						.put("dir", node.isDir()).put("isDelete", false).put("time", node.time)
						.put("sGcid", node.gcid).put("sDjangoId", node.djangoId).put("hostId", 0)
						.put("shareId", "0").put("sPath", node.parent.path()).put("isImage", node.isImage()));
			}
			reply.put("code", 0).put("data",
					new JSONObject().put("totalNum", found.size()).put("listNodeInfoNew", nodes));
		} catch (Refusal refusal) {
			reply.put("code", refusal.errNo);
		}
		return reply.toString();
	}

	private static void collect(Space.Node dir, String q, List<Space.Node> found) {
		for (Space.Node node : dir.children.values()) {
			if (node.name.toLowerCase(Locale.ROOT).contains(q)) {
				found.add(node);
			}
			if (node.isDir()) {
				collect(node, q, found);
			}
		}
	}

	/**
	 * m=open makes (or finds) the outside link of the file at filePath, which must have the given
	 * gcid; m=cancel ends one. Replies {"ret":"true","res":{...}} or {"ret":"false","res":{"errorcode"}}.
	 */
	private synchronized String outlink(Map<String, String> query) throws JSONException {
		JSONObject res = new JSONObject();
		try {
			Space space = session(query.get("userid"), query.get("sid"));
			if ("open".equals(query.get("m"))) {
				Space.Node node = space.find(String.valueOf(query.get("filePath")));
				if (node == null || node.isDir() || !node.gcid.equals(query.get("gcid"))) {
					throw new Refusal(Space.ERR_PATH_NOT_EXIST);
				}
				String key = null;
				for (Map.Entry<String, String> link : space.links.entrySet()) {
					if (link.getValue().equals(node.path())) {
						key = link.getKey();
					}
				}
				if (key == null) {
					key = newKey();
					space.links.put(key, node.path());
				}
				res.put("shareKey", key).put("status", "1").put("shareUrl", mServer.baseUrl() + SHARE + key);
			} else if (!"cancel".equals(query.get("m")) || space.links.remove(query.get("shareKey")) == null) {
				throw new Refusal(ERR_SHARE_ID_INVALID);
			}
			return new JSONObject().put("ret", "true").put("res", res).toString();
		} catch (Refusal refusal) {
			res.put("errorcode", refusal.errNo);
			return new JSONObject().put("ret", "false").put("res", res).toString();
		}
	}

	/**
	 * What a share key leads to, for anyone: a linked file is sent to its storage address, a
	 * shared album lists the storage addresses of its photos, one a line.
	 */
	private void share(HttpExchange exchange, String key) throws IOException {
		String target = null;
		synchronized (this) {
			for (Space space : mSpaces.values()) {
				Space.Node file = space.links.containsKey(key) ? space.find(space.links.get(key)) : null;
				if (file != null) {
					target = fileUrl(file);
				}
				for (Space.Album album : space.albums.values()) {
					if (key.length() > 0 && key.equals(album.shareKey)) {
						StringBuilder lines = new StringBuilder();
						for (Space.Node photo : space.photosOf(album)) {
							lines.append(fileUrl(photo)).append('\n');
						}
						StandInServer.reply(exchange, 200, "text/plain; charset=utf-8", lines.toString());
						return;
					}
				}
			}
		}
		if (target == null) {
			StandInServer.reply(exchange, 404, "text/plain", "no such share");
		} else {
			exchange.getResponseHeaders().set("Location", target);
			StandInServer.reply(exchange, 302, "text/plain", "");
		}
	}

	private String fileUrl(Space.Node file) {
		return mServer.baseUrl() + StorageHandler.PREFIX + "file?fileIds=" + file.djangoId;
	}

	/* ---------------------------------------------------------------- helpers */

	private static void check(int errNo) throws Refusal {
		if (errNo != 0) {
			throw new Refusal(errNo);
		}
	}

	/** A Base64 text of para, decoded; line breaks inside or after it are allowed. */
	private static String text(JSONObject para, String key) {
		return unb64(para.optString(key, ""));
	}

	private static List<String> texts(JSONArray array) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			texts.add(unb64(array.optString(i)));
		}
		return texts;
	}

	/** The paths of a list of [Base64 path, type] pairs. */
	private static List<String> paths(JSONArray array) {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONArray item = array.optJSONArray(i);
			paths.add(unb64(item == null ? "" : item.optString(0)));
		}
		return paths;
	}

	/** A number of para, sent as a number or as text; 0 when missing. */
	private static long number(JSONObject para, String key) {
		return parse(para.optString(key, null), 0);
	}

	private static long parse(String text, long otherwise) {
		try {
			return text == null ? otherwise : Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String unb64(String text) {
		return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}

	private static String newKey() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

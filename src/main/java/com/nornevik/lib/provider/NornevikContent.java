package com.nornevik.lib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nornevik.lib.NorneVikApp;

import java.util.ArrayList;

/**
 * The contract of NornevikProvider: its URIs and, for each table, a row class that reads itself
 * from a cursor and writes itself as ContentValues. Helpers without a Context use the
 * application's.
 */
public abstract class NornevikContent {

	public static final Uri CONTENT_URI = Uri.parse("content://" + NornevikProvider.NORNEVIK_AUTHORITY);

	/** The row's _id; 0 until the row was read from the database. */
	public long mId;

	/**
	 * Fills this object from the cursor's current row and returns it.
	 */
	public abstract NornevikContent restore(Cursor cursor);

	public abstract ContentValues toContentValues();

	/**
	 * Reads the cursor's current row as an object of the given class, or null if that fails.
	 */
	public static <T extends NornevikContent> T getContent(Cursor cursor, Class<T> klass) {
		try {
			T content = klass.newInstance();
			content.restore(cursor);
			return content;
		} catch (IllegalAccessException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		}
	}

	/**
	 * Counts the rows of uri that match the selection.
	 */
	public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor c = context.getContentResolver().query(uri, new String[] { "_id" }, selection, selectionArgs, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static Context appContext() {
		return NorneVikApp.getInstance().getApplicationContext();
	}

	private static Uri uri(String table) {
		return Uri.parse(CONTENT_URI + "/" + table);
	}

	private static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static int integer(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	private static long number(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	/**
	 * Reads the first row of the query as an object of klass, or null if there is none.
	 */
	private static <T extends NornevikContent> T loadFirst(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, Class<T> klass) {
		Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? getContent(c, klass) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * A file or folder of the cloud drive (table fl). fileType is 0 for a file and 1 for a
	 * folder; filePath is the parent folder's path.
	 */
	public static class File extends NornevikContent {
		public static final Uri CONTENT_URI = uri("file");

		public static final String[] CONTENT_PROJECTION = new String[] {
				"_id", "fnid", "fpid", "fname", "fpath", "fhost_id", "ftype", "fgcid", "fsize", "fdate",
				"filelastmodifydate", "fshare_id", "djangoId"
		};

		public String nodeID;
		public String parentNodeID;
		public String fileName;
		public String filePath;
		public int hostId;
		public int fileType;
		public String gcid;
		public long fileLength;
		public long lastModifyDate;
		public long fileLastModifyDate;
		public String shareId;
		public String djangoId;

		@Override
		public File restore(Cursor c) {
			mId = number(c, "_id");
			nodeID = string(c, "fnid");
			parentNodeID = string(c, "fpid");
			fileName = string(c, "fname");
			filePath = string(c, "fpath");
			hostId = integer(c, "fhost_id");
			fileType = integer(c, "ftype");
			gcid = string(c, "fgcid");
			fileLength = number(c, "fsize");
			lastModifyDate = number(c, "fdate");
			fileLastModifyDate = number(c, "filelastmodifydate");
			shareId = string(c, "fshare_id");
			djangoId = string(c, "djangoId");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("fnid", nodeID);
			values.put("fpid", parentNodeID);
			values.put("fname", fileName);
			values.put("fpath", filePath);
			values.put("fhost_id", hostId);
			values.put("ftype", fileType);
			values.put("fgcid", gcid);
			values.put("fsize", fileLength);
			values.put("fdate", lastModifyDate);
			values.put("filelastmodifydate", fileLastModifyDate);
			values.put("fshare_id", shareId);
			values.put("djangoId", djangoId);
			return values;
		}

		public static File loadFile(Context context, long id) {
			return loadFirst(context, CONTENT_URI, CONTENT_PROJECTION, "_id=?", new String[] { String.valueOf(id) },
					File.class);
		}

		public static File loadFile(Context context, String nodeId) {
			return loadFirst(context, CONTENT_URI, CONTENT_PROJECTION, "fnid=?", new String[] { nodeId }, File.class);
		}

		/**
		 * The rows with the given ids, in the order of the ids; ids without a row are left out.
		 */
		public static ArrayList<File> loadFiles(Context context, ArrayList<Long> ids) {
			ArrayList<File> files = new ArrayList<File>();
			for (Long id : ids) {
				File file = loadFile(context, id);
				if (file != null) {
					files.add(file);
				}
			}
			return files;
		}

		public static boolean fileExist(Context context, String nodeId) {
			return count(context, CONTENT_URI, "fnid=?", new String[] { nodeId }) > 0;
		}
	}

	/**
	 * An upload task (table tl). taskType 1 is an upload; state 1 waits, 3 is paused, 4 failed
	 * and 5 done. filePath is the local folder, serverPath the full path on the server.
	 */
	public static class Task extends NornevikContent {
		public static final Uri CONTENT_URI = uri("task");

		public static final String[] CONTENT_PROJECTION = new String[] {
				"_id", "ttype", "tstate", "tnid", "tpid", "tsize", "tname", "tpath", "server_path", "tlastmodifydate",
				"tdate", "modify_file", "display_name", "source"
		};

		public int taskType;
		public int state;
		public String nodeID;
		public String parentNodeID;
		public long fileLength;
		public String fileName;
		public String filePath;
		public String serverPath;
		public long lastModifyDate;
		public long dateTime;
		public boolean modifyFile;
		public String displayName;
		public int mSource;

		@Override
		public Task restore(Cursor c) {
			mId = number(c, "_id");
			taskType = integer(c, "ttype");
			state = integer(c, "tstate");
			nodeID = string(c, "tnid");
			parentNodeID = string(c, "tpid");
			fileLength = number(c, "tsize");
			fileName = string(c, "tname");
			filePath = string(c, "tpath");
			serverPath = string(c, "server_path");
			lastModifyDate = number(c, "tlastmodifydate");
			dateTime = number(c, "tdate");
			modifyFile = integer(c, "modify_file") == 1;
			displayName = string(c, "display_name");
			mSource = integer(c, "source");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("ttype", taskType);
			values.put("tstate", state);
			values.put("tnid", nodeID);
			values.put("tpid", parentNodeID);
			values.put("tsize", fileLength);
			values.put("tname", fileName);
			values.put("tpath", filePath);
			values.put("server_path", serverPath);
			values.put("tlastmodifydate", lastModifyDate);
			values.put("tdate", dateTime);
			values.put("modify_file", modifyFile ? 1 : 0);
			values.put("display_name", displayName);
			values.put("source", mSource);
			return values;
		}

		public static Task restoreTaskWithId(Context context, long id) {
			return loadFirst(context, CONTENT_URI, CONTENT_PROJECTION, "_id=?", new String[] { String.valueOf(id) },
					Task.class);
		}

		/**
		 * Whether an unfinished task (state below 5) with this node id and modify flag exists.
		 */
		public static boolean taskExist(Context context, String nodeId, boolean modifyFile) {
			return count(context, CONTENT_URI, "tnid=? and modify_file=? and tstate<5",
					new String[] { nodeId, modifyFile ? "1" : "0" }) > 0;
		}
	}

	/**
	 * The chunk of a chunked upload that did not finish (table tcl, URI "tasktrunk"). The table
	 * holds at most one such row, which the next upload resumes.
	 */
	public static class TaskChunk extends NornevikContent {
		public static final Uri CONTENT_URI = uri("tasktrunk");

		public String mFileId;
		public String mGcid;
		public String mMD5;
		public int mSequence;
		public int mTotalSequence;

		@Override
		public TaskChunk restore(Cursor c) {
			mId = number(c, "_id");
			mFileId = string(c, "fileId");
			mGcid = string(c, "gcid");
			mMD5 = string(c, "md5");
			mSequence = integer(c, "sequence");
			mTotalSequence = integer(c, "total_sequence");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("fileId", mFileId);
			values.put("gcid", mGcid);
			values.put("md5", mMD5);
			values.put("sequence", mSequence);
			values.put("total_sequence", mTotalSequence);
			return values;
		}

		public static TaskChunk loadUnFinishedChunk() {
			return loadFirst(appContext(), CONTENT_URI, null, null, null, TaskChunk.class);
		}

		public static void insertUnFinishedChunk(TaskChunk chunk) {
			appContext().getContentResolver().insert(CONTENT_URI, chunk.toContentValues());
		}

		public static void updateUnfinishedChunk(TaskChunk chunk) {
			appContext().getContentResolver().update(CONTENT_URI, chunk.toContentValues(), null, null);
		}

		public static void deleteUnfinishedChunk(String fileId) {
			appContext().getContentResolver().delete(CONTENT_URI, "fileId=?", new String[] { fileId });
		}
	}

	/**
	 * A row of the message box. msgType 1 is an upgrade, 3 a share, 4 an alert and 5 a
	 * confirmation.
	 */
	public static class Message extends NornevikContent {
		public static final Uri CONTENT_URI = uri("message");

		public static final String[] CONTENT_PROJECTION = new String[] {
				"_id", "title", "twotitle", "key", "datetime", "msgtype", "level", "deleted", "detail"
		};

		public String title;
		public String twotitle;
		public long dateTime;
		public int msgType;
		public int level;
		public String detail;

		@Override
		public Message restore(Cursor c) {
			mId = number(c, "_id");
			title = string(c, "title");
			twotitle = string(c, "twotitle");
			dateTime = number(c, "datetime");
			msgType = integer(c, "msgtype");
			level = integer(c, "level");
			detail = string(c, "detail");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("twotitle", twotitle);
			values.put("datetime", dateTime);
			values.put("msgtype", msgType);
			values.put("level", level);
			// The message box lists the rows with deleted=0.
			values.put("deleted", 0);
			values.put("detail", detail);
			return values;
		}
	}

	/**
	 * A camera photo or video waiting for the automatic upload.
	 */
	public static class AutoUploadTask extends NornevikContent {
		public static final Uri CONTENT_URI = uri("autouploadtask");

		public long mFileSize;
		public int mMimiType;
		public long mMediaId;

		@Override
		public AutoUploadTask restore(Cursor c) {
			mId = number(c, "_id");
			mFileSize = number(c, "filesize");
			mMimiType = integer(c, "mimetype");
			mMediaId = number(c, "mediaid");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("filesize", mFileSize);
			values.put("mimetype", mMimiType);
			values.put("mediaid", mMediaId);
			return values;
		}
	}

	/**
	 * Ties a local media item to its copy on the server; uploaded 2 marks one known from the
	 * server.
	 */
	public static class AutoUploadMapping extends NornevikContent {
		public static final Uri CONTENT_URI = uri("autouploadmapping");

		public String mServerId;
		public int mUploaded;

		@Override
		public AutoUploadMapping restore(Cursor c) {
			mId = number(c, "_id");
			mServerId = string(c, "serverid");
			mUploaded = integer(c, "uploaded");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("serverid", mServerId);
			values.put("uploaded", mUploaded);
			return values;
		}

		public static boolean checkServerKey(String serverId) {
			return count(appContext(), CONTENT_URI, "serverid=?", new String[] { serverId }) > 0;
		}
	}

	/**
	 * A favorite file with its offline copy. status 1 downloads, 2 waits, 3 changed on the
	 * server, 4 cancelled.
	 */
	public static class Favorites extends NornevikContent {
		public static final Uri CONTENT_URI = uri("favorites");

		/** Index 6 is the status and index 7 the node id: the files list reads them by position. */
		public static final String[] CONTENT_PROJECTION = new String[] {
				"_id", "ppath", "filename", "filesize", "hostid", "datetime", "status", "nodeid", "gicd", "djangoId"
		};

		public String nodeId;
		public String parentPath;
		public String fileName;
		public int status;
		public long fileSize;
		public int hostId;
		public long dateTime;
		public String gcid;
		public String djangoid;

		@Override
		public Favorites restore(Cursor c) {
			mId = number(c, "_id");
			nodeId = string(c, "nodeid");
			parentPath = string(c, "ppath");
			fileName = string(c, "filename");
			status = integer(c, "status");
			fileSize = number(c, "filesize");
			hostId = integer(c, "hostid");
			dateTime = number(c, "datetime");
			gcid = string(c, "gicd");
			djangoid = string(c, "djangoId");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("nodeid", nodeId);
			values.put("ppath", parentPath);
			values.put("filename", fileName);
			values.put("status", status);
			values.put("filesize", fileSize);
			values.put("hostid", hostId);
			values.put("datetime", dateTime);
			values.put("gicd", gcid);
			values.put("djangoId", djangoid);
			return values;
		}

		public static Favorites checkFavoritesFile(String nodeId) {
			return loadFirst(appContext(), CONTENT_URI, CONTENT_PROJECTION, "nodeid=?", new String[] { nodeId },
					Favorites.class);
		}

		public static int getFavoritesCount() {
			return count(appContext(), CONTENT_URI, null, null);
		}
	}

	/**
	 * A cached album (pictype 1), a photo of an album (pictype 2) or a photo of the photo stream
	 * (pictype 3). lastTime is in seconds, displayTime a "yyyy-MM-dd" date.
	 */
	public static class AlbumsPic extends NornevikContent {
		public static final Uri CONTENT_URI = uri("albumspic");

		public long albumsId;
		public String albumsName;
		public int albumsPicCount;
		public String gcid;
		public int hostId;
		public long lastTime;
		public String path;
		public String displayTime;
		public long picSize;
		public int isExifType;
		public int isShare;
		public String shareKey;
		public long shareTime;
		public String djangoId;

		@Override
		public AlbumsPic restore(Cursor c) {
			mId = number(c, "_id");
			albumsId = number(c, "albumsid");
			albumsName = string(c, "albumsname");
			albumsPicCount = integer(c, "albumspiccount");
			gcid = string(c, "gcid");
			hostId = integer(c, "hostid");
			lastTime = number(c, "lasttime");
			path = string(c, "path");
			displayTime = string(c, "displaytime");
			picSize = number(c, "size");
			isExifType = integer(c, "isExifType");
			isShare = integer(c, "isShare");
			shareKey = string(c, "shareKey");
			shareTime = number(c, "shareTime");
			djangoId = string(c, "djangoId");
			return this;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("albumsid", albumsId);
			values.put("albumsname", albumsName);
			values.put("albumspiccount", albumsPicCount);
			values.put("gcid", gcid);
			values.put("hostid", hostId);
			values.put("lasttime", lastTime);
			values.put("path", path);
			values.put("displaytime", displayTime);
			values.put("size", picSize);
			values.put("isExifType", isExifType);
			values.put("isShare", isShare);
			values.put("shareKey", shareKey);
			values.put("shareTime", shareTime);
			values.put("djangoId", djangoId);
			return values;
		}

		private ContentValues toContentValues(int picType) {
			ContentValues values = toContentValues();
			values.put("pictype", picType);
			return values;
		}

		public ContentValues toContentValuesByAlbums() {
			return toContentValues(1);
		}

		public ContentValues toContentValuesByAlbumsPic() {
			return toContentValues(2);
		}

		public ContentValues toContentValuesByPhotoStream() {
			return toContentValues(3);
		}

		/** The albums, in the server's order. */
		public static Cursor loadAlbums() {
			return appContext().getContentResolver().query(CONTENT_URI, null, "pictype=1", null, "_id");
		}

		/** The photos of one album, in the server's order. */
		public static Cursor loadAlbumsPic(long albumsId) {
			return appContext().getContentResolver().query(CONTENT_URI, null, "pictype=2 and albumsid=?",
					new String[] { String.valueOf(albumsId) }, "_id");
		}

		/** The photo stream, in the server's order (newest first). */
		public static Cursor loadPhotoStream() {
			return appContext().getContentResolver().query(CONTENT_URI, null, "pictype=3", null, "_id");
		}
	}
}

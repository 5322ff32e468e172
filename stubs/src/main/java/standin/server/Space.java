package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One user's drive on the data server: the folder tree with the files' storage ids, the photo
 * backup settings, the albums and the outside links. Paths are "/"-separated and absolute; the
 * operations answer the client's error numbers (0 = done). Times are in seconds; every change
 * takes a new stamp, later than the one before, so that a folder's modiTime tells the client
 * whether its cached list is still current. The caller holds the space's lock.
 */
class Space {

	static final int ERR_PATH_NOT_EXIST = 10723;
	static final int ERR_PATH_NOT_ALLOWED = 10725;
	static final int ERR_NAME_EMPTY = 10727;
	static final int ERR_NAME_NOT_ALLOWED = 10729;
	static final int ERR_SAME_DIR_NAME = 10730;
	static final int ERR_SAME_FILE_NAME = 10731;
	static final int ERR_SRC_DEST_PARENT = 10714;
	static final int ERR_SRC_DEST_SAME = 10715;
	static final int ERR_SRC_DEST_SAME_PARENT = 10717;
	static final int ERR_SPACE = 10801;

	/** The drive's size. */
	static final long TOTAL = 10L * 1024 * 1024 * 1024;

	private static final Set<String> IMAGE = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif",
			"bmp", "webp"));

	/** A folder (children set) or a file (size, gcid, storage id). */
	static class Node {
		String name;
		Node parent;
		TreeMap<String, Node> children;
		long size;
		String gcid = "";
		String djangoId = "";
		/** Files: when stored; folders: when their list last changed. */
		long time;

		boolean isDir() {
			return children != null;
		}

		String path() {
			return parent == null ? "/" : parent.parent == null ? "/" + name : parent.path() + "/" + name;
		}

		boolean isImage() {
			int dot = isDir() ? -1 : name.lastIndexOf('.');
			return dot >= 0 && IMAGE.contains(name.substring(dot + 1).toLowerCase());
		}

		private Node copy(Node newParent, String newName) {
			Node copy = new Node();
			copy.name = newName;
			copy.parent = newParent;
			copy.size = size;
			copy.gcid = gcid;
			copy.djangoId = djangoId;
			copy.time = time;
			if (isDir()) {
				copy.children = new TreeMap<String, Node>();
				for (Node child : children.values()) {
					copy.children.put(child.name, child.copy(copy, child.name));
				}
			}
			return copy;
		}
	}

	/** An album: photo paths in the order added. An album without a name is a share of photos. */
	static class Album {
		long id;
		String name;
		final Set<String> paths = new LinkedHashSet<String>();
		long lastTime;
		String shareKey = "";
		long shareTime;
	}

	final Accounts.User user;
	final Node root = new Node();
	private long mStamp;
	/** The photo backup folder, "" until the client sets one. */
	String photoPath = "";
	/** The keys of the photos backed up automatically, and their count as version. */
	final List<String> photoKeys = new ArrayList<String>();
	final Map<Long, Album> albums = new TreeMap<Long, Album>();
	private long mNextAlbumId = 1;
	/** The stamp of the last change to the tree, which the photo stream follows. */
	long treeTime;
	/** The outside links: share key to the path of the file. */
	final Map<String, String> links = new HashMap<String, String>();

	Space(Accounts.User user) {
		this.user = user;
		root.children = new TreeMap<String, Node>();
		root.time = stamp();
	}

	/** A new time for a change: now, or just after the last one. */
	long stamp() {
		mStamp = Math.max(System.currentTimeMillis() / 1000, mStamp + 1);
		return mStamp;
	}

	/** The node at path, or null. */
	Node find(String path) {
		Node node = root;
		for (String part : parts(path)) {
			node = node.isDir() ? node.children.get(part) : null;
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	/** Creates the folder and any missing folder above it. */
	int makeDirs(String path) {
		Node node = root;
		long time = 0;
		for (String part : parts(path)) {
			Node child = node.children.get(part);
			if (child == null) {
				int errNo = checkName(part);
				if (errNo != 0) {
					return errNo;
				}
				time = time == 0 ? stamp() : time;
				child = new Node();
				child.name = part;
				child.parent = node;
				child.children = new TreeMap<String, Node>();
				child.time = time;
				node.children.put(part, child);
				changed(node, time);
			} else if (!child.isDir()) {
				return ERR_SAME_FILE_NAME;
			}
			node = child;
		}
		return 0;
	}

	/** Makes one new folder; its name must be free. */
	int addDir(String path) {
		Node existing = find(path);
		if (existing != null) {
			return existing == root ? ERR_PATH_NOT_ALLOWED : clash(existing);
		}
		return makeDirs(path);
	}

	/** Stores a file at path (its folders made as needed), replacing a file of that name. */
	int addFile(String path, long size, String gcid, String djangoId) {
		String parentPath = parentOf(path);
		String name = path.substring(path.lastIndexOf('/') + 1);
		int errNo = checkName(name);
		if (errNo == 0) {
			errNo = makeDirs(parentPath);
		}
		if (errNo != 0) {
			return errNo;
		}
		Node parent = find(parentPath);
		Node old = parent.children.get(name);
		if (old != null && old.isDir()) {
			return ERR_SAME_DIR_NAME;
		}
		if (used() - (old == null ? 0 : old.size) + size > TOTAL) {
			return ERR_SPACE;
		}
		Node file = new Node();
		file.name = name;
		file.parent = parent;
		file.size = size;
		file.gcid = gcid;
		file.djangoId = djangoId;
		file.time = stamp();
		parent.children.put(name, file);
		changed(parent, file.time);
		return 0;
	}

	int rename(String path, String newName) {
		Node node = find(path);
		int errNo = node == null ? ERR_PATH_NOT_EXIST : node == root ? ERR_PATH_NOT_ALLOWED : checkName(newName);
		if (errNo != 0 || newName.equals(node.name)) {
			return errNo;
		}
		Node other = node.parent.children.get(newName);
		if (other != null) {
			return clash(other);
		}
		node.parent.children.remove(node.name);
		node.name = newName;
		node.parent.children.put(newName, node);
		changed(node.parent, stamp());
		return 0;
	}

	/** Deletes every path, or none when one of them is missing. */
	int delete(List<String> paths) {
		List<Node> nodes = new ArrayList<Node>();
		for (String path : paths) {
			Node node = find(path);
			if (node == null) {
				return ERR_PATH_NOT_EXIST;
			} else if (node == root) {
				return ERR_PATH_NOT_ALLOWED;
			}
			nodes.add(node);
		}
		long time = stamp();
		for (Node node : nodes) {
			node.parent.children.remove(node.name);
			changed(node.parent, time);
		}
		return 0;
	}

	/** Moves (or copies) every path into the folder dstPath, or none when one of them fails. */
	int moveOrCopy(List<String> paths, String dstPath, boolean copy) {
		Node dst = find(dstPath);
		if (dst == null || !dst.isDir()) {
			return ERR_PATH_NOT_EXIST;
		}
		List<Node> nodes = new ArrayList<Node>();
		for (String path : paths) {
			Node node = find(path);
			if (node == null) {
				return ERR_PATH_NOT_EXIST;
			} else if (node == dst) {
				return ERR_SRC_DEST_SAME;
			} else if (node == root || isAbove(node, dst)) {
				return ERR_SRC_DEST_PARENT;
			} else if (!copy && node.parent == dst) {
				return ERR_SRC_DEST_SAME_PARENT;
			} else if (dst.children.containsKey(node.name)) {
				return clash(dst.children.get(node.name));
			}
			nodes.add(node);
		}
		long time = stamp();
		for (Node node : nodes) {
			if (copy) {
				Node twin = node.copy(dst, node.name);
				dst.children.put(twin.name, twin);
			} else {
				node.parent.children.remove(node.name);
				changed(node.parent, time);
				node.parent = dst;
				dst.children.put(node.name, node);
			}
		}
		changed(dst, time);
		return 0;
	}

	/** Lists a copy of another drive's folder, with its files, in the root; its name must be free. */
	int addShared(Node folder) {
		Node other = root.children.get(folder.name);
		if (other != null) {
			return clash(other);
		}
		Node twin = folder.copy(root, folder.name);
		root.children.put(twin.name, twin);
		changed(root, stamp());
		return 0;
	}

	/** The bytes the files take, copies counted each. */
	long used() {
		return sizeOf(root);
	}

	/** Every image file of the tree, newest first. */
	List<Node> photos() {
		List<Node> photos = new ArrayList<Node>();
		collect(root, photos);
		Collections.sort(photos, new Comparator<Node>() {
			@Override
			public int compare(Node a, Node b) {
				return a.time != b.time ? Long.compare(b.time, a.time) : a.path().compareTo(b.path());
			}
		});
		return photos;
	}

	Album addAlbum(String name) {
		Album album = new Album();
		album.id = mNextAlbumId++;
		album.name = name;
		album.lastTime = stamp();
		albums.put(album.id, album);
		return album;
	}

	/** The album's photos that are still image files of the tree. */
	List<Node> photosOf(Album album) {
		List<Node> photos = new ArrayList<Node>();
		for (String path : album.paths) {
			Node node = find(path);
			if (node != null && node.isImage()) {
				photos.add(node);
			}
		}
		return photos;
	}

	/** The album's time of change; a change of the tree may drop its photos. */
	long lastTimeOf(Album album) {
		return Math.max(album.lastTime, treeTime);
	}

	private void changed(Node dir, long time) {
		dir.time = time;
		treeTime = time;
	}

	private static int clash(Node existing) {
		return existing.isDir() ? ERR_SAME_DIR_NAME : ERR_SAME_FILE_NAME;
	}

	private static int checkName(String name) {
		if (name.length() == 0) {
			return ERR_NAME_EMPTY;
		} else if (name.equals(".") || name.equals("..")) {
			return ERR_PATH_NOT_ALLOWED;
		}
		for (char c : name.toCharArray()) {
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) {
				return ERR_NAME_NOT_ALLOWED;
			}
		}
		return 0;
	}

	private static boolean isAbove(Node node, Node other) {
		for (Node above = other.parent; above != null; above = above.parent) {
			if (above == node) {
				return true;
			}
		}
		return false;
	}

	private static long sizeOf(Node node) {
		if (!node.isDir()) {
			return node.size;
		}
		long size = 0;
		for (Node child : node.children.values()) {
			size += sizeOf(child);
		}
		return size;
	}

	private static void collect(Node node, List<Node> photos) {
		if (node.isImage()) {
			photos.add(node);
		} else if (node.isDir()) {
			for (Node child : node.children.values()) {
				collect(child, photos);
			}
		}
	}

	static String parentOf(String path) {
		List<String> parts = parts(path);
		StringBuilder parent = new StringBuilder();
		for (int i = 0; i < parts.size() - 1; i++) {
			parent.append('/').append(parts.get(i));
		}
		return parent.length() == 0 ? "/" : parent.toString();
	}

	private static List<String> parts(String path) {
		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/")) {
			if (part.length() > 0) {
				parts.add(part);
			}
		}
		return parts;
	}
}

package com.nornevik.lib.util;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * File kinds by extension. com.nornevik.wp.util.FileType adds the icons of the kinds that
 * getFileType returns.
 */
public class FileType {

    private static final HashSet<String> IMAGE = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));

    private static final HashSet<String> VIDEO = new HashSet<String>(Arrays.asList(
            "mp4", "3gp", "avi", "mkv", "rmvb", "rm", "flv", "wmv", "mov", "mpg", "mpeg", "m4v",
            "ts", "asf"));

    private static final HashSet<String> AUDIO = new HashSet<String>(Arrays.asList(
            "aac", "amr", "m4a", "flac", "wma"));

    /** Documents that can be previewed online. */
    private static final HashSet<String> DOC = new HashSet<String>(Arrays.asList(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps"));

    /** Largest document previewed online: 20 MiB. */
    private static final long DOC_PREVIEW_MAX_SIZE = 20L * 1024 * 1024;

    /** Extensions that are their own kind (they have an icon of their own). */
    private static final HashSet<String> OWN_KIND = new HashSet<String>(Arrays.asList(
            "apk", "ape", "avi", "bt", "dll", "dwg", "xls", "exe", "flv", "htm", "html", "lrc",
            "iso", "lnk", "mkv", "mp3", "mp4", "msi", "ogg", "pdf", "ppt", "psd", "rar", "rmvb",
            "txt", "url", "wav", "doc", "wps", "xml", "zip", "mid"));

    /** Extensions that share the kind of another one. */
    private static final HashMap<String, String> ALIAS = new HashMap<String, String>();

    static {
        ALIAS.put("xlsx", "xls");
        ALIAS.put("docx", "doc");
        ALIAS.put("pptx", "ppt");
        ALIAS.put("torrent", "bt");
        ALIAS.put("midi", "mid");
    }

    /**
     * The lower-case extension of the last path segment, "" when it has none: "/a/B.JPG" gives
     * "jpg".
     */
    public static String getFileExt(String fileName) {
        return FilenameUtils.getExtension(fileName).toLowerCase(Locale.ENGLISH);
    }

    /**
     * The kind of a file: "image" for pictures; the extension for kinds with an icon of their own
     * (e.g. "pdf", "apk", "mp4"; "docx" gives "doc"); "video" or "audio" for other media; ""
     * for anything else.
     */
    public static String getFileType(String fileName) {
        String ext = getFileExt(fileName);
        if (IMAGE.contains(ext)) {
            return "image";
        }
        if (OWN_KIND.contains(ext)) {
            return ext;
        }
        if (ALIAS.containsKey(ext)) {
            return ALIAS.get(ext);
        }
        if (VIDEO.contains(ext)) {
            return "video";
        }
        if (AUDIO.contains(ext)) {
            return "audio";
        }
        return "";
    }

    /**
     * The MIME type for the extension of the name, "*&#47;*" when it is unknown.
     */
    public static String getMIMEType(String fileName) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(fileName));
        return mime == null ? "*/*" : mime;
    }

    public static boolean isSupportedVideo(String fileName) {
        return VIDEO.contains(getFileExt(fileName));
    }

    /**
     * 0 when the file is no document that can be previewed, 1 when it can be previewed online,
     * 2 when it is such a document but larger than 20 MiB.
     */
    public static int isSupportedDoc(String fileName, long fileSize) {
        if (!DOC.contains(getFileExt(fileName))) {
            return 0;
        }
        return fileSize > DOC_PREVIEW_MAX_SIZE ? 2 : 1;
    }
}

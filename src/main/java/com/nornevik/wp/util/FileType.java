/*
 * Maps file-extension or category keys to drawable icon resources, held in a static map filled
 * once when the class loads. getIconFromFileType looks up a key directly, while
 * getIconFromFileName first derives the key with the inherited getFileType. Several keys share
 * icons: "video" uses the rmvb icon, "audio" and "mid" use the mp3 icon, and "lrc" maps to
 * R.drawable.irc.
 */
package com.nornevik.wp.util;

import com.samsung.multidevicecloud.R;

import java.util.HashMap;

public class FileType extends com.nornevik.lib.util.FileType {

	private static HashMap<String, Integer> iconMap;

	static {
		iconMap = new HashMap<String, Integer>();
		iconMap.put("apk", R.drawable.apk);
		iconMap.put("ape", R.drawable.ape);
		iconMap.put("avi", R.drawable.avi);
		iconMap.put("bmp", R.drawable.bmp);
		iconMap.put("bt", R.drawable.bt);
		iconMap.put("dll", R.drawable.dll);
		iconMap.put("dwg", R.drawable.dwg);
		iconMap.put("xls", R.drawable.xls);
		iconMap.put("exe", R.drawable.exe);
		iconMap.put("file",  R.drawable.file);
		iconMap.put("flv",  R.drawable.flv);
		iconMap.put("gif",  R.drawable.gif);
		iconMap.put("htm", R.drawable.htm);
		iconMap.put("html",  R.drawable.html);
		iconMap.put("lrc",  R.drawable.irc);
		iconMap.put("iso",  R.drawable.iso);
		iconMap.put("jpeg",  R.drawable.jpeg);
		iconMap.put("jpg",  R.drawable.jpg);
		iconMap.put("lnk", R.drawable.lnk);
		iconMap.put("mkv",  R.drawable.mkv);
		iconMap.put("mp3",  R.drawable.mp3);
		iconMap.put("mp4",  R.drawable.mp4);
		iconMap.put("msi",  R.drawable.msi);
		iconMap.put("ogg",  R.drawable.ogg);
		iconMap.put("pdf",  R.drawable.pdf);
		iconMap.put("png",  R.drawable.png);
		iconMap.put("ppt",  R.drawable.ppt);
		iconMap.put("psd",  R.drawable.psd);
		iconMap.put("rar",  R.drawable.rar);
		iconMap.put("rmvb",  R.drawable.rmvb);
		iconMap.put("txt", R.drawable.txt);
		iconMap.put("url",  R.drawable.url);
		iconMap.put("wav",  R.drawable.wav);
		iconMap.put("doc",  R.drawable.doc);
		iconMap.put("wps",  R.drawable.wps);
		iconMap.put("xml",  R.drawable.xml);
		iconMap.put("zip",  R.drawable.zip);
		iconMap.put("image",  R.drawable.image);
		iconMap.put("video",  R.drawable.rmvb);
		iconMap.put("audio",  R.drawable.mp3);
		iconMap.put("mid",  R.drawable.mp3);
		// The empty key maps to the unknown-files icon.
		iconMap.put("", R.drawable.unkownfiles);
	}

	/**
	 * Matching is exact and case-sensitive on the HashMap key, so type must be one of the keys
	 * added in the static block, for example "jpg" and not "JPG".
	 */
	public static int getIconFromFileType(String type) {
		return iconMap.get(type);
	}

	public static int getIconFromFileName(String fileName) {
		return iconMap.get(getFileType(fileName));
	}
}

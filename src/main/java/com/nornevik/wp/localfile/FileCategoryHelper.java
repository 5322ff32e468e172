package com.nornevik.wp.localfile;

import android.content.Context;

import com.nornevik.wp.util.FileType;

import java.util.Arrays;
import java.util.List;

/**
 * Sorts files into the categories the app shows and uploads by: pictures and videos get
 * thumbnails, apks their own icon, music and documents are picked by category when uploading.
 */
public class FileCategoryHelper {

	public enum FileCategory {
		Apk, Picture, Video, Music, Doc, Other
	}

	/** Sound kinds that FileType.getFileType reports by their own extension. */
	private static final List<String> MUSIC_TYPES = Arrays.asList("mp3", "wav", "ogg", "ape", "mid");

	/**
	 * The helper keeps no state; the categories come from the file name alone.
	 */
	public FileCategoryHelper(Context context) {
	}

	/**
	 * The category of a file by its extension: "/a/b.JPG" is Picture, "x.docx" Doc, "y.zip" Other.
	 */
	public static FileCategory getCategoryFromPath(String path) {
		String sType = FileType.getFileType(path);
		if ("image".equals(sType)) {
			return FileCategory.Picture;
		}
		if ("apk".equals(sType)) {
			return FileCategory.Apk;
		}
		if (FileType.isSupportedVideo(path)) {
			return FileCategory.Video;
		}
		if ("audio".equals(sType) || MUSIC_TYPES.contains(sType)) {
			return FileCategory.Music;
		}
		if (FileType.isSupportedDoc(path, 0) != 0) {
			return FileCategory.Doc;
		}
		return FileCategory.Other;
	}
}

/*
 * A plain mutable record for one file or folder entry, with public fields read directly. For
 * example, FileSortHelper compares fileName, fileSize, modifiedDate and IsDir.
 */
package com.nornevik.wp.localfile;

public class LoadIconFileInfo {
	
	public static final int TYPE_OTHER = 0;
	public static final int TYPE_KANBOXLIST = 1;
	public static final int TYPE_PREVIEWIMAGE = 2;
	public static final int TYPE_PHOTOSTREAM = 3;
	public static final int TYPE_ALBUM = 4;
	//==============directory only=================
	public static final int DIR_TYPE_FOLDER = 0;
	public static final int DIR_TYPE_SHARED = 1;
	public static final int DIR_TYPE_BACKUP = 2;
	
	public String filePath;
	public String fileName;
	public long fileSize;
	public long modifiedDate;
	public int type = TYPE_OTHER;
	
	public long dbId;
	public String gcid;
	public String djangoId;
	public int hostId;
	
	//==============directory only=================
	public int dirType = DIR_TYPE_FOLDER;
	
	public int isExifType;
    /**
     * Decides which group an entry falls into when sorting, before any per-method comparison.
     */
    public boolean IsDir;
	
	
	
}

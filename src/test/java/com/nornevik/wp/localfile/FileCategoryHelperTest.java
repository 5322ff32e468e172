package com.nornevik.wp.localfile;

import static org.junit.Assert.assertEquals;

import com.nornevik.wp.localfile.FileCategoryHelper.FileCategory;

import org.junit.Test;

/**
 * The category decides the icon loader's path (thumbnail, apk icon or none).
 */
public class FileCategoryHelperTest {

	@Test
	public void categoryByExtension() {
		assertEquals(FileCategory.Picture, FileCategoryHelper.getCategoryFromPath("/DCIM/a.JPG"));
		assertEquals(FileCategory.Video, FileCategoryHelper.getCategoryFromPath("/v/b.mp4"));
		assertEquals(FileCategory.Video, FileCategoryHelper.getCategoryFromPath("c.3gp"));
		assertEquals(FileCategory.Music, FileCategoryHelper.getCategoryFromPath("d.mp3"));
		assertEquals(FileCategory.Music, FileCategoryHelper.getCategoryFromPath("e.flac"));
		assertEquals(FileCategory.Apk, FileCategoryHelper.getCategoryFromPath("f.apk"));
		assertEquals(FileCategory.Doc, FileCategoryHelper.getCategoryFromPath("g.docx"));
		assertEquals(FileCategory.Other, FileCategoryHelper.getCategoryFromPath("h.zip"));
		assertEquals(FileCategory.Other, FileCategoryHelper.getCategoryFromPath("/dir/noext"));
	}
}

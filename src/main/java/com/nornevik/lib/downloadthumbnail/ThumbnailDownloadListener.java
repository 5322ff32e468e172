package com.nornevik.lib.downloadthumbnail;

/**
 * Told when a thumbnail download ends.
 */
public interface ThumbnailDownloadListener {

	/**
	 * key is the gcid followed by the thumbnail type, e.g. "abc3".
	 */
	void DownloadThmbnail(boolean success, String key);
}

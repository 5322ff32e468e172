// Stand-in for the maker's storage client: image thumbnails.
package com.taobao.django.client.api;

import com.taobao.django.client.module.req.ThumbnailsDownReq;
import com.taobao.django.client.module.resp.ThumbnailsDownResp;

/**
 * Image operations of the storage server. Never returns null; the reply's code tells.
 */
public interface ImageApi {

    ThumbnailsDownResp downloadThumbnails(ThumbnailsDownReq req);
}

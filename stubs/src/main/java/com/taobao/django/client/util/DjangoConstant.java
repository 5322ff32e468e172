// Stand-in for the maker's storage client: shared constants.
package com.taobao.django.client.util;

import java.nio.charset.Charset;

/**
 * Constants shared by the storage client and the code that uses its helpers.
 */
public class DjangoConstant {

    /**
     * Charset of all text the storage server sends and receives.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}

// Stand-in for the maker's storage client: a failed call to the storage server.
package com.taobao.django.client.exception;

/**
 * A storage call that could not give a result, e.g. the server time could not be fetched.
 */
public class DjangoClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public DjangoClientException(String message) {
        super(message);
    }

    public DjangoClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

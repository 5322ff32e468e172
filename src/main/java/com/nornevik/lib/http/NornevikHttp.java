package com.nornevik.lib.http;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.Parser;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * The HTTP calls of NornevikClientHttpApi: building requests, running them, and turning the reply
 * into text or, through a Parser, into a NornevikType.
 */
public interface NornevikHttp {

    /**
     * A POST whose body is the given text, sent as UTF-8.
     */
    public HttpPost createHttpPost(String url, String body);

    /**
     * A POST whose body is the pairs, form-encoded in UTF-8.
     */
    public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs);

    public HttpPost createHttpPost(String url, List<NameValuePair> nameValuePairs);

    public HttpGet createHttpGet(String url);

    /**
     * Runs the request and returns the raw response, whatever its status; the caller reads or
     * releases the body.
     */
    public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException;

    /**
     * Posts the body and returns the reply's text.
     *
     * @throws NornevikCredentialsException when the server answers 401 or 403
     * @throws NornevikException for any other status than 200
     */
    public String doHttpPost(String url, String body) throws NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException;

    /**
     * Posts with an empty body; otherwise as doHttpPost(String, String).
     */
    public String doHttpPost(String url) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException;

    /**
     * Gets the URL and returns the reply's text; statuses as doHttpPost.
     */
    public String doHttpGet(String url) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException;

    /**
     * Runs the request and hands the reply's body, unread, to the parser; returns what it read.
     * Statuses as doHttpPost.
     */
    public NornevikType doHttpRequest(HttpRequestBase httpRequest, Parser<? extends NornevikType> parser)
            throws NornevikCredentialsException, NornevikParseException, NornevikException, IOException;

}

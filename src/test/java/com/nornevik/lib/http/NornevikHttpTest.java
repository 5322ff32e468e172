package com.nornevik.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.albums.Albums;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.parsers.albums.AlbumsParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The HTTP layer against a server on this machine: replies reach the parser, and refusals end in
 * the exceptions the controller turns into failure kinds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NorneVikApp.class)
public class NornevikHttpTest {

    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/data", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = ("{\"ERRNO\":7,\"DATA\":{\"lastTime\":5,\"echo\":" + body + "}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        mServer.createContext("/denied", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        mServer.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void repliesReachTheParserAndRefusalsEndInExceptions() throws Exception {
        NornevikHttp http = new NornevikHttpWithBasicAuth(NornevikHttpWithBasicAuth.createHttpClient());
        // Several requests in a row: each one gives its connection back.
        for (int i = 0; i < 3; i++) {
            Albums albums = (Albums) http.doHttpRequest(http.createHttpPost(mBase + "/data", "{\"n\":" + i + "}"),
                    new AlbumsParser());
            assertEquals(7, albums.getErrno());
        }
        assertEquals("{\"ERRNO\":7,\"DATA\":{\"lastTime\":5,\"echo\":{\"a\":\"Ü\"}}}",
                http.doHttpPost(mBase + "/data", "{\"a\":\"Ü\"}"));
        try {
            http.doHttpGet(mBase + "/denied");
            fail("a 401 was accepted");
        } catch (NornevikCredentialsException expected) {
        }
        try {
            http.doHttpRequest(http.createHttpGet(mBase + "/broken"), new AlbumsParser());
            fail("a 500 was accepted");
        } catch (NornevikCredentialsException e) {
            fail("a 500 is no credentials failure");
        } catch (NornevikException expected) {
        }
    }

}

/*
 * Tests HttpChannel against a stub backend started once for the class, with one endpoint that
 * echoes its name parameter and a running hit count. Each request gets a fresh channel whose
 * listener pushes (event type, data) pairs onto a queue. next drains that queue until the wanted
 * type appears. It fails on an error event unless that is the type wanted, and it also fails after
 * 10 seconds without any event. The hit counter lets the cache test prove that a cached answer
 * sent no request.
 */
package com.torbedor.net;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {

    /**
     * Shared by both tests and bumped on the server's threads, hence atomic; it counts every
     * request the endpoint served.
     */
    private static final AtomicInteger sHits = new AtomicInteger();
    /** A free port (or the one already serving), so that no other backend on the machine collides. */
    private static String sBase;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for any free port, and start returns the one in use.
        sBase = "http://127.0.0.1:" + BackendServer.start(0);
        BackendServer.register("/test/hello", new BackendServer.Endpoint() {
            @Override
            public BackendServer.Response handle(BackendServer.Request request) {
                return BackendServer.Response.json("{\"hello\":\"" + request.param("name", "") + "\",\"hit\":"
                        + sHits.incrementAndGet() + "}");
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        BackendServer.stop();
    }

    /** A GET to the backend gets the body; a path the server doesn't serve gets the error event. */
    @Test
    public void getReachesTheServerAndReportsErrors() throws Exception {
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        channel(events).getUrlString(sBase + "/test/hello?name=shelf");
        Object[] finish = next(events, HttpConstants.EVENT_ON_FINISH_STRING);
        // The reply is parsed as JSON, and its hello field must echo the name parameter.
        assertEquals("shelf", com.alibaba.fastjson.JSON.parseObject((String) finish[1]).getString("hello"));

        channel(events).getUrlString(sBase + "/test/nothing-here");
        // The event's data is the message, in which a 404 reply shows as status error:404.
        assertEquals("status error:404", next(events, HttpConstants.EVENT_ON_ERROR)[1]);
    }

    /** With a usable cache, CACHE_ELSE_NET answers from what the last network reply stored and sends nothing. */
    @Test
    public void cacheElseNetUsesTheStoredReply() throws Exception {
        String url = sBase + "/test/hello?name=cached";
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        // A network-only fetch first, whose reply becomes the stored copy.
        channel(events).getUrlString(url, HttpChannel.CacheMode.NET_ONLY.getRequstType(), 1);
        String stored = (String) next(events, HttpConstants.EVENT_ON_FINISH_STRING)[1];
        // Baseline count, taken after the first request has been answered.
        int hits = sHits.get();

        final BlockingQueue<String> cached = new LinkedBlockingQueue<String>();
        HttpChannel channel = channel(events);
        // The listener passes the stored text to the test thread, and returning true accepts it as
        // usable.
        channel.setOnHttpCacheAvailableListener(new HttpCacheAvailableListener() {
            @Override
            public boolean isCacheAvailable(String data) {
                cached.add(data);
                return true;
            }
        });
        channel.getUrlString(url, HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType(), 1);
        assertEquals(stored, cached.poll(10, TimeUnit.SECONDS));
        // Gives any stray request time to reach the server before the count is compared; an
        // unchanged count means nothing was sent.
        Thread.sleep(300);
        assertEquals(hits, sHits.get());
    }

    private static HttpChannel channel(final BlockingQueue<Object[]> events) {
        return new HttpChannel(new HttpChannelListener() {
            @Override
            public void onHttpEvent(int eventType, Object data) {
                events.add(new Object[] {eventType, data});
            }
        });
    }

    /** The next event of the given type; response-header events come first, an error event fails. */
    private static Object[] next(BlockingQueue<Object[]> events, int type) throws InterruptedException {
        // poll returns null after 10 silent seconds, which ends the loop; events of other types
        // are skipped.
        for (Object[] event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) event[0] == type) {
                return event;
            }
            if ((Integer) event[0] == HttpConstants.EVENT_ON_ERROR) {
                throw new AssertionError("error event: " + event[1]);
            }
        }
        throw new AssertionError("no event " + type);
    }
}

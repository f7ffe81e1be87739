/*
 * Runs a local HTTP server on a free port that serves 100,000 patterned bytes at /data.bin. When a
 * Range start is asked for, it sends the rest of the body with status 206, and it records the last
 * Range and Accept headers. The tests read through MediaNetworkProvider's content stream and check
 * the cache file once the whole body has been read. They also check a clone started at an offset,
 * a file address and an https address.
 */
package com.sun.media.jmcimpl;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStreamImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MediaNetworkProviderTest {

    private final byte[] body = new byte[100000];
    private HttpServer server;
    private volatile String lastRange;
    private volatile String lastAccept;
    private URL url;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // Byte i is i * 7 modulo 256, so a wrong offset shows as a wrong value; byte 10 is 70.
            body[i] = (byte) (i * 7);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.bin", exchange -> {
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            // Removes every non-digit, so "bytes=4000-" gives 4000, and no Range gives 0.
            int from = (lastRange == null) ? 0 : Integer.parseInt(lastRange.replaceAll("\\D", ""));
            // The length sent is the number of bytes from the start offset to the end of the body.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/data.bin");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void readsTheBodyThroughTheCacheAndSeeksBack() throws Exception {
        MediaNetworkProvider provider = new MediaNetworkProvider(url, "GET");
        provider.connect();
        assertEquals(200, provider.getResponseCode());
        assertEquals(body.length, provider.getContentSize());
        ImageInputStreamImpl in = provider.getContentStream();
        byte[] head = new byte[1000];
        in.readFully(head);
        // The cache is complete only once the end has been read: false after the first 1000 bytes,
        // true after the last byte and the -1 at the end.
        assertFalse(provider.isURLCached());
        in.seek(body.length - 1);
        assertEquals(body[body.length - 1] & 0xff, in.read());
        assertEquals(-1, in.read());
        assertTrue(provider.isURLCached());
        // Seeking back to offset 10 after the end must still return the right byte, now read with
        // the cache complete.
        in.seek(10);
        assertEquals(body[10] & 0xff, in.read());
        assertArrayEquals(Arrays.copyOf(body, 1000), head);
        assertArrayEquals(body, Files.readAllBytes(new File(provider.getCacheFileURL()).toPath()));
        in.close();
    }

    @Test
    public void seekCloneAsksForTheRest() throws Exception {
        MediaNetworkProvider provider = new MediaNetworkProvider(url, "GET");
        provider.addRequestHeaders("Accept: audio/mpeg");
        // The clone is expected to ask for bytes=4000- and to carry the Accept header added to the
        // original, as the recorded headers confirm.
        MediaNetworkProvider clone = (MediaNetworkProvider) provider.seekClone(4000);
        clone.connect();
        assertEquals(206, clone.getResponseCode());
        assertEquals("bytes=4000-", lastRange);
        assertEquals("audio/mpeg", lastAccept);
        ImageInputStreamImpl in = clone.getContentStream();
        assertEquals(body[4000] & 0xff, in.read());
        in.close();
    }

    @Test
    public void fileAndSecureAddresses() throws Exception {
        File file = File.createTempFile("media", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), body);
        MediaNetworkProvider local = new MediaNetworkProvider("file://" + file.getPath(), "GET");
        ImageInputStreamImpl in = local.getContentStream();
        assertEquals(body.length, in.length());
        in.close();
        // Nothing listens on port 1 of the loopback address, so getContentStream must throw an
        // IOException rather than read a file.
        MediaNetworkProvider secure = new MediaNetworkProvider(new URL("https://127.0.0.1:1/a.flv"), "GET");
        try {
            secure.getContentStream();
            fail();
        } catch (java.io.IOException expected) {
            // refused by the port, not taken for a file
        }
    }
}

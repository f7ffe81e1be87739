package com.sun.media.jmcimpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * Reads the body of a URL connection as a seekable stream. What has been read is kept in a
 * temporary file, so the stream can seek back; seeking forward reads the body up to there.
 */
public class FileCacheImageInputStreamEx extends ImageInputStreamImpl {

    private static final int BUFFER_LENGTH = 8192;

    private final InputStream stream;
    private final File cacheFile;
    private final RandomAccessFile cache;
    private final byte[] buffer = new byte[BUFFER_LENGTH];
    // Content-Length of the connection, -1 when the server did not tell it
    private final long contentLength;
    private boolean foundEOF = false;

    public FileCacheImageInputStreamEx(URLConnection connection) throws IOException {
        stream = connection.getInputStream();
        contentLength = connection.getContentLengthLong();
        cacheFile = File.createTempFile("media", ".cache");
        // The file is removed at JVM exit even if close is never called; close deletes it sooner.
        cacheFile.deleteOnExit();
        cache = new RandomAccessFile(cacheFile, "rw");
    }

    /**
     * Copies the body into the cache until it holds pos bytes or the body ends, and returns how
     * many bytes the cache holds.
     */
    private long readUntil(long pos) throws IOException {
        // Writes only append, so the file length is how much of the body is already copied.
        long cached = cache.length();
        // Stops at the end of the body, so the returned size may be below pos; callers take that
        // as end of stream.
        while (cached < pos && !foundEOF) {
            int count = stream.read(buffer);
            if (count < 0) {
                foundEOF = true;
            } else {
                // Seek to the end each time, since the read methods move the file pointer
                // elsewhere.
                cache.seek(cached);
                cache.write(buffer, 0, count);
                cached += count;
            }
        }
        return cached;
    }

    @Override
    public int read() throws IOException {
        checkClosed();
        // A byte read drops any partial-bit position, as ImageInputStreamImpl expects.
        bitOffset = 0;
        // Needs one byte past streamPos: at streamPos 100 the cache must hold 101 bytes.
        if (readUntil(streamPos + 1) <= streamPos) {
            return -1;
        }
        cache.seek(streamPos++);
        return cache.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkClosed();
        if (len == 0) {
            return 0;
        }
        bitOffset = 0;
        // Capped at what the cache holds: with streamPos 100, len 50 and 120 bytes cached, 20
        // bytes are read.
        int count = (int) Math.min(len, readUntil(streamPos + len) - streamPos);
        // Nothing left past streamPos means the body has ended.
        if (count <= 0) {
            return -1;
        }
        cache.seek(streamPos);
        cache.readFully(b, off, count);
        streamPos += count;
        return count;
    }

    /**
     * The Content-Length until the whole body is read, then the size of the cache; -1 while
     * neither is known.
     */
    @Override
    public long length() {
        try {
            return foundEOF ? cache.length() : contentLength;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * True once the whole body is in the cache file.
     */
    public boolean isURLCached() {
        return foundEOF;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    @Override
    public boolean isCached() {
        // True because bytes read are kept in a file, which lets callers seek backwards.
        return true;
    }

    @Override
    public boolean isCachedFile() {
        return true;
    }

    @Override
    public void close() throws IOException {
        super.close();
        stream.close();
        cache.close();
        cacheFile.delete();
    }
}

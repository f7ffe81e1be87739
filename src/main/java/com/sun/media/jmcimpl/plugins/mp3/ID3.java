package com.sun.media.jmcimpl.plugins.mp3;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;

/**
 * Reads the ID3 tags of an MP3 stream into a metadata map under the keys "title", "artist",
 * "album", "year", "comment", "track" and "genre". Version 2 tags (2.2 to 2.4) stand at the start
 * of the stream; version 1 tags are the last 128 bytes and add only what version 2 did not tell.
 */
class ID3 {

    /**
     * Each row is the 2.3/2.4 id, the 2.2 id, then the key. TYER and TDRC both give "year", and
     * the first one in the tag wins.
     */
    private static final String[][] FRAME_KEYS = {
        {"TIT2", "TT2", "title"},
        {"TPE1", "TP1", "artist"},
        {"TALB", "TAL", "album"},
        {"TYER", "TYE", "year"},
        {"TDRC", "TDRC", "year"},
        {"TRCK", "TRK", "track"},
        {"TCON", "TCO", "genre"},
        {"COMM", "COM", "comment"},
    };

    private ID3() {
    }

    /**
     * Leaves the stream after the tag, or where it was when it holds none.
     */
    static void getID3v2Metadata(ImageInputStream stream, Map<String, Object> metadata) {
        try {
            long start = stream.getStreamPosition();
            byte[] header = new byte[10];
            // Header: "ID3", version, revision, flags, then a 4-byte syncsafe size that counts
            // neither the header nor the footer.
            if (stream.read(header) != 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                stream.seek(start);
                return;
            }
            int version = header[3];
            int flags = header[5];
            // Flag 0x10 marks a 10-byte footer after the frames, so end points past it. Size bytes
            // 00 00 02 01 give 2 × 128 + 1 = 257.
            long end = stream.getStreamPosition() + syncsafe(header, 6, 4) + (((flags & 0x10) != 0) ? 10 : 0);
            // Flag 0x40 marks an extended header; the 2.4 size counts its own four size bytes, the
            // 2.3 size does not.
            if (version >= 3 && (flags & 0x40) != 0) {
                byte[] size = new byte[4];
                stream.readFully(size);
                int extended = (version == 4) ? syncsafe(size, 0, 4) - 4 : bigEndian(size, 0, 4);
                stream.skipBytes(extended);
            }
            int idLength = (version == 2) ? 3 : 4;
            // A 2.2 frame header is a 3-byte id and a 3-byte size; later ones have a 4-byte id, a
            // 4-byte size and 2 flag bytes.
            byte[] frameHeader = new byte[(version == 2) ? 6 : 10];
            while (stream.getStreamPosition() + frameHeader.length <= end) {
                stream.readFully(frameHeader);
                if (frameHeader[0] == 0) {
                    break;      // padding
                }
                String id = new String(frameHeader, 0, idLength, StandardCharsets.ISO_8859_1);
                // Only 2.4 frame sizes are syncsafe.
                int size = (version == 4) ? syncsafe(frameHeader, 4, 4) : bigEndian(frameHeader, idLength, idLength);
                // An empty frame or one that runs past the tag ends the scan; whatever was found
                // before stays.
                if (size <= 0 || stream.getStreamPosition() + size > end) {
                    break;
                }
                byte[] body = new byte[size];
                stream.readFully(body);
                String key = keyOf(id);
                // The first frame for a key wins, as does anything already in the map.
                if (key != null && !metadata.containsKey(key)) {
                    String text = text(body, id.startsWith("COM"));
                    if (text.length() > 0) {
                        metadata.put(key, text);
                    }
                }
            }
            // Leaves the stream after the tag whether or not every frame was read.
            stream.seek(end);
        } catch (IOException ex) {
            // a damaged tag adds what was read before the damage
        }
    }

    /**
     * Reads a version 1 tag from where the stream stands; nothing when there is none.
     */
    static void getID3v1Metadata(ImageInputStream stream, Map<String, Object> metadata) {
        try {
            // Version 1 layout: "TAG", title 30, artist 30, album 30, year 4, comment 30, genre 1.
            byte[] tag = new byte[128];
            stream.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return;
            }
            putIfAbsent(metadata, "title", latin1(tag, 3, 30));
            putIfAbsent(metadata, "artist", latin1(tag, 33, 30));
            putIfAbsent(metadata, "album", latin1(tag, 63, 30));
            putIfAbsent(metadata, "year", latin1(tag, 93, 4));
            // version 1.1 keeps the track number in the last byte of the comment
            boolean hasTrack = tag[125] == 0 && tag[126] != 0;
            putIfAbsent(metadata, "comment", latin1(tag, 97, hasTrack ? 28 : 30));
            if (hasTrack) {
                putIfAbsent(metadata, "track", Integer.toString(tag[126] & 0xff));
            }
            // Genre 0xff means none; any other value is stored as "(n)".
            if ((tag[127] & 0xff) != 0xff) {
                putIfAbsent(metadata, "genre", "(" + (tag[127] & 0xff) + ")");
            }
        } catch (IOException ex) {
            // no tag
        }
    }

    private static void putIfAbsent(Map<String, Object> metadata, String key, String value) {
        // Empty values are not stored.
        if (value.length() > 0 && !metadata.containsKey(key)) {
            metadata.put(key, value);
        }
    }

    private static String keyOf(String frameId) {
        for (String[] row : FRAME_KEYS) {
            if (row[0].equals(frameId) || row[1].equals(frameId)) {
                return row[2];
            }
        }
        return null;
    }

    /**
     * A text frame: an encoding byte, then the text. A comment frame has a language and a
     * description before its text.
     */
    private static String text(byte[] body, boolean isComment) {
        if (body.length < 1) {
            return "";
        }
        Charset charset = charsetOf(body[0]);
        int start = 1;
        if (isComment) {
            // A comment body holds the encoding byte, a 3-byte language and a terminated
            // description; the text follows.
            start = skipString(body, 4, body[0]);
        }
        if (start >= body.length) {
            return "";
        }
        return trim(new String(body, start, body.length - start, charset));
    }

    private static Charset charsetOf(byte encoding) {
        // Encodings: 0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16BE, 3 UTF-8; any other
        // byte falls back to ISO-8859-1.
        switch (encoding) {
            case 1:
                return StandardCharsets.UTF_16;
            case 2:
                return StandardCharsets.UTF_16BE;
            case 3:
                return StandardCharsets.UTF_8;
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    /**
     * Returns the index after the string's terminator (one zero byte, or two for UTF-16).
     */
    private static int skipString(byte[] body, int start, byte encoding) {
        int width = (encoding == 1 || encoding == 2) ? 2 : 1;
        // Steps by two from start for UTF-16, so only an aligned pair of zero bytes ends the
        // string. With no terminator the result is body.length.
        for (int i = start; i + width <= body.length; i += width) {
            if (body[i] == 0 && (width == 1 || body[i + 1] == 0)) {
                return i + width;
            }
        }
        return body.length;
    }

    private static String latin1(byte[] tag, int off, int len) {
        return trim(new String(tag, off, len, StandardCharsets.ISO_8859_1));
    }

    private static String trim(String text) {
        // Text ends at the first NUL, which drops padding and any strings after it.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int syncsafe(byte[] b, int off, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            // Seven bits a byte; the top bit of each is ignored.
            value = (value << 7) | (b[off + i] & 0x7f);
        }
        return value;
    }

    private static int bigEndian(byte[] b, int off, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            // Example: 00 00 01 00 gives 256.
            value = (value << 8) | (b[off + i] & 0xff);
        }
        return value;
    }
}

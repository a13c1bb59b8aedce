/*
 * Cuts the recorder's endless MJPEG body into one JPEG at a time, held in a reused buffer.
 * readMjpegFrame calls readJpeg once for each frame, skipped frames included, and decodes only the
 * last one. readJpeg gathers the bytes before FF D8 in header and lets contentLength look for a
 * length there. It then fills frame either by that count or up to FF D9. close aborts an HTTP body
 * before closing the buffered stream that wraps it.
 */
package com.alririx.saic.module.recording.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.conn.ConnectionReleaseTrigger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Splits the recorder's multipart MJPEG body (port 8192) into JPEG frames for MjpegView. Each
 * frame starts at the start-of-image marker FF D8. When the part header before it has a
 * Content-Length, that many bytes are the picture; otherwise the picture runs to the end-of-image
 * marker FF D9. Boundary lines and part headers are skipped over on the way to the next FF D8.
 */
public class MjpegInputStream extends DataInputStream {
    private static final int SOI = 0xD8;
    private static final int EOI = 0xD9;
    // The end of the part header is kept to find Content-Length; anything older is dropped.
    private static final int HEADER_MAX = 1024;
    // A larger frame means a broken stream, which then ends.
    private static final int FRAME_MAX = 8 * 1024 * 1024;
    private static final String CONTENT_LENGTH = "content-length:";

    // The stream as handed in, before buffering, so close can abort an HTTP body.
    private final InputStream source;
    /**
     * Holds the gap between two pictures, at most HEADER_MAX bytes of it, and is filled from index
     * 0 again on every readJpeg.
     */
    private final byte[] header = new byte[HEADER_MAX];
    /**
     * Starts at 64 KiB and grows as frames need it, up to FRAME_MAX, and never shrinks. Its length
     * therefore says nothing about the current frame, which is why readJpeg returns the length.
     */
    private byte[] frame = new byte[64 * 1024];
    private int skip = 1;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 16 * 1024));
        source = in;
    }

    /**
     * Only every skip-th frame is decoded; the frames in between are read past without decoding.
     * 1 (the default, and what RecVideoPlayer passes) decodes every frame. Values below 1 count
     * as 1.
     */
    public void setSkip(int skip) {
        this.skip = Math.max(1, skip);
    }

    /**
     * Reads the next frame to decode, after passing over skip - 1 frames. Returns null when the
     * bytes don't decode to a picture; the stream is then still positioned at the next frame.
     * EOFException at the end of the stream, IOException when it fails or is closed.
     */
    public Bitmap readMjpegFrame() throws IOException {
        for (int i = 1; i < skip; i++) {
            readJpeg();
        }
        int length = readJpeg();
        // Only the first length bytes are the current picture; the rest of frame may still hold an
        // older, longer one.
        try {
            return BitmapFactory.decodeByteArray(frame, 0, length);
        } catch (RuntimeException e) {
            // Android answers bad bytes with null; some decoders (Robolectric's) throw instead.
            return null;
        }
    }

    /**
     * An MJPEG body never ends, so an HTTP body (Apache's EofSensorInputStream) is aborted, which
     * shuts its connection, instead of being drained the way a plain close would. Either way a
     * read blocked on another thread then fails.
     */
    @Override
    public void close() throws IOException {
        if (source instanceof ConnectionReleaseTrigger) {
            ((ConnectionReleaseTrigger) source).abortConnection();
        }
        super.close();
    }

    // Reads the next JPEG into frame and returns its length.
    private int readJpeg() throws IOException {
        // Part header up to FF D8; the FF is kept in header and left out of the search below.
        int headerLength = 0;
        int prev = -1;
        while (true) {
            int b = readUnsignedByte();
            if (prev == 0xFF && b == SOI) {
                break;
            }
            // When the buffer is full, the newer half moves to the front: after 1024 header bytes
            // the last 512 remain and filling resumes at index 512. A Content-Length line just
            // before FF D8 therefore survives any amount of junk before it.
            if (headerLength == HEADER_MAX) {
                System.arraycopy(header, HEADER_MAX / 2, header, 0, HEADER_MAX / 2);
                headerLength = HEADER_MAX / 2;
            }
            header[headerLength++] = (byte) b;
            prev = b;
        }
        // The stored FF belongs to FF D8 and is not header text, so the count stops one byte
        // short. For example, "Content-Length: 5000\r\n\r\n" followed by FF D8 gives 5000.
        int length = contentLength(headerLength - 1);
        // The length includes the FF D8 already read, so the copy starts at index 2 and reads
        // length - 2 bytes. Below 4 there is no room for both markers; above FRAME_MAX the value
        // is not used and the FF D9 scan runs instead.
        if (length >= 4 && length <= FRAME_MAX) {
            ensureCapacity(length);
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) SOI;
            readFully(frame, 2, length - 2);
            return length;
        }
        // No usable length: the picture ends at FF D9.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) SOI;
        int n = 2;
        // The header loop left prev at FF, so it is reset to D8 here. Otherwise a D9 right after
        // the marker would end the picture at three bytes.
        prev = SOI;
        while (true) {
            int b = readUnsignedByte();
            // The array grows just before the write that would overflow it, doubling from 64 KiB
            // upward with FRAME_MAX as the cap. Once n reaches FRAME_MAX without an FF D9, the
            // stream counts as broken.
            if (n == frame.length) {
                if (n >= FRAME_MAX) {
                    throw new IOException("MJPEG frame larger than " + FRAME_MAX + " bytes");
                }
                ensureCapacity(n + 1);
            }
            frame[n++] = (byte) b;
            if (prev == 0xFF && b == EOI) {
                return n;
            }
            prev = b;
        }
    }

    // The last Content-Length in the first count bytes of header, or -1.
    private int contentLength(int count) {
        String text = new String(header, 0, Math.max(0, count), StandardCharsets.ISO_8859_1)
                .toLowerCase(Locale.ROOT);
        // lastIndexOf is used because the header may hold lines from several parts whose pictures
        // never showed FF D8; the line nearest the picture wins.
        int at = text.lastIndexOf(CONTENT_LENGTH);
        if (at < 0) {
            return -1;
        }
        int i = at + CONTENT_LENGTH.length();
        while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
            i++;
        }
        long value = 0;
        int digits = 0;
        // At most 10 digits are read, which always fits a long. A value above Integer.MAX_VALUE,
        // or no digit at all, gives -1. For example, "content-length:\t12345" gives 12345.
        while (i < text.length() && Character.isDigit(text.charAt(i)) && digits < 10) {
            value = value * 10 + (text.charAt(i) - '0');
            i++;
            digits++;
        }
        return digits == 0 || value > Integer.MAX_VALUE ? -1 : (int) value;
    }

    private void ensureCapacity(int size) {
        if (frame.length < size) {
            // size wins over doubling when it is larger: a 64 KiB array asked for 300000 bytes
            // becomes exactly 300000; asked for 70000, it becomes 131072.
            int grown = Math.max(size, Math.min(FRAME_MAX, frame.length * 2));
            byte[] bigger = new byte[grown];
            System.arraycopy(frame, 0, bigger, 0, frame.length);
            frame = bigger;
        }
    }
}

package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The dictionary of already decoded bytes, kept as a ring buffer. Bytes are written to the output
 * stream each time the buffer fills, and the rest on flush.
 */
class OutWindow {
    byte[] buffer;
    int windowSize;
    /**
     * Next write position in buffer.
     */
    int pos;
    /**
     * Bytes of buffer before this position have been written to the stream.
     */
    int streamPos;
    OutputStream stream;

    void setSize(int windowSize) {
        // The buffer is reused when the size is unchanged. Its old bytes are read only after they
        // have been written again.
        if (buffer == null || this.windowSize != windowSize) {
            buffer = new byte[windowSize];
        }
        this.windowSize = windowSize;
        pos = 0;
        streamPos = 0;
    }

    void setOutput(OutputStream stream) throws IOException {
        // The previous stream is flushed and closed before the new one is taken.
        close();
        this.stream = stream;
    }

    /**
     * A solid reset keeps the dictionary of the previous stream; otherwise it starts empty.
     */
    void reset(boolean solid) {
        if (!solid) {
            streamPos = 0;
            pos = 0;
        }
    }

    void flush() throws IOException {
        int size = pos - streamPos;
        if (size == 0) {
            return;
        }
        stream.write(buffer, streamPos, size);
        // pos wraps only once the buffer is full. streamPos then restarts at 0 with it.
        if (pos >= windowSize) {
            pos = 0;
        }
        streamPos = pos;
    }

    void close() throws IOException {
        if (stream != null) {
            flush();
            stream.close();
        }
        stream = null;
    }

    void putByte(byte b) throws IOException {
        buffer[pos++] = b;
        if (pos >= windowSize) {
            flush();
        }
    }

    /**
     * Distance 0 is the byte written last.
     */
    byte peekByte(int distance) {
        // With window 8, pos 0 and distance 0, p is -1 and wraps to 7, the last byte written.
        int p = pos - distance - 1;
        if (p < 0) {
            p += windowSize;
        }
        return buffer[p];
    }

    /**
     * Copies len bytes starting distance + 1 bytes back. The source may overlap what is being
     * written, so distance 0 repeats the last byte len times.
     */
    void copyMatch(int distance, int len) throws IOException {
        int p = pos - distance - 1;
        if (p < 0) {
            p += windowSize;
        }
        for (; len != 0; len--) {
            // The wrap is checked before each read, so a source that starts near the end continues
            // from index 0.
            if (p >= windowSize) {
                p = 0;
            }
            buffer[pos++] = buffer[p++];
            if (pos >= windowSize) {
                flush();
            }
        }
    }
}

/*
 * Turns a local A/B update zip into the arguments for UpdateEngine.applyPayload. The payload's
 * byte range is found by reading the zip's own records with a RandomAccessFile, since applyPayload
 * takes payload.bin as an offset and size within the file, so the entry must be stored
 * uncompressed. The properties file is read separately through ZipFile as text lines. Both results
 * go into a ParsedUpdate, whose isValid tells whether the package can be applied.
 */
package com.quatelix.ota.ui.utils;

import com.quatelix.ota.util.RsLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an A/B update package (a zip holding payload.bin and payload_properties.txt) into what
 * UpdateEngine.applyPayload needs.
 */
public class UpdateParser {
    private static final String TAG = "UpdateParser";

    private static final String PAYLOAD_BIN = "payload.bin";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";

    private static final int LOCAL_HEADER_SIG = 0x04034b50;
    private static final int CENTRAL_HEADER_SIG = 0x02014b50;
    private static final int END_SIG = 0x06054b50;

    /**
     * Parses the package. An absent or compressed payload.bin gives offset and size -1, an
     * absent payload_properties.txt gives null props; both make the result invalid.
     */
    public static ParsedUpdate parse(File file) throws IOException {
        // The payload range is read before the zip is opened as a ZipFile. A file that is not a
        // zip makes findStoredEntry throw IOException, which reaches the caller.
        long[] payload = findStoredEntry(file, PAYLOAD_BIN);
        String[] props = null;
        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry entry = zip.getEntry(PAYLOAD_PROPERTIES);
            if (entry != null) {
                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                reader.close();
                // Each line is kept verbatim, empty ones included. An empty properties file gives
                // an empty array, which still counts as valid.
                props = lines.toArray(new String[0]);
            }
        } finally {
            zip.close();
        }
        ParsedUpdate update = new ParsedUpdate(file, payload[0], payload[1], props);
        RsLog.d(TAG, "parsed: " + update);
        return update;
    }

    /**
     * Returns {data offset, size} of the stored (uncompressed) entry name, or {-1, -1}. The
     * offset comes from the central directory's local header offset plus the local header's
     * length (30 + name length + extra length).
     */
    private static long[] findStoredEntry(File file, String name) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long length = raf.length();
            // The end record is 22 bytes plus a comment of at most 65535 bytes.
            long start = Math.max(0, length - 22 - 65535);
            byte[] tail = new byte[(int) (length - start)];
            raf.seek(start);
            raf.readFully(tail);
            int end = -1;
            // Scans backwards so the record nearest the end wins. A file shorter than 22 bytes
            // never enters the loop and is rejected below.
            for (int i = tail.length - 22; i >= 0; i--) {
                if (le32(tail, i) == END_SIG) {
                    end = i;
                    break;
                }
            }
            if (end < 0) {
                throw new IOException("not a zip file: " + file);
            }
            // Offset 10 of the end record holds the total entry count and offset 16 holds the
            // start of the central directory. The unsigned mask keeps offsets at or above 2^31
            // from turning negative.
            int count = le16(tail, end + 10);
            long cdOffset = le32(tail, end + 16) & 0xffffffffL;
            raf.seek(cdOffset);
            byte[] header = new byte[46];
            // Each central header is 46 fixed bytes followed by name, extra and comment. These are
            // read or skipped so that the next iteration starts at the next header.
            for (int i = 0; i < count; i++) {
                raf.readFully(header);
                if (le32(header, 0) != CENTRAL_HEADER_SIG) {
                    throw new IOException("bad central directory: " + file);
                }
                int method = le16(header, 10);
                long compressedSize = le32(header, 20) & 0xffffffffL;
                int nameLen = le16(header, 28);
                int extraLen = le16(header, 30);
                int commentLen = le16(header, 32);
                long localOffset = le32(header, 42) & 0xffffffffL;
                byte[] nameBytes = new byte[nameLen];
                raf.readFully(nameBytes);
                raf.skipBytes(extraLen + commentLen);
                if (!name.equals(new String(nameBytes, StandardCharsets.UTF_8))) {
                    continue;
                }
                // A compressed payload cannot be handed over as a raw byte range, so the search
                // stops and {-1, -1} is returned.
                if (method != ZipEntry.STORED) {
                    RsLog.e(TAG, name + " is compressed");
                    break;
                }
                byte[] local = new byte[30];
                raf.seek(localOffset);
                raf.readFully(local);
                if (le32(local, 0) != LOCAL_HEADER_SIG) {
                    throw new IOException("bad local header: " + file);
                }
                // The local header's name and extra lengths can differ from the central ones, so
                // they are read here. Example: a local header at 1000 with the 11-byte name
                // payload.bin and no extra gives 1000 + 30 + 11 + 0 = 1041. For a stored entry the
                // compressed size equals the data size.
                long dataOffset = localOffset + 30 + le16(local, 26) + le16(local, 28);
                return new long[]{dataOffset, compressedSize};
            }
            return new long[]{-1, -1};
        } finally {
            raf.close();
        }
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int le32(byte[] b, int off) {
        // Little-endian reads. le32 comes out negative for values at or above 2^31, so callers
        // mask it with 0xffffffffL when it is an offset or a size.
        return le16(b, off) | (le16(b, off + 2) << 16);
    }

    /**
     * What UpdateEngine.applyPayload takes: the package url, the payload's offset and size in it,
     * and the payload properties.
     */
    public static class ParsedUpdate {
        private final String mUrl;
        private final long mOffset;
        private final long mSize;
        private final String[] mProps;

        ParsedUpdate(File file, long offset, long size, String[] props) {
            mUrl = "file://" + file.getAbsolutePath();
            mOffset = offset;
            mSize = size;
            mProps = props;
        }

        public String getmUrl() {
            return mUrl;
        }

        public long getmOffset() {
            return mOffset;
        }

        public long getmSize() {
            return mSize;
        }

        public String[] getmProps() {
            return mProps;
        }

        public boolean isValid() {
            // A zero size is rejected as well as the -1 markers.
            return mOffset >= 0 && mSize > 0 && mProps != null;
        }

        @Override
        public String toString() {
            return "ParsedUpdate{url=" + mUrl + ", offset=" + mOffset + ", size=" + mSize
                    + ", props=" + Arrays.toString(mProps) + "}";
        }
    }
}

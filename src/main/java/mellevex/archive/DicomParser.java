package mellevex.archive;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads element values of a DICOM Part 10 file: 128-byte preamble, "DICM", group 0002 in
 * explicit VR little endian, then the data set in explicit or implicit VR little endian
 * as the transfer syntax (0002,0010) says.
 */
public class DicomParser {

    private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

    private byte[] data = null;

    public DicomParser(String path) {
        try {
            byte[] bytes = Helper.readFile(path);
            if (bytes.length >= 132 && "DICM".equals(new String(bytes, 128, 4, "ISO-8859-1"))) {
                data = bytes;
            }
        } catch (IOException e) {
            data = null;
        }
    }

    /**
     * Value of the element "(gggg,eeee)" of the data set (or of the file meta group) as a
     * string without trailing NUL and space; null when the element is absent.
     */
    public String getValue(String tag) {
        if (data == null) {
            return null;
        }
        int wanted = (Integer.parseInt(tag.substring(1, 5), 16) << 16) | Integer.parseInt(tag.substring(6, 10), 16);
        boolean explicit = true;
        boolean metaGroup = true;
        String transferSyntax = null;
        int depth = 0;
        int pos = 132;
        while (pos + 8 <= data.length) {
            int group = readShort(pos);
            int element = readShort(pos + 2);
            if (metaGroup && group != 0x0002) {
                metaGroup = false;
                explicit = !IMPLICIT_VR_LITTLE_ENDIAN.equals(transferSyntax);
            }
            long length;
            if (group == 0xFFFE) {
                // item and delimitation tags carry no VR
                length = readInt(pos + 4);
                pos += 8;
                if (element == 0xE000 && length != UNDEFINED_LENGTH) {
                    pos += length;
                } else if (element == 0xE000) {
                    depth++;
                } else {
                    depth--;
                }
                continue;
            }
            if (explicit) {
                // ISO-8859-1: one char per byte, of the same value
                String vr = "" + (char) (data[pos + 4] & 0xFF) + (char) (data[pos + 5] & 0xFF);
                if ("OB OD OF OL OV OW SQ SV UC UN UR UT UV".indexOf(vr) != -1) {
                    length = readInt(pos + 8);
                    pos += 12;
                } else {
                    length = readShort(pos + 6);
                    pos += 8;
                }
            } else {
                length = readInt(pos + 4);
                pos += 8;
            }
            if (depth == 0 && ((group << 16) | element) == wanted) {
                return text(pos, length);
            }
            if (metaGroup && element == 0x0010) {
                transferSyntax = text(pos, length);
            }
            if (length == UNDEFINED_LENGTH) {
                depth++;
            } else {
                pos += length;
            }
        }
        return null;
    }

    /** The bytes of a value as text without trailing NUL and space. */
    private String text(int pos, long length) {
        int end = (int) Math.min(pos + length, data.length);
        while (end > pos && (data[end - 1] == 0 || data[end - 1] == ' ')) {
            end--;
        }
        try {
            return new String(data, pos, end - pos, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private int readShort(int pos) {
        return (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
    }

    private long readInt(int pos) {
        return readShort(pos) | ((long) readShort(pos + 2) << 16);
    }
}

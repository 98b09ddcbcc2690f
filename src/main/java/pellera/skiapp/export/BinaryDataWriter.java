/*
 * Writes a little-endian stream of records to an OutputStream. Each record is a 16-bit type, a
 * 16-bit data length and a payload, built in one shared 32-byte buffer whose backing array is then
 * written out. The constructor emits the opening record at once. Each value method writes an id,
 * an internal id and a zero word ahead of its payload, and writeFloat rounds its value before
 * delegating to writeDouble. writeEnd emits the closing record and flushes, so it belongs last.
 */
package pellera.skiapp.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryDataWriter {

    private final OutputStream out;
    private final ByteBuffer buffer;
    private final byte[] bytes;

    private final static float[] FLOAT_10_POW = new float[]{
            1.0F,
            1e1F,
            1e2F,
            1.0e3F,
            1.0e4F,
            1.0e5F,
            1.0e6F,
    };

    private final static double[] DOUBLE_10_POW = new double[]{
            1.0,
            1e-1,
            1e-2,
            1.0e-3,
            1.0e-4,
            1.0e-5,
            1.0e-6,
    };

    /**
     * The opening record is written here, so it comes before any record from the other methods.
     */
    public BinaryDataWriter(final OutputStream out) throws IOException {
        this.out = out;
        this.buffer = ByteBuffer.allocate(32);
        // putChar and putDouble follow the buffer's byte order, so it is set before any record is
        // assembled.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        bytes = buffer.array();

        // write header
        buffer.clear();
        buffer.putChar((char) 0x0809); // record type
        buffer.putChar((char) 0x0008); // data length
        buffer.putChar((char) 0x0000);
        buffer.putChar((char) 0x0010);
        buffer.putChar((char) 0x0000);
        buffer.putChar((char) 0x0000);
        out.write(bytes, 0, buffer.position());
    }

    /**
     * Writes a record with an empty payload, then flushes the stream.
     */
    public final void writeEnd() throws IOException {
        buffer.clear();
        buffer.putChar((char) 0x000a); // record type

        // copy data to buffer
        buffer.putChar((char) 0x0000); // data length
        out.write(bytes, 0, buffer.position());
        out.flush();
    }

    /**
     * numTracks becomes the first payload word; the char cast keeps only its low 16 bits.
     */
    public final void writeSegmentHeader(final int numTracks,
                                         final int numSegments) throws IOException {
        buffer.clear();
        buffer.putChar((char) 0x0201); // record type

        // copy data to buffer
        buffer.putChar((char) 0x0006); // data length
        buffer.putChar((char) numTracks);
        buffer.putChar((char) 0x0000);
        buffer.putChar((char) 0x0017);
        out.write(bytes, 0, buffer.position());
    }

    public final void writeDouble(final int id, final int internalId,
                                  final double value) throws IOException {
        buffer.clear();
        buffer.putChar((char) 0x0203); // record type
        // The length counts the three 16-bit words that follow plus the 8-byte double: 6 + 64/8 =
        // 14.
        buffer.putChar((char) (6 + (Double.SIZE >> 3))); // data length
        // The char casts keep only the low 16 bits, so ids above 65535 wrap.
        buffer.putChar((char) id);
        buffer.putChar((char) internalId);
        buffer.putChar((char) 0x0000);

        // copy data to buffer
        buffer.putDouble(value);
        out.write(bytes, 0, buffer.position());
    }

    public final void writeFloat(final int id, final int internalId,
                                 final float value, final int digits) throws IOException {
        // digits is clamped to 0..6, so it always indexes both power tables.
        final int d = (digits < 0) ? 0 : ((digits > 6) ? 6 : digits);
        // Math.round on a float returns an int, so products beyond the int range saturate. For
        // example, 3.14159 with digits 2 gives 314.159, which rounds to 314, and 314 * 0.01 ≈
        // 3.14.
        double _tmp = Math.round(value * FLOAT_10_POW[d]);
        writeDouble(id, internalId, _tmp * DOUBLE_10_POW[d]);
    }

    /**
     * The payload is three 16-bit words plus a 4-byte int (10 bytes). The int holds value shifted
     * left two bits with bit 1 set, so 5 becomes 22, and the two top bits of value are lost.
     */
    public final void writeInt(final int id, final int internalId,
                               final int value) throws IOException {
        buffer.clear();
        buffer.putChar((char) 0x027e); // record type
        buffer.putChar((char) 0x000a); // data length
        buffer.putChar((char) id);
        buffer.putChar((char) internalId);
        buffer.putChar((char) 0x0000);

        // copy data to buffer
        buffer.putInt((value << 2) | 2);
        out.write(bytes, 0, buffer.position());
    }

    public final void writeString(final int id, final int internalId,
                                  final String string) throws IOException {
        // ISO-8859-1 is a one-byte charset, so len counts bytes written.
        final byte[] strBytes = string.getBytes("ISO-8859-1");
        final int len = strBytes.length;
        buffer.clear();
        buffer.putChar((char) 0x0204); // record type
        // The length covers the three id words, the 2-byte length word and the string bytes.
        buffer.putChar((char) (8 + len)); // data length
        buffer.putChar((char) id);
        buffer.putChar((char) internalId);
        buffer.putChar((char) 0x0000);

        // copy data to buffer
        buffer.putChar((char) len);
        // The string bytes bypass the 32-byte buffer, which cannot hold long strings, and follow
        // the header directly.
        out.write(bytes, 0, buffer.position());
        out.write(strBytes);
    }
}

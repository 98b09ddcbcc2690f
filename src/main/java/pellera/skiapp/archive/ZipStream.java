/*
 * Writes a ZIP archive one entry at a time on top of the deflating stream: putNextEntry writes a
 * local header, write sends entry data either raw or through the deflater, and closeEntry writes a
 * data descriptor and appends the entry's central directory record to an in-memory buffer.
 * finish() closes any open entry, appends the end record, and copies the whole central directory
 * to the output. Offsets in the directory are counted from the first byte this stream writes. The
 * deflater, CRC and finished flag are shared by all entries and are reset after each one.
 */
package pellera.skiapp.archive;

import pellera.skiapp.TrackBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public final class ZipStream extends DeflaterStream
{
	/**
	 * Names already written, used to reject duplicates and as the entry count in the end record.
	 */
	private final HashSet<String> entryNames = new HashSet<String>();

	private int defaultMethod = ZipEntry.DEFLATED;

	private int level = Deflater.DEFAULT_COMPRESSION;

	private ZipEntry currentEntry;

	/**
	 * Holds the central directory until finish(); once finish() sets it to null, the archive
	 * counts as closed.
	 */
	private ByteArrayOutputStream centralDirectory = new ByteArrayOutputStream();

	private final CRC32 crc = new CRC32();

	/**
	 * Offset of the next local header, counted from the start of this stream's output.
	 */
	private int centralOffset = 0;

	/**
	 * Size of the local record just written: 30-byte header, 16-byte data descriptor, compressed
	 * data, name and extra field.
	 */
	private int entryBytes = 0;

	private byte[] nameBytes;

	private int nameLength;

	private int dosTime = -1;

	private int dosDate = -1;

	public ZipStream(OutputStream os)
	{
		// Raw deflate output (nowrap true) without the zlib header and checksum, which ZIP entries
		// need.
		super(os, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
	}

	/**
	 * Little-endian, low byte first; returns its argument so callers can add the written value to
	 * a running size.
	 */
	private static int writeShort(OutputStream os, int i) throws IOException
	{
		os.write(0xFF & i);
		os.write(0xFF & (i >> 8));
		return i;
	}

	private static long writeInt(OutputStream os, long i) throws IOException
	{
		os.write((int) (0xFF & i));
		os.write(0xFF & ((int) (i >> 8)));
		os.write(0xFF & ((int) (i >> 16)));
		os.write(0xFF & ((int) (i >> 24)));
		return i;
	}

	/**
	 * Packs the time into MS-DOS fields, or sets both fields to -1 when the time is negative.
	 */
	private void encodeDosTime(long time)
	{
		if (time < 0)
		{
			this.dosTime = -1;
			this.dosDate = -1;
		}
		else
		{
			Calendar cal = new GregorianCalendar();
			cal.setTime(new Date(time));
			int year = cal.get(Calendar.YEAR);
			if (year < 1980)
			{
				// Dates before the DOS epoch are stored as 33, which is (1 << 5) | 1: month field
				// 1 and day field 1 with year offset 0, at midnight.
				this.dosDate = 33;
				this.dosTime = 0;
			}
			else
			{
				// The date packs day in bits 0-4, month in bits 5-8 and years since 1980 from bit
				// 9; Calendar months start at 0, hence the +1.
				dosDate = cal.get(Calendar.DATE);
				dosDate = (cal.get(Calendar.MONTH) + 1 << 5) | dosDate;
				dosDate = (cal.get(Calendar.YEAR) - 1980 << 9) | dosDate;
				// Seconds are stored halved, so 10:30:45 packs as (10 << 11) | (30 << 5) | 22 =
				// 21462.
				dosTime = cal.get(Calendar.SECOND) >> 1;
				dosTime = (cal.get(Calendar.MINUTE) << 5) | dosTime;
				dosTime = (cal.get(Calendar.HOUR_OF_DAY) << 11) | dosTime;
			}
		}
	}

	private void ensureOpen() throws IOException
	{
		if (this.centralDirectory == null)
		{
			throw new IOException("Stream is closed");
		}
	}

	@Override
	public final void finish() throws IOException
	{
		// After close() out is null, so finishing a closed archive fails, while finishing twice
		// before close is a no-op.
		if (this.out == null)
		{
			throw new IOException("Stream is closed");
		}
		if (this.centralDirectory == null)
		{
			return;
		}
		if (this.entryNames.isEmpty())
		{
			throw new ZipException("No entries");
		}
		if (this.currentEntry != null)
		{
			closeEntry();
		}
		// Measured before the end record is appended, so it covers only the file headers.
		int sizeOfCentralDirectory = this.centralDirectory.size();
		// end of central directory record signature
		writeInt(this.centralDirectory, 101010256L);
		writeShort(this.centralDirectory, 0);
		writeShort(this.centralDirectory, 0);
		writeShort(this.centralDirectory, this.entryNames.size());
		writeShort(this.centralDirectory, this.entryNames.size());
		writeInt(this.centralDirectory, sizeOfCentralDirectory);
		// centralOffset now equals the total size of every local record, which is where the
		// central directory starts.
		writeInt(this.centralDirectory, this.centralOffset);
		writeShort(this.centralDirectory, 0);
		this.centralDirectory.writeTo(this.out);
		// Marks the archive as finished; ensureOpen and any later putNextEntry or closeEntry then
		// throw.
		this.centralDirectory = null;
	}

	public final void putNextEntry(ZipEntry ze) throws IOException
	{
		if (this.currentEntry != null)
		{
			closeEntry();
		}
		// A stored entry needs its CRC and at least one size up front, because its local header
		// carries them and no data descriptor follows.
		if ((ze.getMethod() == ZipEntry.STORED) || (((this.defaultMethod == ZipEntry.STORED) && (ze.getMethod() == -1))))
		{
			if (ze.getCrc() == -1L)
			{
				throw new ZipException("CRC mismatch");
			}
			if ((ze.getSize() == -1L) && (ze.getCompressedSize() == -1L))
			{
				throw new ZipException("Size mismatch");
			}
			if ((ze.getSize() != ze.getCompressedSize()) && (ze.getCompressedSize() != -1L) && (ze.getSize() != -1L))
			{
				throw new ZipException("Size mismatch");
			}
		}
		ensureOpen();
		if (this.entryNames.contains(ze.getName()))
		{
			throw new ZipException("Entry already exists: " + ze.getName());
		}
		// Checked before adding, so at most 65535 entries fit the 16-bit count fields of the end
		// record.
		if (this.entryNames.size() == 65535)
		{
			throw new ZipException("Too many entries for the zip file format's 16-bit entry count");
		}
		this.nameBytes = ze.getName().getBytes("UTF-8");
		this.nameLength = this.nameBytes.length;
		if (this.nameLength > 65535)
		{
			throw new IllegalArgumentException("Name too long: " + this.nameLength + " UTF-8 bytes");
		}
		// Setting the level before any input for the entry applies it to this entry's data.
		this.deflater.setLevel(this.level);
		this.currentEntry = ze;
		this.entryNames.add(this.currentEntry.getName());
		if (this.currentEntry.getMethod() == -1)
		{
			this.currentEntry.setMethod(this.defaultMethod);
		}
		// bit 11: name is UTF-8 encoded
		int flags = ((this.currentEntry.getMethod() == ZipEntry.STORED) ? 0 : 8) | (1 << 11);
		// local file header signature
		writeInt(this.out, 67324752L);
		writeShort(this.out, 20);
		writeShort(this.out, flags);
		writeShort(this.out, this.currentEntry.getMethod());
		if (this.currentEntry.getTime() == -1L)
		{
			this.currentEntry.setTime(System.currentTimeMillis());
		}
		encodeDosTime(this.currentEntry.getTime());
		writeShort(this.out, this.dosTime);
		writeShort(this.out, this.dosDate);
		if (this.currentEntry.getMethod() == ZipEntry.STORED)
		{
			// Fills whichever stored size is missing from the other one, so both header size
			// fields hold the same value.
			if (this.currentEntry.getSize() == -1L)
			{
				this.currentEntry.setSize(this.currentEntry.getCompressedSize());
			}
			else if (this.currentEntry.getCompressedSize() == -1L)
			{
				this.currentEntry.setCompressedSize(this.currentEntry.getSize());
			}
			writeInt(this.out, this.currentEntry.getCrc());
			writeInt(this.out, this.currentEntry.getSize());
			writeInt(this.out, this.currentEntry.getSize());
		}
		else
		{
			// Placeholders for CRC and both sizes of a deflated entry; closeEntry writes the real
			// values in the data descriptor.
			writeInt(this.out, 0L);
			writeInt(this.out, 0L);
			writeInt(this.out, 0L);
		}
		writeShort(this.out, this.nameLength);
		writeShort(this.out, this.currentEntry.getExtra() != null ? this.currentEntry.getExtra().length : 0);
		this.out.write(this.nameBytes);
		if (this.currentEntry.getExtra() != null)
		{
			this.out.write(this.currentEntry.getExtra());
		}
	}

	public final void closeEntry() throws IOException
	{
		ensureOpen();
		if (this.currentEntry == null)
		{
			return;
		}
		if (this.currentEntry.getMethod() == ZipEntry.DEFLATED)
		{
			// Flushes the remaining compressed data so getTotalIn and getTotalOut reflect the
			// whole entry.
			super.finish();
		}
		if ((this.currentEntry.getMethod() == ZipEntry.STORED) && (this.crc.getValue() != this.currentEntry.getCrc()))
		{
			throw new ZipException("CRC mismatch");
		}
		// Starts from the fixed 30-byte local header; the descriptor, compressed size, name length
		// and extra length are added below.
		this.entryBytes = 30;
		if (this.currentEntry.getMethod() != ZipEntry.STORED)
		{
			this.entryBytes += 16;
			// data descriptor signature
			writeInt(this.out, 134695760L);
			// The CRC runs over the uncompressed bytes passed to write, and the deflater totals
			// count only this entry because the deflater is reset after each entry.
			this.currentEntry.setCrc(this.crc.getValue());
			writeInt(this.out, this.crc.getValue());
			this.currentEntry.setCompressedSize(this.deflater.getTotalOut());
			writeInt(this.out, this.deflater.getTotalOut());
			this.currentEntry.setSize(this.deflater.getTotalIn());
			writeInt(this.out, this.deflater.getTotalIn());
		}
		int flags = ((this.currentEntry.getMethod() == ZipEntry.STORED) ? 0 : 8) | (1 << 11);
		// central directory file header signature
		writeInt(this.centralDirectory, 33639248L);
		writeShort(this.centralDirectory, 20);
		writeShort(this.centralDirectory, 20);
		writeShort(this.centralDirectory, flags);
		writeShort(this.centralDirectory, this.currentEntry.getMethod());
		encodeDosTime(this.currentEntry.getTime());
		writeShort(this.centralDirectory, this.dosTime);
		writeShort(this.centralDirectory, this.dosDate);
		writeInt(this.centralDirectory, this.crc.getValue());
		if (this.currentEntry.getMethod() == ZipEntry.STORED)
		{
			throw new ZipException("UNSUPPORTED because of bug in Android 2.3");
		}
		// Past this check the entry is deflated, so both sizes come from the deflater; writeInt
		// returns the compressed size, which also goes into entryBytes.
		this.entryBytes += writeInt(this.centralDirectory, this.deflater.getTotalOut());
		writeInt(this.centralDirectory, this.deflater.getTotalIn());
		this.entryBytes += writeShort(this.centralDirectory, this.nameLength);
		if (this.currentEntry.getExtra() != null)
		{
			this.entryBytes += writeShort(this.centralDirectory, this.currentEntry.getExtra().length);
		}
		else
		{
			writeShort(this.centralDirectory, 0);
		}
		String mComment = this.currentEntry.getComment();
		if (mComment != null)
		{
			writeShort(this.centralDirectory, mComment.getBytes("UTF-8").length);
		}
		else
		{
			writeShort(this.centralDirectory, 0);
		}
		writeShort(this.centralDirectory, 0);
		writeShort(this.centralDirectory, 0);
		writeInt(this.centralDirectory, 0L);
		// Written before centralOffset advances, so it is the offset of this entry's own local
		// header.
		writeInt(this.centralDirectory, this.centralOffset);
		this.centralDirectory.write(this.nameBytes);
		this.nameBytes = null;
		if (this.currentEntry.getExtra() != null)
		{
			this.centralDirectory.write(this.currentEntry.getExtra());
		}
		// Example: a 5-byte name, no extra field and 100 compressed bytes give 30 + 16 + 100 + 5 =
		// 151 bytes for the next entry's offset.
		this.centralOffset += this.entryBytes;
		if (mComment != null)
		{
			this.centralDirectory.write(mComment.getBytes("UTF-8"));
		}
		this.currentEntry = null;
		this.crc.reset();
		this.deflater.reset();
		// super.finish() set this flag, and the next entry's writes would be rejected with it
		// still set.
		this.finished = false;
	}

	@Override
	public final void close() throws IOException
	{
		if (this.out != null)
		{
			finish();
			this.deflater.end();
			this.out.close();
			// Clearing out makes a second close() a no-op and makes finish() on a closed stream
			// throw.
			this.out = null;
		}
	}

	@Override
	public final void write(byte[] buffer, int offset, int byteCount) throws IOException
	{
		TrackBuffer.checkBounds(buffer.length, offset, byteCount);
		if (this.currentEntry == null)
		{
			throw new ZipException("No active entry");
		}
		if (this.currentEntry.getMethod() == ZipEntry.STORED)
		{
			this.out.write(buffer, offset, byteCount);
		}
		else
		{
			super.write(buffer, offset, byteCount);
		}
		// Updated for both methods, so closeEntry can compare it with a stored entry's declared
		// CRC or record it for a deflated one.
		this.crc.update(buffer, offset, byteCount);
	}
}

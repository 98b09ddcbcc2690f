/*
 * Compresses bytes written to it with the given Deflater and sends the output to the wrapped
 * stream through a 512-byte scratch buffer. Each write passes the whole slice to the deflater and
 * drains it at once, so finish() only has to flush what the deflater still holds. close() finishes
 * if needed, then ends the deflater and closes the wrapped stream even when finishing throws.
 */
package pellera.skiapp.archive;

import pellera.skiapp.TrackBuffer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

public class DeflaterStream extends FilterOutputStream
{
	boolean finished;
	protected Deflater deflater;

	private final boolean syncFlush;

	private byte[] buffer;

	public DeflaterStream(OutputStream os, Deflater deflater)
	{
		this(os, deflater, 512, false);
	}

	private DeflaterStream(OutputStream os, Deflater def, int bsize, boolean sync)
	{
		super(os);
		finished = false;
		if (os == null || def == null)
		{
			throw new NullPointerException();
		}
		this.deflater = def;
		this.syncFlush = false;
		this.buffer = new byte[bsize];
	}

	/**
	 * Deflates into the scratch buffer and writes each chunk until the deflater asks for more
	 * input, so the caller's slice is fully consumed before write returns.
	 */
	public void drainDeflater() throws IOException
	{
		do
		{
			int size = deflater.deflate(this.buffer);
			this.out.write(this.buffer, 0, size);
		}
		while (!deflater.needsInput());
	}

	public void finish() throws IOException
	{
		if (finished)
		{
			return;
		}
		deflater.finish();
		// Loops until the deflater reports the end of its stream, feeding it an empty slice
		// whenever it asks for input.
		while (!deflater.finished())
		{
			if (deflater.needsInput())
			{
				deflater.setInput(buffer, 0, 0);
			}
			int size = deflater.deflate(buffer);
			out.write(buffer, 0, size);
		}
		finished = true;
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			if (!deflater.finished())
			{
				finish();
			}
		}
		finally
		{
			deflater.end();
			out.close();
		}
	}

	@Override
	public void flush() throws IOException
	{
		if (syncFlush)
		{
			int size = deflater.deflate(buffer, 0, buffer.length);
			out.write(buffer, 0, size);
		}
		out.flush();
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		write(new byte[] { (byte) oneByte }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		if (finished)
		{
			throw new IOException("attempt to write after finish");
		}
		TrackBuffer.checkBounds(buffer.length, offset, count);
		// setInput replaces any input the deflater has not yet consumed, so a deflater that still
		// holds input is rejected here.
		if (!deflater.needsInput())
		{
			throw new IOException();
		}
		deflater.setInput(buffer, offset, count);
		drainDeflater();
	}

}

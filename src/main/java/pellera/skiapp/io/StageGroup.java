package pellera.skiapp.io;

import pellera.skiapp.callback.ProgressReporter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and reports each number of bytes read to a ProgressReporter.
 */
public final class StageGroup extends FilterInputStream {
	private final ProgressReporter reporter;

	public StageGroup(InputStream in, ProgressReporter reporter) {
		super(in);
		this.reporter = reporter;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) reporter.setProgress(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) reporter.setProgress(n);
		return n;
	}
}

/*
 * Wraps an InputStream so that each byte handed to the caller is also copied to a per-stream log
 * file, while every call is forwarded to the inner stream and its result returned unchanged. A
 * failed log open or write leaves m_fos null, after which the wrapper only forwards. mark(),
 * reset() and the read and skip methods share m_lMarkOff and m_bMarked so that bytes delivered
 * again after reset() are logged once.
 */
package cyvarel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * This class can be used to wrap an {@link java.io.InputStream InputStream}
 * for the purpose of logging data read from the stream to a file in the
 * current directory.
 *
 */
public class TraceInputStream
	extends InputStream {
	/**
	 * Filler written to the log in place of skipped bytes; the static block sets all 1024 entries
	 * to one value so skip() can write it in chunks.
	 */
	static final byte[] NULL_DATA = new byte[1024];
	static {
		Arrays.fill(NULL_DATA, (byte) 0x55);
	}

	InputStream m_in = null;
	FileOutputStream m_fos = null;
	String m_szName;
	/**
	 * While marked, the number of bytes logged since mark(); after reset(), the number of coming
	 * bytes that repeat already logged ones.
	 */
	private long m_lMarkOff = 0;
	private boolean m_bMarked = false;

	/**
	 * Constructor
	 *
	 * @param szContext context portion of the stream name
	 * @param key unique key portion of the stream name
	 * @param in inner input stream to forward all function calls to
	 */
	public TraceInputStream(String szContext, Object key, InputStream in) {
		m_in = in;
		// The log is opened only when Trace.isStreamLogged approves this context and key; if the
		// file cannot be created, m_fos stays null.
		if (Trace.isStreamLogged(szContext, key)) {
			m_szName = Trace.getFullStreamName(szContext, key) + ".istream";
			try {
				m_fos = new FileOutputStream(m_szName);
				Trace.logInfo("TraceInputStream:<init>", "Opened Log: " + m_szName);
			} catch (IOException ioe) {
				Trace.logError("TraceInputStream:<init>", "Could Not Open Log: " + m_szName, ioe);
			}
		}
	}

	/**
	 * See {@link java.io.InputStream#available() InputStream.available()}.
	 *
	 * @return available bytes
	 */
	public int available()
		throws IOException {
		return m_in.available();
	}

	/**
	 * See {@link java.io.InputStream#close() InputStream.close()}.
	 */
	public void close()
		throws IOException {
		// The log is closed in finally so it closes even when the inner close throws; nulling
		// m_fos makes a second close() skip it.
		try {
			m_in.close();
		} finally {
			if (m_fos != null) {
				try {
					m_fos.close();
					m_fos = null;
					Trace.logInfo("TraceInputStream:close", "Closed Log: " + m_szName);
				} catch (IOException ioe) {
					Trace.logError("TraceInputStream:close", "Could Not Close Log: " + m_szName, ioe);
				}
			}
		}
	}

	/**
	 * See {@link java.io.InputStream#mark(int) InputStream.mark(int)}.
	 */
	public void mark(int nReadLimit) {
		m_in.mark(nReadLimit);
		m_lMarkOff = 0;
		m_bMarked = true;
	}

	/**
	 * See {@link java.io.InputStream#markSupported() InputStream.markSupported()}.
	 */
	public boolean markSupported() {
		return m_in.markSupported();
	}

	/**
	 * See {@link java.io.InputStream#read() InputStream.read()}.
	 */
	public int read()
		throws IOException {
		int nData = m_in.read();
		if (m_fos != null && nData != -1) {
			// After a reset, each replayed byte is dropped from the log until the count reaches 0.
			if ((!m_bMarked) && (m_lMarkOff > 0)) {
				m_lMarkOff--;
			} else {
				if (m_bMarked) {
					m_lMarkOff++;
				}

				try {
					m_fos.write(nData);
				} catch (IOException ioe) {
					Trace.logError("TraceInputStream:read", "Error Writing to Log: " + m_szName, ioe);
					// A failed log write closes and drops the log so later calls stop logging, yet
					// the byte read is still returned.
					try {
						m_fos.close();
						m_fos = null;
						Trace.logInfo("TraceInputStream:read", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceInputStream:read", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}
		return nData;
	}

	/**
	 * See {@link java.io.InputStream#read(byte[]) InputStream.read(byte[])}.
	 */
	public int read(byte[] abyBuf)
		throws IOException {
		int nCnt = m_in.read(abyBuf);
		if (m_fos != null && nCnt != -1) {
			// Example: mark, read 10 (logged, count 10), reset, read 4 leaves count 6 and logs
			// nothing; a following read of 8 is not above 6, so only its last 2 bytes, from offset
			// 6, are logged and the count returns to 0.
			if ((!m_bMarked) && (m_lMarkOff > nCnt)) {
				m_lMarkOff -= nCnt;
			} else {
				if (m_bMarked) {
					m_lMarkOff += nCnt;
				}

				int nTraceCnt = nCnt;
				int nOff = 0;
				if (!m_bMarked) {
					// The front of the buffer is the end of the replay, so the offset skips it;
					// when the count equals nCnt, zero bytes are written.
					nTraceCnt -= m_lMarkOff;
					nOff += nCnt - nTraceCnt;
					m_lMarkOff = 0;
				}

				try {
					m_fos.write(abyBuf, nOff, nTraceCnt);
				} catch (IOException ioe) {
					Trace.logError("TraceInputStream:read", "Error Writing to Log: " + m_szName, ioe);
					try {
						m_fos.close();
						m_fos = null;
						Trace.logInfo("TraceInputStream:read", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceInputStream:read", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}

		return nCnt;
	}

	/**
	 * See {@link java.io.InputStream#read(byte[],int,int)
	 * InputStream.read(byte[],int,int)}.
	 */
	public int read(byte[] abyBuf, int nOff, int nLen)
		throws IOException {
		int nCnt = m_in.read(abyBuf, nOff, nLen);
		if (m_fos != null && nCnt != -1) {
			if ((!m_bMarked) && (m_lMarkOff > nCnt)) {
				m_lMarkOff -= nCnt;
			} else {
				if (m_bMarked) {
					m_lMarkOff += nCnt;
				}

				int nTraceCnt = nCnt;
				if (!m_bMarked) {
					nTraceCnt -= m_lMarkOff;
					// Unlike read(byte[]), the shift is added to the caller's own offset.
					nOff += nCnt - nTraceCnt;
					m_lMarkOff = 0;
				}

				try {
					m_fos.write(abyBuf, nOff, nTraceCnt);
				} catch (IOException ioe) {
					Trace.logError("TraceInputStream:read", "Error Writing to Log: " + m_szName, ioe);
					try {
						m_fos.close();
						m_fos = null;
						Trace.logInfo("TraceInputStream:read", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceInputStream:read", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}

		return nCnt;
	}

	/**
	 * See {@link java.io.InputStream#reset() InputStream.reset()}.
	 */
	public void reset()
		throws IOException {
		m_in.reset();
		// m_lMarkOff is kept, now counting the bytes that will be replayed.
		m_bMarked = false;
	}

	/**
	 * See {@link java.io.InputStream#skip(long) InputStream.skip(long)}.
	 */
	public long skip(long lCnt)
		throws IOException {
		lCnt = m_in.skip(lCnt);
		if (lCnt > 0 && m_fos != null) {
			// Only bytes the inner stream really skipped count; a skip inside the replayed range
			// only lowers the count.
			if ((!m_bMarked) && (m_lMarkOff > lCnt)) {
				m_lMarkOff -= lCnt;
			} else {
				long lSkip = lCnt;
				if (m_bMarked) {
					m_lMarkOff += lCnt;
				} else {
					lSkip -= m_lMarkOff;
					m_lMarkOff = 0;
				}

				try {
					// Example: 2500 bytes of filler are written as 1024, 1024, then 452; the loop
					// leaves at most 1024, so the int cast cannot overflow.
					while (lSkip > NULL_DATA.length) {
						m_fos.write(NULL_DATA);
						lSkip -= NULL_DATA.length;
					}
					m_fos.write(NULL_DATA, 0, (int) lSkip);
				} catch (IOException ioe) {
					Trace.logError("TraceInputStream:skip", "Error Writing to Log: " + m_szName, ioe);
					try {
						m_fos.close();
						m_fos = null;
						Trace.logInfo("TraceInputStream:skip", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceInputStream:skip", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}

		return lCnt;
	}
}

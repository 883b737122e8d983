/*
 * Wraps a Reader so that each char handed to the caller is also copied through a FileWriter to a
 * per-stream log, while every call is forwarded to the inner Reader and its result returned
 * unchanged. A failed log open or write leaves m_fw null, and from then on the wrapper only
 * forwards. The mark fields let chars delivered again after reset() be logged only once, and
 * skip() logs skipped chars as filler from NULL_DATA.
 */
package cyvarel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * This class can be used to wrap an {@link java.io.Reader Reader}
 * for the purpose of logging data read from the Reader to a file in the
 * current directory.
 *
 */
public class TraceReader
	extends Reader {
	/**
	 * Filler chars written to the log for skipped input; all 1024 are set to one value by the
	 * static block.
	 */
	static final char[] NULL_DATA = new char[1024];
	static {
		Arrays.fill(NULL_DATA, (char) 0x55);
	}

	Reader m_in = null;
	FileWriter m_fw = null;
	String m_szName;
	/**
	 * Counts chars logged since mark() while marked; after reset() it counts the chars the inner
	 * Reader will hand out again.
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
	public TraceReader(String szContext, Object key, Reader in) {
		m_in = in;
		// The log file is created only when Trace.isStreamLogged approves this context and key,
		// named from Trace.getFullStreamName with a ".reader" suffix.
		if (Trace.isStreamLogged(szContext, key)) {
			m_szName = Trace.getFullStreamName(szContext, key) + ".reader";
			try {
				m_fw = new FileWriter(m_szName);
				Trace.logInfo("TraceReader:<init>", "Opened Log: " + m_szName);
			} catch (IOException ioe) {
				Trace.logError("TraceReader:<init>", "Could Not Open Log: " + m_szName, ioe);
			}
		}
	}

	/**
	 * See {@link java.io.Reader#close() Reader.close()}.
	 */
	public void close()
		throws IOException {
		// The inner Reader closes first and the log in finally, so an exception from the inner
		// close still lets the log close.
		try {
			m_in.close();
		} finally {
			if (m_fw != null) {
				try {
					m_fw.close();
					m_fw = null;
					Trace.logInfo("TraceReader:close", "Closed Log: " + m_szName);
				} catch (IOException ioe) {
					Trace.logError("TraceReader:close", "Could Not Close Log: " + m_szName, ioe);
				}
			}
		}
	}

	/**
	 * See {@link java.io.Reader#ready() Reader.ready()}.
	 */
	public boolean ready()
		throws IOException {
		return m_in.ready();
	}

	/**
	 * See {@link java.io.Reader#mark(int) Reader.mark(int)}.
	 */
	public void mark(int nReadLimit)
		throws IOException {
		m_in.mark(nReadLimit);
		m_lMarkOff = 0;
		m_bMarked = true;
	}

	/**
	 * See {@link java.io.Reader#markSupported() Reader.markSupported()}.
	 */
	public boolean markSupported() {
		return m_in.markSupported();
	}

	/**
	 * See {@link java.io.Reader#read() Reader.read()}.
	 */
	public int read()
		throws IOException {
		int nData = m_in.read();
		if (m_fw != null && nData != -1) {
			// A replayed char is not logged again; logging resumes once the count is back at 0.
			if ((!m_bMarked) && (m_lMarkOff > 0)) {
				m_lMarkOff--;
			} else {
				if (m_bMarked) {
					m_lMarkOff++;
				}

				try {
					m_fw.write(nData);
				} catch (IOException ioe) {
					Trace.logError("TraceReader:read", "Error Writing to Log: " + m_szName, ioe);
					// After a failed write the log is closed and dropped, so later reads only
					// forward.
					try {
						m_fw.close();
						m_fw = null;
						Trace.logInfo("TraceReader:read", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceReader:read", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}
		return nData;
	}

	/**
	 * See {@link java.io.Reader#read(char[]) Reader.read(char[])}.
	 */
	public int read(char[] acBuf)
		throws IOException {
		int nCnt = m_in.read(acBuf);
		if (m_fw != null && nCnt != -1) {
			// Example: mark, read 5 chars (logged, count 5), reset, then read 3: count 5 is above
			// 3, so nothing is logged and the count drops to 2; a next read of 4 logs only chars 2
			// and 3.
			if ((!m_bMarked) && (m_lMarkOff > nCnt)) {
				m_lMarkOff -= nCnt;
			} else {
				if (m_bMarked) {
					m_lMarkOff += nCnt;
				}

				int nTraceCnt = nCnt;
				int nOff = 0;
				if (!m_bMarked) {
					// Skips the chars at the front of the buffer that are still replay, then
					// clears the count; with count equal to nCnt nothing is written.
					nTraceCnt -= m_lMarkOff;
					nOff += nCnt - nTraceCnt;
					m_lMarkOff = 0;
				}

				try {
					m_fw.write(acBuf, nOff, nTraceCnt);
				} catch (IOException ioe) {
					Trace.logError("TraceReader:read", "Error Writing to Log: " + m_szName, ioe);
					try {
						m_fw.close();
						m_fw = null;
						Trace.logInfo("TraceReader:read", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceReader:read", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}

		return nCnt;
	}

	/**
	 * See {@link java.io.Reader#read(char[],int,int) Reader.read(char[],int,int)}.
	 */
	public int read(char[] acBuf, int nOff, int nLen)
		throws IOException {
		int nCnt = m_in.read(acBuf, nOff, nLen);
		if (m_fw != null && nCnt != -1) {
			if ((!m_bMarked) && (m_lMarkOff > nCnt)) {
				m_lMarkOff -= nCnt;
			} else {
				if (m_bMarked) {
					m_lMarkOff += nCnt;
				}

				int nTraceCnt = nCnt;
				if (!m_bMarked) {
					nTraceCnt -= m_lMarkOff;
					// The replay shift is added to the caller's offset, so the logged range starts
					// inside the caller's window.
					nOff += nCnt - nTraceCnt;
					m_lMarkOff = 0;
				}

				try {
					m_fw.write(acBuf, nOff, nTraceCnt);
				} catch (IOException ioe) {
					Trace.logError("TraceReader:read", "Error Writing to Log: " + m_szName, ioe);
					try {
						m_fw.close();
						m_fw = null;
						Trace.logInfo("TraceReader:read", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceReader:read", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}

		return nCnt;
	}

	/**
	 * See {@link java.io.Reader#reset() Reader.reset()}.
	 */
	public void reset()
		throws IOException {
		m_in.reset();
		// The count of chars read since mark() is kept and now drives the replay checks in read
		// and skip.
		m_bMarked = false;
	}

	/**
	 * See {@link java.io.Reader#skip(long) Reader.skip(long)}.
	 */
	public long skip(long lCnt)
		throws IOException {
		lCnt = m_in.skip(lCnt);
		if (lCnt > 0 && m_fw != null) {
			// Only the chars actually skipped are counted; if they all fall inside the replay,
			// only the count shrinks.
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
					// Filler goes out in full 1024-char blocks while more remains, then the rest;
					// for 1100 chars that is 1024 and then 76.
					while (lSkip > NULL_DATA.length) {
						m_fw.write(NULL_DATA);
						lSkip -= NULL_DATA.length;
					}
					m_fw.write(NULL_DATA, 0, (int) lSkip);
				} catch (IOException ioe) {
					Trace.logError("TraceReader:skip", "Error Writing to Log: " + m_szName, ioe);
					try {
						m_fw.close();
						m_fw = null;
						Trace.logInfo("TraceReader:skip", "Closed Log: " + m_szName);
					} catch (IOException ioe2) {
						Trace.logError("TraceReader:skip", "Could Not Close Log: " + m_szName, ioe2);
					}
				}
			}
		}

		return lCnt;
	}
}

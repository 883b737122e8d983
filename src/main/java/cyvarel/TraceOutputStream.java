package cyvarel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class can be used to wrap an {@link java.io.OutputStream OutputStream}
 * for the purpose of logging data written to the stream to a file in the
 * current directory.
 *
 */
public class TraceOutputStream
	extends OutputStream {
	OutputStream m_out = null;
	FileOutputStream m_fos = null;
	String m_szName;

	/**
	 * Constructor
	 *
	 * @param szContext context portion of the stream name
	 * @param key unique key portion of the stream name
	 * @param out inner output stream to forward all function calls to
	 */
	public TraceOutputStream(String szContext, Object key, OutputStream out) {
		// If the log cannot be opened, m_fos stays null and writes are only forwarded.
		m_out = out;
		if (Trace.isStreamLogged(szContext, key)) {
			m_szName = Trace.getFullStreamName(szContext, key) + ".ostream";
			try {
				m_fos = new FileOutputStream(m_szName);
				Trace.logInfo("TraceOutputStream:<init>", "Opened Log: " + m_szName);
			} catch (IOException ioe) {
				Trace.logError("TraceOutputStream:<init>", "Could Not Open Log: " + m_szName, ioe);
			}
		}
	}

	/**
	 * See {@link java.io.OutputStream#flush() OutputStream.flush()}.
	 */
	public void flush()
		throws IOException {
		// Only the inner stream is flushed. FileOutputStream has no buffer, so the log needs no
		// flush.
		m_out.flush();
	}

	/**
	 * See {@link java.io.OutputStream#close() OutputStream.close()}.
	 */
	public void close()
		throws IOException {
		try {
			m_out.close();
		} finally {
			// Done in finally so the log closes even when the inner close throws.
			if (m_fos != null) {
				try {
					m_fos.close();
					m_fos = null;
					Trace.logInfo("TraceOutputStream:close", "Closed Log: " + m_szName);
				} catch (IOException ioe) {
					Trace.logError("TraceOutputStream:close", "Could Not Close Log: " + m_szName, ioe);
				}
			}
		}
	}

	/**
	 * See {@link java.io.OutputStream#write(int) OutputStream.write(int)}.
	 */
	public void write(int nData)
		throws IOException {
		// The inner write comes first, so data the inner stream rejects with an exception is never
		// logged.
		m_out.write(nData);
		if (m_fos != null) {
			try {
				m_fos.write(nData);
			} catch (IOException ioe) {
				// A failed log write closes and drops the log. The data has already reached the
				// inner stream, so the caller sees no exception.
				Trace.logError("TraceOutputStream:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fos.close();
					m_fos = null;
					Trace.logInfo("TraceOutputStream:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceOutputStream:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}

	/**
	 * See {@link java.io.OutputStream#write(byte[]) OutputStream.write(byte[])}.
	 */
	public void write(byte[] abyBuf)
		throws IOException {
		m_out.write(abyBuf);
		if (m_fos != null) {
			try {
				m_fos.write(abyBuf);
			} catch (IOException ioe) {
				Trace.logError("TraceOutputStream:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fos.close();
					m_fos = null;
					Trace.logInfo("TraceOutputStream:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceOutputStream:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}

	/**
	 * See {@link java.io.OutputStream#write(byte[],int,int)
	 * OutputStream.write(byte[],int,int)}.
	 */
	public void write(byte[] abyBuf, int nOff, int nLen)
		throws IOException {
		m_out.write(abyBuf, nOff, nLen);
		if (m_fos != null) {
			try {
				m_fos.write(abyBuf, nOff, nLen);
			} catch (IOException ioe) {
				Trace.logError("TraceOutputStream:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fos.close();
					m_fos = null;
					Trace.logInfo("TraceOutputStream:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceOutputStream:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}
}

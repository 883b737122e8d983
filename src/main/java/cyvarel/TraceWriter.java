package cyvarel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * This class can be used to wrap an {@link java.io.Writer Writer}
 * for the purpose of logging data written to the stream to a file in the
 * current directory.
 *
 */
public class TraceWriter extends Writer {
	Writer m_out = null;
	FileWriter m_fw = null;
	String m_szName;
	
	/**
	 * Constructor
	 *
	 * @param szContext context portion of the stream name
	 * @param key unique key portion of the stream name
	 * @param out inner output stream to forward all function calls to
	 */
	public TraceWriter(String szContext, Object key, Writer out) {
		// If the log cannot be opened, m_fw stays null and writes are only forwarded.
		m_out = out;
		if (Trace.isStreamLogged(szContext, key)) {
			m_szName = Trace.getFullStreamName(szContext, key) + ".writer";
			try {
				m_fw = new FileWriter(m_szName);
				Trace.logInfo("TraceWriter:<init>", "Opened Log: " + m_szName);
			} catch (IOException ioe) {
				Trace.logError("TraceWriter:<init>", "Could Not Open Log: " + m_szName, ioe);
			}
		}
	}

	/**
	 * See {@link java.io.Writer#flush() Writer.flush()}.
	 */
	public void flush() throws IOException {
		// Only the inner writer is flushed. FileWriter buffers, so the log file may lag behind
		// until close.
		m_out.flush();
	}

	/**
	 * See {@link java.io.Writer#close() Writer.close()}.
	 */
	public void close() throws IOException {
		try {
			m_out.close();
		} finally {
			// Done in finally so the log closes even when the inner close throws.
			if (m_fw != null) { 
				try {
					m_fw.close();
					m_fw = null;
					Trace.logInfo("TraceWriter:close", "Closed Log: " + m_szName);
				} catch (IOException ioe) {
					Trace.logError("TraceWriter:close", "Could Not Close Log: " + m_szName, ioe);
				}
			}
		}
	}

	/**
	 * See {@link java.io.Writer#write(int) Writer.write(int)}.
	 */
	public void write(int nData) throws IOException {
		// The inner write comes first, so data the inner writer rejects with an exception is never
		// logged.
		m_out.write(nData);
		if (m_fw != null) { 
			try {
				m_fw.write(nData);
			} catch (IOException ioe) {
				// A failed log write closes and drops the log. The data has already reached the
				// inner writer, so the caller sees no exception.
				Trace.logError("TraceWriter:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fw.close();
					m_fw = null;
					Trace.logInfo("TraceWriter:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceWriter:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}

	/**
	 * See {@link java.io.Writer#write(char[]) Writer.write(char[])}.
	 */
	public void write(char[] acBuf) throws IOException {
		m_out.write(acBuf);
		if (m_fw != null) { 
			try {
				m_fw.write(acBuf);
			} catch (IOException ioe) {
				Trace.logError("TraceWriter:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fw.close();
					m_fw = null;
					Trace.logInfo("TraceWriter:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceWriter:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}
	
	/**
	 * See {@link java.io.Writer#write(char[],int,int)
	 * Writer.write(char[],int,int)}.
	 */
	public void write(char[] acBuf, int nOff, int nLen) throws IOException {
		m_out.write(acBuf, nOff, nLen);
		if (m_fw != null) { 
			try {
				m_fw.write(acBuf, nOff, nLen);
			} catch (IOException ioe) {
				Trace.logError("TraceWriter:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fw.close();
					m_fw = null;
					Trace.logInfo("TraceWriter:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceWriter:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}
	
	/**
	 * See {@link java.io.Writer#write(String) Writer.write(String)}.
	 */
	public void write(String szData) throws IOException {
		// Each overload passes the same call form to both writers rather than relying on Writer's
		// default routing between overloads.
		m_out.write(szData);
		if (m_fw != null) { 
			try {
				m_fw.write(szData);
			} catch (IOException ioe) {
				Trace.logError("TraceWriter:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fw.close();
					m_fw = null;
					Trace.logInfo("TraceWriter:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceWriter:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}

	/**
	 * See {@link java.io.Writer#write(String,int,int) Writer.write(String,int,int)}.
	 */
	public void write(String szBuf, int nOff, int nLen) throws IOException {
		m_out.write(szBuf, nOff, nLen);
		if (m_fw != null) { 
			try {
				m_fw.write(szBuf, nOff, nLen);
			} catch (IOException ioe) {
				Trace.logError("TraceWriter:write", "Error Writing to Log: " + m_szName, ioe);
				try {
					m_fw.close();
					m_fw = null;
					Trace.logInfo("TraceWriter:write", "Closed Log: " + m_szName);
				} catch (IOException ioe2) {
					Trace.logError("TraceWriter:write", "Could Not Close Log: " + m_szName, ioe2);
				}
			}
		}
	}
}

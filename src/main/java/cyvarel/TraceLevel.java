package cyvarel;

/**
 * This class is used to represent the type of statements that are emitted
 * to {@link Trace Trace} in its various debug and tracing functions.
 * Standard error and stack trace emissions can be enabled and disabled to aid
 * in production debug scenarios.
 *
 */
public class TraceLevel {
	/**
	 * All output stays off until it is enabled.
	 */
	boolean m_bShowInfo = false;
	boolean m_bShowError = false;
	/**
	 * This flag is independent of m_bShowError; setting one does not set the other.
	 */
	boolean m_bShowStackTraceOnError = false;

	/**
	 * Enable or disable all info messages
	 * 
	 * @param bEnable true to enable, false to disable
	 */
	public void enableInfo(boolean bEnable) {
		m_bShowInfo = bEnable;
	}

	/**
	 * Enable or disable all error messages
	 * 
	 * @param bEnable true to enable, false to disable
	 */
	public void enableError(boolean bEnable) {
		m_bShowError = bEnable;
	}

	/**
	 * Enable or disable stack traces on error
	 * 
	 * @param bEnable true to enable, false to disable
	 */
	public void enableStackTrace(boolean bEnable) {
		m_bShowStackTraceOnError = bEnable;
	}

	/**
	 * Is tracing enabled
	 * 
	 * @return true if info or error tracing is enabled (For internal use)
	 */
	boolean isEnabled() {
		// The stack-trace flag is ignored here, so enabling only stack traces leaves this false.
		return (m_bShowInfo || m_bShowError);
	}

	/**
	 * Is tracing enabled for info messages
	 * 
	 * @return true indicates that info messages will be traced (For internal use)
	 */
	boolean isInfoEnabled() {
		return m_bShowInfo;
	}

	/**
	 * Is tracing enabled for error messages
	 * 
	 * @return true indicates that error messages will be traced (For internal use)
	 */
	boolean isErrorEnabled() {
		return m_bShowError;
	}

	/**
	 * Is tracing enabled for stack traces on error
	 * 
	 * @return true indicates that error stack traces will be traced (For internal use)
	 */
	boolean isStackTraceEnabled() {
		return m_bShowStackTraceOnError;
	}
}

package cyvarel;

import javax.swing.SwingUtilities;

/**
 * Implementation of debugging assertions and consistency checks.
 */
public class Assert {
  /**
   * Off by default: until setEnabled(true) is called, every check in this class does nothing,
   * including the thread checks.
   */
  protected static boolean m_bIsEnabled = false;
  
  public static final String TRACE_CONTEXT = "Assert";
  
  /**
   * Report a failed assertion.
   * @param msg Text describing the assertion, may be null.
   */
  private static void fail(Object msg) {
  	// Write stack trace to Trace output.
    Trace.logError(TRACE_CONTEXT, String.valueOf(msg), new Throwable());
  }

  
  /**
   * Implement assertion.
   * @param b Boolean condition that must be true.
   */
  public static void assertion(boolean b) {
    if ( m_bIsEnabled ) {
      if ( ! b ) {
        // With no message, String.valueOf logs the text "null". The stack trace from the new
        // Throwable still shows the caller.
        fail(null);
      }
    }
  }
  
  /**
   * Implement assertion.
   * @param b Boolean condition that must be true
   * @param msg Additional text describing the assertion.
   */
  public static void assertion(boolean b, Object msg) {
    if ( m_bIsEnabled ) {
      if ( ! b ) {
        fail(msg);
      }
    }
  }
  
  /**
   * Implement assertion.
   * <p>Use this method to ensure that it is <i>not</i> set to Event Dispatch Thread.
   */
  public static void isNotEventDispatchThread() {
    if ( m_bIsEnabled ) {
      if ( SwingUtilities.isEventDispatchThread() ) {
        fail("Illegal code execution from within event dispatch thread.");
      }
    }
  }
  
  /**
   * Implement assertion.
   * <p>Use this method to ensure that it is set to Event Dispatch Thread.
   */
  public static void isEventDispatchThread() {
    if ( m_bIsEnabled ) {
      if ( ! SwingUtilities.isEventDispatchThread() ) {
        fail("Illegal code execution from outside event dispatch thread.");
      }
    }
  }
  
  /**
   * Enable or disable assertions
   * @param bIsEnabled
   */
  public static void setEnabled(boolean bIsEnabled) {
    // This flag is static, so one call turns checks on or off for every caller.
    m_bIsEnabled = bIsEnabled;
  }
}

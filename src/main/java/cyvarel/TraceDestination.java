/*
 * Holds the on/off flags for console and file output and the file append flag; Trace sets them in
 * startLogging, clears them in stopLogging and checks them before writing each line.
 */
package cyvarel;

/**
 * Define the logging class to set, or return, destination info.
 *
 */
public class TraceDestination
{
    private boolean m_bLogToConsole = false;
    private boolean m_bLogToFile    = false;
    private boolean m_bAppendLogFile= false;

    public TraceDestination() { }

    public void enableConsoleOutput(boolean bEnable)
    {
        m_bLogToConsole = bEnable;
    }
    public void enableFileOutput(boolean bEnable, boolean bAppend)
    {
        m_bLogToFile     = bEnable;
        m_bAppendLogFile = bAppend;
    }

    /**
     * True when at least one output is on; Trace treats false as tracing switched off entirely.
     */
    public boolean isEnabled()
    {
        if ((m_bLogToConsole == false) && (m_bLogToFile == false)) return false;
        else                                                       return true;
    }
    public boolean isConsoleOutputEnabled()   { return m_bLogToConsole;  }
    public boolean isFileOutputEnabled()      { return m_bLogToFile;     }
    public boolean isFileAppendEnabled()      { return m_bAppendLogFile; }

}
// End Class TraceDestination

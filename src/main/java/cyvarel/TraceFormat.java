/*
 * Records which prefix fields Trace puts before each line and the width of the context field;
 * Trace sets all four flags and the width in startLogging and reads them for each line.
 */
package cyvarel;

/**
 * Define the logging class to set, or return, format info.
 *
 */
public class TraceFormat
{
    /**
     * The defaults show date, time and context, but startLogging replaces all four flags from
     * OutputFields.
     */
    private boolean m_bShowDate     = true;
    private boolean m_bShowTime     = true;
    private boolean m_bShowThread   = false;
    private boolean m_bShowContext  = true;
    /**
     * A width of 5 or less leaves the context text unsized; the default is 0.
     */
    private int     m_nContextWidth = 0;

    public TraceFormat() { }

    public void enableDate(boolean bEnable)  {m_bShowDate = bEnable;}
    public boolean isDateEnabled()           {return m_bShowDate;}
    public void enableTime(boolean bEnable)  {m_bShowTime = bEnable;}
    public boolean isTimeEnabled()           {return m_bShowTime;}
    public void enableThread(boolean bEnable){m_bShowThread = bEnable;}
    public boolean isThreadEnabled()         {return m_bShowThread;}
    public void enableContext(boolean bEnable){m_bShowContext = bEnable;}
    public boolean isContextEnabled()        {return m_bShowContext;}
    
    public int  getContextWidth()            {return m_nContextWidth;}
    public void setContextWidth(int nWidth)  {m_nContextWidth=nWidth;}
}
// End Class TraceFormat

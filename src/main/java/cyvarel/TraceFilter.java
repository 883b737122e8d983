/*
 * Stores the filter switch, its mode and two substring patterns that Trace fills from properties
 * and interprets in isFiltered.
 */
package cyvarel;

/**
 * Define the logging class to set, or return, filtering info.
 *
 */
public class TraceFilter
{
    private boolean m_bFilterEnabled = false;
    /**
     * True drops lines that match the patterns; false keeps only the matching lines.
     */
    private boolean m_bFilterExclusive = false;
    /**
     * Package-private and empty by default; an empty string means that part is not checked.
     */
    String          m_szContextFilter = "";
    String          m_szMessageFilter = "";


    public TraceFilter() { }

    public void enableFilter(boolean bEnable, boolean bExclusive)
    {
        m_bFilterEnabled    = bEnable;
        m_bFilterExclusive  = bExclusive;
    }

    public boolean isEnabled()        {return m_bFilterEnabled;}
    public boolean isFilterExclusive(){return m_bFilterExclusive;}

    public void setContextFilter(String szFilter) { m_szContextFilter = szFilter; }
    public String getContextFilter()              { return m_szContextFilter;}
    public void setMessageFilter(String szFilter) { m_szMessageFilter = szFilter; }
    public String getMessageFilter()              { return m_szMessageFilter;}

}
// End Class TraceFilter

/*
 * Writes formatted trace lines to the console, to a file named trace.log, or to both, using
 * settings from a Properties object or from a trace.properties file. startLogging first stops any
 * earlier session, then copies the settings into four shared holder objects (destination, format,
 * level and filter), opens the writers and prints a banner; stopLogging closes the file and
 * switches both outputs off. logInfo and logError check the destination, level and filter, then
 * pass the line to a synchronized log method that builds the date, time, thread and context prefix
 * and writes the line to each open writer. All state is static, so one configuration applies to
 * the whole process. Stream helpers build names for sockets and other keys and test them against a
 * configurable regular expression.
 */
package cyvarel;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/*****************************************************************************
 * Define Trace class.
 *
 */
public class Trace
{
    /**
     * These holder objects are created once and reused; each startLogging overwrites their
     * settings rather than replacing the objects.
     */
    private static TraceDestination m_tracedestination  = new TraceDestination();
    private static TraceFormat      m_traceformat       = new TraceFormat();
    private static TraceLevel       m_tracelevel        = new TraceLevel();
    private static TraceFilter      m_tracefilter       = new TraceFilter();

    /**
     * The writers exist only between startLogging and stopLogging; log writes to a destination
     * only when its writer is non-null and its flag is on.
     */
    private static PrintWriter      m_pwConsole         = null;
    private static PrintWriter      m_pwFile            = null;

    /**
     * Both formatters are created on the first startLogging and kept across later sessions; until
     * then they are null.
     */
    private static SimpleDateFormat m_sdfDateFormatter  = null;
    private static SimpleDateFormat m_sdfTimeFormatter  = null;
    /**
     * Compiled from TraceStreams; a later startLogging without that property keeps the previous
     * pattern.
     */
    private static Pattern          m_streamPattern     = null;
    /**
     * Suffix added by getFullStreamName: a dot, then month, day, two-digit year, hour, minute and
     * second, joined by dashes.
     */
    private static SimpleDateFormat m_sdfStreamFormat   = new SimpleDateFormat(".MM-dd-yy-HH-mm-ss");

    /**
     * Stops the current session, then reads settings from props, or from trace.properties in the
     * working directory when props is null; if that file can't be read the method returns with
     * both outputs off.
     */
    public static void startLogging(Properties props)
    {
        try
        {
            // Stopping first sets the writers back to null, so the checks below open fresh ones
            // with the new settings.
            stopLogging();
            if (props == null)
            {
                try
                {
                    File                fileProperties  = null;
                    FileInputStream     fisProperties   = null;
                    String              szTraceProps    = "trace.properties";

                    fileProperties  = new File(szTraceProps);
                    fisProperties   = new FileInputStream(fileProperties);

                    props       = new Properties();

                    // The finally block closes the stream even when load throws; the catch below
                    // then returns.
                    try { props.load(fisProperties); } finally { fisProperties.close(); }
                }
                catch (Exception e) { return; }
            }
            // Boolean(String) is true only for "true" in any case, so "yes" or "1" counts as
            // false.
            Boolean    boolLogToConsole     = new Boolean(props.getProperty("LogToConsole","false").trim());
            m_tracedestination.enableConsoleOutput(boolLogToConsole);
            Boolean    boolLogToFile        = new Boolean(props.getProperty("LogToFile","false").trim());
            Boolean    boolAppendLog        = new Boolean(props.getProperty("AppendLogFile","true").trim());
            m_tracedestination.enableFileOutput(boolLogToFile, boolAppendLog);
            Boolean    boolLogInfo          = new Boolean(props.getProperty("LogInfo","false").trim());
            m_tracelevel.enableInfo(boolLogInfo);
            Boolean    boolLogError         = new Boolean(props.getProperty("LogError","false").trim());
            m_tracelevel.enableError(boolLogError);
            Boolean    boolLogStack         = new Boolean(props.getProperty("LogStack","false").trim());
            m_tracelevel.enableStackTrace(boolLogStack);
            Boolean    boolLogAssert        = new Boolean(props.getProperty("LogAssert","false").trim());
            Assert.setEnabled(boolLogAssert);
            // Only DATE, TIME, THREAD and CONTEXT are checked below, as case-sensitive substrings;
            // the default string has no CONTEXT, so context is hidden unless it is listed.
            String     szOutputFields       = props.getProperty("OutputFields","DATE TIME CLASS METHOD").trim();
            String     szContextWidth       = props.getProperty("ContextWidth","0").trim();
            // A value that isn't an integer leaves the previous width in place, which is 0 on the
            // first start.
            try { m_traceformat.setContextWidth(Integer.parseInt(szContextWidth)); }
            catch (Exception ex) { }
            if (szOutputFields.indexOf("DATE") != -1) {m_traceformat.enableDate(true);}             else {m_traceformat.enableDate(false);}
            if (szOutputFields.indexOf("TIME") != -1) {m_traceformat.enableTime(true);}             else {m_traceformat.enableTime(false);}
            if (szOutputFields.indexOf("THREAD")!= -1){m_traceformat.enableThread(true);}           else {m_traceformat.enableThread(false);}
            if (szOutputFields.indexOf("CONTEXT")!= -1){m_traceformat.enableContext(true);}         else {m_traceformat.enableContext(false);}
            boolean bFilterEnabled = false;
            boolean bFilterExclusive = false;
            // Any value other than inclusive or exclusive, ignoring case, turns filtering off.
            String  szFilterType = props.getProperty("FilterType","None").trim();
            if (szFilterType.equalsIgnoreCase("inclusive"))     {bFilterEnabled = true; bFilterExclusive = false;}
            else if (szFilterType.equalsIgnoreCase("exclusive")){bFilterEnabled = true; bFilterExclusive = true;}
            m_tracefilter.enableFilter(bFilterEnabled, bFilterExclusive);
            // Filters are stored trimmed; isFiltered compares them without regard to case.
            m_tracefilter.setContextFilter(props.getProperty("FilterContextContains","").trim());
            m_tracefilter.setMessageFilter(props.getProperty("FilterMessageContains","").trim());

            String    szPattern               = props.getProperty("TraceStreams");
            try
            {
                // isStreamLogged requires this expression to match the whole stream name.
                if (szPattern != null) m_streamPattern   = Pattern.compile(szPattern);
            }
            catch (PatternSyntaxException pse)
            {
                // This message goes through log, so it is written only if a writer for an enabled
                // output is already open and LogInfo is true.
                log("Error in TraceStreams: "+pse);
            }

            // Wraps System.out with auto-flush so each println reaches the console at once.
            if ((boolLogToConsole) && (m_pwConsole == null))
            {
                OutputStreamWriter sysout = new OutputStreamWriter(System.out);
                BufferedWriter bufsysout = new BufferedWriter(sysout);
                m_pwConsole = new PrintWriter(bufsysout, true);
            }
            if ((boolLogToFile) && (m_pwFile == null))
            {
                try
                {
                    // Opens trace.log in the working directory, either appending or truncating, as
                    // AppendLogFile says.
                    FileOutputStream fosTraceLog = new FileOutputStream("trace.log", boolAppendLog.booleanValue());
                    BufferedOutputStream bosTraceLog = new BufferedOutputStream(fosTraceLog);
                    m_pwFile = new PrintWriter(bosTraceLog, true);
                }
                catch (Exception ex)
                {
                    // On failure, file output stays flagged on, but log skips it because the
                    // writer is null.
                    m_pwFile = null;
                }
            }
            if (m_sdfDateFormatter == null)
                m_sdfDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            if (m_sdfTimeFormatter == null)
                m_sdfTimeFormatter = new SimpleDateFormat("HH:mm:ss:SSSSS", Locale.getDefault());

            // The banner uses the non-error path of log, so it appears only when LogInfo is true,
            // and it bypasses the filter.
            log("==============================================================================");
            Date currentDateTime = new Date();
            log("TRACE DEBUG LOGGING STARTED - "+m_sdfDateFormatter.format(currentDateTime));
            log("==============================================================================");
            log("Platform Information:");
            log("-----------------------------------------");
            log("   - OS           : "+System.getProperty("os.name"));
            log("   - Version      : "+System.getProperty("os.version"));
            log("   - Platform     : "+System.getProperty("os.arch"));
            log("   - JDK Version  : "+System.getProperty("java.version"));
            log("   - JDK Vendor   : "+System.getProperty("java.vendor"));
            log("");
            log("Debug Settings:");
            log("-----------------------------------------");
            log("   - LogToConsole : "+boolLogToConsole.toString());
            log("   - LogToFile    : "+boolLogToFile.toString());
            log("   - AppendLogFile: "+boolAppendLog.toString());
            log("   - LogInfo      : "+boolLogInfo.toString());
            log("   - LogError     : "+boolLogError.toString());
            log("   - LogStack     : "+boolLogStack.toString());
            log("   - Filter       : "+m_tracefilter.isEnabled());
            if (m_tracefilter.isEnabled())
            {
                String szFilterMode;
                if (m_tracefilter.isFilterExclusive()) szFilterMode = "Exclusive";
                else                                   szFilterMode = "Inclusive";
                log("        Mode      : "+szFilterMode);
                log("        Context   : "+m_tracefilter.getContextFilter());
                log("        Message   : "+m_tracefilter.getMessageFilter());
            }
            log("   - Streams      : "+(m_streamPattern == null ? "" : m_streamPattern.pattern()));
            log("==============================================================================");
            log("Trace Information :");
            log("==============================================================================");
        }
        catch (Exception ex) { return; }
    }

    /**
     * Builds the stream name and appends the timestamp suffix; for context "Rx" and key 7 the
     * result starts with "Rx-7." and is followed by the date and time fields.
     */
    public static String getFullStreamName(String szContext, Object key)
    {
        return getStreamName(szContext, key)+m_sdfStreamFormat.format(new Date());
    }

    private static String getStreamName(String szContext, Object key)
    {
        if (key == null)
            return szContext;
        if (key instanceof java.net.Socket) {
            Socket sock = (Socket)key;
            return szContext + "-" + sock.getLocalAddress().getHostAddress() + "_" + sock.getLocalPort() + "-" + sock.getInetAddress().getHostAddress() + "_" + sock.getPort();
        }
        return szContext +"-"+key;
    }

    /**
     * True only when info tracing is on, the context passes the filter with an empty message, a
     * pattern is set and it matches the entire name. With an inclusive filter that has a message
     * part, the empty message never contains it, so no stream is logged.
     */
    public static boolean isStreamLogged(String szContext, Object key)
    {
        return (isTraceEnabled() && !isFiltered(szContext, "") &&
                m_streamPattern != null && m_streamPattern.matcher(getStreamName(szContext, key)).matches());
    }

    /**
     * Writes the closing banner and closes the file; the console writer is dropped without being
     * closed, so System.out stays open.
     */
    public static void stopLogging()
    {
        try
        {
            log("==============================================================================");
            Date currentDateTime = new Date();
            // Before the first startLogging the date formatter is null, so this throws and the
            // catch skips the rest of the block.
            log("TRACE DEBUG LOGGING STOPPED - "+m_sdfDateFormatter.format(currentDateTime));
            log("==============================================================================");
            log("");
            if (m_pwFile != null)
            {
                m_pwFile.close();
                m_pwFile = null;
            }
            if (m_pwConsole != null)
                m_pwConsole = null;

                // These two calls run whether or not the if above was taken, since that if has no
                // braces.
                m_tracedestination.enableConsoleOutput(false);
                m_tracedestination.enableFileOutput(false, false);
        }
        catch (Exception ex) { }
        // Repeated outside the try so both outputs are switched off even when the block above
        // threw.
        m_tracedestination.enableConsoleOutput(false);
        m_tracedestination.enableFileOutput(false, false);
    }

    /**
     * Synchronized so lines from different threads don't interleave and the shared formatters are
     * never used by two threads at once. Formats one line and writes it, with an optional stack
     * trace, to each open destination; it does not apply the filter, which the callers do. Any
     * exception is swallowed.
     */
    private static synchronized void log(String szContext, String szMessage, boolean bError, Throwable thrower)
    {
        try
        {
            if (m_tracedestination.isEnabled() == false) return;
            // Error lines were checked against the error level by logError.
            if (!bError && m_tracelevel.isInfoEnabled() == false) return;
            // A null context or message drops the line silently.
            if (szContext == null || szMessage == null) return;

            Date currentDateTime = new Date();
            StringBuffer sbOutput = new StringBuffer();
            if (m_traceformat.isDateEnabled())
            {
                sbOutput.append(m_sdfDateFormatter.format(currentDateTime));
                sbOutput.append(" ");
            }
            if (m_traceformat.isTimeEnabled())
            {
                sbOutput.append(m_sdfTimeFormatter.format(currentDateTime));
                sbOutput.append(" ");
            }
            if (m_traceformat.isThreadEnabled())
            {
                sbOutput.append(Thread.currentThread().getName());
                sbOutput.append(" ");
            }
            if (m_traceformat.isContextEnabled())
            {
                int nContextWidth = m_traceformat.getContextWidth();
                // Widths of 5 or less turn sizing off. With width 10, "ESPDatascopeJPanel" becomes
                // "ESPDatas..", and shorter contexts are padded with spaces to 10.
                if (nContextWidth > 5)
                {
                    if (szContext.length() > nContextWidth) {
                        // Cutting to width-2 and adding ".." keeps the result exactly width
                        // characters long.
                        szContext = szContext.substring(0, nContextWidth-2);
                        szContext += "..";
                    }
                    if (szContext.length() < nContextWidth) {
                        // Adds one space at a time until the length equals the width.
                        for(;;) {
                            if (szContext.length() < nContextWidth)
                                szContext += " ";
                            else
                                break;
                        }
                        
                    }
                }
                sbOutput.append("(");
                sbOutput.append(szContext);
                sbOutput.append(") ");
            }
            String szStackTraceMessage = "";
            if (bError)
            {
                // Error text is upper-cased and framed by "# ### " and " ### ", so "disk full"
                // prints as "# ### DISK FULL ### ".
                sbOutput.append("# ### ");
                sbOutput.append(Trace.getPrintable(szMessage.toUpperCase()));
                sbOutput.append(" ### ");

                if (m_tracelevel.isStackTraceEnabled())
                {
                    StringWriter swStackMessage = new StringWriter();
                    PrintWriter pwStackMessage = new PrintWriter(swStackMessage);
                    // Without a thrower, a new Throwable records the current call path, which
                    // starts in this method and runs through logError to its caller.
                    if (thrower == null)
                        (new Throwable()).printStackTrace(pwStackMessage);
                    else
                        thrower.printStackTrace(pwStackMessage);
                    // The captured trace contains line breaks, so println writes it as several
                    // lines after the message line.
                    szStackTraceMessage ="# ### "+swStackMessage.toString()+" ### ";
                }
            }
            else
            {
                // Info lines start with "> " so they stand apart from the "# ###" error marker.
                sbOutput.append("> ");
                sbOutput.append(Trace.getPrintable(szMessage));
            }

            // Each destination needs both its writer and its flag; stopLogging clears both.
            if ((m_pwConsole != null) && (m_tracedestination.isConsoleOutputEnabled()))
            {
                m_pwConsole.println(sbOutput.toString());
                if (szStackTraceMessage.length() > 0) m_pwConsole.println(szStackTraceMessage);
            }

            if ((m_pwFile != null) && (m_tracedestination.isFileOutputEnabled()))
            {
                m_pwFile.println(sbOutput.toString());
                if (szStackTraceMessage.length() > 0) m_pwFile.println(szStackTraceMessage);
            }
        }
        catch (Exception ex) { return; }
    }

    /**
     * These checks mirror those in log and add the filter, which log does not apply; nothing is
     * logged when LogInfo is false.
     */
    public static void logInfo(String szContext, String szMessage)
    {
        if (m_tracedestination.isEnabled() == false) return;
        if (m_tracelevel.isInfoEnabled() == false) return;
        if (isFiltered(szContext, szMessage) == true) return;

        log(szContext, szMessage, false, null);
    }

    /**
     * Needs LogError but not LogInfo; log skips its info check for error lines, so errors appear
     * even with LogInfo off.
     */
    public static void logError(String szContext, String szMessage, Throwable thrower)
    {
        if (m_tracedestination.isEnabled() == false) return;
        if (m_tracelevel.isErrorEnabled() == false) return;
        if (isFiltered(szContext, szMessage) == true) return;

        log(szContext, szMessage, true, thrower);
    }

    /**
     * With no thrower, the stack trace (when LogStack is on) comes from this call site.
     */
    public static void logError(String szContext, String szMessage)
    {
        logError(szContext, szMessage, null);
    }

    /**
     * Used for the banners; passes an empty context and goes straight to log, so the filter is
     * skipped.
     */
    private static void log(String szMessage)
    {
        log("", szMessage, false, null);
    }

    /**
     * Returns true to drop a line. Filters are trimmed, upper-cased substrings. Exclusive mode
     * drops a line when every non-empty filter matches; inclusive mode keeps a line only when
     * every non-empty filter matches; with both filters empty nothing is dropped. Example:
     * inclusive with context filter "net" keeps context "NetReader" and drops "Ui".
     */
    private static boolean isFiltered(String szContext, String szMessage)
    {
        if (m_tracefilter.isEnabled() == false) return false;

        String szContextFilter = m_tracefilter.getContextFilter().trim().toUpperCase();
        String szMessageFilter = m_tracefilter.getMessageFilter().trim().toUpperCase();
        boolean bModeExclusive = m_tracefilter.isFilterExclusive();

        boolean bContextContains = false;
        if ((szContextFilter.length() > 0)  &&
            (szContext.trim().toUpperCase().indexOf(szContextFilter) != -1))    bContextContains = true;
        boolean bMessageContains = false;
        if ((szMessageFilter.length() > 0) &&
            (szMessage.trim().toUpperCase().indexOf(szMessageFilter) != -1))    bMessageContains = true;

        if (bModeExclusive)
        {
            // Exclusive
            if ((szContextFilter.length() > 0) && (szMessageFilter.length() > 0))
            {
                if ((szContext.trim().toUpperCase().indexOf(szContextFilter) != -1) &&
                    (szMessage.trim().toUpperCase().indexOf(szMessageFilter) != -1))
                    return true;            // Exclude message
                else                        return false;
            }
            else if (szContextFilter.length() > 0)
            {
                if (szContext.trim().toUpperCase().indexOf(szContextFilter) != -1)
                    return true;
                else
                    return false;
            }
            else if (szMessageFilter.length() > 0)
            {
                if (szMessage.trim().toUpperCase().indexOf(szMessageFilter) != -1)
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
        else
        {
            // Inclusive
            if ((szContextFilter.length() > 0) && (szMessageFilter.length() > 0))
            {
                if ((szContext.trim().toUpperCase().indexOf(szContextFilter) != -1) &&
                    (szMessage.trim().toUpperCase().indexOf(szMessageFilter) != -1))
                    return false;           // Include message
                else                        return true;
            }
            else if (szContextFilter.length() > 0)
            {
                if (szContext.trim().toUpperCase().indexOf(szContextFilter) != -1)
                    return false;
                else
                    return true;
            }
            else if (szMessageFilter.length() > 0)
            {
                if ((szMessage.trim().toUpperCase().indexOf(szMessageFilter) != -1))
                    return false;
                else
                    return true;
            }
            else
                return false;
        }
    }

    /**
     * Keeps characters whose low 8 bits fall in 32..126 and writes the others as "<0xHH>" from
     * those low bits: a newline becomes "<0x0A>", and U+20AC becomes "<0xAC>" because its high
     * byte is masked off.
     */
    private static String getPrintable(String szData)
    {
        StringBuffer szBuffer = new StringBuffer();
        for (int nIdx = 0; nIdx < szData.length(); nIdx++) {
            int nValue = szData.charAt(nIdx);
            nValue = nValue & 0x00ff;
            if ((nValue >= 32) && (nValue < 127))
                szBuffer.append(szData.charAt(nIdx));
            else {
                String szHex = Integer.toHexString(nValue);
                if (szHex.length() == 1)
                    szHex = "0" + szHex;
                szBuffer.append("<0x");
                szBuffer.append(szHex.toUpperCase());
                szBuffer.append(">");
            }
        }
        return szBuffer.toString();
    }

    /**
     * Prints a fresh stack trace and takes its last line, which is the outermost frame of the
     * current thread, not the immediate caller; any failure or unexpected format yields "".
     */
    private static String getCaller()
    {
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            Throwable stack_thrower = new Throwable();
            stack_thrower.printStackTrace(pw);
            String stack_trace_string = sw.toString();

            BufferedReader br = new BufferedReader(new StringReader(stack_trace_string));
            String line = null, szCaller = "";
            while ((line = br.readLine()) != null)
                szCaller = line;
            if (szCaller.length() == 0) return "";

            szCaller = szCaller.trim();
            if (szCaller.startsWith("at ") == false) return "";

            // substring(2) removes only "at", so the returned name keeps a leading space, for
            // example " pkg.Main.main".
            szCaller = szCaller.substring(2);
            int nLeftParenthesis = szCaller.indexOf("(");
            if (nLeftParenthesis == -1) return "";

            szCaller = szCaller.substring(0, nLeftParenthesis);
            return szCaller;

        }
        catch (Exception ex) { return ""; }
    }

    /**
     * Splits "pkg.Class.method"; "cyvarel.Trace.logInfo" gives package "cyvarel", class
     * "Trace" and method "logInfo".
     */
    private static String getPackage(String szContext)
    {
        // No dot, or a dot only at index 0, means there is no package; with one dot, as in
        // "Trace.logInfo", the second search finds nothing and the package is "".
        int nMethodIndex = szContext.lastIndexOf(".");
        if (nMethodIndex <= 0) return "";
        int nClassIndex = szContext.lastIndexOf(".", nMethodIndex-1);
        if (nClassIndex == -1) return "";
        return szContext.substring(0, nClassIndex);
    }

    private static String getClass(String szContext)
    {
        int nMethodIndex = szContext.lastIndexOf(".");
        // With one dot, "Trace.logInfo" returns the whole string because no class separator is
        // found.
        if (nMethodIndex <= 0) return szContext;
        int nClassIndex = szContext.lastIndexOf(".", nMethodIndex-1);
        if (nClassIndex == -1) return szContext;
        return szContext.substring(nClassIndex+1, nMethodIndex);
    }

    private static String getMethod(String szContext)
    {
        // "Trace.logInfo" gives "logInfo"; a string without a dot gives "".
        int nMethodIndex = szContext.lastIndexOf(".");
        if (nMethodIndex <= 0) return "";
        return szContext.substring(nMethodIndex+1);
    }

    /**
     * Requires an output and LogInfo; a setup with only LogError on returns false.
     */
    public static boolean isTraceEnabled()
    {
        return (m_tracedestination.isEnabled() && m_tracelevel.isInfoEnabled());
    }
}
// End Class Trace

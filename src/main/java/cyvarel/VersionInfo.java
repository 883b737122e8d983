/*
 * Reads key/value metadata from a "version.txt" entry inside a named jar into a table when
 * constructed, then answers per-key getters, which all delegate to getValue. Any exception while
 * opening or reading the jar is logged through Trace and ends reading, so keys not yet stored come
 * back as "None". main builds one instance and logs each value between startLogging and
 * stopLogging.
 */
package cyvarel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class VersionInfo 
{
	/**
	 * Holds trimmed String keys mapped to trimmed String values; a later line with the same key
	 * replaces the earlier value.
	 */
	private Hashtable m_htVersionInfo;
	
	public VersionInfo(String szJarFile)
	{
		m_htVersionInfo = new Hashtable();
			
		try (JarFile jf = new JarFile(szJarFile))
		{
			JarEntry je = jf.getJarEntry("version.txt");

			InputStream isJar = jf.getInputStream(je);
			BufferedReader brJar = new BufferedReader(new InputStreamReader(isJar));

			// Each "key: value" line becomes an entry; lines without a colon are skipped
			while (true)
			{
				String szLine = brJar.readLine();
				if (szLine == null)
				{
					break;
				}
				// Splits at the first colon only, so "a: b:c" stores key "a" with value "b:c".
				int nColon = szLine.indexOf(":");
				if (nColon == -1)
				{
					continue;
				}
				String szKey = szLine.substring(0, nColon).trim();
				String szValue = szLine.substring(nColon + 1).trim();
				m_htVersionInfo.put(szKey, szValue);
			}
		}
		catch(Exception ex)
		{
			Trace.logError("VersionInfo", ex.getMessage());
		}
	}
	
	private String getValue(String szKey)
	{
		Trace.logInfo("VersionInfo", "Message for getValue");
		String szValue = (String) m_htVersionInfo.get(szKey);
		if (szValue == null)
		{
			Trace.logError("VersionInfo", "No value was found for key " + szKey);
			// Missing keys yield this placeholder rather than null, so callers can concatenate the
			// result directly.
			szValue = "None";
		}
		
		return szValue;
	}
	public String getCompanyName()
	{
		Trace.logInfo("VersionInfo", "Message for getCompanyName");
		return getValue("Company Name");
	}
	public String getArchiveName()
	{
		Trace.logInfo("VersionInfo", "Message for getArchiveName");
		return getValue("Archive Name");
	}
	public String getPackage()
	{
		Trace.logInfo("VersionInfo", "Message for getPackage");
		return getValue("Package");
	}
	public String getFilename()
	{
		Trace.logInfo("VersionInfo", "Message for getFilename");
		return getValue("Filename");
	}
	public String getVersion()
	{
		Trace.logInfo("VersionInfo", "Message for getVersion");
		return getValue("Version");
	}
	public String getDateBuilt()
	{
		Trace.logInfo("VersionInfo", "Message for Built 1");
		return getValue("Date Built");
	}
	
	public static void main(String[] args)
	{
		VersionInfo vi = new VersionInfo("avutil.jar");
		Trace.startLogging(null);
		Trace.logInfo("VersionInfo", "Company  = " + vi.getCompanyName());
		Trace.logInfo("VersionInfo", "Archive  = " + vi.getArchiveName());
		Trace.logInfo("VersionInfo", "Package  = " + vi.getPackage());
		Trace.logInfo("VersionInfo", "Filename = " + vi.getFilename());
		Trace.logInfo("VersionInfo", "Version  = " + vi.getVersion());
		// Reads a key with no dedicated getter through the private getValue, reachable here
		// because main belongs to the same class.
		Trace.logInfo("VersionInfo", "Version  = " + vi.getValue("Version2"));
		Trace.logInfo("VersionInfo", "Date     = " + vi.getDateBuilt());
		Trace.stopLogging();
	}
}

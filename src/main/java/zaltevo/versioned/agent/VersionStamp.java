package zaltevo.versioned.agent;

/**
 * Holds fixed strings; the getters never read anything at runtime, so they change only when these
 * values are edited.
 */
public class VersionStamp {
	// Version Stamp
    private static String m_BuildTime = "Tue Dec 16 16:06:59 CST 2014";
	private static String m_Version = "10.00.G0.09";
	
    public static String getVersion() {
    	// return the version stamp
        return m_Version;
    }
	
    public static String getBuildTime() {
    	// return the build date and time stamp
        return m_BuildTime;
    }
}

package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import static zaltevo.trace.TraceConstants.AGENT;
import static zaltevo.trace.TraceConstants.AGENT_DETAIL;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class AgentResource
{
	/**
	 * Loaded lazily by getString on first use and then reused; stays null if the bundle could not
	 * be loaded, in which case every later getString call tries to load it again.
	 */
	private static ResourceBundle m_ResourceBundle = null;
	// Instance used to look up resource files on the class path
	private static AgentResource m_AgentClass = null;



	 // Constructor for this class
	 protected AgentResource(){
	 }


	 public static String getString(String key) {

	     String Value;

    	 // Not synchronized, so two threads arriving first at the same time may both load the
    	 // bundle; the later assignment wins.
    	 if(m_ResourceBundle == null) {
    		 	m_ResourceBundle = getResourceBundle("OEMDevicesStrings");
    	    }

    	 // A bundle that could not be loaded yields empty strings, as a missing key does.
    	 if(m_ResourceBundle == null) {
    		 return "";
    	 }

    	 try{
    		 Value = m_ResourceBundle.getString(key);
         }
         catch (MissingResourceException e) {
        	 // A missing key yields an empty string rather than an exception, so callers always
        	 // get a non-null value.
        	 Value = "";
        	 Trace.println(AGENT, "AgentResource getString - Caught a missing resource exception for " +
        			 key);
         }

         return (Value);

       }

    	  /**
    	   * Attempts to locate an appropriate resource file based on the current locale.
    	   * If that fails, then it falls back to the default.
    	   *
    	   */
    	  public static ResourceBundle getResourceBundle(String baseName) {

    	    Locale currentLocale = Locale.getDefault();
    	    ResourceBundle resBundle = null;
    	    String language = currentLocale.getLanguage();
    	    String country = currentLocale.getCountry();
    	    String variant = currentLocale.getVariant();
    	    String fileName = baseName;
    	    int lastIndex;

    	    // Only used as a class anchor so getResource resolves names relative to this package.
    	    m_AgentClass = new AgentResource();

    	    // Form and test filename until one is found or there are no more underscores
    	    if (language.length() > 0) {
    	      // For a default locale of en_US the first name tried is OEMDevicesStrings_en_US,
    	      // then OEMDevicesStrings_en, then OEMDevicesStrings.
    	      fileName += "_" + language;
    	      if (country.length() > 0) {
    	        fileName += "_" + country;
    	        if (variant.length() > 0) {
    	          fileName += "_" + variant;
    	        }
    	      }
    	    }
    	    String classFileName;
    	    while(true) {

    	      // Probes for a compiled ListResourceBundle class, not a .properties file, so
    	      // properties-only bundles are never found by this loop.
    	      classFileName = fileName + ".class";
    	      Trace.println(AGENT_DETAIL, "getResourceBundle: Trying to find resource file " + classFileName);

    	      // If the file is found, load the resource bundle and break from the loop.
    	      if (m_AgentClass.getClass().getResource(classFileName) != null) {
    	        Trace.println(AGENT_DETAIL, "getResourceBundle: Found resource file " + classFileName + ". Getting resource bundle.");
    	        fileName = classFileName;
    	        break;
    	      }

    	      Trace.println(AGENT_DETAIL, "getResourceBundle: Resource file " + classFileName + " was not found");
    	      // Get the position of the last underscore. If -1 was returned,
    	      // then there are no more underscores.
    	      int index = classFileName.lastIndexOf("_");

    	      // If the bundle name is the same as the original base or there
    	      // are no underscores then load the default base name
    	      if (classFileName.compareTo(baseName) == 0 || index == -1) {
    	        Trace.println(AGENT_DETAIL, "getResourceBundle: Unable to find any locale specific resource files. Loading the default."); 
    	        fileName = classFileName;
    	        
    	        break;
    	      }

    	      // Remove the portion after the underscore; .class is appended again on the next pass
    	      fileName = classFileName.substring(0, index);     

    	    }


    	    // Strips the ".class" suffix so the name can be used as a bundle base name.
    	    lastIndex = fileName.lastIndexOf(".class");
    	    if(lastIndex != -1) {
    	      fileName = fileName.substring(0, lastIndex);
    	    }

    	    // The bundle is looked up under this package's name; the locale part is already in the
    	    // name.
    	    fileName = "zaltevo.versioned.agent." + fileName;
    	   

    	    Trace.println(AGENT_DETAIL, "getResourceBundle: Loading resource bundle " + fileName);
    	    try {
    	      // An empty Locale keeps getBundle from adding the default locale's suffixes again on
    	      // top of the name chosen above.
    	      resBundle = ResourceBundle.getBundle(fileName,new java.util.Locale("","",""));
     	    }
    	    catch (MissingResourceException e) {
    	      // Callers receive null here, and getString then yields empty strings.
    	      resBundle = null;
    	      Trace.println(AGENT, "getResourceBundle: Unable to load resource file " + fileName);
    	    }
    	    return resBundle;
    	}

}

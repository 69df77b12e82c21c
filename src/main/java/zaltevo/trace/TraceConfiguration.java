package zaltevo.trace;

import java.io.Serializable;

/** Class to contain values to show the current configuration of the trace output */
// Member - constructor which sets up the data
// Member - function to return the global trace setting
// Member - function to return the trace settings for each component
// Member - function to return the trace filename (empty string is default for output stream)
// Member - function to enable or disable the global tracing
// Member - function to set/clear the component tracing
// Member - funciton to set the trace filename
// Member - data - global trace setting
// Member - data - component trace settings - array of boolean
// Member - data - trace file - empty string for output stream
public class TraceConfiguration implements Serializable
{
  // Global tracing state variable
  private boolean m_GlobalTracing = true;

  // Cache tracing setting
  private boolean m_CacheTracing = false;

  // Component tracing state variable
  private boolean[] m_ComponentTracing = null;

  // Trace file to log messages to
  private String m_TraceFile = null;

  // Constructor used to create this object - class is used to initialize or change
  // the trace configuration
  // Parameters:
  // globalSetting - The global setting for tracing
  // componentSettings - The array of component settings
  //
  // filenameString - The string containing the filename, empty if using System.out
  //
  // Returns: Nothing
  protected TraceConfiguration(boolean globalSetting, boolean[]componentSettings, String filenameString)
  {
    super();

    m_GlobalTracing = globalSetting;
    // Copies the caller's array so this configuration can change it without altering the live
    // Trace flags.
    m_ComponentTracing = new boolean[componentSettings.length];
    for (int i=0; i<componentSettings.length; i++)
    {
      m_ComponentTracing[i] = componentSettings[i];
    }
    // An empty string selects System.out. A null name stays null and fails later in Trace, which
    // calls equals on it or opens it as a file name.
    m_TraceFile = filenameString;
  }

  // Used to return the global tracing setting
  // Parameters:
  // Returns: The global trace setting (true or false)
  public boolean getGlobalTracing()
  {
    return m_GlobalTracing;
  }

  // Used to set the global tracing setting
  // Parameters:
  // value - The new global trace setting
  // Returns: Nothing
  public void setGlobalTracing(boolean value)
  {
    m_GlobalTracing = value;
  }

  // Used to return the component tracing array settings (boolean array of whether
  // a specific component is in tracing mode or not)
  // Parameters:
  // Returns: Array of the component tracing for this configuration object
  public boolean[] getComponentTracing()
  {
    // Returns the internal array, so writes by the caller change this configuration directly.
    return m_ComponentTracing;
  }

  // Used to set a component tracing setting
  // Parameters:
  // Componentid - The component tracing that is being set
  //
  // Boolean - The boolean value to set for the component
  //
  // Returns: Nothing
  public void setComponentTracing(int componentID, boolean value) throws IllegalArgumentException
  {
    // The check guards this object's own array; Trace copies only as many entries as
    // TRACE_COMPONENTS holds.
    if ((componentID >= m_ComponentTracing.length) || (componentID < 0))
      throw new IllegalArgumentException();

    m_ComponentTracing[componentID] = value;
  }

  // Used to return the filename for the trace output file
  // Parameters:
  // Returns: The filename of the trace output
  public String getTraceFile()
  {
    return m_TraceFile;
  }

  // Used to set the trace filename
  // Parameters:
  // filenameString - The new string to use for the tracefile
  //
  // Returns: Nothing
  public void setTraceFile(String filenameString)
  {
    m_TraceFile = filenameString;
  }

  // Used to return the cache tracing setting
  // Parameters:
  // Returns: The cache tracing setting
  public boolean isCacheTracing()
  {
    // Not read by setTraceConfiguration, and every copy made by Trace starts false.
    return m_CacheTracing;
  }

  // Used to set the cache tracing setting
  // Parameters:
  // boolValue - the new boolean value to set for this configuration
  //
  // Returns: Nothing
  public void setCacheTracing(boolean boolValue)
  {
    m_CacheTracing = boolValue;
  }
}

package zaltevo.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide trace sink: each message is written only when global tracing and the flag for its
 * component are both on, and output goes to System.out or to a file opened in append mode.
 */
public class Trace implements TraceConstants {
  private static final char[] m_UpperDigitTable =
    { '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  private static final char[] m_LowerDigitTable =
    { '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  private static final int BYTES_PER_LINE = 16;
  private static final char BYTE_SEPARATOR = '.';
  private static final long MAX_WAIT_MS = 5000;

  /**
   * Created lazily by getTrace, which is synchronized, so every thread gets the same instance.
   */
  private static Trace m_Trace = null;

  // Flag to see of we should do any tracing at all
  private boolean m_GlobalTracing = false;

  // Array to control tracing for each component
  private boolean[] m_ComponentTracing =
    new boolean[TraceConstants.TRACE_COMPONENTS.length];

  // String containing the trace file name - string is empty if no file name
  private String m_TraceFile = "";

  // Trace output should be printed out to the standard output or trace file
  private PrintWriter m_Output = null;

  // If the trace output is to a file, the following contains the FileOutputStream, null is no file
  private FileOutputStream m_OutFile = null;

  // Flag used to know whether the next output begins a new line and needs a header
  private boolean m_BeginNewLine = true;

  // The simple date format to be used
  private SimpleDateFormat m_SimpleDateFormat = null;

  // The transaction thread to ensure trace output is kept together
  private Thread m_TransactionThread;

  private Trace() {
    super();

    // Turn off tracing for each component
    m_GlobalTracing = false;
    for (int component = 0; component < m_ComponentTracing.length;
         component++) {
      m_ComponentTracing[component] = false;
    }

    // Clear out the trace file
    m_TraceFile = "";

    // No transactions are in process
    m_TransactionThread = null;

    // Create the simple date format with the locale's default date-time pattern
    m_SimpleDateFormat = (SimpleDateFormat)
      SimpleDateFormat.getDateTimeInstance();
  }

  /**
   * Returns the trace object
   *
   * @return The single trace object for the Java application or applet
   */
  public static synchronized Trace getTrace() {
    // Every static entry point goes through here, so the first trace call of any kind creates the
    // singleton.
    if (m_Trace == null) {
      m_Trace = new Trace();
    }

    return m_Trace;
  }

  /**
   * Called by the garbage collector on objects which are no longer
   * refrenced by anyone - causes the trace file to be closed as the
   * application is on it's way out
   */
  public void finalize() {
    try {
      // Flushes and closes any open trace file; an IOException is dropped because there is no
      // caller to report it to.
      closeOutput();
    } catch (IOException e) {}
  }

  /**
   * Static method which returns whether we are tracing activities for the
   * component passed in
   *
   * @param componentID The component which is wanting to know whether we are
   * tracing or not
   *
   * @return Whether tracing is happening for this component
   */
  public static boolean isTracing(int componentID) {
    // Throws ArrayIndexOutOfBoundsException for an ID outside TRACE_COMPONENTS, because
    // isTracingOn indexes the flag array directly.
    return getTrace().isTracingOn(componentID);
  }

  /**
   * Prints out text to standard output or to the trace file
   * No new-line is issued, just the text string
   *
   * @param componentID The component to display for tracing
   * @param textString The string to print out
   */
  public static void print(int componentID, String textString) {
    Trace trace;
    String outputString = null;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      // The header is empty when the previous output ended mid-line, so a print followed by
      // println reads as a single header line.
      outputString = trace.formatHeader(componentID);
      outputString += textString;
      // Clears m_BeginNewLine, so the next message on any thread carries no header and continues
      // this line.
      trace.printToOutput(outputString);
    }
  }

  /**
   * Prints out a full line of text, including the trace header
   *
   * @param componentID The component which is currently tracing
   * @param textString The text string to print out
   */
  public static void println(int componentID, String textString) {
    Trace trace;
    String outputString = null;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      outputString = trace.formatHeader(componentID);
      outputString += textString;
      trace.printlnToOutput(outputString);
    }
  }

  /**
   * Prints a line-feed to standard output or trace output
   */
  public static void println(int componentID) {
    Trace trace;
    String outputString = null;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      // Writes only the header, or an empty line when a print call left the line open.
      outputString = trace.formatHeader(componentID);
      trace.printlnToOutput(outputString);
    }
  }


  /**
   * Prints out an entire buffer to the standard output
   *
   * @param componentID The component to use to display the tracing
   * @param headerText The text to print out as a header before printing
   * out the buffer
   *
   * @param buffer The buffer of data to output
   */
  public static void printBuffer(int componentID, String headerText,
                                 byte[] buffer) {
    // Passes buffer.length as the end index, which fits because printBufferToOutput treats length
    // as an exclusive end, not a count.
    printBuffer(componentID, headerText, buffer, 0, buffer.length);
  }

  /**
   * Prints out an entire buffer to the standard output
   *
   * @param componentID The component to use to display the tracing
   * @param headerText The text to print out as a header before printing
   * out the buffer
   *
   * @param buffer The buffer of data to output
   * @param startIndex The starting index of the buffer to print
   * @param length The end index (exclusive) of the data to print
   */
  public static void printBuffer(int componentID, String headerText,
                                 byte[] buffer, int startIndex, int length) {
    Trace trace;
    String outputString = null;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      outputString = trace.formatHeader(componentID);
      outputString += headerText;
      trace.printlnToOutput(outputString);
      // The header line is written first, then one line per 16 bytes; another thread can
      // interleave between them unless startGroup is held.
      trace.printBufferToOutput(buffer, startIndex, length);
    }
  }

  /**
   * Converts a byte array to a string in the following format:
   * (length)XX.XX.XX... with each byte as two hex digits
   *
   * @param byteArray The byte array to process
   *
   * @return The formatted string with the array contents
   */
  public static String bytesToString(byte[] byteArray) {
    int byteIndex;
    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append('(');
    stringBuffer.append(byteArray.length);
    stringBuffer.append(')');
    // Stops one before the last byte so no separator trails it; for {1,2,3} the output is
    // "(3)01.02.03".
    for (byteIndex = 0; byteIndex < byteArray.length - 1; byteIndex++) {
      // Negative bytes widen to an int with the sign bits set, and toHex keeps only the last two
      // digits, so -1 prints as "ff".
      stringBuffer.append(toHex(byteArray[byteIndex], 2));
      stringBuffer.append(BYTE_SEPARATOR);
    }
    // An empty array gives only "(0)". Without this check, byteIndex would be 0 and the byte read
    // would throw.
    if (byteArray.length > 0) {
      stringBuffer.append(toHex(byteArray[byteIndex], 2));
    }
    return stringBuffer.toString();
  }

  /**
   * Prints out the stack trace for a stack level in the processing
   *
   * @param componentID The component to display for tracing
   * @param e The throwable object to use to print out the stack trace
   */
  public static void printStackTrace(int componentID, Throwable e) {
    Trace trace;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      // The header goes on its own line before the trace; if print left a line open, the header is
      // empty and this only ends that line.
      trace.printlnToOutput(trace.formatHeader(componentID));
      trace.printStackTraceToOutput(e);
    }
  }

  /**
   * Starts a group of tracing messages to the trace output uninterupted
   *
   * @param componentID The component which is going to start tracing
   */
  public static void startGroup(int componentID) {
    Trace trace;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      // Taken only when the component is being traced, so endGroup must be called with a component
      // whose tracing state has not changed in between, or the lock leaks until the 5 second
      // timeout.
      trace.setLock();
    }
  }  

  /**
   * Ends a group of tracing messages to the trace output uninterupted
   *
   * @param componentID The component which is going to start tracing
   */
  public static void endGroup(int componentID) {
    Trace trace;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      trace.clearLock();
    }
  }  

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1) {
    Object[] objectList = new Object[1];

    objectList[0] = object1;
    // Each printf overload only packs its arguments into an array; a format that asks for more
    // values than were passed stops at that point, because FormatString catches the out-of-bounds
    // index.
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2) {
    Object[] objectList = new Object[2];

    objectList[0] = object1;
    objectList[1] = object2;
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   * @param object3 The third object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2, Object object3) {
    Object[] objectList = new Object[3];

    objectList[0] = object1;
    objectList[1] = object2;
    objectList[2] = object3;
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   * @param object3 The third object to print out
   * @param object4 The fourth object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2, Object object3,
                            Object object4) {
    Object[] objectList = new Object[4];

    objectList[0] = object1;
    objectList[1] = object2;
    objectList[2] = object3;
    objectList[3] = object4;
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   * @param object3 The third object to print out
   * @param object4 The fourth object to print out
   * @param object5 The fifth object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2, Object object3,
                            Object object4, Object object5) {
    Object[] objectList = new Object[5];

    objectList[0] = object1;
    objectList[1] = object2;
    objectList[2] = object3;
    objectList[3] = object4;
    objectList[4] = object5;
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   * @param object3 The third object to print out
   * @param object4 The fourth object to print out
   * @param object5 The fifth object to print out
   * @param object6 The sixth object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2, Object object3,
                            Object object4, Object object5, Object object6) {
    Object[] objectList = new Object[6];

    objectList[0] = object1;
    objectList[1] = object2;
    objectList[2] = object3;
    objectList[3] = object4;
    objectList[4] = object5;
    objectList[5] = object6;
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   * @param object3 The third object to print out
   * @param object4 The fourth object to print out
   * @param object5 The fifth object to print out
   * @param object6 The sixth object to print out
   * @param object7 The seventh object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2, Object object3,
                            Object object4, Object object5, Object object6,
                            Object object7) {
    Object[] objectList = new Object[7];

    objectList[0] = object1;
    objectList[1] = object2;
    objectList[2] = object3;
    objectList[3] = object4;
    objectList[4] = object5;
    objectList[5] = object6;
    objectList[6] = object7;
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   * @param object3 The third object to print out
   * @param object4 The fourth object to print out
   * @param object5 The fifth object to print out
   * @param object6 The sixth object to print out
   * @param object7 The seventh object to print out
   * @param object8 The eighth object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2, Object object3,
                            Object object4, Object object5, Object object6,
                            Object object7, Object object8) {
    Object[] objectList = new Object[8];

    objectList[0] = object1;
    objectList[1] = object2;
    objectList[2] = object3;
    objectList[3] = object4;
    objectList[4] = object5;
    objectList[5] = object6;
    objectList[6] = object7;
    objectList[7] = object8;
    vprintf(componentID, formatString, objectList);
  }

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param object1 The first object to print out
   * @param object2 The second object to print out
   * @param object3 The third object to print out
   * @param object4 The fourth object to print out
   * @param object5 The fifth object to print out
   * @param object6 The sixth object to print out
   * @param object7 The seventh object to print out
   * @param object8 The eighth object to print out
   * @param object9 The ninth object to print out
   */
  public static void printf(int componentID, String formatString,
                            Object object1, Object object2, Object object3,
                            Object object4, Object object5, Object object6,
                            Object object7, Object object8, Object object9) {
    Object[] objectList = new Object[9];

    objectList[0] = object1;
    objectList[1] = object2;
    objectList[2] = object3;
    objectList[3] = object4;
    objectList[4] = object5;
    objectList[5] = object6;
    objectList[6] = object7;
    objectList[7] = object8;
    objectList[8] = object9;
    vprintf(componentID, formatString, objectList);
  }
    

  /**
   * Prints a formatted string to the trace output:
   *
   * % - escape character, next character tells formatting to use
   * An optional '0' or '.' after the % pads with zeros instead of spaces,
   * followed by an optional minimum width
   * r or R - print out an entire byte array as hex bytes separated by '.'
   *          (lower- or upper-case)
   * x - print out a long base-16 using lower-case characters
   * X - print out a long base-16 using upper-case characters
   * d - print out a long base-10
   * s, c, o, b - print out the string value of the object, left justified
   *
   * @param componentID The component to display tracing for 
   * @param formatString The string to use to print out as a format string
   * @param objectList The object list to use to provide values for output
   */
  public static void vprintf(int componentID, String formatString,
                             Object[] objectList) {
    Trace trace;
    String outputString = null;

    // Get the singleton trace
    trace = getTrace();

    // If we are tracing for this component, print the message
    if (trace.isTracingOn(componentID)) {
      outputString = trace.formatHeader(componentID);
      // FormatString runs before any lock is taken, so a bad format or argument gives a shortened
      // line and never throws here.
      outputString += FormatString(formatString, objectList).toString();
      trace.printlnToOutput(outputString);
    }
  }

  /**
   * Returns the trace configuration details
   *
   * @return The current trace configuration settings
   */
  public TraceConfiguration getCurrentSettings() {
    // The configuration copies the flag array, so changes made to it do not touch this Trace until
    // setTraceConfiguration is called.
    return new TraceConfiguration(m_GlobalTracing, m_ComponentTracing,
                                  m_TraceFile);
  }

  /**
   * Sets the trace configuration details
   *
   * @param newConfiguration The new configuration to set for this trace
   */
  public synchronized void setTraceConfiguration(TraceConfiguration
                                                 newConfiguration)
    throws IOException {
    boolean[] otherComponents;

    // Wait for current transactions to finish before changing
    // the configuration
    waitLock();

    // If we have global tracing to do, set up the tracing file
    if (newConfiguration.getGlobalTracing()) {
      // Turning tracing on always opens the output. With an empty file name that output is
      // System.out.
      if (!m_GlobalTracing) {
        m_TraceFile = newConfiguration.getTraceFile();
        openFile();
      } else {
        // Reopens only when the name changes; re-enabling with the same file keeps the current
        // writer.
        if (!newConfiguration.getTraceFile().equals(m_TraceFile)) {

          // Close old file; tracing stays off until the new one is open
          m_GlobalTracing = false;
          closeOutput();

          // Open new file
          m_TraceFile = newConfiguration.getTraceFile();
          // If the open fails, the IOException leaves m_TraceFile set to the new name, output null
          // and global tracing off, and the component flags are not copied.
          openFile();
        }
      }

      // Tracing is now on
      m_GlobalTracing = true;
    } else {
      // Closing while tracing is on would make later printing hit a null m_Output, so the flag is
      // cleared before closing.
      if (m_GlobalTracing) {
        m_GlobalTracing = false;
        closeOutput();
      }
    }

    // Set up the component tracing
    otherComponents = newConfiguration.getComponentTracing();
    for (int i = 0; i < m_ComponentTracing.length; i++) {
      // The incoming array must be at least as long as TRACE_COMPONENTS, or this throws part way
      // through the copy.
      m_ComponentTracing[i] = otherComponents[i];
    }
  }

  /**
   * Starts tracing on a series of components or all components for output
   * to a certain file
   *
   * @param componentList The list of components to enable - an empty list
   * means all
   *
   * @param traceFile The file to use for trace output, null keeps the current one
   */
  public void enableComponents(int[] componentList, String traceFile)
    throws IOException {
    TraceConfiguration newConfiguration;

    // Prepare the new configuration
    newConfiguration = new TraceConfiguration(m_GlobalTracing,
                                              m_ComponentTracing, m_TraceFile);
    newConfiguration.setGlobalTracing(true);
    if (traceFile != null) {
      newConfiguration.setTraceFile(traceFile);
    }

    // An empty list switches on every component; other components keep their current flags,
    // because this only ever sets flags to true.
    if (componentList.length == 0) {
      for (int index = 0; index < m_ComponentTracing.length; index++) {
        newConfiguration.setComponentTracing(index, true);
      }
    } else {
      for (int index = 0; index < componentList.length; index++) {
        // An ID outside the range throws IllegalArgumentException from setComponentTracing before
        // any change is applied.
        newConfiguration.setComponentTracing(componentList[index], true);
      }
    }

    // Set the trace configuration
    setTraceConfiguration(newConfiguration);
  }

  /**
   * Stops tracing on all components and closes the tracing file
   */
  public void disableAll() {
    TraceConfiguration newConfiguration;

    // Prepare the new configuration
    newConfiguration = new TraceConfiguration(m_GlobalTracing,
                                              m_ComponentTracing, m_TraceFile);
    newConfiguration.setGlobalTracing(false);

    for (int index = 0; index < m_ComponentTracing.length; index++) {
      newConfiguration.setComponentTracing(index, false);
    }

    // Set the trace configuration
    try {
      // Failing to close the file is ignored; the flags are still not updated when an IOException
      // is thrown.
      setTraceConfiguration(newConfiguration);
    } catch (IOException e) {}
  }

  // Returns whether tracing is currently turned on
  // Parameters:
  // componentID - The component to check
  // Returns: Whether global tracing and tracing for the component are on
  private boolean isTracingOn(int componentID) {
    // Component flags are kept even when tracing is globally off, so turning global tracing back
    // on brings back the previous selection.
    return m_GlobalTracing && m_ComponentTracing[componentID];
  }

  // Used to open the file for tracing - sets up the output print stream
  // if required
  // Parameters:
  // Returns: Nothing
  private synchronized void openFile() throws IOException {

    // Close old file and set to null
    if (m_Output != null) {
      // The old PrintWriter is dropped without being closed, which would also close System.out
      // when that is the current sink.
      m_Output.flush();
      m_Output = null;
    }
    if (m_OutFile != null) {
      m_OutFile.close();
      m_OutFile = null;
    }

    // Open the new file
    if ("".equals(m_TraceFile)) {
      // Autoflush is on, so every println reaches the sink right away, at the cost of a flush per
      // line.
      m_Output = new PrintWriter(System.out, true);
    } else {
      // Opened in append mode, so traces from earlier runs are kept.
      m_OutFile = new FileOutputStream(m_TraceFile, true);
      m_Output = new PrintWriter(m_OutFile, true);
    }
  }

  // Used to close the trace output - flushes the output and closes the trace
  // file if one is open
  // Parameters:
  // Returns: Nothing
  private synchronized void closeOutput() throws IOException {

    // Close old file and set to null
    if (m_Output != null) {
      m_Output.flush();
      m_Output = null;
    }
    if (m_OutFile != null) {
      m_OutFile.close();
      m_OutFile = null;
    }
  }

  // Outputs a string to the output file followed by a newline
  // Parameters:
  //
  // outputString The string to print
  //
  // Returns: Nothing
  private synchronized void printlnToOutput(String outputString) {

    // Output next block of messages
    waitLock();
    // m_Output is null while tracing is off; a concurrent disable can close it after a caller's
    // isTracingOn check, and the message is then dropped.
    if (m_Output == null) {
      return;
    }
    m_Output.println(outputString);
    m_BeginNewLine = true;
  }

  // Prints a new-line to the trace output
  // Parameters:
  // Returns: Nothing
  private synchronized void printlnToOutput() {

    // Output next block of messages
    waitLock();
    if (m_Output == null) {
      return;
    }
    m_Output.println();
    m_BeginNewLine = true;
  }

  // Outputs a string to the output file without a newline
  // Parameters:
  //
  // outputString The string to print
  //
  // Returns: Nothing
  private synchronized void printToOutput(String outputString) {

    // Output the text without a new-line and set the flag to false
    waitLock();
    if (m_Output == null) {
      return;
    }
    m_Output.print(outputString);
    m_BeginNewLine = false;
  }

  // Used to print out the stack trace of the program state to the
  // printstream currently being used
  // Parameters:
  // Throwable - Object containing the state of the thread
  // Returns: Nothing
  private synchronized void printStackTraceToOutput(Throwable e) {

    // Dump out the stack trace
    waitLock();
    if (m_Output == null) {
      return;
    }
    // Flushed by hand because autoflush on a PrintWriter is triggered only by println and format
    // calls.
    e.printStackTrace(m_Output);
    m_Output.flush();
    m_BeginNewLine = true;
  }

  // Used to print out a buffer on the screen with an optional startindex
  // Parameters:
  // Buffer - The buffer of bytes to use for output
  // startIndex - The starting index of the buffer if x[startIndex] == the first
  //              value to print, set to 0 to print the entire buffer
  //
  // length - The length of the buffer segment to print out,
  //          set to the number of bytes to print out starting with index 0
  // Returns: Nothing
  private synchronized void printBufferToOutput(byte[] buffer, int startIndex,
                                                int length) {
    int i;
    // Used as an exclusive end index, not a count: printing 4 bytes from offset 10 needs length
    // 14.
    int currentEndIndex = length;
    StringBuffer asciiBuffer = new StringBuffer();
    StringBuffer hexBuffer = new StringBuffer();
    String index = null;
    int currentByteIndex = startIndex;

    while (currentByteIndex < currentEndIndex) {

      // Print out as many bytes as we can per line printout
      hexBuffer.setLength(0);
      asciiBuffer.setLength(0);
      // The offset column shows only the low 4 hex digits, so offsets from 0x10000 up wrap around
      // to 0000.
      index = toHex(currentByteIndex, 4);
      for (i = 0; (i < BYTES_PER_LINE) &&
                  (currentByteIndex < currentEndIndex); i++) {
        hexBuffer.append(toHex(buffer[currentByteIndex], 2));
        // A dash after the eighth byte splits the 16 bytes on each line into two halves of 8.
        if (i == 7) {
          hexBuffer.append('-');
        } else {
          hexBuffer.append(' ');
        }

        // Bytes are signed, so values from 0x80 up are negative and fall outside ' '..'~' along
        // with control characters.
        if ((buffer[currentByteIndex] >= ' ') &&
            (buffer[currentByteIndex] <= '~')) {
          asciiBuffer.append((char) (buffer[currentByteIndex]));
        } else {
          asciiBuffer.append('.');
        }
        currentByteIndex++;
      }

      // Pad the buffer output out to the max bytes so the hex and ascii
      // bytes line up
      for (i = hexBuffer.length(); i < (3 * BYTES_PER_LINE); i++) {
        hexBuffer.append(' ');
      }

      // Output the buffer to the output sink
      printlnToOutput(index + ": " + hexBuffer + " " + asciiBuffer);
    }
    // Only needed for an empty range, where the loop never runs.
    m_BeginNewLine = true;
  }

  // Used to convert an integer to a hex character array
  // Parameters:
  // Integer - The integer to convert to a character array
  // decimalPlaces - The decimal places to output (if too small, fill with
  //                 leading 0s)
  //
  // Returns: Character array containing the hex value for the integer
  private static String toHex(int intValue, int decimalPlaces) {
    String hexString;
    StringBuffer hexBuffer = new StringBuffer();
    int index;

    // The result is the two's-complement form, so a negative value gives 8 digits and only the low
    // ones are kept below.
    hexString = Integer.toHexString(intValue);
    while ((hexBuffer.length() + hexString.length()) < decimalPlaces) {
      hexBuffer.append('0');
    }

    // Pack out the hex characters - get the last decimalPlaces ones
    if (hexString.length() > decimalPlaces) {
      // For example 0xFFFFFFFE with 2 places starts at index 6 and gives "fe".
      index = hexString.length() - decimalPlaces;
    } else {
      index = 0;
    }
    while (hexBuffer.length() < decimalPlaces) {
      hexBuffer.append(hexString.charAt(index++));
    }

    return hexBuffer.toString();
  }

  // Formats the trace header to be printed with the trace messages
  // Parameters:
  // componentID - The component currently being viewed for tracing
  // Returns: Formatted string for the trace header
  private synchronized String formatHeader(int componentID) {

    // If we should print the trace header, do it here
    String headerString = "";
    String timestamp;

    if (m_BeginNewLine) {

      // SimpleDateFormat is not thread-safe - put out an unknown timestamp
      // if formatting the date fails
      try {
        // Runs under this object's lock, so concurrent callers do not share the formatter at once.
        timestamp = m_SimpleDateFormat.format(new Date());
      } catch (ArrayIndexOutOfBoundsException e) {
        timestamp = "UNKNOWN TIMESTAMP: ";
      }

      // Layout is "<time>(<thread name>) <component tag>: ".
      headerString = timestamp + "(" + Thread.currentThread().getName() + ") " + TRACE_COMPONENTS[componentID].getComponentTag() + ": ";
    }

    return headerString;
  }

  // Formats a string unsynchronized so the string doesn't blow up if we have
  // leftover % at the end of the formatstring
  // Parameters:
  //
  // formatString The string to use as the base for the formatted string
  //
  // dataArray The array of object which hold the data to output
  //
  // Returns: A formatted or partially formatted string
  private static StringBuffer FormatString(String formatString,
                                           Object[] dataArray) {
    char workChar;
    int charIndex = 0;
    int formatLength;
    int nextValue;
    StringBuffer formattedString = new StringBuffer();
    boolean zeroPad;
    int formatLongCount;
    int longIndex;
    String valueString;
    byte[] byteValues;

    // Process the format string and build up the formatted
    // string output
    nextValue = 0;
    formatLength = formatString.length();
    try {
      charIndex = 0;
      while (charIndex < formatLength) {
        workChar = formatString.charAt(charIndex++);

        // All variables starting with % should be formatted out
        if (workChar == '%') {
          // A lone '%' at the end throws StringIndexOutOfBoundsException here, which ends
          // formatting with the text built so far.
          workChar = formatString.charAt(charIndex++);
          // '.' acts the same as '0', so "%.4x" and "%04x" both zero-pad to 4 digits.
          zeroPad = (workChar == '.') || (workChar == '0');
          if (zeroPad) {
            workChar = formatString.charAt(charIndex++);
          }

          // Build up the minimum width of the output
          formatLongCount = 0;
          while (Character.isDigit(workChar)) {
            formatLongCount = formatLongCount * 10 +
              Character.digit(workChar, 10);
            // Reading past the end after the width digits ("%12" at the end of the string) also
            // ends formatting silently.
            workChar = formatString.charAt(charIndex++);
          }

          // Decipher what was given as the formatting to use
          switch (workChar) {
            case 'r':
            case 'R' :

              // Write out every byte of this byte array
              byteValues = (byte[]) dataArray[nextValue++];
              for (longIndex = 0; longIndex < byteValues.length;
                   longIndex++) {
                if (longIndex > 0) {
                  formattedString.append(BYTE_SEPARATOR);
                }
                // Masking with 0xFF keeps negative bytes to two digits; the width parsed for %r is
                // ignored.
                formattedString.append(LongToHex(byteValues[longIndex] & 0xFFL,
                                                 2, workChar == 'R'));
              }
              break;

            case 'x':
            case 'X' :
              // Negative values print as 16 hex digits, because LongToHex shifts in zeros without
              // sign extension.
              valueString = LongToHex(((Number)
                                       (dataArray[nextValue++])).longValue(), 0, workChar == 'X');

              // Add padding in front of the converted value if required
              for (longIndex = valueString.length();
                   longIndex < formatLongCount; longIndex++) {
                formattedString.append(zeroPad ? '0' : ' ');
              }
              formattedString.append(valueString);
              break;

            case 'd':
              valueString = Long.toString(((Number)
                                           (dataArray[nextValue++])).longValue());

              // A zero-padded negative number keeps its sign in front
              if (zeroPad && (valueString.charAt(0) == '-') &&
                  (formatLongCount > 0)) {
                formattedString.append('-');
                formatLongCount--;
                valueString = valueString.substring(1);
              }

              // Add padding in front of the converted value if required
              for (longIndex = valueString.length();
                   longIndex < formatLongCount; longIndex++) {
                formattedString.append(zeroPad ? '0' : ' ');
              }
              formattedString.append(valueString);
              break;

            case 'c':
            case 'o':
            case 'b':
            case 's':
              // A null argument prints as "null".
              valueString = String.valueOf(dataArray[nextValue++]);
              formattedString.append(valueString);

              // If the length of the string does not meet the
              // minimum requirement, pad the string out with spaces
              for (longIndex = valueString.length();
                   longIndex < formatLongCount; longIndex++) {
                formattedString.append(' ');
              }
              break;
          }
        } else {
          formattedString.append(workChar);
        }
      }
    } catch (StringIndexOutOfBoundsException e) {

      // Bad index has occurred, just return buffer up to now
    } catch (ClassCastException e) {

      // Bad class cast occurred, return buffer up to now
    } catch (ArrayIndexOutOfBoundsException e) {

      // Do nothing - just return partial formatted string
    }

    return formattedString;
  }

  // Converts a long to a hex string, zero-padded to a number of digits
  // Parameters:
  // value - The value to be converted
  // fixedLength - The minimum number of digits to extend the number to
  // upperCase - Whether letters should use upper or lower case in hex format
  // Returns: String containing the converted number in hex
  private static String LongToHex(long value, int fixedLength,
                                  boolean upperCase) {
    StringBuffer hexBuffer = new StringBuffer();
    char[] digitTable = upperCase ? m_UpperDigitTable : m_LowerDigitTable;

    if (value == 0) {
      hexBuffer.append('0');
    } else {
      while (value != 0) {
        hexBuffer.append(digitTable[(int) value & 0xF]);
        // The unsigned shift means negative values end after 16 digits instead of looping forever.
        value = value >>> 4;
      }
    }

      // Zero-pad the end if we have extra digits
      for (int i = hexBuffer.length(); i < fixedLength; i++) {
        hexBuffer.append('0');
      }
      // Digits are built least significant first, and the padding zeros go on before the reverse,
      // so they end up in front.
      hexBuffer.reverse();

    return hexBuffer.toString();
  }

  // Main routine to tell trace that we are processing a group of messages and
  // should lock output
  private synchronized void setLock() {

    // Lock the accessor
    waitLock();

    // Set the lock to true
    m_TransactionThread = Thread.currentThread();
  }

  // secondary routine to wait for the lock to be relinquished
  private synchronized void waitLock() {

    // Ensure that we can't get freezed out (5 second max timeout until lock is
    // created again)
    Date lockCheckTime;
    // The thread that holds the group lock never waits on itself, so its own output inside
    // startGroup/endGroup goes straight through while other threads block here.
    if (Thread.currentThread() == m_TransactionThread) {
      return;
    }
    try {

      // Check every 5 seconds to see if the lock has been cleared
      while (m_TransactionThread != null) {
        lockCheckTime = new Date();
        // wait releases this object's monitor, so the holder can reach clearLock through endGroup;
        // a notifyAll from clearLock ends the wait early.
        wait(MAX_WAIT_MS);

        // Check to see if the wait time is too long
        if ((new Date()).getTime() - lockCheckTime.getTime() >= MAX_WAIT_MS) {
          // Written straight to m_Output, since going through printlnToOutput would call waitLock
          // again from inside this loop.
          m_Output.println("*** Trace lock timer elapsed - lock has been cleared. ***");
          m_BeginNewLine = true;
          // After a forced clear the loop test sees null and exits, letting the waiting thread
          // continue with its own output.
          clearLock();
        }
      }
    } catch (InterruptedException e) {}
  }

  // Main routine to tell trace that we are finished processing a group of
  // messages and should unlock output
  private synchronized void clearLock() {

    // Release lock and notify others who are waiting with a call to waitLock
    m_TransactionThread = null;
    // Wakes every thread blocked in waitLock so each can recheck the lock.
    notifyAll();
  }
}

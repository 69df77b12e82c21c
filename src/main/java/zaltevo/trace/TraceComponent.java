package zaltevo.trace;

import java.io.Serializable;

// Simple wrapper class to contain the component ID and the component
// description with the ability to have objects of this class display
// themselves for output on swing components such as JComboBox JLists
// and others
public class TraceComponent implements Serializable
{
  // Variables used to hold component ID and name
  private int m_ComponentID = 0;
  private String m_ComponentTag = null;
  private String m_ComponentName = null;

  // Constructor that sets up an instance of this component with it's ID and its name
  // Parameters
  //   componentID - The ID of the tracing component that is being represented
  //   tag - The tag to display for this component in the trace output to the user
  //   name - The name of this component to display in the list of components
  //
  // Returns: Nothing
  protected TraceComponent(int componentID, String tag, String name)
  {
    super();

    m_ComponentID = componentID;
    m_ComponentTag = tag;
    m_ComponentName = name;
  }

  // Used to return the component ID for this component
  // Parameters:
  // Returns: component ID for this component
  public int getComponentID()
  {
    return m_ComponentID;
  }

  // Used to return the component tag to display in output for the trace for this component
  // Parameters:
  // Returns: Component tag to display for trace output
  public String getComponentTag()
  {
    return m_ComponentTag;
  }

  // Used to return the component name for this component
  // Parameters:
  // Returns: Component name for this component
  public String getComponentName()
  {
    return m_ComponentName;
  }

  // Used to return the name of the component for display purposes in an AWT/JFC component
  // Parameters:
  // Returns: The name of the component for use by the caller
  public String toString()
  {
    // Returning the name lets list and combo box widgets show it with no custom renderer.
    return m_ComponentName;
  }

  // Used in the sorting routine that compares one component object to another
  // Parameters:
  // Returns: <0 if this < other (other comes after this one)
  //           0 if this = other
  //          >0 if this > other TraceComponent
  public int compareTo(TraceComponent other)
  {
    return m_ComponentName.compareTo(other.getComponentName());
  }
}

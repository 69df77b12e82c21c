package zaltevo.versioned.agent;

import java.util.Objects;

/**
 * Immutable triple of device name, token LBA and max I/O block count; compare with isEqual, which
 * checks all three fields, rather than equals, which is not overridden.
 */
public class UTMDeviceDescriptor {

	private String 	m_UTMDeviceName = null; 
	private int 	m_TokenLBA = 0; 
	private int		m_MaxIOBlocks = 0; 

	/**
		Compare two UTMDeviceDescriptor objects

		@param descr compare this UTMDeviceDescriptor object
		@return true if equal, false if differ.
	 */

	public boolean isEqual (UTMDeviceDescriptor descr)
        {

            // are they the same instance?
            if (this.equals(descr))
	    	return (true);

            // nope, lets look for differences
	    if (  Objects.equals(m_UTMDeviceName, descr.getUTMDeviceName()) &&
	          (m_TokenLBA == descr.getUTMTokenLBA()) &&
	          (m_MaxIOBlocks == descr.getMaxIOBlocks())
	       )
	    	return (true);

            // do not appear to be equal
	    return (false);

    	}

	
	/**
	 * The name may be null; isEqual treats two null names as matching.
	 */
	public UTMDeviceDescriptor (String name, int lba, int maxIOBlocks)
	{
		m_UTMDeviceName = name;
		m_TokenLBA = lba;
		m_MaxIOBlocks = maxIOBlocks;
	}
	
	public String getUTMDeviceName( )
	{
		return(m_UTMDeviceName);
	}
	
	public int 	getUTMTokenLBA( )
	{
		return(m_TokenLBA);
	}
	
	public int getMaxIOBlocks( )
	{
		return(m_MaxIOBlocks);
	}

}

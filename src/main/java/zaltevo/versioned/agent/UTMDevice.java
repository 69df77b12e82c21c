package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import static zaltevo.trace.TraceConstants.AGENT;
import static zaltevo.trace.TraceConstants.AGENT_DETAIL;
import static zaltevo.trace.TraceConstants.AGENT_FULL_DETAIL;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;


public class UTMDevice 
{

	 // Used to track whether or not we should load the OEM Agent library
	 private static boolean m_LoadAgentLibrary = true;

	  // Constants used in UTM Commands
	  public final static int UTM_BLOCK_SIZE = 512;
	  public final static String UTM_MAGIC_COOKIE = "|MagicCookieEnablesfeaturesforRAIDManagement| |tnemeganaMDIARrofse" +
		  "rutaefselbanEeikooCcigaM| UTM UTM UTM UTM    MTU MTU MTU MTU $";
	  private final static int UTM_SYMBOL_REQUEST = 1;
	  public final String UTM_TOKEN_REQUEST_STRING = "Get UTM Token Value";
	  public final static String NATIVE_EXCEPTION = "Native IOException";

	  // Wait times to avoid burdening the controller by constant polling
	  public static final int UTM_DEFAULT_WAIT_TIME = 10;
	  private static final int UTM_DEFAULT_WAIT_TIME_INCREMENT = 200; // 200 ms
	  private static final int UTM_DEFAULT_MAX_POLL_DELAY = 1000; // 1000 ms
	  private static final int UTM_NOT_READY_TIMEOUT = 120000; // 2 minutes
	  private static final int UTM_NOT_READY_SLEEP_TIME = 1000; // 1 sec

	  // Write constants
	  public final static int UTM_MAX_BYTES_TO_READ = 131072;

	  // Data Header Offsets & Data Sizes
	  public final static int WRITE_HEADER_OFFSET = 128;
	  public final static int WRITE_LENGTH_OFFSET = 132;
	  public final static int WRITE_HOST_TAG_OFFSET = 160;
	  public final static int WRITE_LUN_NUMBER_OFFSET = 164;

	  public final static int WRITE_COMMAND_DATA_OFFSET = 184;
	  public final static int UTM_CDB_WRITE_OFFSET = 168;

	  // Read offsets
	  public final static int READ_HOST_TAG_OFFSET = 32;
	  public final static int READ_UTM_STATUS_OFFSET = 40;
	  public final static int READ_SCSI_STATUS_OFFSET = 44;
	  public final static int READ_DATA_LENGTH_OFFSET = 48;
	  private final static int READ_DATA_OFFSET = 52;
	  /**
	   * The token value sits at the start of the read data area.
	   */
	  public final static int UTM_TOKEN_VALUE_OFFSET = READ_DATA_OFFSET;

	  // Signature block offsets
	  public final static int UTM_SIGNATURE_BLOCK = 512;
	  private final static int UTM_SIGNATURE_STRING_OFFSET = 52;
	  private final static int UTM_LUN_STATUS_OFFSET = 89;
	  public final static int UTM_TOKEN_ACCESS_LBA_OFFSET = 93;
	  /**
	   * The max I/O block count is the 4-byte field that directly follows the token access LBA.
	   */
	  public final static int UTM_MAX_IO_BLOCKS_OFFSET = UTM_TOKEN_ACCESS_LBA_OFFSET + 4;
	  private final static String UTM_SIGNATURE_STRING = "Universal Transport Mechanism LUN";

	  // Some error codes
	  private final static int UTM_ERROR_MASK = 0x80000000;
	  public final static int UTM_COMPLETE = 0;
	  private final static int UTM_IN_PROGRESS = 1;
	  private final static int UTM_TOKEN_ISSUED = 2;
	  private final static int UTM_SCSI_CHECK_CONDITION = 0x02;

	  // Counter for assigning host tags
	  private static int m_HostTag = 0;

	  private static int TRACE_BUFFER_AMOUNT = 256;

	  private final static int MAX_RETRY_LIMIT = 120;
	  
	  // Constants for Controller events support
	  private final static int DEVICE_EVENT_THREAD_SLEEP_TIME = 5 * 1000;
	  
	  
	  /**
	   * Shared by all instances and keyed by device name; maps each name to one native handle plus
	   * an open count. It is created only when the library loads, so it stays null until a load
	   * succeeds.
	   */
	  private static Hashtable m_UTMHashTable = null;  

	  private int m_WaitTime = 0;
	  private int m_WaitTimeTotal = 0;
	  private int m_MaxWaitTime = 0;
	  
	  private int m_Handle = -1;
	  private UTMDeviceDescriptor m_UTMDeviceDescriptor = null;
	  private UTMDeviceHandle m_UTMDeviceHandle;
	  private String m_UTMDeviceName;
	  
	  private boolean m_IsDiagnosticMode = false;
      
	  // Since RPC uses Unicode for String, flag is introduced to inform
	  // agent library that the transaction is RPC related 
	  private boolean m_IsRPCEncodedTransaction = false;
	  private int m_Token = 0;
	  
	  // Internal class for managing handles to devices
	    private class UTMDeviceHandle {

	      String m_DeviceName;
	      int m_DeviceHandle;
	      int m_OpenCount;

	      UTMDeviceHandle(String deviceName, int deviceHandle){
	        m_DeviceName = deviceName;
	        m_DeviceHandle = deviceHandle;
	        // Starts at one because it is created by the open that obtained the handle.
	        m_OpenCount = 1;
	      }

	      int getDeviceHandle() {
	        return m_DeviceHandle;
	      }

	      int getOpenCount() {
	        return m_OpenCount;
	      }

	      void incrementOpenCount() {
	        m_OpenCount++;
	        Trace.println(AGENT, "UTMDevice: incremented open count for " + m_DeviceName + " = " + m_OpenCount);
	      }

	      void decrementOpenCount() {
	        m_OpenCount--;
	        Trace.println(AGENT, "UTMDevice: decremented open count for " + m_DeviceName + " = " + m_OpenCount);
	      }
	    }
	    
	    // Native functions
	    
	  private native void nativeDoSCSIInquiry(int deviceHandle, String deviceName, byte[] inBuff,byte[] outBuff,int direction) throws IOException,java.security.NoSuchAlgorithmException;
	  private native void nativeDoSendDiag(int deviceHandle, byte[] inBuff,byte[] outBuff,int direction) throws IOException,java.security.NoSuchAlgorithmException;
	  private native void nativeDoRecvDiag(int deviceHandle, byte[] inBuff,byte[] outBuff,int direction) throws IOException,java.security.NoSuchAlgorithmException;
	  
	  public static native String[] nativeGetAllUTMDeviceCandidates()throws IOException;
	  public static native String[] nativeGetAllDiskDevices()throws IOException;
	  
	  private native int nativeOpen(String deviceName) throws IOException;
	  private native int nativeOpenx(String deviceName) throws IOException;
	  private native void nativeRead(int deviceHandle, long offset, byte[] sectorArray, int p_NumBlocks) throws IOException;
	  private native void nativeWrite(int deviceHandle, long offset, byte[] p_ByteArray, int p_NumBlocks) throws IOException;
	  private native void nativeClose(int deviceHandle);
	  private native String nativeGetOSNameForLUN(int lunNumber, String deviceHost, String hostOS);
	  private static native String nativeGetHostName() throws java.security.NoSuchAlgorithmException;
	  private static native String nativeGetHostType() throws java.security.NoSuchAlgorithmException;
	  public static native String[] nativeGetSCSIDeviceAddress(int deviceHandle, String deviceName) throws IOException;
	    
	  public  UTMDevice(UTMDeviceDescriptor utmDeviceDescriptor)throws IOException
	  {
	    // Must run before open because open synchronizes on the hashtable that the library load
	    // creates.
	    loadAgentLibrary();
	  	
		m_UTMDeviceDescriptor = utmDeviceDescriptor; 
	         
	  	m_UTMDeviceName = utmDeviceDescriptor.getUTMDeviceName();
	  	open(m_UTMDeviceName);
	  	if(Trace.isTracing(AGENT)) {
			Trace.println(AGENT, "UTMDevice: Opened device " 
					+ m_UTMDeviceDescriptor.getUTMDeviceName() + ": handle " + m_Handle);
	  	}
	  }
	  
	  // Used for communicating only with the device
	  // without using the token value
	  public UTMDevice(String deviceName) throws IOException
	  {  	
	    loadAgentLibrary();

	  	m_UTMDeviceDescriptor = null;
	    m_UTMDeviceName = deviceName;
	  	
	    if(Trace.isTracing(AGENT)) {
	      Trace.println(AGENT, "UTMDevice: constructor for UTM candidate " 
	    		  + m_UTMDeviceName);
	  	}
	    
	    // Fails with a NullPointerException if the library never loaded, because the hashtable
	    // would still be null.
	    m_UTMDeviceHandle = (UTMDeviceHandle) m_UTMHashTable.get(m_UTMDeviceName);
	    
	    open(m_UTMDeviceName);
	  	
	  }

	  /**
	   * Loads the library only; there is no handle, so device I/O methods must not be used on this
	   * instance.
	   */
	  public UTMDevice()
	  {
          loadAgentLibrary();
	  }
	  
	  // Used for opening the device in diagnostic mode
	  // to execute diagnostic commands
	  // This will not use token value
	  public UTMDevice(String deviceName, boolean MGMTType)  throws IOException
	  {  	
	    // The handle opened here is private whichever way it is opened
	    m_IsDiagnosticMode = true;
	    Trace.println(AGENT, "UTMDevice: diagnostic mode constructor");
	    
	    loadAgentLibrary();

	  	m_UTMDeviceDescriptor = null;
	    m_UTMDeviceName = deviceName;
	    
	    // Diagnostic mode bypasses the shared handle table: the handle is private to this
	    // instance, and read/write use it directly.
	    if(MGMTType) {
	    	m_Handle = nativeOpenx(deviceName);
	    }
	    else {
	    	m_Handle = nativeOpen(deviceName);
	    }
	  	
	  }
	  
		/**
		 *	Loads the SMagent library once. If loadLibrary() fails, an
		 *	UnsatisfiedLinkError is thrown.
		 */
		public static synchronized void loadAgentLibrary()
		{  
			if (m_LoadAgentLibrary == false) {
	            return;
	        }
	    	
	    	// UnsatisfiedLinkError is an Error, not an Exception, so it is not caught here and
	    	// reaches the caller.
	    	try
	    	{
	    	    Trace.println (AGENT, "Attempting to load the SMagent library.");
	    	    System.loadLibrary("SMagent");
	    	    Trace.println (AGENT, "Successfully loaded the SMagent library.");
	    	    m_UTMHashTable = new Hashtable();
	    	    m_LoadAgentLibrary = false;
	    	} 
	    	catch (Exception e) 
	    	{
	    		Trace.println (AGENT, "Error loading library SMagent. " 
	    				+ "Exception was: " + e.getMessage());
	    	}			
			
		}
		
		/*
		 * Loads the named agent library once.
		 */
		public static void loadAgentLibrary(String libraryName) 
		{
	        if (m_LoadAgentLibrary == false) 
	        {
	            return;
	        }

	        try 
	        {
	            // If loading fails, an UnsatisfiedLinkError is thrown
	            Trace.println (AGENT, "Attempting to load the SMagent library." + libraryName);
	            System.loadLibrary(libraryName);
	            Trace.println (AGENT, "Successfully loaded the SMagent library." + libraryName);
	            // Creating the hashtable for mapping device names to open device handles
	            m_UTMHashTable = new Hashtable();
	            m_LoadAgentLibrary = false;
	            
	        } 
	        catch (Exception e) 
	        {
	        	Trace.println (AGENT, "Error loading library SMagent." + libraryName 
	        			+ " Exception was: " + e.getMessage());
	        }
	    }
	  
	  public static HashMap getAllUTMDevices()throws IOException
	  {
	  	String[] utmDeviceCandidates;
	  	// One buffer is reused for every candidate; each probe overwrites it before its fields are
	  	// parsed.
	  	byte[] signature = new byte[UTM_BLOCK_SIZE];
		// msgData is filled but never passed anywhere.
		Object[] msgData = {null, null};
		Vector utmDescriptors = new Vector();
	    
	    loadAgentLibrary();
	  	
	    // Get all candidates back from native call
	    utmDeviceCandidates= nativeGetAllUTMDeviceCandidates();
	    if (utmDeviceCandidates == null) {
	    	Trace.println(AGENT, "No devices found! - Exiting w/ status of -2");
	    	// Null means the native layer reported no candidates; callers get null, not an empty
	    	// map.
	    	return null;
	    }
	    
	    // This will check if they are UTM Devices
	    Trace.println(AGENT, "UTMDevice: There are " + utmDeviceCandidates.length + " Device Candidates");

	    for (int i=0; i<utmDeviceCandidates.length; i++) 
	    {
			Trace.println(AGENT, "UTMDevice: utmDeviceCandidate is " + utmDeviceCandidates[i] + " lenght is " +
		utmDeviceCandidates[i].length());
			
			if(isUTMDevice(utmDeviceCandidates[i], signature,false)) {
				
				// Get the token access LBA
				int tokenAccessLBA = bytesToInt(signature, UTM_TOKEN_ACCESS_LBA_OFFSET);
				Trace.printf(AGENT, "UTMDevice " + utmDeviceCandidates[i] 
					+ ": Token LBA = 0x%x", tokenAccessLBA);
				
				// Get the max number of I/O blocks
				int maxIOBlocks = bytesToInt(signature, UTM_MAX_IO_BLOCKS_OFFSET);
				Trace.println(AGENT, "UTMDevice " + utmDeviceCandidates[i] 
			            + ": Max I/O Blocks = " + maxIOBlocks);
				
				msgData[0] = utmDeviceCandidates[i];
				msgData[1] = AgentResource.getString("ACTIVATING");

				utmDescriptors.addElement(new UTMDeviceDescriptor(utmDeviceCandidates[i], tokenAccessLBA, maxIOBlocks));
			}
			else {
				msgData[0] = utmDeviceCandidates[i];
				msgData[1] = AgentResource.getString("SKIPPING");
			}
	    }
	    
	    Trace.println(AGENT, "UTMDevice: There are " + utmDescriptors.size() + " UTM LUNS");
	    
	    // Take vector of descriptors and create a hash map
	    HashMap mappedDescriptors = new HashMap(utmDescriptors.size());
	    Iterator utmDescriptorIterator = utmDescriptors.iterator();
	    while(utmDescriptorIterator.hasNext()) {
	    	UTMDeviceDescriptor descriptor = (UTMDeviceDescriptor)utmDescriptorIterator.next();
	    	// Keyed by device name, so if a name appears twice, the later descriptor replaces the
	    	// earlier one.
	    	mappedDescriptors.put(descriptor.getUTMDeviceName(), descriptor);
	    }
	    return mappedDescriptors;
	   
	  } // static getAllUTMDevices
	  
	  public static boolean isUTMDevice(String deviceName, byte[] signature,boolean withRetry) throws IOException
	  {
		
	  UTMDevice utmDev = null;	  

	  try
		{
		  // Opening through the shared table means an already-open device is only reference
		  // counted, not opened again.
		  utmDev =  new UTMDevice(deviceName);
		  if (withRetry) {
			  // With withRetry set, a failing read is retried for up to 120 retries at 5 s each,
			  // about 10 minutes, before the device is rejected.
			  utmDev.readWithRetry(UTMDevice.UTM_SIGNATURE_BLOCK, signature, 1);	
		  } else {
			  utmDev.read(UTMDevice.UTM_SIGNATURE_BLOCK, signature, 1);
		  }
		  if (Trace.isTracing(AGENT_FULL_DETAIL))
		  {
			  Trace.startGroup(AGENT_FULL_DETAIL);
			  Trace.println(AGENT_FULL_DETAIL,"UTMDevice: Attempted to read Signature Block");
			  Trace.printBuffer(AGENT_FULL_DETAIL,"", signature);
			  Trace.endGroup(AGENT_FULL_DETAIL);
		  }
		  else if (Trace.isTracing(AGENT_DETAIL))
		  {
			  Trace.startGroup(AGENT_DETAIL);
			  Trace.println(AGENT_DETAIL,"UTMDevice: Attempted to read Signature Block");
			  Trace.printBuffer(AGENT_DETAIL,"", signature, 0, TRACE_BUFFER_AMOUNT);
			  Trace.endGroup(AGENT_DETAIL);
		  }
		}
		catch(IOException e)
		{
			// no matter what caused a read failure, if throws exception, cannot be UTM.
			if (utmDev != null) {
				utmDev.close();
			}
			Trace.println(AGENT_DETAIL, "UTMDevice: IOException reading device, so device is not a UTM lun");
			return false;
	
		}
		
		utmDev.close();
		
		// The signature is compared as text at a fixed offset; the platform default charset is
		// used to decode it.
		String signatureInfo = new String(signature, UTM_SIGNATURE_STRING_OFFSET, UTM_SIGNATURE_STRING.length());
		
		// Trace the signature read from the device next to the expected UTM signature
		try {
			String log = Trace.bytesToString(signatureInfo.getBytes());
			Trace.println(AGENT_DETAIL, "UTMDevice: Device signature = " + log.toUpperCase());
		} catch(Exception e) {
			// A failure here only affects tracing
			Trace.println(AGENT_DETAIL, 
					"UTMDevice: Exception in converting signature bytes to string.");
		}
		Trace.println(AGENT_DETAIL, "UTMDevice: UTM    signature = " 
				+ Trace.bytesToString(UTM_SIGNATURE_STRING.getBytes()).toUpperCase());
		
		if(signatureInfo.equals(UTM_SIGNATURE_STRING)==false) {
			return false;
		}     
		
		int lunState = bytesToInt(signature, UTM_LUN_STATUS_OFFSET);
		// A nonzero LUN status makes the device count as not usable even though the signature
		// matched.
		if(lunState != 0) {
			Trace.println(AGENT, "UTMDevice " + deviceName + ": LUN Status = " 
					+ lunState + ", skipping");					
			return false;
		}
	    
		return true;
	  } // static isUTMDevice
	  
	  public UTMDeviceDescriptor getUTMDeviceDescriptor() 
	  {
	    	return m_UTMDeviceDescriptor;
	  } // getUTMDeviceDescriptor


	  public void open(String deviceName) throws IOException 
		{
			Trace.println(AGENT_DETAIL, "UTMDevice: Opening device " + deviceName);
			// All changes to the handle table and open counts happen under this lock so that open
			// and close stay consistent across instances.
			synchronized (m_UTMHashTable) {
				m_UTMDeviceHandle = (UTMDeviceHandle) m_UTMHashTable.get(m_UTMDeviceName);

				if (m_UTMDeviceHandle != null) {
					if (Trace.isTracing(AGENT_DETAIL)) {
						Trace.println(AGENT_DETAIL, "UTMDevice: Pseudo-open on device " + deviceName);
					}
					m_Handle = m_UTMDeviceHandle.getDeviceHandle();
					m_UTMDeviceHandle.incrementOpenCount();
				} 
				else {
					if (Trace.isTracing(AGENT_DETAIL)) {
						Trace.println(AGENT_DETAIL, "UTMDevice: Device open on device " + deviceName);
					}
					try {
						m_Handle = nativeOpen(deviceName);
					}
					// If the open fails, note when too many devices are open
					catch(IOException n) {
		    			// The count is only traced; the original IOException is replaced by a
		    			// generic one, so its detail is lost.
		    			if (m_UTMHashTable.size() > 200) {
		    				Trace.println(AGENT_DETAIL, "UTMDevice: " + AgentResource.getString("TOO_MANY_OPEN_DEVICES"));
		    			}
					
						throw new IOException (NATIVE_EXCEPTION);
					}
					// Put the device name and the device handle in the hashtable
					m_UTMDeviceHandle = new UTMDeviceHandle(m_UTMDeviceName, m_Handle);
					// Keyed by m_UTMDeviceName, not the deviceName argument; the two match in
					// every constructor shown.
					m_UTMHashTable.put(m_UTMDeviceName, m_UTMDeviceHandle);
				}
			}
		}

	  public void close() 
		{
			Trace.println(AGENT_DETAIL, "UTMDevice: Closing handle " + m_Handle);
			synchronized (m_UTMHashTable) {
				// A private handle has no entry of its own, even if the name is shared
				m_UTMDeviceHandle = m_IsDiagnosticMode ? null : (UTMDeviceHandle) m_UTMHashTable.get(m_UTMDeviceName);

				if (m_UTMDeviceHandle != null) {
					int openCount = m_UTMDeviceHandle.getOpenCount();
					// A count of one means this close is the last one, so the entry is removed and
					// the native handle closed.
					openCount--;
					Trace.println(AGENT, "UTMDevice: openCount on " + m_UTMDeviceName + " = " + openCount);
					if (openCount <= 0) {
						m_UTMDeviceHandle = (UTMDeviceHandle) m_UTMHashTable.remove(m_UTMDeviceName);
						nativeClose(m_Handle);
						m_Handle = -1;
						Trace.println(AGENT, "UTMDevice: Removed hashtable entry for " + m_UTMDeviceName);
					} 
					else {
						m_UTMDeviceHandle.decrementOpenCount();
					}
				} 
				else {
					// A device with no entry in the table, or opened in diagnostic mode, is closed
					// directly.
					nativeClose(m_Handle);
				}
			}
		}
	  
	  public String[] getSCSIDeviceAddress()throws IOException
	  {
	  	Trace.println(AGENT_DETAIL, "Calling nativeGetSCSIDeviceAddress ");
	  	return nativeGetSCSIDeviceAddress(m_Handle, m_UTMDeviceName);
	  }
	  
	  public String getOSNameForLUN(int lunNumber, String hostType, String deviceType)
	  {
		Trace.println(AGENT_DETAIL, "UTMDevice: calling getOSNameForLUN ");
		return nativeGetOSNameForLUN(lunNumber,hostType,deviceType);
	  }
	  
	  public String getHostName()throws java.security.NoSuchAlgorithmException
	  {
	  	Trace.println(AGENT_DETAIL, "Calling nativeGetHostName ");
	  	return nativeGetHostName();
	  }
	  
	  public String getHostType()throws java.security.NoSuchAlgorithmException
	  {
	  	Trace.println(AGENT_DETAIL, "Calling nativeGetHostType ");
	  	return nativeGetHostType();
	  }

	  public void read(int offset, byte[] buff, int number_blocks)throws IOException
	  {
	    try {
	      if (!m_IsDiagnosticMode) {
	        // Locks the shared handle, so I/O from instances sharing one device is serialized. The
	        // handle is re-read because it is shared by name.
	        synchronized(m_UTMDeviceHandle) {
	          m_Handle = m_UTMDeviceHandle.getDeviceHandle();
	          Trace.println(AGENT_DETAIL, "UTMDevice: Attempted to read Signature Block for the device "+ m_UTMDeviceName);
	          // The int offset is widened to the native long block offset.
	          nativeRead(m_Handle, offset, buff, number_blocks);
	        }
	      } else {
	        Trace.println(AGENT_DETAIL,"UTMDevice: Attempted to read Signature Block for the device "+ m_UTMDeviceName);
	        nativeRead(m_Handle, offset, buff, number_blocks); 
	      }
	    }catch(IOException e)
	    {
	      // Any native failure surfaces with the same message, which callers can compare with
	      // NATIVE_EXCEPTION.
	      throw new IOException(NATIVE_EXCEPTION);
	    }
	  }

	  /*
	   * Any IO read error is retried up to MAX_RETRY_LIMIT times
	   */
	  public void readWithRetry(int offset, byte[] buff, int number_blocks) throws IOException{
	    int retryCount =0; 
	    boolean failed = true;
	    while ( failed ) {
	      try {
		read(offset, buff,number_blocks);
		failed = false;		
	      } catch (IOException e) {
		Trace.println(AGENT_DETAIL, "UTMDevice: IO exception while read with retry for device "+ m_UTMDeviceName);
           	// Retry to see if UTM Device could be discovered, but not more than MAX_RETRY_LIMIT times
	        if (retryCount < MAX_RETRY_LIMIT ) {
		  try {		      
		    Thread.sleep(DEVICE_EVENT_THREAD_SLEEP_TIME);		      
		  } catch (InterruptedException ie) {		    	
		    // An interrupt only shortens this one wait; the interrupt status is not restored and
		    // retrying goes on.
		    Trace.println(AGENT_DETAIL, "New Device Agent sleep was interrupted");		    	
		  }
		  retryCount++;
		  Trace.println(AGENT_DETAIL, "Retrying reading the device "+ m_UTMDeviceName + " so far tried it " + retryCount + " times");
		  continue;
	        } else  { 
		  throw e;
		}
	      }
	    }
	  }

	  public void write(int offset, byte[] buff, int number_blocks)throws IOException
	  {
	  	try {	  		
	      if (!m_IsDiagnosticMode) {
	        synchronized(m_UTMDeviceHandle) {
		  m_Handle = m_UTMDeviceHandle.getDeviceHandle();
		  nativeWrite(m_Handle, offset, buff, number_blocks);
		}
	      } else {
	        nativeWrite(m_Handle, offset, buff, number_blocks); 
	      }
	    } catch(Exception e) {
	      throw new IOException (NATIVE_EXCEPTION);
	    }
	  }
	  
	  public void doSCSIInquiry(byte[] cdb, byte[] inqBuff, int direction)throws IOException,NoSuchAlgorithmException
	  {
	  	nativeDoSCSIInquiry(m_Handle, m_UTMDeviceName, cdb,inqBuff,direction);
	  }
	  
	  public void doSendDiag(byte[] cdb, byte[] inqBuff, int direction)throws IOException,NoSuchAlgorithmException
	  {
	  	nativeDoSendDiag(m_Handle, cdb,inqBuff,direction);
	  }

	  public void doRecvDiag(byte[] cdb, byte[] inqBuff, int direction)throws IOException,NoSuchAlgorithmException
	  {
	    nativeDoRecvDiag(m_Handle, cdb,inqBuff,direction);
	  }
	  
	  // Utility methods for converting
	  
	  /**
	   * Big endian
	   * (Most significant byte is stored in the lowest position)
	   */
	  public static int bytesToInt(byte[] byteArray, int startPosition) 
	  {
	  	int i=0,j=0;
	  	int integer = 0;
	  	// Needs four bytes from startPosition. For bytes 00 00 01 02 the result is 0x0102 = 258.
	  	if(byteArray.length-startPosition<4) {
	  		throw new RuntimeException("UTMDevice.bytesToInt() called with startPosition="+
	  				startPosition+" and a buffer of length "+byteArray.length);
	  	}
	  			
	  	for(i=3+ startPosition;i>=startPosition;i--,j+=8) {
	  		// Masking with 0xff stops sign extension; without it byte 0x80 would add negative
	  		// bits.
	  		integer += (byteArray[i] & 0xff)<<j;
	  	}
	  	return integer;
	  }
	  
	  /*
	   * Used to convert the ASCII string to byte array
	   */
	  public static void setAsciiBytes(String myString, byte[] byteArray, int startPosition)
	  {
	  	// Make sure that the string length is not greater than the array
	  	int stringLength = myString.length();
	  	// Input that is too long is cut at the end of the array. Each char keeps only its low 8
	  	// bits, so non-ASCII text is changed.
	  	if( (stringLength+startPosition)>byteArray.length ) {
	  		stringLength = byteArray.length-startPosition;
	  	}
	  	
	  	int i =0;
	  	
	  	while(i<stringLength) {
	  		byteArray[startPosition+i] = (byte)(myString.charAt(i));
	  		i++;
	  	}
	  }
	  
	  // Issue new Host Tag for commands
	  public static synchronized int generateHostTag() 
	  {
	  	// Wraps to negative after Integer.MAX_VALUE; zero is never returned until that wrap.
	  	m_HostTag++;
	  	return m_HostTag ;
	  }
	  
	  // Big endian
	  // Most significant byte is stored in the lowest position
	  public static void intTo4Bytes(int integer, byte[] byteArray, int startPosition)
	  {
	  	
	  	
	  	if(byteArray.length-startPosition<4) {
	  		throw new RuntimeException("UTMDevice.intTo4Bytes() called with startPosition="+
	  				startPosition+" and a buffer of length "+byteArray.length);
	  	}
			
	  	// shift 24 bits, discard the rest
	  	byteArray[startPosition] = (byte)((integer >> 24) & 0xff);
	  	// shift 16 bits, discard the rest
	  	byteArray[startPosition+1] = (byte)((integer >> 16) & 0xff);
	  	// shift 8 bits, discard the rest
	  	byteArray[startPosition+2] = (byte)((integer >> 8) & 0xff);
	  	// shift 0 bits, discard the rest
	  	byteArray[startPosition+3] = (byte)((integer >> 0) & 0xff);
	  }  
	  
	  // Big endian
	  // Most significant byte is stored in the lowest position
	  public static void intTo2Bytes(int number,byte[] buffer,int offset) {
	    if(buffer.length-offset<2) {
	        throw new RuntimeException("UTMDevice.intTo2Bytes() called with startPosition="+
	            offset+" and a buffer of length "+buffer.length);
	    }
	    buffer[offset] = (byte)((number >> 8) & 0xff);
	    buffer[offset+1] = (byte)((number >> 0) & 0xff);
	  }

  // Some operations will return BUSY while a UTM Command is
  // executing.  We will want to sleep until UTM returns not BUSY.
  // The wait grows by a fixed increment on each try,
  // but only up to UTM_DEFAULT_MAX_POLL_DELAY.
  private void readRetryWait() throws IOException 
  {
    // Requires m_MaxWaitTime to be set before polling; while it is zero, the first call throws at
    // once.
    if (m_WaitTimeTotal >= m_MaxWaitTime)
    {
      Trace.println (AGENT, "UTMDevice: Waited " + m_WaitTimeTotal + " ms but UTM command never completed.");
      throw new IOException ("UTMDevice: UTM command timeout");
    }


    try 
    { 
      // While m_WaitTime is zero the first sleep does nothing, and the growth then goes 0, 200,
      // 400 ... up to the 1000 ms cap.
      Thread.sleep (m_WaitTime); 
    } 
    catch (Exception exp) 
    {
      // Just drop the exception
    }

    m_WaitTimeTotal += m_WaitTime;
    Trace.println (AGENT_DETAIL, "UTMDevice: Waited " + m_WaitTime + " ms. for " +
      "command to complete, total time " + m_WaitTimeTotal);

    // increase the time to sleep
    m_WaitTime = m_WaitTime + UTM_DEFAULT_WAIT_TIME_INCREMENT;
    
    // Don't poll too infrequently
    if (m_WaitTime > UTM_DEFAULT_MAX_POLL_DELAY) 
    {
      // For example, starting at 10 ms the waits are 10, 210, 410, 610, 810, 1000, 1000 ms.
      m_WaitTime = UTM_DEFAULT_MAX_POLL_DELAY;
    }
  }

  public static void removeDeviceHandleFromHashTable(String deviceName)
  {
    // Removes the entry without closing the native handle and without taking the table lock;
    // instances still holding the old handle keep using it.
    if (m_UTMHashTable.containsKey(deviceName))
    {
      Trace.println(AGENT, "Removing the device handle for the device: " + deviceName);
      m_UTMHashTable.remove(deviceName);
    }
  }
} // class UTMDevice

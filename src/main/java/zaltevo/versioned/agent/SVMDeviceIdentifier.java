/*
 * Command-line agent that finds disk devices through a native library, sends SCSI INQUIRY commands
 * to each one and prints one colon-separated line per recognized storage volume. main parses the
 * arguments, which can turn on tracing and choose a single device or a properties file. It then
 * loads the native library named for the current OS and architecture before any device is opened.
 * Each opened device is first checked by the vendor field of its standard inquiry data: a match
 * goes to performInquiryOnHPDevices, anything else to performInquiryOnLSIDevices, and each returns
 * either a formatted line or null for a skipped device. The static vendor and product strings that
 * main sets are the shared state those checks read.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import static zaltevo.trace.TraceConstants.AGENT;
import static zaltevo.trace.TraceConstants.AGENT_DETAIL;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

public class SVMDeviceIdentifier
{
   //SCSI COMMAND
   private final int STD_INQUIRY = 0x12;
   /**
    * Used both as the size of the response buffers and, cast to a byte, as the one-byte allocation
    * length in CDB byte 4, so 255 bytes are requested into a 255-byte buffer.
    */
   private final int STD_INQUIRY_LENGTH = 0xFF;
   /**
    * Set in CDB byte 1 to ask for a vital product data page instead of the standard inquiry data;
    * CDB byte 2 then names the page.
    */
   private final int EVPD_ON = 1;
   private final int DEVICE_IDENTIFICATION_VPD_PAGE_INQUIRY = 0x83;   
   /**
    * Vendor text occupies bytes 8-15 and product text bytes 16-30 of the standard inquiry data;
    * both are read as raw characters and may carry trailing spaces.
    */
   private final int VENDORID_OFFSET = 8;
   private final int VENDORID_LENGTH = 8;
   private final int PRODUCTID_OFFSET = 16;
   /**
    * Fifteen bytes is exactly the length of UNIVERSALXPORT, which lets performInquiryOnLSIDevices
    * compare the untrimmed product field with it.
    */
   private final int PRODUCTID_LENGTH = 15;
   
   //offsets in the standard inquiry data and in the Device Identification VPD Page
   private final int STORAGE_SUBSYSTEM_WWPN_OFFSET = 130;
   /**
    * WWPN bytes 130-137 and WWN bytes 138-145 are read from the standard inquiry data, both inside
    * the 255-byte buffer.
    */
   private final int STORAGE_SUBSYSTEM_WWPN_LENGTH = 8;
   private final int STORAGE_SUBSYSTEM_WWN_OFFSET = 138;
   private final int STORAGE_SUBSYSTEM_WWN_LENGTH = 8;
   /**
    * In the page 0x83 response the LUN identifier starts at byte 8 and is copied as 8 or 16 bytes,
    * depending on the page length in byte 3.
    */
   private final int LUN_WWN_OFFSET = 8;
   private final int LUN_WWN_LENGTH_ONE_BYTE = 8;
   private final int LUN_WWN_LENGTH_TWO_BYTE = 16; 
   
   /**
    * SCSI Supported VPD Inquiry Page
    */
   private final int STD_SUPPORTED_VPD_PAGE_INQUIRY = 0x00;
   private final int STD_SUPPORTED_VPD_PAGE_INQUIRY_LENGTH = 0xFF;   
   private final int HW_VERSION_VPD_PAGE = 0xC0;
   /**
    * The HW page is requested with a 158-byte allocation length; the FW, SW and extended pages use
    * 255.
    */
   private final int HW_VERSION_VPD_PAGE_LENGTH = 158; 
   private final int FW_VERSION_VPD_PAGE = 0xC1;
   private final int FW_VERSION_VPD_PAGE_LENGTH = 0xFF;
   private final int SW_VERSION_VPD_PAGE = 0xC2;
   private final int SW_VERSION_VPD_PAGE_LENGTH = 0xFF;
   private final int EXTENDED_ID_PAGE = 0xC8;
   private final int EXTENDED_ID_PAGE_LENGTH = 0xFF;   
   
   private final int MANAGEMENT_NETWORK_ADDRESS_ID_PAGE = 0x85;
   /**
    * 12288 is 0x3000, which cannot fit the one-byte allocation length used elsewhere, so it is
    * sent split across CDB bytes 3 and 4 as 0x30 and 0x00.
    */
   private final int MANAGEMENT_NETWORK_ADDRESS_ID_PAGE_LENGTH = 12288;
   
   public final int MAX_LUN_SUPPORTED = 0xFF;
   /**
    * Product field value for which the LSI path takes the volume label from the resource bundle
    * instead of reading it from the device.
    */
   private final String UNIVERSALXPORT = "Universal Xport";
   
   //default vendor and model, used when the properties file does not define them
   private static final String HP_VENDOR = "HP";
   /**
    * Fallbacks passed to Properties.getProperty in main when the VENDOR or PRODUCT key is absent
    * or the properties file could not be read.
    */
   private static final String HSVX700_PRODUCT = "HSVX700";
   
   private final String WINDOWS = "Windows";
   private final String HPUX = "HP-UX";
   private final String LINUX = "Linux";
   private final String AIX = "AIX";
   private final String SOLARIS = "Solaris";
   private final String SUNOS = "SunOS";
   private final String SMDEVICES_LIB = "SMagent";
   /**
    * Joins the library base name, the architecture token and the OS suffix in loadAgentLibrary.
    */
   private final String LIB_DELIMITER = "_";
   //If the system is windows lib loaded will end up being "SMagent_x86_WNET";
   private final String WIN_LIB_SUFFIX = "WNET";
   private final String LIN_LIB_SUFFIX = "LIN";
   private final String AIX_LIB_SUFFIX = "AIX";
   private final String SOL_LIB_SUFFIX = "SOL";
   private final String HPUX_LIB_SUFFIX = "HPUX";
   
   /**
    * Substrings searched for in os.arch by getOSArch; each group collapses to one token for the
    * library name.
    */
   private final String x86Arch = "x86";
   private final String i386Arch = "i386";
   private final String i686Arch = "i686";
   private final String ia32Arch = "ia32";
   
   private final String x64Arch = "x64";
   private final String x86_64Arch = "x86_64";
   //AMD originally developed the 64-bit extensions to x86 creating the AMD64 instruction set.
   private final String amd64Arch = "amd64";
   
   private final String ia64Arch = "IA64";
   private final String ia64NArch = "IA64N";
   
   private final String sparcArch = "sparc";
   
   private final String ppcArch = "ppc";
   private final String ppc64Arch = "ppc64";
   
   private final String PA = "PA";
   private final String RISC = "RISC";
    
   /**
    * Set by parseArgs from -f/+f and -p/+p; main reads these fields directly after parsing.
    */
   private boolean m_deviceFileNameOption = false;
   private boolean m_propertiesFileNameOption = false;
   private String m_deviceFileName = null;
   private String m_propertiesFileName = null;
   private String m_traceFileName = null;
   /**
    * Static because the static main fills them from the properties file while instance methods
    * compare inquiry data against them; they are reassigned only when -p is given.
    */
   private static String m_HPVendor = "";
   private static String m_HPProduct = "";
   
   /**
    * Nine fields for the performInquiryOnHPDevices line and eleven for the
    * performInquiryOnLSIDevices line; MessageFormat fills each {n} from the args array built in
    * those methods.
    */
   private final String SMDEVICES_HP_OUTPUT_FORMAT = "{0}:{1}:{2}:{3}:{4}:{5}:{6}:{7}:{8}"; 
   private final String SMDEVICES_LSI_OUTPUT_FORMAT = "{0}:{1}:{2}:{3}:{4}:{5}:{6}:{7}:{8}:{9}:{10}";

   private Trace m_Trace = Trace.getTrace();      

   
   
   /**
    * Indexed by a 4-bit nibble (0-15) in toHexNoSpaces, giving lowercase digits.
    */
   private String[] m_HexTable = 
   {
      "0", "1", "2", "3", "4", "5", "6", "7",
      "8", "9", "a", "b", "c", "d", "e", "f"
   };
   
   //Offset of the version stamp in the HW, FW and SW VPD responses
   private final int STAMP_OFFSET = 0x4;
   private final int STAMP_LENGTH = 0x4;
   /**
    * The HW, FW and SW pages must each carry their matching stamp in bytes 4-7, or the device is
    * skipped.
    */
   private final String S4HWSTAMP = "hwr4"; //string for VPDPageCodeC0
   private final String S4FWSTAMP = "fwr4"; //string for VPDPageCodeC1
   private final String S4SWSTAMP = "swr4"; //string for VPDPageCodeC2
   
   //Offset for edid VPD response
   private final int VOLUNIQUEIDLENGTH_OFFSET = 0xB;   
   /**
    * The extended page holds length-prefixed fields: a one-byte length at each *LENGTH_OFFSET with
    * the data starting at the next offset, plus an 8-byte LUN number at 0xA7 (167).
    */
   private final int VOLUNIQUEID_OFFSET = 0xC; 	
   private final int VOLUSRLABELLENGTH_OFFSET = 0x1C; 
   private final int VOLUSRLABEL_OFFSET = 0x1D; 
   private final int SAUNIQUEIDLENGTH_OFFSET = 0x59;
   private final int SAUNIQUEID_OFFSET = 0x5A;
   private final int LUN_OFFSET = 0xA7;  
   /**
    * Two-byte big-endian page length in the management network address page, counting only the
    * bytes after the 4-byte header.
    */
   private final int PAGE_LENGTH_OFFSET = 0x02;
   
   /**
    * Runs in a fixed order: banner, argument parsing (which can exit on bad input), native library
    * load, optional properties load, then inquiry, so the library is loaded before any device is
    * opened.
    */
   public static void main(String[] args)
   {
      // The banner text comes from the resource bundle and the version stamp and is printed before
      // arguments are checked, so it also appears ahead of a usage message.
      String msg = AgentResource.getString("SMDEVICES") + VersionStamp.getVersion();
      msg += "\n";
      msg += AgentResource.getString("BUILT") + VersionStamp.getBuildTime();
      msg += "\n";
      msg += AgentResource.getString("COPYRIGHT");
      
      displayMessage(msg+"\n", true);
      SVMDeviceIdentifier deviceIdentifier = new SVMDeviceIdentifier();
      deviceIdentifier.parseArgs(args);
      deviceIdentifier.loadAgentLibrary();      

      
      if (deviceIdentifier.m_propertiesFileNameOption)
      {
         // If the file is missing or unreadable, props stays empty or partly loaded, and the
         // getProperty calls below fall back to the defaults.
         Properties props = new Properties();
         try
         {
            try (FileInputStream in = new FileInputStream(deviceIdentifier.m_propertiesFileName))
            {
               props.load(in);
            }
         }
         catch (FileNotFoundException ex)
         {
            displayMessage("Properties file " + deviceIdentifier.m_propertiesFileName + " not found.", true);
         }
         catch (IOException ex)
         {
            displayMessage("Failed reading properties file" + deviceIdentifier.m_propertiesFileName, true);
            ex.printStackTrace();
         }
         // The only assignment of these fields, so without -p the vendor and product checks
         // compare against their initial values.
         m_HPVendor = props.getProperty("VENDOR", HP_VENDOR);
         m_HPProduct = props.getProperty("PRODUCT", HSVX700_PRODUCT);
      }
      
      // -f limits the run to one named device; otherwise the native layer enumerates all disks.
      if (deviceIdentifier.m_deviceFileNameOption)
      {
         deviceIdentifier.performInquiryOnSingleDevice(deviceIdentifier.m_deviceFileName);
      }
      else
      {
         deviceIdentifier.performInquiryOnAllDevices();
      }
      
   }
   
   /**
    * Flushes after every message so output appears promptly and in order even when the stream is
    * buffered.
    */
   private static void displayMessage(String msg, boolean newline)
   {
      if (newline)
         System.out.println(msg);
      else
         System.out.print(msg);
      
      System.out.flush();
   }
      
   /**
    * Builds the name as base_arch_os; for example, Linux with os.arch amd64 gives SMagent_x64_LIN,
    * which is handed to UTMDevice for loading.
    */
   private void loadAgentLibrary()
   {  
      String libToLoad = SMDEVICES_LIB + LIB_DELIMITER + getOSArch() + LIB_DELIMITER + getOSName();
      
      Trace.println(AGENT, "Loading library -->" + libToLoad);
      UTMDevice.loadAgentLibrary(libToLoad);
   }
   
   /**
    * Maps os.name to a library suffix by substring match, tested in the order shown; a name that
    * matches none is returned unchanged and used as the suffix as is.
    */
   private String getOSName()
   {
      String os = System.getProperty("os.name");
      
      if (os.indexOf(WINDOWS) > -1)
      {
         os = WIN_LIB_SUFFIX;
      }
      else if (os.indexOf(LINUX) > -1)
      {
         os = LIN_LIB_SUFFIX;
      }
      else if (os.indexOf(HPUX) > -1)
      {
         os = HPUX_LIB_SUFFIX;
      }
      else if (os.indexOf(AIX) > -1)
      {
         os = AIX_LIB_SUFFIX;
      }
      else if (os.indexOf(SUNOS) > -1 || os.indexOf(SOLARIS) > -1)
      {
         os = SOL_LIB_SUFFIX;
      }      
      
      return os;
   }
   
   /**
    * Maps os.arch to an architecture token by case-sensitive substring tests; the first matching
    * branch wins and an unmatched value is returned unchanged. ppc64 is tested before ppc because
    * any string containing ppc64 also contains ppc, and PA is chosen only when both PA and RISC
    * appear.
    */
   private String getOSArch()
   {
      String arch = System.getProperty("os.arch");
      
      if (arch.indexOf(x86Arch) > -1 || arch.indexOf(i386Arch) > -1 || arch.indexOf(i686Arch) > -1 || arch.indexOf(ia32Arch) > -1)
      {
         arch = x86Arch;
      }
      else if (arch.indexOf(ia64Arch) > -1 || arch.indexOf(ia64NArch) > -1)
      {
         arch = ia64Arch;
      }
      else if (arch.indexOf(x64Arch) > -1 || arch.indexOf(amd64Arch) > -1 || arch.indexOf(x86_64Arch) > -1)
      {
         arch = x64Arch;
      }
      else if (arch.indexOf(sparcArch) > -1)
      {
         arch = sparcArch;
      }
      else if (arch.indexOf(ppc64Arch) > -1)
      {
         arch = ppc64Arch;
      }
      else if (arch.indexOf(ppcArch) > -1)
      {
         arch = ppcArch;
      }
      else if (arch.indexOf(PA) > -1 && arch.indexOf(RISC) > -1)
      {
         arch = PA;
      }      
      
      return arch;
   }
   
   /**
    * Opens one device and prints its line; a failure to open is only traced, so a bad -f name
    * produces no console output.
    */
   private void performInquiryOnSingleDevice(String deviceName)
   {
      String outputLine = null;
      UTMDevice lun = null;
      Trace.println(AGENT, "Performing Inquiry on Single Device...");

      try {
          //Open the specified device 
          Trace.println(AGENT, "SVMDeviceIdentifier:");
          Trace.println(AGENT, "SVMDeviceIdentifier: Trying to open device " + deviceName);
       
          lun = new UTMDevice(deviceName, true);

      } catch (IOException ex) {
          Trace.println(AGENT, "DeviceIdentifier: -- Caught an IOException on device " + deviceName);
          Trace.printStackTrace(AGENT_DETAIL, ex);
          return;
      }
    
      // The vendor check sends its own standard inquiry, so a matching device receives the
      // standard inquiry a second time inside performInquiryOnHPDevices.
      if (verifyHPDeviceVedor(lun, deviceName))
      {
         outputLine = performInquiryOnHPDevices(lun, deviceName);
      }
      else
      {
         outputLine = performInquiryOnLSIDevices(lun, deviceName);
      }

      if (outputLine != null)
         displayMessage(outputLine, true);
   
   }
   
   /**
    * Handles every enumerated disk the same way performInquiryOnSingleDevice handles one: a device
    * that fails to open is skipped, while a failure to enumerate ends the process with status 1.
    */
   private void performInquiryOnAllDevices()
   {
      String outputLine = null;
      UTMDevice lun = null;
      
      String[] allDevicesArray = null;
      
      Trace.println(AGENT, "Performing Inquiry on all the Devices...");
      
      //Get all of the possible devices
      try {
         Trace.println(AGENT, "Getting all disk devices...");
         allDevicesArray = UTMDevice.nativeGetAllDiskDevices();
         Trace.println(AGENT, "Number of disk devices found " + allDevicesArray.length);
      } catch (java.io.IOException ex) {
         Trace.println(AGENT, "IOException occurred when getting array of device names for all potential devices");
         Trace.printStackTrace(AGENT_DETAIL, ex);
         System.exit(1);
      }
      
      // outputLine is reassigned by either branch on every pass, so a line from an earlier device
      // is never printed twice.
      for (int i=0; i<allDevicesArray.length; i++) {
   
         String deviceName = allDevicesArray[i];
         try {
            //Open the specified device 
            Trace.println(AGENT, "SVMDeviceIdentifier:");
            Trace.println(AGENT, "SVMDeviceIdentifier: Trying to open device " + deviceName);
          
            lun = new UTMDevice(deviceName, true);

         } catch (IOException ex) {
            Trace.println(AGENT, "DeviceIdentifier: -- Caught an IOException on device " + deviceName);
            Trace.printStackTrace(AGENT_DETAIL, ex);
            continue;
         }
       
         if (verifyHPDeviceVedor(lun, deviceName))
         {
            outputLine = performInquiryOnHPDevices(lun, deviceName);
         }
         else
         {
            outputLine = performInquiryOnLSIDevices(lun, deviceName);
         }
         if (outputLine != null)
            displayMessage(outputLine, true);
      
         lun = null;
      }
   }

   /**
    * Reads the standard inquiry data and page 0x83 and returns
    * name:scsi0:scsi1:scsi2:vendor:product:wwpn:wwn:lunid, or null when the vendor or product
    * differs from m_HPVendor/m_HPProduct or when any exception occurs. The finally block closes
    * the device on every exit, including the successful return.
    */
   private String performInquiryOnHPDevices(UTMDevice lun, String deviceName)
   {
      String[] scsiIds = null;
      int inquiryLength = 0;

      String nullDeviceName = deviceName;
      
      //Send an std inquiry on all LUNs
      byte[] cdb = new byte[6];
      byte[] inquiryBytes = new byte[STD_INQUIRY_LENGTH];
      Arrays.fill(cdb, (byte)0);
      Arrays.fill(inquiryBytes, (byte)0);    
      // Six-byte INQUIRY CDB: byte 1 zero (no EVPD) and byte 2 zero request the standard data, and
      // byte 4 is the 255-byte allocation length.
      cdb[0] = STD_INQUIRY;
      cdb[1] = 0;
      cdb[2] = 0;
      cdb[3] = 0;
      cdb[4] = (byte) STD_INQUIRY_LENGTH;
      cdb[5] = 0;
      Trace.printBuffer(AGENT_DETAIL, "SVMDeviceIdentifier: cdb buffer ", cdb);


      Trace.println(AGENT, "SVMDeviceIdentifier: -- Performing Standard Inquiry " + deviceName);

      //first obtain the standard inquiry information 
      try
      {
         lun.doSCSIInquiry(cdb, inquiryBytes, inquiryLength);

         Trace.println(AGENT_DETAIL, "SVMDeviceIdentifier: ");
         Trace.println(AGENT_DETAIL, "SVMDeviceIdentifier: -- The Standard Inquiry buffer is: ");
         Trace.printBuffer(AGENT_DETAIL, "SVMDeviceIdentifier: ", inquiryBytes);
         Trace.println(AGENT_DETAIL, "SVMDeviceIdentifier: ");

         //get the scsi ids
         scsiIds = lun.getSCSIDeviceAddress();
         
         //trim the (number) off of the device name
         if (deviceName.indexOf("(") != -1)
            nullDeviceName = deviceName.substring(0, deviceName.indexOf("("));
         // Fields 0-3 are the trimmed device name and the first three entries of the native SCSI
         // address; fewer than three entries raises an exception, which the generic catch turns
         // into null.
         Object[] args = new Object[9];
         args[0] = nullDeviceName.trim();
         args[1] = scsiIds[0];
         args[2] = scsiIds[1];
         args[3] = scsiIds[2];
            
         //this is device vendor id - should be "HP"  
         args[4] = new String(inquiryBytes, VENDORID_OFFSET, VENDORID_LENGTH).trim();
            
         //this is the product field - should be HSVX700
         args[5] = new String(inquiryBytes, PRODUCTID_OFFSET, PRODUCTID_LENGTH).trim();
            
         //either save off lun info or skip
         if (!((String)args[4]).equalsIgnoreCase(m_HPVendor) || !((String)args[5]).equalsIgnoreCase(m_HPProduct))
         {
            // Both checks are case-insensitive on trimmed text; a mismatch on either one skips the
            // device with no output line.
            Trace.println(AGENT, "SVMDeviceIdentifier: -- skipping. Device " + deviceName + " does not belogs " +
            		"to vendor " + m_HPVendor + " and model " + m_HPProduct);
            return null;
         }

         // Copies the 8-byte port name from bytes 130-137 and renders it as 16 hex digits; the WWN
         // below does the same with bytes 138-145.
         byte[] wwpnBytes = new byte[STORAGE_SUBSYSTEM_WWPN_LENGTH];
         for (int i = 0; i < STORAGE_SUBSYSTEM_WWPN_LENGTH; i++)
         {
            wwpnBytes[i] = inquiryBytes[STORAGE_SUBSYSTEM_WWPN_OFFSET + i];
         }
      
         args[6] = toHexNoSpaces(wwpnBytes);
      
         byte[] wwnBytes = new byte[STORAGE_SUBSYSTEM_WWN_LENGTH];
         for (int i = 0; i < STORAGE_SUBSYSTEM_WWN_LENGTH; i++)
         {
            wwnBytes[i] = inquiryBytes[STORAGE_SUBSYSTEM_WWN_OFFSET + i];
         }
         
         args[7] = toHexNoSpaces(wwnBytes);
         
         //get the WWN
         Trace.println(AGENT, "SVMDeviceIdentifier: - Performing Standard Inquiry for VPD Page 0x83 on device " + deviceName);
            
         // Second INQUIRY with EVPD set, asking for page 0x83 into a fresh buffer.
         byte[] cdb83 = new byte[6];
         byte[] inquiryBytes83 = new byte[STD_INQUIRY_LENGTH];
         Arrays.fill(cdb83, (byte)0);
         Arrays.fill(inquiryBytes83, (byte)0);
         cdb83[0] = STD_INQUIRY;
         cdb83[1] = EVPD_ON;
         cdb83[2] = (byte) DEVICE_IDENTIFICATION_VPD_PAGE_INQUIRY;
         cdb83[3] = 0;
         cdb83[4] = (byte) STD_INQUIRY_LENGTH;
         cdb83[5] = 0;
      
         inquiryLength = 0;
         lun.doSCSIInquiry(cdb83, inquiryBytes83, inquiryLength);

         byte[] wwnBytesHP = null;
         // Byte 3 of the page response is its length: above 16 the 16-byte identifier is taken,
         // otherwise 8 bytes, both starting at byte 8. For example, a length of 20 copies bytes
         // 8-23 and a length of 12 copies bytes 8-15.
         if (inquiryBytes83[3] > LUN_WWN_LENGTH_TWO_BYTE)
         {
            wwnBytesHP = new byte[LUN_WWN_LENGTH_TWO_BYTE];
            for (int i = 0; i < LUN_WWN_LENGTH_TWO_BYTE; i++)
            {
               wwnBytesHP[i] = inquiryBytes83[LUN_WWN_OFFSET + i];
            }
         }
         else
         {
            wwnBytesHP = new byte[LUN_WWN_LENGTH_ONE_BYTE];
            for (int i = 0; i < LUN_WWN_LENGTH_ONE_BYTE; i++)
            {
               wwnBytesHP[i] = inquiryBytes83[LUN_WWN_OFFSET + i];
            }
         }
      
         args[8] = toHexNoSpaces(wwnBytesHP);      
      
         return MessageFormat.format(SMDEVICES_HP_OUTPUT_FORMAT, args);      
      } 
      catch (IOException ex) {
         Trace.println(AGENT, "SVMDeviceIdentifier: -- Caught an IOException on device " + deviceName);
         Trace.printStackTrace(AGENT_DETAIL, ex);
         Trace.println(AGENT, "SVMDeviceIdentifier: -- Closing device " + deviceName);
         lun.close();
         return null;                  
      } catch (java.security.NoSuchAlgorithmException ex) {
         // NoSuchAlgorithmException and any other exception only print a stack trace and fall
         // through to return null after finally closes the device.
         ex.printStackTrace();
      } catch (Exception ex)        {
         ex.printStackTrace();
      }
      finally
      {
         if (lun != null)
            lun.close();
      }
      return null;
   }
   
   /**
    * Walks a fixed sequence of INQUIRY calls: standard data, supported pages, the HW, FW and SW
    * stamp pages, the extended page and the management network address page. It returns an
    * 11-field line, or null as soon as a stamp check, the WWN check or an I/O call fails. Each
    * early return closes the device itself, and the normal path closes it once at the end.
    */
   private String performInquiryOnLSIDevices(UTMDevice lun, String deviceName)
   {
       Vector vpdPageList = new Vector();

       String[] scsiIds = null;
       String hwVersion = null;
       String fwVersion = null;
       String swVersion = null;
       String wwn = null;

       String volUsrLabel = null;
       int volUsrLabelLen = 0;
       byte[] volUsrLabelBytes = null;
       long volLun=0;
       int wwnLen=0;
       byte[] wwnBytes = null;
       int validWWN = 0;
       String saiden = null;
       int saidenLen=0;
       byte[] saidenBytes=null;
       String outputLine = null;
       String nullDeviceName = deviceName;

       try
       {
          Trace.println(AGENT, "DeviceIdentifier: -- Performing Standard Inquiry thru the native code - " + deviceName);
           
          byte[] cdb = new byte[6];
          byte[] inquiryBytes = new byte[STD_INQUIRY_LENGTH];
          cdb[0] = STD_INQUIRY;
          cdb[1] = 0;
          cdb[2] = 0;
          cdb[3] = 0;
          cdb[4] = (byte) STD_INQUIRY_LENGTH;
          cdb[5] = 0;
           
          //length of byte buffer to put the returned data of inquiry
          int bufValidBytesLen = 0;
           
          lun.doSCSIInquiry(cdb, inquiryBytes, bufValidBytesLen);
           
          Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
          Trace.printBuffer(AGENT_DETAIL, "DeviceIdentifier: ", inquiryBytes);
           
          // Kept untrimmed for the exact comparison with UNIVERSALXPORT, and trimmed only when
          // placed in the output.
          String vendorId = new String(inquiryBytes, VENDORID_OFFSET, VENDORID_LENGTH);
    	  String deviceModel = new String(inquiryBytes, PRODUCTID_OFFSET, PRODUCTID_LENGTH);

          bufValidBytesLen = 0;
    	   
    	  Trace.println(AGENT, "DeviceIdentifier: -- Performing native Inquiry to find Supported VPD pages for - " + deviceName);
        	
    	  // Page 0x00 lists the VPD pages the device supports: byte 3 gives the count of page
    	  // codes that follow from byte 4.
    	  byte[] cdbSPI = new byte[6];
    	  byte[] inquiryBytesSPI = new byte[STD_INQUIRY_LENGTH];
    	  cdbSPI[0] = STD_INQUIRY;
    	  cdbSPI[1] = (byte) EVPD_ON;
    	  cdbSPI[2] = (byte) STD_SUPPORTED_VPD_PAGE_INQUIRY;
    	  cdbSPI[3] = 0;
    	  cdbSPI[4] = (byte) STD_INQUIRY_LENGTH; // 0xFF;
    	  cdbSPI[5] = 0;
    	   
    	  lun.doSCSIInquiry(cdbSPI, inquiryBytesSPI, bufValidBytesLen);
    	   //first four bytes are the supported vpd page headers
    	  byte vpdPageLen = inquiryBytesSPI[3];
    	  //collect the supported vpd page codes for tracing
    	  if (vpdPageLen > 0)
    	  {
    		  int j = 0;
    	      byte[] vpdPages = new byte[vpdPageLen];
    		  // Copies bytes 4 through vpdPageLen+3 inclusive; for example, a length of 3 copies
    		  // bytes 4, 5 and 6.
    		  for (int i = 4; i <= vpdPageLen + 3; i++)
    		  {
    			  vpdPageList.addElement(inquiryBytesSPI[i]);
    			  vpdPages[j] = inquiryBytesSPI[i];
    			  j++;
    		  }
    		  Trace.println(AGENT, "Supported VPD pages for - " + deviceName);
    		  Trace.println(AGENT, Trace.bytesToString(vpdPages));
    	   }
    	              

           
          //retrieving hw version information from the inquiry response
          Trace.println(AGENT, "DeviceIdentifier: -- Performing HW VPD Inquiry thru the native code - " + deviceName);
          // Each stamp page is checked before the next one is requested, so a device without the
          // HW stamp never receives the FW or SW inquiries.
          byte[] cdbHwVpd = new byte[6];
          byte[] inquiryBytesHwVpd = new byte[HW_VERSION_VPD_PAGE_LENGTH];
          cdbHwVpd[0] = STD_INQUIRY;
          cdbHwVpd[1] = (byte) EVPD_ON;
          cdbHwVpd[2] = (byte) HW_VERSION_VPD_PAGE;
          cdbHwVpd[3] = 0;
          cdbHwVpd[4] = (byte) HW_VERSION_VPD_PAGE_LENGTH;
          cdbHwVpd[5] = 0;

          bufValidBytesLen = 0;
          lun.doSCSIInquiry(cdbHwVpd, inquiryBytesHwVpd, bufValidBytesLen);
           
          Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- The HW VPD Inquiry buffer is: ");
          Trace.printBuffer(AGENT_DETAIL, "DeviceIdentifier: ", inquiryBytesHwVpd);
           
          // Bytes 4-7 of the response, decoded with the platform charset, must equal the stamp
          // exactly; the comparison is case-sensitive.
          hwVersion = new String(inquiryBytesHwVpd, STAMP_OFFSET, STAMP_LENGTH);
          if ( !(hwVersion.equals(S4HWSTAMP)) )
          {
             Trace.println(AGENT, "DeviceIdentifier: -- Could not find the HW VPD Identifier!");
             Trace.println(AGENT, "DeviceIdentifier: -- Closing device " + deviceName);
             lun.close();
             return null;
          }
           
          //retrieving fw version information from the inquiry response
          Trace.println(AGENT, "DeviceIdentifier: -- Performing FW VPD Inquiry thru the native code - " + deviceName);
          byte[] cdbFwVpd = new byte[6];
          byte[] inquiryBytesFwVpd = new byte[FW_VERSION_VPD_PAGE_LENGTH];
          cdbFwVpd[0] = STD_INQUIRY;
          cdbFwVpd[1] = (byte) EVPD_ON;
          cdbFwVpd[2] = (byte) FW_VERSION_VPD_PAGE;
          cdbFwVpd[3] = 0;
          cdbFwVpd[4] = (byte) FW_VERSION_VPD_PAGE_LENGTH;
          cdbFwVpd[5] = 0;

          bufValidBytesLen = 0;
          lun.doSCSIInquiry(cdbFwVpd, inquiryBytesFwVpd, bufValidBytesLen);
           
          Trace.println(AGENT_DETAIL , "DeviceIdentifier: -- The FW VPD Inquiry buffer is: ");
          Trace.printBuffer(AGENT_DETAIL, "DeviceIdentifier: ", inquiryBytesFwVpd);
           
          fwVersion = new String(inquiryBytesFwVpd, STAMP_OFFSET, STAMP_LENGTH);
          //Check if the raid is a S4 one                                         
          if ( !(fwVersion.equals(S4FWSTAMP)) )
          {
             Trace.println(AGENT, "DeviceIdentifier: -- Could not find the FW VPD Identifier!");
             Trace.println(AGENT, "DeviceIdentifier: -- Closing device " + deviceName);
             lun.close();
             return null;
          }
                                           
          //retrieving sw version information from the inquiry response
          Trace.println(AGENT, "DeviceIdentifier: -- Performing SW VPD Inquiry thru the native code - " + deviceName);
          byte[] cdbSwVpd = new byte[6];
          byte[] inquiryBytesSwVpd = new byte[SW_VERSION_VPD_PAGE_LENGTH];
          cdbSwVpd[0] = STD_INQUIRY;
          cdbSwVpd[1] = (byte) EVPD_ON;
          cdbSwVpd[2] = (byte) SW_VERSION_VPD_PAGE;
          cdbSwVpd[3] = 0;
          cdbSwVpd[4] = (byte) SW_VERSION_VPD_PAGE_LENGTH;
          cdbSwVpd[5] = 0;
           
          bufValidBytesLen = 0;
          lun.doSCSIInquiry(cdbSwVpd, inquiryBytesSwVpd, bufValidBytesLen);
           
          Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- The SW VPD Inquiry buffer is: ");
          Trace.printBuffer(AGENT_DETAIL, "DeviceIdentifier: ", inquiryBytesSwVpd);
           
          swVersion = new String(inquiryBytesSwVpd, STAMP_OFFSET, STAMP_LENGTH);
          //Check if the raid is a S4
          if ( !(swVersion.equals(S4SWSTAMP)) )
          {
             Trace.println(AGENT, "DeviceIdentifier: -- Could not find the SW VPD Identifier!");
             Trace.println(AGENT, "DeviceIdentifier: -- Closing device " + deviceName);
             lun.close();
             return null;
          }
           
          //retrieving edid information from the inquiry response
          Trace.println(AGENT, "DeviceIdentifier: -- Performing edid VPD Inquiry thru the native code - " + deviceName);
          // Extended identification page; the LUN number, label, WWN and storage array identifier
          // all come from this one 255-byte response.
          byte[] cdbEdidVpd = new byte[6];
          byte[] inquiryBytesEdidVpd = new byte[EXTENDED_ID_PAGE_LENGTH];
          cdbEdidVpd[0] = STD_INQUIRY;
          cdbEdidVpd[1] = (byte) EVPD_ON;
          cdbEdidVpd[2] = (byte) EXTENDED_ID_PAGE;
          cdbEdidVpd[3] = 0;
          cdbEdidVpd[4] = (byte) EXTENDED_ID_PAGE_LENGTH;
          cdbEdidVpd[5] = 0;
          
          bufValidBytesLen = 0;
          lun.doSCSIInquiry(cdbEdidVpd, inquiryBytesEdidVpd, bufValidBytesLen);
           
          Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- The edid VPD Inquiry buffer is: ");
          Trace.printBuffer(AGENT_DETAIL, "DeviceIdentifier: ", inquiryBytesEdidVpd);

          //get the LUN number from the edid VPD info
          volLun = bytesToLong(inquiryBytesEdidVpd, LUN_OFFSET);
          // For this product the label comes from the UTM_LUN_NAME resource instead of the device.
          if (deviceModel.equals(UNIVERSALXPORT))
          {
              volUsrLabel = AgentResource.getString("UTM_LUN_NAME");
              Trace.println(AGENT, "SVMDeviceIdentifier: -- The LUN is UTM LUN. volUsrLabel = " + volUsrLabel);                    
          }
          else
          {              
              //the volume label is stored as two-byte characters
              volUsrLabelLen = inquiryBytesEdidVpd[VOLUSRLABELLENGTH_OFFSET];
              // volUsrLabelLen counts bytes, not characters: a length byte of 10 copies bytes
              // 29-38 (from 0x1D) and decodes to 5 characters.
              volUsrLabelBytes = new byte[volUsrLabelLen];
              for (int i = 0; i < volUsrLabelLen; i++)
              {
                  volUsrLabelBytes[i] = inquiryBytesEdidVpd[VOLUSRLABEL_OFFSET + i];
              }
              volUsrLabel = getBytesToString(volUsrLabelBytes);
          }
              
                  
          // Length byte at 0x0B with identifier bytes from 0x0C; for example, a length of 16
          // copies bytes 12-27.
          wwnLen = inquiryBytesEdidVpd[VOLUNIQUEIDLENGTH_OFFSET];
          wwnBytes= new byte[wwnLen];
               
          //Check to see if the LUN has a valid WWN (all spaces or nulls unexpected)
          //Do not consider LUNs without valid WWN 
          for (int i = 0; i < wwnLen; i++)
          {
             wwnBytes[i] = inquiryBytesEdidVpd[VOLUNIQUEID_OFFSET + i];
             // A byte of 0 or 32 (space) does not count, and any other byte marks the identifier
             // valid; the loop still runs to the end so the whole identifier is copied for hex
             // conversion.
             if (wwnBytes[i] == 0 || wwnBytes[i] == 32) { continue; }
             else { validWWN = 1; }
          }
               
          //LUN does not have a valid WWN - ignore this LUN
          if (validWWN == 0)
          {
              Trace.println(AGENT, "DeviceIdentifier: -- The LUN DOES NOT have a valid WWN (all null or spaces)");
              Trace.println(AGENT_DETAIL, "DeviceIdentifier: Closing device " + deviceName);
              lun.close();
              return null;
          }               
 
          // Only identifiers that passed the check above reach this point, and they are rendered
          // as two hex digits per byte for output field 8.
          wwn = toHexNoSpaces(wwnBytes);

          // Same length-prefixed layout at 0x59/0x5A, rendered as hex for output field 6.
          saidenLen = inquiryBytesEdidVpd[SAUNIQUEIDLENGTH_OFFSET];
          saidenBytes = new byte[saidenLen];
          for(int i = 0; i < saidenLen; i++)
          {
              saidenBytes[i] = inquiryBytesEdidVpd[SAUNIQUEID_OFFSET + i];
          }                  
          saiden = toHexNoSpaces(saidenBytes);
          
          //create the lsi utm device format
          scsiIds = lun.getSCSIDeviceAddress();
        
          if (deviceName.indexOf("(") != -1)
             nullDeviceName = deviceName.substring(0, deviceName.indexOf("("));

          ////////////////////////////////////////////////////////////////////////////////////
          // Find the best possible ip address from the Management Network Addresses VPD Page
          //
          ////////////////////////////////////////////////////////////////////////////////////
          Trace.println(AGENT, "DeviceIdentifier: -- Performing Management Network Addresses VPD Inquiry thru the native code - " + deviceName);
          // The allocation length 0x3000 = 12288 is carried big-endian in CDB bytes 3 and 4 and
          // matches the buffer size, since 12288 cannot be expressed in the single byte used by
          // the other inquiries.
          byte[] cdbMngNetAddr85 = new byte[6];
          byte[] inquiryBytesMngNetAddr85 = new byte[MANAGEMENT_NETWORK_ADDRESS_ID_PAGE_LENGTH];
          Arrays.fill(cdbMngNetAddr85, (byte)0);
          Arrays.fill(inquiryBytesMngNetAddr85, (byte)0);
          cdbMngNetAddr85[0] = STD_INQUIRY;   //SCSI Inquiry command
          cdbMngNetAddr85[1] = EVPD_ON;    //EVPD bit is 1
          cdbMngNetAddr85[2] = (byte) MANAGEMENT_NETWORK_ADDRESS_ID_PAGE;  //command for Management Network Addresses VPD page
          cdbMngNetAddr85[3] = (byte)0x30;  //MSB of allocation length
          cdbMngNetAddr85[4] = 0;           //LSB of allocation length
          
          bufValidBytesLen = 0;
          lun.doSCSIInquiry(cdbMngNetAddr85, inquiryBytesMngNetAddr85, bufValidBytesLen);

          Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- The Management Network Addresses VPD Inquiry buffer is: ");
          Trace.printBuffer(AGENT_DETAIL, "DeviceIdentifier: ", inquiryBytesMngNetAddr85);            

          int pageLength = 0;
          int rawAddressOffset = 0;
          int addressLengthOffset = 0;
          int addressLength = 0;
          String networkAddressIn = null;
          String networkAddressOut = null;                    
          
          //get the page length 
          pageLength = ((inquiryBytesMngNetAddr85[PAGE_LENGTH_OFFSET] & 0xff) << 8 ) | (inquiryBytesMngNetAddr85[PAGE_LENGTH_OFFSET + 1] & 0xff);

 
          // pageLength comes from bytes 2-3 big-endian; for example, 0x00 0x2C gives 44. A zero
          // length leaves the loop below empty. A length whose total with the 4-byte header
          // exceeds the buffer is forced to 0, so no descriptor is read, and the address becomes
          // NA.
          if (pageLength <= 0){
             Trace.println(AGENT,"Device returned Page length of <= 0 for Management Network Addresses VPD Inquiry " + deviceName);
          }
          else if (pageLength + 4 > MANAGEMENT_NETWORK_ADDRESS_ID_PAGE_LENGTH)
          {
             pageLength = 0;
             Trace.println(AGENT,"Management Network Addresses VPD Inquiry was truncated! Setting pageLength to 0 and using NA for the ip.");
          }
          
          Trace.println(AGENT_DETAIL, "Management Network Address VPD Page length: " + pageLength);

          ArrayList inetAddresses = new ArrayList();
          String firstAvailableInetAddress = "";
          String bestInetAddress = "";
          // Each descriptor has a 4-byte header with its address length in header bytes 2-3,
          // followed by that many address bytes. i advances by 4 plus that length, so a
          // zero-length descriptor still moves forward by 4. For example, descriptors of lengths
          // 20 and 18 give i values of 4, 28 and 50.
          for(int i=4;(i-4)<pageLength;) //pageLength does not include the size of the VPD Page header
          {                                        
             //extract the length of the network address
             addressLengthOffset = i + 2;
             rawAddressOffset = i + 4;
             addressLength = ((inquiryBytesMngNetAddr85[addressLengthOffset] & 0xff) << 8 ) | (inquiryBytesMngNetAddr85[addressLengthOffset+1] & 0xff);  
             
             Trace.println(AGENT_DETAIL, "Raw address offset = " + rawAddressOffset);
             Trace.println(AGENT_DETAIL, "Address length offset = " + addressLengthOffset);
             Trace.println(AGENT_DETAIL, "Address length = " + addressLength);
             
                     
             //extract the full address string for the device 
             if( addressLength > 0) //some devices return 0 for the address length
             {
                networkAddressIn = new String(inquiryBytesMngNetAddr85, rawAddressOffset, addressLength);                     
                String key1 = ":";
                int startIndex = networkAddressIn.indexOf(key1);      // index of the first :
                startIndex = startIndex < 0 ? 0 : startIndex + 3;     // this will skip the :// after the association designator
                int endIndex = networkAddressIn.lastIndexOf(key1);
                if (endIndex < startIndex)                            // an address without a port runs to its end
                   endIndex = networkAddressIn.length();
                
                networkAddressOut = networkAddressIn.substring(startIndex, endIndex);
                Trace.println(AGENT, "Found networkAddress = " + networkAddressIn);
                
                // A remaining ':' marks an IPv6 address, which is traced but not collected.
                if (networkAddressOut.indexOf(":") < 0)
                {
                   Trace.println(AGENT, "IPv4 address = " + networkAddressOut);
                   inetAddresses.add(networkAddressOut);
                }
                else
                {
                   Trace.println(AGENT, "IGNORING ipv6 address = " + networkAddressOut);
                }
                
             }
 
                                       
             //move to the next address descriptor: 4 byte descriptor header plus the address itself
             i = i + addressLength + 4;    
          } 
         
          // The first collected address that does not start with 192.168 or 0.0 is used. If every
          // address starts with one of them, the first of those is used, and with none collected
          // the field is NA.
          if(inetAddresses.size() != 0)
          {                                         
              //out of the addresses we found, get the one that is best                                         
              for(int i = 0; i < inetAddresses.size(); i++){
                 //if a non-private ip subnet is available us that one!
                 if (((String)inetAddresses.get(i)).startsWith("192.168") || ((String)inetAddresses.get(i)).startsWith("0.0")){
                    if(firstAvailableInetAddress.length() == 0){
                       firstAvailableInetAddress = (String)inetAddresses.get(i);                    
                    }  
    			 }  
                 else{ 
                    bestInetAddress = (String)inetAddresses.get(i);
                    break;
                 }
              }
                                                             
              //handle case where no diverse subnet is available by
			  //choosing most reasonable default 
              if (bestInetAddress.length() == 0){
                 bestInetAddress = firstAvailableInetAddress;
              }

              Trace.println(AGENT, "Done scanning MNA VPD Inquiry page. Using ip address = "+bestInetAddress);
          }
          //no ip address found in the bufer -- so we will return a string to indicate its not available.
          else
          {
             bestInetAddress = "NA";
             Trace.println(AGENT,"Device returned no IPv4 Addresses for Management Network Addresses VPD Inquiry");
          }
          
          //free memory
          inetAddresses.clear();  
           
           
          //scsiIDs[0] is the buspath, [1] is target id, [2] is lun
          Object[] args = new Object[11];
          args[0] = nullDeviceName.trim();
          args[1] = scsiIds[0];
          args[2] = scsiIds[1];
          args[3] = Long.toString(volLun);
          args[4] = vendorId.trim();
          args[5] = deviceModel.trim();
          args[6] = saiden.trim();                  
          if (scsiIds.length > 3)
          {
             Trace.println(AGENT_DETAIL,"SVMDeviceIdentifier: scsiIds.length = " + scsiIds.length);
             Trace.println(AGENT_DETAIL,"SVMDeviceIdentifier: scsiIds[3} = " + scsiIds[3]);
             args[7] = scsiIds[3];
          }
          else 
          {
              args[7] = "000000000000";
          }                               
          args[8] = wwn.trim();
          args[9] = volUsrLabel.trim();
          args[10] = bestInetAddress.trim();
          outputLine = MessageFormat.format(SMDEVICES_LSI_OUTPUT_FORMAT, args);                      
       } 
       catch (IOException ex)
       {
          Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- Caught an IOException on device " + deviceName);
          Trace.printStackTrace(AGENT_DETAIL, ex); 
          Trace.println(AGENT, "DeviceIdentifier: -- Closing device " + deviceName);
          lun.close();  
          return null;    
       } catch (java.security.NoSuchAlgorithmException ex)
       {
          Trace.printStackTrace(AGENT_DETAIL, ex);
       }       
         
       Trace.println(AGENT, "DeviceIdentifier: Closing device " + deviceName);
       lun.close();              
       return outputLine;
   }
   
   /**
    * Sends a standard inquiry and reports whether its trimmed vendor field equals m_HPVendor,
    * ignoring case. Any failure yields false, and after an IOException the device has already been
    * closed here.
    */
   private boolean verifyHPDeviceVedor(UTMDevice lun, String deviceName)
   {
      int inquiryLength = 0;
      boolean verified = false;
      try
      {
         Trace.println(AGENT, "DeviceIdentifier: -- Performing Standard Inquiry thru the native code - " + deviceName);
         
         byte[] cdb = new byte[6];
         byte[] inquiryBytes = new byte[STD_INQUIRY_LENGTH];
         cdb[0] = STD_INQUIRY;
         cdb[1] = 0;
         cdb[2] = 0;
         cdb[3] = 0;
         cdb[4] = (byte) STD_INQUIRY_LENGTH;
         cdb[5] = 0;
         
         
         lun.doSCSIInquiry(cdb, inquiryBytes, inquiryLength);
         
         Trace.println(AGENT_DETAIL, "DeviceIdentifier: ");
         Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
         Trace.printBuffer(AGENT_DETAIL, "DeviceIdentifier: ", inquiryBytes);
         Trace.println(AGENT_DETAIL, "DeviceIdentifier: ");
         if (new String(inquiryBytes, VENDORID_OFFSET, VENDORID_LENGTH).trim().equalsIgnoreCase(m_HPVendor))
             verified=true;
      } catch (IOException ex)
      {
         Trace.println(AGENT_DETAIL, "DeviceIdentifier: -- Caught an IOException on device " + deviceName);
         Trace.printStackTrace(AGENT_DETAIL, ex); 
         Trace.println(AGENT, "DeviceIdentifier: -- Closing device " + deviceName);
         lun.close();
         return verified;
      } catch (java.security.NoSuchAlgorithmException ex)
      {
         Trace.printStackTrace(AGENT_DETAIL, ex);
      }
      return verified;
   }
   
   /**
    * Reads 8 bytes from startPosition as a big-endian unsigned value: the loop walks from the last
    * byte backwards, shifting each by 0, 8, 16 and so on. Bytes 00 00 00 00 00 00 01 02 give
    * 0x0102 = 258. Fewer than 8 bytes after startPosition throws a RuntimeException; the extended
    * page read at 0xA7 (167) in a 255-byte buffer leaves 88.
    */
   private static long bytesToLong(byte[] buf, int startPosition)
   {
      int base = 0;
      long result = 0;
      
      if (buf.length - startPosition < 8)
         throw new RuntimeException("DeviceIdentifier.bytesToLong() called with startPosition=" + startPosition + 
               " and a buffer of length " + buf.length);
      
      for (int i=startPosition + 7; i>=startPosition; i--)
      {
         // The cast applies before the shift, so shifts of 32 bits and more keep their bits in the
         // long.
         result += (long) (buf[i] & 0xff) << base*8;
         base++;
      }
      return result;
   }
   
   /**
   * Returns a string of lowercase hexadecimal digits from a byte array,
   * without separators, e.g. "48656c6c6f".
   *
   * @param bytes the byte array to convert to a hexadecimal
   * string.
   * @return a string of hexadecimal digits.
   */
   private String toHexNoSpaces(byte[] bytes) 
   {
      // Two hex digits per byte; an empty array yields an empty string.
      StringBuffer hexBuffer = new StringBuffer(2 * bytes.length + 1);

      for(int i = 0; i < bytes.length; i++) 
      {
    	  // Masking with 0x0F after the shift removes the sign extension of negative bytes, so
    	  // 0xA0 gives a then 0.
    	  int firstByte = (bytes[i] >> 4) & 0x0F;
    	  hexBuffer.append(m_HexTable[firstByte]);

    	  int secondByte = bytes[i] & 0x0F;
    	  hexBuffer.append(m_HexTable[secondByte]);
      }
      return (hexBuffer.toString());
   }
   
   /**
    * Processes flags left to right; each of -t, -d, -f and -p (or the + form) takes the next
    * argument as its value. A flag with no following value, or any unrecognized argument, calls
    * printUsage, which exits, and a repeated flag keeps its last value. Tracing is enabled only
    * when a trace file name was given: -t enables AGENT, and -d enables AGENT plus AGENT_DETAIL,
    * with -d winning when both appear.
    */
   private void parseArgs(String[] args)
   {
      boolean traceOption = false;
      boolean traceFullOption = false;
      int[] traceLevels = null;
      
      if (null != args)
      {
         
         for (int i = 0; i < args.length; i++)
         {
            // Trace text file name Arguments
            if ( args[i].equals("-t") || args[i].equals("+t") )
            {
               traceOption = true;
               if (i < (args.length - 1))
                  m_traceFileName  = args[++i];
               else
                  printUsage();
            }
            // Detailed trace text file name Arguments
            else if ( args[i].equals("-d") || args[i].equals("+d") )  
            {
               traceOption = true;
               traceFullOption = true;
               if (i < (args.length - 1))
                  m_traceFileName  = args[++i];
               else
                  printUsage();
            }
            //Device Filename
            else if ( args[i].equals("-f") || args[i].equals("+f") )
            {
               m_deviceFileNameOption = true;
               if (i < (args.length - 1))
                  m_deviceFileName  = args[++i];
               else
                  printUsage();
            }
            //Property filename
           else if ( args[i].equals("-p") || args[i].equals("+p") )
            {
               m_propertiesFileNameOption = true;
               if (i < (args.length - 1))
                  m_propertiesFileName  = args[++i];
               else
                  printUsage();
            }
            else
               {
                  printUsage();
               }
         }
         
         if (m_traceFileName != null)
         {
            
            if (traceOption && traceFullOption)
            {
               traceLevels =  new int[2];
               traceLevels[0] = AGENT;
               traceLevels[1] = AGENT_DETAIL;
            }
            else if (traceOption)
            {
               traceLevels =  new int[1];
               traceLevels[0] = AGENT;
            }
            
            
            // Failure to open the trace file prints the stack trace and exits with status -1
            // before any device is touched.
            try{
               m_Trace.enableComponents(traceLevels, m_traceFileName);
            } 
            catch (IOException ex)
            {
               ex.printStackTrace();
               System.exit(-1);
            } 
         }
      }
   }
 
   
   /**
    * Decodes pairs of bytes as big-endian UTF-16 code units, so bytes 00 41 00 42 give AB. An odd
    * trailing byte is dropped, so 5 bytes give 2 characters.
    */
   private String getBytesToString(byte[] buf)
   {
      char[] outbuffer = new char[buf.length/2];
      for (int i=0; i<buf.length/2; i++)
      {
         int b1 = (buf[(2*i) + 0] & 0xff) << 8;
         int b2 = (buf[(2*i) + 1]  & 0xff) << 0;
         outbuffer[i] = (char)(b1 + b2);
      }
      return String.copyValueOf(outbuffer);
   }
   
   /**
   * Prints command line usage parameters */
   private void printUsage()
   {
      // Exits with status -1 after printing, so any call ends both argument parsing and the
      // program.
      displayMessage(AgentResource.getString("OEMDEVICES_USAGE"), true);
      System.exit(-1);
   }
}

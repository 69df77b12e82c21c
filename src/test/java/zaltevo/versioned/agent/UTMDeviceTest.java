/*
 * Calls UTMDevice and UTMDeviceDescriptor directly in this JVM. Class setup empties the
 * AGENT_DEVICES folder, copies four sample disks into it and adds a variant of lun31 with a
 * changed signature block, so the device scan always sees the same set. Tests open devices by
 * path, move blocks through read and write, send and receive SCSI diagnostic pages, and check the
 * static byte helpers, the host tag counter and descriptor equality.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls UTMDevice in this JVM over copies of the sample disks, in the folder that the build names
 * in AGENT_DEVICES (target/agent-devices).
 */
public class UTMDeviceTest
{
	private static Path m_Devices;

	@BeforeClass
	public static void copySampleDevices() throws IOException
	{
		// AGENT_DEVICES must be set; Paths.get fails on the null that getenv returns otherwise.
		m_Devices = Paths.get(System.getenv("AGENT_DEVICES"));
		Files.createDirectories(m_Devices);
		// Deleting leftovers keeps files from earlier runs out of the device scan.
		for (File old : m_Devices.toFile().listFiles())
			old.delete();
		for (String name : new String[] {"hpvol", "lun0", "lun31", "sda"})
			Files.copy(Paths.get("stubs/devices", name), m_Devices.resolve(name));
		// An access volume whose signature block reports LUN status 1
		String text = new String(Files.readAllBytes(m_Devices.resolve("lun31")));
		// words[0] is the "block512" tag, so the block's byte n is words[1 + n].
		String[] words = text.substring(text.indexOf("block512")).trim().split(" ");
		words[1 + 92] = "01";
		// The changed block line goes after the copied text; the scan test expects this copy to be
		// left out.
		Files.write(m_Devices.resolve("lun31-offline"), (text + String.join(" ", words) + "\n").getBytes());
	}

	private static String device(String name)
	{
		return m_Devices.resolve(name).toString();
	}

	@Test
	public void getAllUTMDevicesFindsTheUsableAccessVolume() throws IOException
	{
		// A raw map keyed by device path, so values need a cast.
		HashMap devices = UTMDevice.getAllUTMDevices();
		assertEquals(1, devices.size());
		UTMDeviceDescriptor descriptor = (UTMDeviceDescriptor) devices.get(device("lun31"));
		// isEqual compares the path and both numbers, as the last test shows.
		assertTrue(descriptor.isEqual(new UTMDeviceDescriptor(device("lun31"), 4096, 256)));
	}

	@Test
	public void sharedHandleReadsWritesAndClosesWithTheLastClose() throws IOException
	{
		// Two blocks: the cookie at the start of the first, an int at offset 8 of the second.
		byte[] written = new byte[2 * UTMDevice.UTM_BLOCK_SIZE];
		UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, written, 0);
		UTMDevice.intTo4Bytes(0x01020304, written, UTMDevice.UTM_BLOCK_SIZE + 8);
		byte[] read = new byte[written.length];

		UTMDevice first = new UTMDevice(device("lun0"));
		UTMDevice second = new UTMDevice(device("lun0"));
		// Both objects open the same path and share one handle, so two blocks written at block 40
		// through first read back unchanged through second.
		first.write(40, written, 2);
		second.read(40, read, 2);
		assertArrayEquals(written, read);
		// A diagnostic open of the same device closes only its own handle
		new UTMDevice(device("lun0"), true).close();

		first.close();
		// The handle stays open while the second object holds it, and first still shares it.
		first.read(41, read, 1);
		second.close();
		try {
			// Once the last sharer has closed, the handle is gone and a read fails with the
			// NATIVE_EXCEPTION message.
			first.read(41, read, 1);
			fail("read on a closed handle");
		} catch (IOException e) {
			assertEquals(UTMDevice.NATIVE_EXCEPTION, e.getMessage());
		}
	}

	@Test
	public void diagnosticsAndHostInformation() throws Exception
	{
		UTMDevice lun = new UTMDevice(device("lun0"), true);
		byte[] page = {(byte) 0x80, 0, 0, 4, 1, 2, 3, 4};
		// SEND DIAGNOSTIC (0x1d) with the PF bit and a parameter length of 8, the size of page.
		lun.doSendDiag(new byte[] {0x1d, 0x10, 0, 0, 8, 0}, page, 0);
		byte[] received = new byte[255];
		// RECEIVE DIAGNOSTIC RESULTS (0x1c) for page 0x80 with room for 255 bytes; only the first
		// 8 are compared.
		lun.doRecvDiag(new byte[] {0x1c, 1, (byte) 0x80, 0, (byte) 0xff, 0}, received, 0);
		assertArrayEquals(page, Arrays.copyOf(received, page.length));

		assertArrayEquals(new String[] {"2", "0", "0", "00a0b8e2a4f1"}, lun.getSCSIDeviceAddress());
		// The expected name comes from the Linux /proc hostname file.
		assertEquals(new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim(), lun.getHostName());
		assertEquals(System.getProperty("os.name"), lun.getHostType());
		// Finds the device path for a LUN number: 31 gives the lun31 copy, and 7 matches no
		// device, so the result is null.
		assertEquals(device("lun31"), lun.getOSNameForLUN(31, lun.getHostName(), lun.getHostType()));
		assertNull(lun.getOSNameForLUN(7, lun.getHostName(), lun.getHostType()));
		lun.close();

		// Opened without the management flag, the private handle reads and writes too
		UTMDevice plain = new UTMDevice(device("lun0"), false);
		byte[] block = new byte[UTMDevice.UTM_BLOCK_SIZE];
		block[0] = 7;
		plain.write(50, block, 1);
		Arrays.fill(block, (byte) 0);
		plain.read(50, block, 1);
		assertEquals(7, block[0]);
		plain.close();
	}

	@Test
	public void byteHelpersAndDescriptorEquality()
	{
		assertEquals(258, UTMDevice.bytesToInt(new byte[] {9, 0, 0, 1, 2}, 1));
		// Big-endian; a set top bit gives a negative int.
		assertEquals(0x80ff00ff, UTMDevice.bytesToInt(new byte[] {(byte) 0x80, (byte) 0xff, 0, (byte) 0xff}, 0));
		byte[] bytes = new byte[6];
		UTMDevice.intTo4Bytes(0xcafe0102, bytes, 2);
		assertArrayEquals(new byte[] {0, 0, (byte) 0xca, (byte) 0xfe, 1, 2}, bytes);
		// Only the low 16 bits are stored: 0x12345 keeps 0x2345.
		UTMDevice.intTo2Bytes(0x12345, bytes, 0);
		assertArrayEquals(new byte[] {0x23, 0x45}, Arrays.copyOf(bytes, 2));
		// Each call needs bytes beyond the 6-byte array: four from 3, four from 3, two from 5.
		for (Runnable tooShort : new Runnable[] {
				() -> UTMDevice.bytesToInt(bytes, 3),
				() -> UTMDevice.intTo4Bytes(1, bytes, 3),
				() -> UTMDevice.intTo2Bytes(1, bytes, 5)}) {
			try {
				tooShort.run();
				fail("buffer too short");
			} catch (RuntimeException e) {
			}
		}
		// Stops at the array's end: "UTM" at offset 4 writes only U and T.
		UTMDevice.setAsciiBytes("UTM", bytes, 4);
		assertArrayEquals(new byte[] {'U', 'T'}, Arrays.copyOfRange(bytes, 4, 6));

		int tag = UTMDevice.generateHostTag();
		// Each call returns one more than the last.
		assertEquals(tag + 1, UTMDevice.generateHostTag());

		// Two null paths count as equal.
		assertTrue(new UTMDeviceDescriptor(null, 1, 2).isEqual(new UTMDeviceDescriptor(null, 1, 2)));
		assertFalse(new UTMDeviceDescriptor("a", 1, 2).isEqual(new UTMDeviceDescriptor("a", 3, 2)));
		assertFalse(new UTMDeviceDescriptor("a", 1, 2).isEqual(new UTMDeviceDescriptor("a", 1, 3)));
		assertFalse(new UTMDeviceDescriptor("a", 1, 2).isEqual(new UTMDeviceDescriptor("b", 1, 2)));
	}
}

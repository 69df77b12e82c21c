/*
 * Launches SVMDeviceIdentifier as a separate java process, with AGENT_DEVICES naming a folder of
 * sample device files, and compares its standard output line by line. start builds and runs the
 * command, checks the exit status and returns every output line. run adds a check of the four
 * banner lines, built from AgentResource and VersionStamp, and returns only the device lines. Some
 * tests copy the samples into a temporary folder and add VPD page lines or a properties file
 * before running.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program in a child JVM, as the README starts it, on the simulated disks of stubs/devices.
 */
public class SVMDeviceIdentifierTest
{
	/**
	 * Relative path, so the tests must run from the project folder.
	 */
	private static final String SAMPLES = "stubs/devices";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	private static String lun0Line(String folder)
	{
		// Expected output is colon-separated: the device path first, and the chosen management
		// address last.
		return folder + "/lun0:2:0:0:SIMARRAY:SIMVOL:600a0b800029ed220000000052a1b3c4:00a0b8e2a4f1:"
				+ "600a0b800029ed2200000a1b52a1b3d5:Data_1:198.51.100.21";
	}

	private static String lun31Line(String folder)
	{
		// The name field comes from the UTM_LUN_NAME string, so the expected line follows
		// whichever strings are loaded.
		return folder + "/lun31:2:0:31:SIMARRAY:Universal Xport:600a0b800029ed220000000052a1b3c4:000000000000:"
				+ "600a0b800029ed2200000a1f52a1b3e7:" + AgentResource.getString("UTM_LUN_NAME") + ":192.168.128.101";
	}

	/**
	 * Runs the program with AGENT_DEVICES set to devices, checks its exit status and banner, and
	 * returns the lines that follow the banner.
	 */
	private static List<String> run(int status, String devices, String... args) throws Exception
	{
		List<String> lines = start("target/classes", status, devices, args);
		assertEquals(Arrays.asList(
				AgentResource.getString("SMDEVICES") + VersionStamp.getVersion(),
				AgentResource.getString("BUILT") + VersionStamp.getBuildTime(),
				AgentResource.getString("COPYRIGHT"), ""), lines.subList(0, 4));
		// Skips the banner and drops the last element, the empty string that the final newline
		// leaves after the split.
		return lines.subList(4, lines.size() - 1);
	}

	/** Runs the program from the classes folder and checks its exit status; returns all its lines. */
	private static List<String> start(String classes, int status, String devices, String... args) throws Exception
	{
		// Uses the java binary of the JVM running the tests, so the child runs the same Java.
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=target/native", "-cp", classes,
				SVMDeviceIdentifier.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging standard error into standard output makes any error text part of the compared
		// lines.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("AGENT_DEVICES", devices);
		Process process = builder.start();
		List<String> lines = new ArrayList<>(Arrays.asList(
				new String(process.getInputStream().readAllBytes()).split("\n", -1)));
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		assertEquals(status, process.waitFor());
		return lines;
	}

	@Test
	public void unknownOptionPrintsUsageAndExits255() throws Exception
	{
		List<String> lines = run(255, SAMPLES, "-x");
		assertEquals(AgentResource.getString("OEMDEVICES_USAGE"), String.join("\n", lines));
		// The join shows that the usage text makes up exactly the returned lines.
		assertTrue(lines.get(0).startsWith("Usage:"));
	}

	@Test
	public void scanPrintsOneLinePerArrayVolumeAndPicksTheAddress() throws Exception
	{
		// lun0 offers 192.168.128.101, an IPv6 address, 198.51.100.21 and 203.0.113.21; lun31 only
		// 192.168 addresses; hpvol (without -p) and sda give no line.
		assertEquals(Arrays.asList(lun0Line(SAMPLES), lun31Line(SAMPLES)), run(0, SAMPLES));
	}

	@Test
	public void singleDeviceOption() throws Exception
	{
		// With -f the named device is read even though AGENT_DEVICES names a folder that does not
		// exist; "+f" on a missing file still exits 0 with no device lines.
		assertEquals(Arrays.asList(lun0Line(SAMPLES)), run(0, "/nonexistent", "-f", SAMPLES + "/lun0"));
		assertEquals(Arrays.asList(), run(0, SAMPLES, "+f", SAMPLES + "/missing"));

		// A management address without a port
		Path folder = m_Folder.newFolder("devices").toPath();
		byte[] address = "https://198.51.100.7".getBytes();
		StringBuilder page = new StringBuilder("vpd85 00 85 00 " + Integer.toHexString(4 + address.length) + " 01 00 00 "
				+ Integer.toHexString(address.length));
		for (byte b : address)
			page.append(' ').append(Integer.toHexString(b));
		// The appended page follows the copied lun0 text, and the expected line shows its address
		// replacing the one the sample yields.
		Files.write(folder.resolve("lun0"), (new String(Files.readAllBytes(Paths.get(SAMPLES, "lun0"))) + page + "\n").getBytes());
		assertEquals(Arrays.asList(lun0Line(folder.toString()).replace("198.51.100.21", "198.51.100.7")),
				run(0, folder.toString(), "-f", folder + "/lun0"));
	}

	@Test
	public void traceAndDetailedTraceFiles() throws Exception
	{
		File trace = new File(m_Folder.getRoot(), "trace.txt");
		File detail = new File(m_Folder.getRoot(), "detail.txt");
		// -t and -d each name a trace file for the program to create; both runs read only lun0.
		run(0, SAMPLES, "-t", trace.getPath(), "-f", SAMPLES + "/lun0");
		run(0, SAMPLES, "-d", detail.getPath(), "-f", SAMPLES + "/lun0");

		String traced = new String(Files.readAllBytes(trace.toPath()));
		String detailed = new String(Files.readAllBytes(detail.toPath()));
		assertTrue(traced.contains(") Agent: Loading library -->SMagent_"));
		assertTrue(detailed.contains(") Agent: Loading library -->SMagent_"));
		// Both traces log the library load, but only the detailed one holds hex dumps.
		assertFalse(traced.contains("\n0000: 00 00 05 02 "));
		assertTrue(detailed.contains("\n0000: 00 00 05 02 "));
	}

	@Test
	public void propertiesFileSelectsTheHPFormat() throws Exception
	{
		Path folder = m_Folder.newFolder("devices").toPath();
		// Copies the samples so that hpvol8 can be added without changing stubs/devices.
		for (String name : new String[] {"hpvol", "lun0", "lun31", "sda"})
			Files.copy(Paths.get(SAMPLES, name), folder.resolve(name));
		// A VPD 0x83 page whose byte 3 is not over 16 gives an id of 8 bytes.
		Files.write(folder.resolve("hpvol8"), (new String(Files.readAllBytes(folder.resolve("hpvol")))
				+ "vpd83 00 83 00 0c 01 03 00 08 60 05 08 b4 00 01 23 45\n").getBytes());
		Path properties = m_Folder.getRoot().toPath().resolve("hp.properties");
		// The file names the vendor and product; with -p the HP volumes, which the default scan
		// skips, get lines of their own.
		Files.write(properties, "VENDOR=HP\nPRODUCT=HSVX700\n".getBytes());

		// The HP lines share these fields and differ only in the id: 16 bytes for hpvol, 8 for
		// hpvol8.
		String hp = ":3:1:5:HP:HSVX700:50001fe150071234:50001fe150071230:";
		assertEquals(Arrays.asList(folder + "/hpvol" + hp + "600508b4000123450000900000010000",
				folder + "/hpvol8" + hp + "600508b400012345", lun0Line(folder.toString()), lun31Line(folder.toString())),
				run(0, folder.toString(), "-p", properties.toString()));
	}

	@Test
	public void stringsFromALocaleClassBundleOrNone() throws Exception
	{
		Locale locale = Locale.getDefault();
		// The default locale belongs to the whole JVM, so finally restores it and later tests are
		// unaffected.
		Locale.setDefault(new Locale("xx"));
		try {
			// The text from the OEMDevicesStrings_xx class below shows that a bundle defined only
			// as a class is found for locale xx.
			assertEquals("class bundle", AgentResource.getResourceBundle("OEMDevicesStrings").getString("SMDEVICES"));
		} finally {
			Locale.setDefault(locale);
		}

		// Without its strings the program still runs, with empty texts
		Path built = Paths.get("target/classes");
		Path classes = m_Folder.newFolder("classes").toPath();
		// Copies the compiled classes but skips every .properties file, so the child process finds
		// no strings.
		try (Stream<Path> files = Files.walk(built)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = classes.resolve(built.relativize(file));
				if (Files.isDirectory(file))
					Files.createDirectories(copy);
				else if (!file.toString().endsWith(".properties"))
					Files.copy(file, copy);
			}
		}
		// Every resource string is empty, so each banner line shows only its VersionStamp value or
		// is blank; start's list also keeps the trailing "".
		assertEquals(Arrays.asList(VersionStamp.getVersion(), VersionStamp.getBuildTime(), "", "", lun0Line(SAMPLES), ""),
				start(classes.toString(), 0, SAMPLES, "-f", SAMPLES + "/lun0"));
	}
}

/** A bundle for the locale xx that exists only as a class. */
class OEMDevicesStrings_xx extends java.util.ListResourceBundle
{
	/**
	 * ResourceBundle creates the bundle through this public no-argument constructor.
	 */
	public OEMDevicesStrings_xx()
	{
	}

	protected Object[][] getContents()
	{
		return new Object[][] {{"SMDEVICES", "class bundle"}};
	}
}

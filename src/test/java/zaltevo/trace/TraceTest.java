/*
 * Exercises the shared Trace instance: each test points one or more components at a temporary
 * file, writes through the static print methods and reads the file back. Every test uses the same
 * object from Trace.getTrace(), so the @After hook turns all tracing off and no test inherits
 * another's output file or switches. The lines helper removes each line's prefix up to the calling
 * thread's name, so assertions compare only the component label and the message.
 */
package zaltevo.trace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceTest implements TraceConstants
{
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Settings changed through this object are what the static Trace.println and Trace.isTracing
	 * calls see.
	 */
	private final Trace m_Trace = Trace.getTrace();

	@After
	public void traceOff()
	{
		m_Trace.disableAll();
	}

	private File traceTo(int component) throws Exception
	{
		File file = m_Folder.newFile();
		// A one-element array turns on just that component and sends its output to the file's
		// path.
		m_Trace.enableComponents(new int[] {component}, file.getPath());
		return file;
	}

	/** The file's lines with the header up to the component tag replaced by "<h>". */
	private static List<String> lines(File file) throws Exception
	{
		List<String> lines = Files.readAllLines(file.toPath());
		String thread = "(" + Thread.currentThread().getName() + ") ";
		// A line holding "(thread) " after position 0 becomes "<h>" plus the text after it, so
		// "... (main) Agent: one" becomes "<h>Agent: one". Lines without it, such as text already
		// in the file, stay unchanged.
		lines.replaceAll(line -> line.indexOf(thread) > 0 ? "<h>" + line.substring(line.indexOf(thread) + thread.length()) : line);
		return lines;
	}

	@Test
	public void componentsStandAtTheirIds() throws Exception
	{
		// Each component's ID equals its index, so an ID can index TRACE_COMPONENTS directly.
		for (int i = 0; i < TRACE_COMPONENTS.length; i++)
			assertEquals(i, TRACE_COMPONENTS[i].getComponentID());

		File file = traceTo(EXPORT_VOLUME_GROUP);
		Trace.println(EXPORT_VOLUME_GROUP, "exported");
		assertEquals(List.of("<h>Export Volume Group: exported"), lines(file));
	}

	@Test
	public void writesOnlyWhileGlobalAndComponentTracingAreOn() throws Exception
	{
		File file = m_Folder.newFile();
		// The earlier content is still first in the expected lines, so enabling appends to the
		// file instead of truncating it.
		Files.write(file.toPath(), "earlier run\n".getBytes());
		m_Trace.enableComponents(new int[] {AGENT}, file.getPath());
		assertTrue(Trace.isTracing(AGENT));
		assertFalse(Trace.isTracing(AGENT_DETAIL));

		Trace.println(AGENT, "one");
		Trace.println(AGENT_DETAIL, "other component");
		// print does not end the line, so the next println continues it and gives "two halves".
		Trace.print(AGENT, "two ");
		Trace.println(AGENT, "halves");

		TraceConfiguration settings = m_Trace.getCurrentSettings();
		settings.setGlobalTracing(false);
		// isTracing still reports true because the changed settings are not applied until the next
		// call.
		assertTrue(Trace.isTracing(AGENT));
		m_Trace.setTraceConfiguration(settings);
		Trace.println(AGENT, "global tracing off");
		// Turning global tracing off leaves the per-component flag set.
		assertTrue(m_Trace.getCurrentSettings().getComponentTracing()[AGENT]);

		assertEquals(List.of("earlier run", "<h>Agent: one", "<h>Agent: two halves"), lines(file));
		assertTrue(Files.readAllLines(file.toPath()).get(1).matches(".+\\(.+\\) Agent: one"));

		m_Trace.enableComponents(new int[] {}, file.getPath());
		// After an empty component list, FACTORY, which neither call named, is reported as
		// tracing.
		assertTrue(Trace.isTracing(FACTORY));
		// A new file that cannot be opened leaves tracing off, not writing to a closed output
		try {
			// A path below an ordinary file cannot be created, so this open throws IOException.
			m_Trace.enableComponents(new int[] {}, new File(file, "sub").getPath());
			fail("opened a file under a file");
		} catch (IOException e) {
		}
		Trace.println(AGENT, "after the failed open");
		assertFalse(Trace.isTracing(AGENT));
		m_Trace.disableAll();
		assertFalse(Trace.isTracing(AGENT));
		assertFalse(m_Trace.getCurrentSettings().getGlobalTracing());
	}

	@Test
	public void printBufferDumpsSixteenBytesALine() throws Exception
	{
		File file = traceTo(AGENT);
		byte[] buffer = "ABCDEFGHIJKLMNOP".getBytes();
		// Pads to 19 bytes so the dump needs a second, partial line; the zero, 0x7f and 0xe9 bytes
		// all print as dots in the text column.
		buffer = java.util.Arrays.copyOf(buffer, 19);
		buffer[17] = 0x7f;
		buffer[18] = (byte) 0xe9;
		Trace.printBuffer(AGENT, "dump", buffer);
		// Each dump line is a four-digit hex offset, up to 16 hex bytes with a dash between the
		// eighth and ninth, then the bytes as text; the short last line is padded so its text
		// column lines up.
		assertEquals(List.of("<h>Agent: dump",
				"0000: 41 42 43 44 45 46 47 48-49 4a 4b 4c 4d 4e 4f 50  ABCDEFGHIJKLMNOP",
				"0010: 00 7f e9                                         ..."), lines(file));
	}

	@Test
	public void printfFormats() throws Exception
	{
		File file = traceTo(AGENT);
		byte[] bytes = {0x0a, 0, (byte) 0xff};
		// %r and %R print a byte array as dot-separated hex, in lower and upper case.
		Trace.printf(AGENT, "%r %R", bytes, bytes);
		Trace.printf(AGENT, "[%04x][%4X][%x][%05d][%3d][%3s]", 0x1fL, 255, 0, -42, 7, "s");
		// null prints as "null"; at the second %d no argument is left, and output stops there, so
		// " c" is never written.
		Trace.printf(AGENT, "[%s] a=%d b=%d c", null, 1);
		assertEquals(List.of("<h>Agent: 0a.00.ff 0A.00.FF", "<h>Agent: [001f][  FF][0][-0042][  7][s  ]", "<h>Agent: [null] a=1 b="),
				lines(file));
	}

	@Test
	public void bytesToString()
	{
		// The byte count comes first, in parentheses.
		assertEquals("(3)0a.00.ff", Trace.bytesToString(new byte[] {0x0a, 0, (byte) 0xff}));
		assertEquals("(0)", Trace.bytesToString(new byte[0]));
	}
}

/*
 * Checks the dump that Disassembler.main writes next to a class file by reading it back as
 * little-endian and comparing each section with what BCEL parses from the same file. The dump
 * walked here has a header marker, then a constant pool count with one tagged entry per slot, then
 * a marker, then a method count and per-method records bracketed by markers, then an end marker. A
 * second test runs the program in a child JVM to check its exit code and messages when the
 * argument or the file is missing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DisassemblerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesClassFileLayout() throws Exception
	{
		File classFile = new File(folder.getRoot(), "Fixture.class");
		// The copy in the temporary folder keeps the .out file, which the program writes beside
		// its input, out of the build tree.
		Files.copy(new File("target/test-classes/Fixture.class").toPath(), classFile.toPath());
		Disassembler.main(new String[] { classFile.getPath() });
		JavaClass expected = new ClassParser(classFile.getPath()).parse();

		ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(new File(classFile.getPath() + ".out").toPath()))
			.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0xabcdeeff, out.getInt());
		int constantPoolLength = out.getInt();
		assertEquals(expected.getConstantPool().getLength(), constantPoolLength);
		List<Integer> ints = new ArrayList<>();
		List<String> methodNames = new ArrayList<>();
		// Every pool slot takes one tag byte: tag 1 is followed by a four-byte int, tag 2 by a
		// length-prefixed string, and any other tag must be 0 with no payload.
		for(int i = 0; i < constantPoolLength; i++)
		{
			byte tag = out.get();
			if(tag == 1)
			{
				ints.add(out.getInt());
			}
			else if(tag == 2)
			{
				methodNames.add(readString(out));
			}
			else
			{
				assertEquals(0, tag);
			}
		}
		assertEquals(0xaaaaaaaa, out.getInt());
		assertTrue(ints.contains(70000));
		assertTrue(methodNames.contains("big"));

		Method methods[] = expected.getMethods();
		assertEquals(methods.length, out.getInt());
		for(Method method : methods)
		{
			assertEquals(0xbbbbbbbb, out.getInt());
			assertEquals(method.getName(), readString(out));
			assertEquals(-1, out.getInt());
			assertEquals(method.getArgumentTypes().length, out.getInt());
			// For add, a static method, this is 3, with one slot each for first, second and sum.
			assertEquals(method.getCode().getMaxLocals(), out.getInt());
			byte bytecode[] = new byte[out.getInt()];
			out.get(bytecode);
			assertArrayEquals(method.getCode().getCode(), bytecode);
			assertEquals(0xcccccccc, out.getInt());
		}
		assertEquals(0xdeadbeef, out.getInt());
		assertFalse(out.hasRemaining());
	}

	@Test
	public void exitsOneWithoutArgumentOrReadableFile() throws Exception
	{
		assertEquals("Dissasembler File.class", runChild());
		assertEquals("Could not find FileName file. Exiting",
			runChild(new File(folder.getRoot(), "Missing.class").getPath()));
	}

	private static String readString(ByteBuffer buffer)
	{
		byte bytes[] = new byte[buffer.getInt()];
		buffer.get(bytes);
		// Strings are stored as a four-byte little-endian length followed by that many bytes, one
		// char per byte.
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	// Runs the program in its own JVM, since it calls System.exit, and returns what it printed
	// after checking that it exited with 1.
	private static String runChild(String... args) throws Exception
	{
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("Disassembler");
		for(String arg : args)
		{
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, process.waitFor());
		return output.trim();
	}
}

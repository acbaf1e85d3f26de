/*
 * Reads a compiled Java class with BCEL and re-encodes a reduced form of it into a flat binary
 * file. main calls loadFile first, because every writer reads classFile, then
 * createBinaryRepresentation, then writeFile. All writers append to the one shared byteBuffer, so
 * the byte layout follows their call order: header int, tagged constant pool with end marker,
 * method count, one marker-delimited block per method, closing int. Any I/O or format error ends
 * the process.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantInteger;
import org.apache.bcel.classfile.ConstantMethodref;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

public class Disassembler
{
	private ClassParser classParser;
	private JavaClass classFile;
	private byte newResult[];
	/**
	 * Collects every output byte in order; nothing reaches disk until writeFile copies it out
	 * after the whole representation is built.
	 */
	private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

	/**
	 * One-byte tags written before each constant pool entry; only integer and method-ref entries
	 * carry data after the tag.
	 */
	static int CP_NONE=0,
		CP_INT=1,
		CP_METHOD=2;

	public void loadFile(String fileName)
	{
		try
		{
			classParser=new ClassParser(fileName);
			classFile=classParser.parse();
			
		}
		catch(IOException e)
		{
			System.out.println("Could not find FileName file. Exiting");
			System.exit(1);
		}
	}

	private void createBinaryRepresentation()
	{

		// The call order fixes the byte layout, so reordering these calls changes the output
		// format.
		writeMagicNumbers();
		writeConstantPool();
		writeNumberOfMethods();
		writeMethods();
		writeFinish();
	}
	private void writeFinish()
	{
		// Closing marker written after the last method block.
		writeInt(0xdeadbeef);
	}
	private void writeMethods()
	{
		for(Method method: classFile.getMethods())
		{
			writeInt(0xbbbbbbbb); //start of method
			writeMethodName(method);
			writeInt(method.getArgumentTypes().length); //we only care about the number of args, not what they are
			Code code = method.getCode();
			writeInt(code.getMaxLocals()); //total number of local vars, including arguments
			writeMethodBytecode(code);
			writeInt(0xcccccccc); //end of method
		}
	}
	private void writeMethodBytecode(Code code)
	{
		// The raw JVM bytecode is copied unchanged after its byte count, e.g. a 5-byte body gives
		// 05 00 00 00 followed by the 5 bytes.
		byte bytecode[] = code.getCode();
		writeInt(bytecode.length);
		try
		{
			byteBuffer.write(bytecode);
		}
		catch(IOException e)
		{
			System.err.println("Error writing bytecode");
			System.exit(0);
		}
	}
	private void writeString(String methodName)
	{
		// Each char keeps only its low 8 bits, one byte per char, with no terminator; callers
		// write the length before calling this.
		char chars[]= methodName.toCharArray();
		byte stringBytes[] = new byte[methodName.length()];
		for(int i=0;i<methodName.length();i++)
		{
			stringBytes[i] = (byte)chars[i];
		}
		try
		{
			byteBuffer.write(stringBytes);
		}
		catch(IOException e)
		{
			System.err.println("Error writing method name");
			System.exit(0);
		}
	}
	private void writeMethodName(Method method)
	{
		String methodName=method.getName();
		writeInt(methodName.length());
		writeString(methodName);
		writeInt(-1);//devoid of content
	}
	private void writeNumberOfMethods()
	{
		writeInt(classFile.getMethods().length);
	}
	//Returns a constants integer value
	private int getConstantInt(Constant constant)
	{
		if(constant instanceof ConstantInteger)
		{
			return ((ConstantInteger)constant).getBytes();
		}
		else
		{
			System.err.println("Did not find a constant integer with constant pool index ");
			System.exit(1);
			return 0;
		}
	}
	//Returns a method's name given a method ref constant
	private String getConstantMethodName(Constant constant)
	{
		try
		{
			// Resolves the name in two hops: method-ref to its NameAndType entry, then to the Utf8
			// entry holding the name; an entry of the wrong type throws ClassCastException and the
			// process exits.
			int methodNameIndex=((ConstantMethodref)constant).getNameAndTypeIndex();
			ConstantPool constantPool = classFile.getConstantPool();
			methodNameIndex = ((ConstantNameAndType)constantPool.getConstant(methodNameIndex)).getNameIndex();
			return ((ConstantUtf8)constantPool.getConstant(methodNameIndex)).getBytes();
		}
		catch(Exception e)
		{
			System.err.println("Could not cast to correct constant method ref");
			System.exit(1);
			return "";
		}

	}
	private void writeConstantPool()
	{
		ConstantPool constantPool = classFile.getConstantPool();
		int constantPoolLength = constantPool.getLength();
		System.out.println("Constant pool length: "+constantPoolLength);
		writeInt(constantPoolLength);
		// Null slots in this array fail both instanceof tests and are written as CP_NONE, so every
		// array slot gets exactly one tag.
		for(Constant constant : constantPool.getConstantPool())
		{
			if(constant instanceof ConstantInteger)
			{
				// write(int) emits only the low byte, so a tag takes one byte, unlike the four
				// bytes from writeInt.
				byteBuffer.write(CP_INT);
				writeInt(getConstantInt(constant));
			}
			else if(constant instanceof ConstantMethodref)
			{
				byteBuffer.write(CP_METHOD);
				String constantMethodName=getConstantMethodName(constant);
				writeInt(constantMethodName.length());
				writeString(constantMethodName);
			}
			else
			{
				byteBuffer.write(CP_NONE);
			}

		}
		writeInt(0xaaaaaaaa); //end of constant pool

	}
	//Writes the int in little-endian byte order
	private void writeInt(int value)
	{
		// Example: 0x12345678 gives bytes 78 56 34 12; for negative values the sign bits that >>24
		// shifts in are dropped by the byte cast.
		byte dataArray[] = new byte[4];
		dataArray[3]=(byte)((value&0xFF000000) >>24);
		dataArray[2]=(byte)((value&0x00FF0000) >>16);
		dataArray[1]=(byte)((value&0x0000FF00) >> 8);
		dataArray[0]=(byte)(value&0x000000FF);
		try
		{
			byteBuffer.write(dataArray);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
	private void writeMagicNumbers()
	{
		writeInt(0xabcdeeff);
	}
	private void writeFile(String fileName)
	{

		try
		{
			FileOutputStream fileOutputStream = 
				new FileOutputStream(fileName);
			// The whole buffer goes out in one write, then the stream is closed.
			fileOutputStream.write(byteBuffer.toByteArray());
			fileOutputStream.close();
		}
		catch(IOException e)
		{
			System.err.println("Error writing file");
			System.exit(1);

		}
	}
	private static void usage()
	{
		System.out.println("Dissasembler File.class");
	}
	public static void main (String argv[])
	{
		String fileName;
		// With no argument it prints usage and exits with status 1 before argv[0] is read.
		if(argv.length == 0)
		{
			usage();
			System.exit(1);
		}
		fileName=argv[0];
		Disassembler disassembler = new Disassembler();
		disassembler.loadFile(fileName);
		disassembler.createBinaryRepresentation();
		// Output path is the input path with .out appended, e.g. Foo.class becomes Foo.class.out.
		disassembler.writeFile(fileName+".out");
		System.out.println("Wrote "+fileName+".out");
	}
}

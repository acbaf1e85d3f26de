// A small class for DisassemblerTest: an int constant outside the short range, a call from one
// method to another, and methods with arguments.
public class Fixture
{
	public static int big()
	{
		// The test expects this value among the int entries of the dumped constant pool.
		return 70000;
	}
	public static int add(int first, int second)
	{
		int sum = first + second;
		return sum + big();
	}
}

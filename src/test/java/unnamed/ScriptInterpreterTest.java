/*
 * Runs small bytecode programs through ScriptInterpreter without a script file. load writes the
 * header and code layout that loadScript reads, and attaches the interpreter to the running game's
 * world, which the class starts up to the menu once. The tests cover arithmetic, comparisons and a
 * counted loop, the format native that fills %s and %d placeholders, and native 5 that parses a
 * number. Each test reads data words or strings back after execute.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import cs.game.GameMidlet;
import cs.game.Host;

public class ScriptInterpreterTest
{
	/**
	 * 12 (greater than) and 14 (less than) are written inline in the first program.
	 */
	static final int PUSH = 26, ADD = 80, SUB = 81, MUL = 82, DIV = 83, MOD = 84, STORE = 62, DROP = 21, LOAD = 64,
			JF = 43, JMP = 40, NATIVE = 31, END = 51;

	@BeforeClass
	public static void startHost() throws Exception
	{
		Host.startToMenu();
	}

	/** A program as loadScript reads it: the header, the data words, then each opcode with its operand where it has one. */
	static ScriptInterpreter load(short[] data, int... code) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(0);
		dos.writeByte(0);
		dos.writeBoolean(false);
		dos.writeShort(data.length);
		dos.writeShort(0);
		dos.writeShort(0);
		int ops = 0;
		// Counts instructions rather than ints: an opcode with an operand takes two entries of
		// code, so the step skips its operand.
		for (int i = 0; i < code.length; i += ScriptInterpreter.hasOperand((short) code[i]) + 1)
			ops++;
		dos.writeShort(ops);
		for (short w : data)
			dos.writeShort(w);
		for (int i = 0; i < code.length; i++)
		{
			dos.writeByte(code[i]);
			if (ScriptInterpreter.hasOperand((short) code[i]) != 0)
				dos.writeShort(code[++i]);
		}
		ScriptInterpreter si = new ScriptInterpreter();
		si.setScene(GameMidlet.instance.world);
		si.loadScript(new ByteArrayInputStream(bos.toByteArray()));
		return si;
	}

	static short[] words(String s, int size)
	{
		short[] w = new short[size];
		for (int i = 0; i < s.length(); i++)
			w[i / 2] |= (s.charAt(i) & 255) << (i % 2 == 0 ? 8 : 0);
		return w;
	}

	@Test
	public void arithmeticComparesAndJumps() throws Exception
	{
		// Each store pushes its target address before the value. Jumps count instructions from the
		// jump itself: JF 14 lands on END, and JMP -14 goes back to LOAD 6. The loop therefore
		// adds 4+3+2+1 = 10 into word 5.
		ScriptInterpreter si = load(new short[8],
				PUSH, 0, PUSH, 7, PUSH, 3, SUB, PUSH, 5, MUL, STORE, DROP, // (7 - 3) * 5
				PUSH, 1, PUSH, 20, PUSH, 6, DIV, STORE, DROP,
				PUSH, 2, PUSH, 20, PUSH, 6, MOD, STORE, DROP,
				PUSH, 3, PUSH, 2, PUSH, 5, 12, STORE, DROP, // 2 > 5
				PUSH, 4, PUSH, 2, PUSH, 5, 14, STORE, DROP, // 2 < 5
				PUSH, 6, PUSH, 4, STORE, DROP, // counter = 4
				LOAD, 6, JF, 14, // loop: while counter
				PUSH, 5, LOAD, 5, LOAD, 6, ADD, STORE, DROP, // sum += counter
				PUSH, 6, LOAD, 6, PUSH, 1, SUB, STORE, DROP, // counter--
				JMP, -14, END);
		assertTrue(si.execute());
		// (7-3)*5 = 20, then 20/6 truncates to 3 and 20%6 is 2.
		assertEquals(20, si.readWord(0));
		assertEquals(3, si.readWord(1));
		assertEquals(2, si.readWord(2));
		// A false compare stores 0 and a true one 1.
		assertEquals(0, si.readWord(3));
		assertEquals(1, si.readWord(4));
		assertEquals(10, si.readWord(5));
	}

	@Test
	public void formatStringFillsArgumentsInOrder() throws Exception
	{
		short[] data = new short[32];
		System.arraycopy(words("%s is %d", 5), 0, data, 0, 5);
		System.arraycopy(words("Ann", 2), 0, data, 5, 2);
		System.arraycopy(words("n=%d", 3), 0, data, 7, 3);
		// The native operand holds the id in the high byte and the argument count in the low one:
		// 1<<8|4 calls native 1 with four values. These are the destination 10, the format at 0,
		// the string at 5 and 42.
		ScriptInterpreter si = load(data,
				PUSH, 10, PUSH, 0, PUSH, 5, PUSH, 42, NATIVE, 1 << 8 | 4,
				PUSH, 20, PUSH, 7, PUSH, -3, NATIVE, 1 << 8 | 3, END);
		assertTrue(si.execute());
		assertEquals("Ann is 42", si.readStringAt(10));
		// a placeholder at the very end takes the last character with it
		assertEquals("n=-3", si.readStringAt(20));
	}

	@Test
	public void native5HandsBackTheNumberItParses() throws Exception
	{
		short[] data = new short[4];
		System.arraycopy(words("42", 2), 0, data, 2, 2);
		// Native 5 with one argument parses the string at word 2; opcode 33 pushes the result it
		// left, and STORE writes it to word 0.
		ScriptInterpreter si = load(data, PUSH, 0, PUSH, 2, NATIVE, 5 << 8 | 1, 33, STORE, DROP, END);
		assertTrue(si.execute());
		assertEquals(42, si.readWord(0));
	}
}

/*
 * Calls the download logic directly on one MIDlet, started once for all tests on an empty record
 * store. Each test sets the fields it needs by hand, since earlier tests leave the shared instance
 * changed.
 */
package cs.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ResourceArchive;

/** The rules under the downloads: the list reply, dropping saved packs from it, deleting a slot, checked saves. */
public class DownloadRulesTest
{
	static GameMidlet m;

	@BeforeClass
	public static void startHost() throws Exception
	{
		StandIn.isolate();
		m = Host.start();
	}

	/**
	 * Builds a reply in the byte shape parseList reads: an Integer becomes a four-byte big-endian
	 * int, anything else a writeUTF string (two length bytes, then modified UTF-8).
	 */
	static byte[] utf(Object... items) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		for (Object o : items)
			if (o instanceof Integer)
				dos.writeInt((Integer) o);
			else
				dos.writeUTF((String) o);
		return bos.toByteArray();
	}

	/**
	 * parseList is private and takes no argument, so it is reached by reflection and given its
	 * reply through downloadData.
	 */
	static boolean parseList(byte[] reply) throws Exception
	{
		Method parse = GameMidlet.class.getDeclaredMethod("parseList");
		parse.setAccessible(true);
		m.downloadData = reply;
		return (Boolean) parse.invoke(m);
	}

	@Test
	public void listReplyEndsWithEndOrDlErr() throws Exception
	{
		// Section keywords come in order. The two pairs after "list" and its count 2 fill subNames
		// and subPacks, the text after "info" lands in my_message_string, and "end" gives true. A
		// reply ending in "dl_err" gives false.
		assertTrue(parseList(utf("motd", "hi", "info", "news", "list", 2, "A", "a.exp", "B", "b.exp", "end")));
		assertEquals(2, m.subCount);
		assertEquals("b.exp", m.subPacks[1]);
		assertEquals("news", m.my_message_string);
		assertFalse(parseList(utf("motd", "hi", "dl_err")));
	}

	@Test
	public void savedPacksAreDroppedFromTheOffer() throws Exception
	{
		m.subNames = new String[] { "A", "B", "C" };
		m.subPacks = new String[] { "a.exp", "b.exp", "c.exp" };
		m.subCount = 3;
		// Saved slots match offered packs by display name, so C and A drop out. B moves to index 0
		// with its file kept beside it.
		m.savedSlotNames[0] = "C";
		m.savedSlotNames[1] = "A";
		m.savedSlotCount = 2;
		m.pruneSubs();
		assertEquals(1, m.subCount);
		assertEquals("B", m.subNames[0]);
		assertEquals("b.exp", m.subPacks[0]);
	}

	@Test
	public void deletingASlotMovesTheLaterOnesDown() throws Exception
	{
		synchronized (GameMidlet.KEY_HANDLER_LOCK)
		{
			GameMidlet.writeSave("a.exp", new byte[] { 1 }, true, false, true);
			GameMidlet.writeSave("b.exp", new byte[] { 2 }, true, false, true);
			m.savedSlotNames[0] = "A";
			m.savedSlotFiles[0] = "a.exp";
			m.savedSlotNames[1] = "B";
			m.savedSlotFiles[1] = "b.exp";
			m.savedSlotCount = 2;
			// Deleting slot 0 removes the record store entry for a.exp and shifts slot 1 down, so
			// the count falls from 2 to 1.
			m.deleteSlot(0);
		}
		assertEquals(1, m.savedSlotCount);
		assertEquals("B", m.savedSlotNames[0]);
		assertEquals("b.exp", m.savedSlotFiles[0]);
		assertNull(GameMidlet.loadSave("a.exp", false));
		assertArrayEquals(new byte[] { 2 }, GameMidlet.loadSave("b.exp", false));
	}

	@Test
	public void aSaveOfTheWrongLengthIsRejected() throws Exception
	{
		byte[] cut = utf(0x12345678, 0x87654321, 10, "abc");
		GameMidlet.writeSave("cut.exp", cut, false, false, true);
		// With the third flag false, loadSave returns a single byte, not the bytes written.
		// loadFile then fails reading its five property bytes and eight size bytes and returns
		// false.
		assertEquals(1, GameMidlet.loadSave("cut.exp", false).length);
		assertFalse(new ResourceArchive().loadFile("cut.exp"));
		// With the third flag true, the bytes read back exactly as written.
		GameMidlet.writeSave("whole.sav", new byte[] { 5, 6 }, true, false, true);
		assertArrayEquals(new byte[] { 5, 6 }, GameMidlet.loadSave("whole.sav", false));
	}
}

/*
 * Checks that ResourceArchive reads back a save written by GameMidlet.writeSave. The save is a
 * pack table compressed with the XZ library's LZMA stream, and its entries come back by id. A
 * half-cut file fails to load, and so does a file that was never written. The host is started once
 * for the class, before any save is written.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import cs.game.GameMidlet;
import cs.game.Host;

public class ResourceArchiveTest
{
	@BeforeClass
	public static void startHost() throws Exception
	{
		Host.start();
	}

	/** A pack table as the jar's packs and the server's downloads hold it: int, count, ids, offsets, entries. */
	static byte[] pack(int[] ids, byte[][] entries) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(0);
		dos.writeByte(ids.length);
		for (int id : ids)
			dos.writeShort(id);
		// Entries begin after the 5-byte header (int plus count byte) and 6 bytes per id (a short
		// id and an int offset), so with two ids the first entry starts at offset 17.
		int pos = 5 + ids.length * 6;
		for (byte[] e : entries)
		{
			dos.writeInt(pos);
			pos += e.length;
		}
		for (byte[] e : entries)
			dos.write(e);
		return bos.toByteArray();
	}

	static byte[] lzma(byte[] data) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The given length goes into the .lzma header as the uncompressed size.
		try (LZMAOutputStream out = new LZMAOutputStream(bos, new LZMA2Options(), data.length))
		{
			out.write(data);
		}
		return bos.toByteArray();
	}

	@Test
	public void savedPackIsReadBackThroughLzma() throws Exception
	{
		byte[] script = new byte[3000];
		// Every seventh byte is its index cut to a byte and the rest cycle through five letters,
		// so the 3000 bytes are neither all repeats nor all distinct.
		for (int i = 0; i < script.length; i++)
			script[i] = (byte) (i % 7 == 0 ? i : 'a' + i % 5);
		byte[] packed = lzma(pack(new int[] { 1, 10000 }, new byte[][] { "Episode".getBytes(), script }));
		assertTrue(GameMidlet.writeSave("test.exp", packed, true, false, true));
		ResourceArchive archive = new ResourceArchive();
		assertTrue(archive.loadFile("test.exp"));
		assertEquals("Episode", new String(archive.readEntry(1)));
		assertArrayEquals(script, archive.readEntry(10000));
		// An id not in the table reads as null.
		assertNull(archive.readEntry(10002));
	}

	@Test
	public void cutSaveIsRefused() throws Exception
	{
		byte[] packed = lzma(pack(new int[] { 1 }, new byte[][] { new byte[2000] }));
		// Keeping half the compressed stream ends the LZMA data early, and loading must then
		// return false.
		byte[] cut = new byte[packed.length / 2];
		System.arraycopy(packed, 0, cut, 0, cut.length);
		GameMidlet.writeSave("bad.exp", cut, true, false, true);
		assertFalse(new ResourceArchive().loadFile("bad.exp"));
		assertFalse(new ResourceArchive().loadFile("missing.exp"));
	}
}

package unnamed;

import cs.game.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A pool of resources reached by id. Loaded without a name it stands for the packs in the jar,
 * read through GameMidlet.openResource. Loaded with a name it holds a saved (downloaded) pack from
 * the record store: after the magic header that loadSave strips comes an LZMA stream with the
 * ".lzma" header (5 property bytes, then the unpacked size as 8 bytes little-endian, -1 when the
 * stream ends with an end marker). Unpacked, it is laid out like a jar pack file: an int (not
 * used), an unsigned count byte, the ids as shorts, one int start offset per entry counted from
 * the start of the unpacked data, then the entries; each entry ends where the next starts, the
 * last at the end of the data.
 */
public class ResourceArchive
{
	private String	name;

	/**
	 * The unpacked saved pack; null for the jar packs.
	 */
	private byte[]	data;
	private short[]	ids;
	private int[]		starts;

	/**
	 * A null name selects the jar packs, which are opened on demand. A saved pack is read and
	 * unpacked whole; false when it is missing or will not unpack.
	 */
	public boolean loadFile(String name)
	{
		this.name = name;
		data = null;
		ids = null;
		starts = null;
		if (name == null)
			return true;
		byte[] packed = GameMidlet.loadSave(name, false);
		if (packed == null)
			return false;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packed));
			byte[] properties = new byte[5];
			in.readFully(properties);
			long size = 0;
			// Little-endian: byte i holds bits 8i..8i+7. Eight 0xFF bytes give -1, the end-marker
			// case.
			for (int i = 0; i < 8; i++)
				size |= (long) in.readUnsignedByte() << (i * 8);
			LzmaDecoder decoder = new LzmaDecoder();
			if (!decoder.setDecoderProperties(properties))
				return false;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!decoder.decode(in, out, size))
				return false;
			byte[] content = out.toByteArray();
			DataInputStream table = new DataInputStream(new ByteArrayInputStream(content));
			// The leading int is read and dropped.
			table.readInt();
			int count = table.readUnsignedByte();
			short[] entryIds = new short[count];
			// There is one more start than entries. The last start is the data length, so entry i
			// spans starts[i] to starts[i + 1].
			int[] entryStarts = new int[count + 1];
			for (int i = 0; i < count; i++)
				entryIds[i] = table.readShort();
			for (int i = 0; i < count; i++)
				entryStarts[i] = table.readInt();
			entryStarts[count] = content.length;
			for (int i = 0; i < count; i++)
			{
				// Starts must be non-negative and non-decreasing, and the last equals the length.
				// So every entry lies inside the data, and its length is never negative.
				if (entryStarts[i] < 0 || entryStarts[i] > entryStarts[i + 1])
					return false;
			}
			// The fields are set only once the table checks out. After a failed load, data stays
			// null and the archive reads the jar packs.
			data = content;
			ids = entryIds;
			starts = entryStarts;
			return true;
		}
		catch (Exception e)
		{
			// A read past the end of either stream ends up here as a failed load.
			return false;
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Index of the entry in the saved pack, or -1.
	 */
	private int findEntry(int id)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] == id)
				return i;
		}
		return -1;
	}

	/**
	 * null when a saved pack has no such entry.
	 */
	public DataInputStream getStream(int id)
	{
		// With no saved pack, every id goes to the jar packs.
		if (data == null)
			return GameMidlet.openResource(id);
		int i = findEntry(id);
		if (i == -1)
			return null;
		return new DataInputStream(new ByteArrayInputStream(data, starts[i], starts[i + 1] - starts[i]));
	}

	/**
	 * The entry's bytes, or null when it is missing.
	 */
	public byte[] readEntry(int id)
	{
		if (data == null)
			return GameMidlet.readResource(id);
		int i = findEntry(id);
		if (i == -1)
			return null;
		byte[] entry = new byte[starts[i + 1] - starts[i]];
		System.arraycopy(data, starts[i], entry, 0, entry.length);
		return entry;
	}

	/**
	 * The first image of an image entry (a palette and images as GameMidlet.decodeImages reads
	 * them); null when the entry is missing or does not decode, so the caller can free memory and
	 * retry or report it.
	 */
	public ImageFrame getImage(int id)
	{
		DataInputStream in = getStream(id);
		if (in == null)
			return null;
		Image[] images = GameMidlet.load(in);
		try
		{
			// A failed close is ignored; the images are already read.
			in.close();
		}
		catch (Exception e)
		{
		}
		if (images == null || images.length == 0 || images[0] == null)
			return null;
		ImageFrame frame = new ImageFrame();
		frame.setImage(images[0]);
		return frame;
	}
}

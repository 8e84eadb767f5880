import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build tool (run by Maven before packaging): turns the text sources in src/main/data into the
 * resource packs that GameMidlet.openResource reads from the jar. Usage: java PackBuilder.java DATA OUT
 *
 * resources.txt lists the pack starts ("packs ...") and the palette ("palette rrggbb ...", entry 0
 * transparent), then one entry a line: "id kind args". Each pack is a file named after its first
 * id: int 0, count byte, the ids as shorts, one int start offset per entry (from the file start),
 * then the entries. An entry whose id opens its pack is the whole file.
 */
public class PackBuilder
{
	static File dir;
	static int[] palette;

	public static void main(String[] args) throws Exception
	{
		dir = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		List<Integer> packs = new ArrayList<>();
		Map<Integer, byte[]> entries = new TreeMap<>();
		for (String line : lines("resources.txt"))
		{
			String[] w = line.split("\\s+");
			if (w[0].equals("packs"))
				for (int i = 1; i < w.length; i++)
					packs.add(Integer.parseInt(w[i]));
			else if (w[0].equals("palette"))
			{
				palette = new int[w.length - 1];
				for (int i = 1; i < w.length; i++)
					palette[i - 1] = Integer.parseInt(w[i], 16);
			}
			else
				entries.put(Integer.parseInt(w[0]), entry(w));
		}
		for (int p = 0; p < packs.size(); p++)
		{
			int start = packs.get(p), end = p + 1 < packs.size() ? packs.get(p + 1) : Integer.MAX_VALUE;
			Map<Integer, byte[]> in = new TreeMap<>();
			for (Map.Entry<Integer, byte[]> e : entries.entrySet())
				if (e.getKey() >= start && e.getKey() < end)
					in.put(e.getKey(), e.getValue());
			if (in.isEmpty())
				continue;
			byte[] file = in.containsKey(start) ? in.get(start) : table(in);
			Files.write(new File(out, "" + start).toPath(), file);
		}
	}

	static byte[] table(Map<Integer, byte[]> in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(0);
		dos.writeByte(in.size());
		for (int id : in.keySet())
			dos.writeShort(id);
		int pos = 5 + in.size() * 6;
		for (byte[] b : in.values())
		{
			dos.writeInt(pos);
			pos += b.length;
		}
		for (byte[] b : in.values())
			dos.write(b);
		return bos.toByteArray();
	}

	static List<String> lines(String name) throws IOException
	{
		List<String> r = new ArrayList<>();
		for (String l : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.ISO_8859_1))
		{
			l = l.trim();
			if (!l.isEmpty() && !l.startsWith("#"))
				r.add(l);
		}
		return r;
	}

	static byte[] entry(String[] w) throws IOException
	{
		switch (w[1])
		{
			case "text":
				return Files.readAllBytes(new File(dir, w[2]).toPath());
			case "strings":
				return strings(w[2]);
			case "image":
				return images(new int[][] { { num(w[2]), num(w[3]), num(w[4]) } });
			case "font":
				return font(w);
			case "atlas":
				return atlas(w[2]);
			case "menus":
				return Menus.build(lines(w[2]));
			case "midi":
				return midi(w);
			default:
				throw new IOException("unknown kind " + w[1]);
		}
	}

	static int num(String s)
	{
		return Integer.parseInt(s);
	}

	/** "id text" lines; the table: int, boolean, short, short count, count short offsets, then zero-ended Latin-1 strings. */
	static byte[] strings(String name) throws IOException
	{
		TreeMap<Integer, String> map = new TreeMap<>();
		for (String l : lines(name))
		{
			int sp = l.indexOf(' ');
			map.put(num(sp < 0 ? l : l.substring(0, sp)), sp < 0 ? "" : l.substring(sp + 1).replace("\\n", "\n"));
		}
		int count = map.lastKey() + 1;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(0);
		dos.writeBoolean(false);
		dos.writeShort(0);
		dos.writeShort(count);
		int base = 9 + count * 2;
		for (int i = 0; i < count; i++)
		{
			dos.writeShort(base + body.size());
			body.write(map.getOrDefault(i, "").getBytes(StandardCharsets.ISO_8859_1));
			body.write(0);
		}
		body.writeTo(dos);
		return bos.toByteArray();
	}

	/** The stream GameMidlet.decodeImages reads: the palette, the count, then each image as width, height and index bytes; each image here is a flat block {w, h, colour}. */
	static byte[] images(int[][] blocks) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(palette.length);
		for (int c : palette)
		{
			dos.writeByte(c >> 16);
			dos.writeByte(c >> 8);
			dos.writeByte(c);
		}
		dos.writeShort(blocks.length);
		for (int[] b : blocks)
		{
			dos.writeByte(b[0]);
			dos.writeByte(b[1]);
			for (int i = 0; i < b[0] * b[1]; i++)
				dos.writeByte(b[2]);
		}
		return bos.toByteArray();
	}

	/** "id font missingWidth spacing gap glyphWidth lineHeight colour": BitmapFont.load's header, the codes 33..126, then one flat glyph each. */
	static byte[] font(String[] w) throws IOException
	{
		StringBuilder chars = new StringBuilder();
		for (char c = 33; c < 127; c++)
			chars.append(c);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte(num(w[2]));
		dos.writeByte(num(w[3]));
		dos.writeByte(num(w[4]));
		dos.writeShort(chars.length());
		dos.writeByte(num(w[6]));
		int[][] glyphs = new int[chars.length()][];
		for (int i = 0; i < chars.length(); i++)
		{
			dos.writeByte(chars.charAt(i));
			glyphs[i] = new int[] { num(w[5]), num(w[6]), num(w[7]) };
		}
		dos.write(images(glyphs));
		return bos.toByteArray();
	}

	/**
	 * SpriteSet.loadData's format: header byte 5 (wide group ids, wide composite ids), the cell count, the
	 * group count byte, base 0, the index count and each group, then the composites (part count byte, parts
	 * as id and x, y bytes), then the cell images. Lines: "cell w h colour", "group id ...", "composite id x y ...".
	 */
	static byte[] atlas(String name) throws IOException
	{
		List<int[]> cells = new ArrayList<>();
		List<int[]> groups = new ArrayList<>();
		List<int[]> comps = new ArrayList<>();
		for (String l : lines(name))
		{
			String[] w = l.split("\\s+");
			int[] v = new int[w.length - 1];
			for (int i = 1; i < w.length; i++)
				v[i - 1] = num(w[i]);
			(w[0].equals("cell") ? cells : w[0].equals("group") ? groups : comps).add(v);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte(5);
		dos.writeShort(cells.size());
		dos.writeByte(groups.size());
		if (!groups.isEmpty())
		{
			int n = 0;
			for (int[] g : groups)
				n += g.length;
			dos.writeShort(0);
			dos.writeShort(n);
			for (int[] g : groups)
			{
				dos.writeByte(g.length);
				for (int id : g)
					dos.writeShort(id);
			}
		}
		int parts = 0;
		for (int[] c : comps)
			parts += c.length / 3;
		dos.writeShort(comps.size());
		dos.writeShort(parts);
		for (int[] c : comps)
		{
			dos.writeByte(c.length / 3);
			for (int i = 0; i < c.length; i += 3)
			{
				dos.writeShort(c[i]);
				dos.writeByte(c[i + 1]);
				dos.writeByte(c[i + 2]);
			}
		}
		dos.write(images(cells.toArray(new int[0][])));
		return bos.toByteArray();
	}

	/** "id midi note ms note ms ...": a one-track MIDI file (format 0, 480 ticks a beat at 120 bpm, so 1 ms is 1 tick). */
	static byte[] midi(String[] w) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int i = 2; i + 1 < w.length; i += 2)
		{
			track.write(new byte[] { 0, (byte) 0x90, (byte) num(w[i]), 100 });
			varLen(track, num(w[i + 1]));
			track.write(new byte[] { (byte) 0x80, (byte) num(w[i]), 0 });
		}
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeBytes("MThd");
		dos.writeInt(6);
		dos.writeShort(0);
		dos.writeShort(1);
		dos.writeShort(480);
		dos.writeBytes("MTrk");
		dos.writeInt(track.size());
		track.writeTo(dos);
		return bos.toByteArray();
	}

	static void varLen(ByteArrayOutputStream o, int v)
	{
		int buf = v & 0x7f;
		while ((v >>= 7) > 0)
			buf = (buf << 8) | 0x80 | (v & 0x7f);
		while (true)
		{
			o.write(buf);
			if ((buf & 0x80) == 0)
				break;
			buf >>= 8;
		}
	}

	/**
	 * The menu table loadScreens reads: menu count, version, the item table's offset, the data size, then the
	 * data: a short offset per menu id, a short offset per item id, the menu records (title, caption,
	 * selection, back item, left and right soft keys, item count byte, item ids) and the item records (text,
	 * check flag byte, action count byte, then byte action and short argument each; download and list
	 * actions add a no-op action whose argument is their state).
	 * Lines: "menu id title caption select back left right : item ..." and "item id text flag : action [arg [state]] ; ...".
	 */
	static class Menus
	{
		static final List<String> ACTIONS = List.of("", "pop", "popto", "push", "mode", "buy", "soundon", "soundoff",
				"open", "reset", "canceldl", "download", "modal", "", "list", "event");

		static byte[] build(List<String> lines) throws IOException
		{
			TreeMap<Integer, byte[]> menus = new TreeMap<>(), items = new TreeMap<>();
			for (String l : lines)
			{
				String[] half = l.split(":", 2);
				String[] w = half[0].trim().split("\\s+");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				String rest = half.length > 1 ? half[1].trim() : "";
				if (w[0].equals("menu"))
				{
					for (int i = 2; i < 8; i++)
						dos.writeShort(num(w[i]));
					String[] ids = rest.isEmpty() ? new String[0] : rest.split("\\s+");
					dos.writeByte(ids.length);
					for (String id : ids)
						dos.writeShort(num(id));
					menus.put(num(w[1]), bos.toByteArray());
				}
				else
				{
					dos.writeShort(num(w[2]));
					dos.writeByte(num(w[3]));
					ByteArrayOutputStream acts = new ByteArrayOutputStream();
					DataOutputStream a = new DataOutputStream(acts);
					int n = 0;
					for (String act : rest.isEmpty() ? new String[0] : rest.split(";"))
					{
						String[] v = act.trim().split("\\s+");
						a.writeByte(ACTIONS.indexOf(v[0]));
						a.writeShort(v.length > 1 ? num(v[1]) : 0);
						n++;
						if (v.length > 2)
						{
							a.writeByte(0);
							a.writeShort(num(v[2]));
							n++;
						}
					}
					dos.writeByte(n);
					acts.writeTo(dos);
					items.put(num(w[1]), bos.toByteArray());
				}
			}
			int menuCount = menus.lastKey() + 1, itemCount = items.lastKey() + 1;
			int itemTable = menuCount * 2;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(data);
			int pos = itemTable + itemCount * 2;
			for (int i = 0; i < menuCount; i++)
			{
				d.writeShort(menus.containsKey(i) ? pos : 0);
				pos += menus.containsKey(i) ? menus.get(i).length : 0;
			}
			for (int i = 0; i < itemCount; i++)
			{
				d.writeShort(items.containsKey(i) ? pos : 0);
				pos += items.containsKey(i) ? items.get(i).length : 0;
			}
			for (byte[] b : menus.values())
				d.write(b);
			for (byte[] b : items.values())
				d.write(b);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(menuCount);
			dos.writeByte(1);
			dos.writeShort(itemTable);
			dos.writeShort(data.size());
			data.writeTo(dos);
			return bos.toByteArray();
		}
	}
}

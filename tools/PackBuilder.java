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
 *
 * episodes.txt lists the downloadable episodes, "file title" a line: each is written to
 * OUT/../episodes/file as a pack table of the same layout holding entry 1, the title, and every
 * entry from id 10000 up (the built-in episode's scripts and pictures); stubs/download_server.py
 * offers them.
 */
public class PackBuilder
{
	static File dir;
	/**
	 * Set by the palette line; images, fonts and atlases read it as they are built, so that line
	 * must come before them in resources.txt.
	 */
	static int[] palette;

	public static void main(String[] args) throws Exception
	{
		dir = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		List<Integer> packs = new ArrayList<>();
		Map<Integer, byte[]> entries = new TreeMap<>();
		// Entries are built as lines are read, in order; a repeated id keeps the last one.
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
			// A pack takes the ids from its start up to the next listed start; the last one is
			// open ended.
			int start = packs.get(p), end = p + 1 < packs.size() ? packs.get(p + 1) : Integer.MAX_VALUE;
			Map<Integer, byte[]> in = new TreeMap<>();
			for (Map.Entry<Integer, byte[]> e : entries.entrySet())
				if (e.getKey() >= start && e.getKey() < end)
					in.put(e.getKey(), e.getValue());
			// A range with no entries writes no file.
			if (in.isEmpty())
				continue;
			// When the start id is itself an entry, that entry is the whole file and the other ids
			// in the range are not written.
			byte[] file = in.containsKey(start) ? in.get(start) : table(in);
			Files.write(new File(out, "" + start).toPath(), file);
		}
		// the downloadable episodes: entry 1 the title, then every entry from id 10000 up
		if (new File(dir, "episodes.txt").exists())
		{
			// The episodes directory is a sibling of OUT, not inside it.
			File episodes = new File(out.getAbsoluteFile().getParentFile(), "episodes");
			episodes.mkdirs();
			for (String line : lines("episodes.txt"))
			{
				// Limit 2 keeps the spaces in the title.
				String[] w = line.split("\\s+", 2);
				Map<Integer, byte[]> in = new TreeMap<>();
				in.put(1, w[1].getBytes(StandardCharsets.ISO_8859_1));
				for (Map.Entry<Integer, byte[]> e : entries.entrySet())
					if (e.getKey() >= 10000)
						in.put(e.getKey(), e.getValue());
				Files.write(new File(episodes, w[0]).toPath(), table(in));
			}
		}
	}

	static byte[] table(Map<Integer, byte[]> in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(0);
		// Only the low 8 bits of the count and 16 bits of each id are written, so a table holds up
		// to 255 entries with ids up to 65535.
		dos.writeByte(in.size());
		for (int id : in.keySet())
			dos.writeShort(id);
		// Offsets count from the file start: 5 header bytes plus 6 per entry, so three entries put
		// the first at 23. The TreeMap keeps ids, offsets and bodies in the same ascending order.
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
		// Latin-1 maps each byte to one char, so text comes back byte for byte.
		for (String l : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.ISO_8859_1))
		{
			l = l.trim();
			// Lines are trimmed, and blank ones and ones starting with # are dropped, for every
			// source file.
			if (!l.isEmpty() && !l.startsWith("#"))
				r.add(l);
		}
		return r;
	}

	static byte[] entry(String[] w) throws IOException
	{
		// w[1] is the kind; file names in later words are taken relative to the data directory.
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
			case "layout":
				return layout(w[2]);
			case "script":
				return Scripts.build(lines(w[2]));
			case "midi":
				return midi(w);
			case "tiles":
				return tiles(w[2]);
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
			// A line with only an id stores an empty string; a literal backslash-n becomes a
			// newline.
			map.put(num(sp < 0 ? l : l.substring(0, sp)), sp < 0 ? "" : l.substring(sp + 1).replace("\\n", "\n"));
		}
		// Ids 0 to the highest are all written, with gaps as empty strings; an empty file makes
		// lastKey throw.
		int count = map.lastKey() + 1;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(0);
		dos.writeBoolean(false);
		dos.writeShort(0);
		dos.writeShort(count);
		// 9 header bytes (int, boolean, two shorts) plus 2 per offset: with 3 strings, the first
		// starts at 15.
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
		// Three bytes per colour, red first; writeByte keeps the low 8 bits of each shift.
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
			// Width and height are single bytes, so 255 at most.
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
		// Codes 33 to 126, 94 glyphs.
		for (char c = 33; c < 127; c++)
			chars.append(c);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// The header is w[2], w[3], w[4], the code count, then w[6]; w[5], the glyph width, goes
		// only into the glyph images.
		dos.writeByte(num(w[2]));
		dos.writeByte(num(w[3]));
		dos.writeByte(num(w[4]));
		dos.writeShort(chars.length());
		dos.writeByte(num(w[6]));
		int[][] glyphs = new int[chars.length()][];
		for (int i = 0; i < chars.length(); i++)
		{
			dos.writeByte(chars.charAt(i));
			// Every glyph is a flat glyphWidth x lineHeight block in the given colour.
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
			// Any line that is not cell or group is taken as a composite.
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
		// With no groups, only the zero count byte is written, with no base or index count.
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
		// parts counts (id, x, y) triples across all composites.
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

	/**
	 * The position of the name is the kind byte written; an unlisted name gives -1.
	 */
	static final List<String> KINDS = List.of("none", "cell", "picture", "fill");

	/**
	 * Resource 15 as GameMidlet.loadLevel and Sprite.load read it. Lines: "atlases n", "pictures n",
	 * "constants rrggbb ...", "object id width height", then the object's areas "area i kind flags x1
	 * y1 ax1 ay1 x2 y2 ax2 ay2 [source]": kind none, cell (atlas cell align), picture (picture align)
	 * or fill (constant). Objects 0..the highest and areas 0..each object's highest are written; the
	 * ones not listed are empty.
	 */
	static byte[] layout(String name) throws IOException
	{
		int atlases = 0, pictures = 0;
		int[] constants = new int[0];
		TreeMap<Integer, String[]> objects = new TreeMap<>();
		TreeMap<Integer, TreeMap<Integer, String[]>> areas = new TreeMap<>();
		int object = -1;
		for (String l : lines(name))
		{
			String[] w = l.split("\\s+");
			if (w[0].equals("atlases"))
				atlases = num(w[1]);
			else if (w[0].equals("pictures"))
				pictures = num(w[1]);
			else if (w[0].equals("constants"))
			{
				constants = new int[w.length - 1];
				for (int i = 1; i < w.length; i++)
					constants[i - 1] = Integer.parseInt(w[i], 16);
			}
			else if (w[0].equals("object"))
			{
				// Area lines belong to the last object line above them.
				objects.put(object = num(w[1]), w);
				areas.put(object, new TreeMap<>());
			}
			else
				areas.get(object).put(num(w[1]), w);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte(atlases);
		dos.writeByte(pictures);
		dos.writeByte(constants.length);
		for (int c : constants)
			dos.writeInt(c);
		// Objects 0 to the highest are written; a missing one gets size 0 and no areas.
		int count = objects.lastKey() + 1;
		dos.writeShort(count);
		for (int o = 0; o < count; o++)
		{
			String[] w = objects.get(o);
			dos.writeShort(w == null ? 0 : num(w[2]));
			dos.writeShort(w == null ? 0 : num(w[3]));
			TreeMap<Integer, String[]> in = areas.getOrDefault(o, new TreeMap<>());
			// The area count is the highest listed index plus 1, written as a byte.
			int n = in.isEmpty() ? 0 : in.lastKey() + 1;
			dos.writeByte(n);
			for (int i = 0; i < n; i++)
			{
				String[] a = in.get(i);
				// A missing area is kind 0 with all fields 0.
				int kind = a == null ? 0 : KINDS.indexOf(a[2]);
				if (kind < 0)
					throw new IOException("unknown area kind " + a[2]);
				dos.writeByte(kind);
				dos.writeByte(a == null ? 0 : num(a[3]));
				// a[4] to a[11] are x1 y1 ax1 ay1 x2 y2 ax2 ay2, written as shorts.
				for (int j = 4; j < 12; j++)
					dos.writeShort(a == null ? 0 : num(a[j]));
				// The source: a cell writes an atlas byte, a cell short and an align byte; a
				// picture writes its picture and align bytes; a fill writes the constant byte.
				if (kind == 1)
				{
					dos.writeByte(num(a[12]));
					dos.writeShort(num(a[13]));
					dos.writeByte(num(a[14]));
				}
				else if (kind == 2)
				{
					dos.writeByte(num(a[12]));
					dos.writeByte(num(a[13]));
				}
				else if (kind == 3)
					dos.writeByte(num(a[12]));
			}
		}
		return bos.toByteArray();
	}

	/**
	 * "id tiles file": the area table GameState.loadTiles reads (native 75). Lines: "start weekday month
	 * day" (the weekday of day 0, 0 Monday as strings 52..58, and its date), "days n", then one "tile
	 * scene word ..." per area (a place's rule): the scene it runs and per day a word of 7 digits, one a
	 * time slot, 0 closed, else the value the scene is entered with (days left out are 0); "moves scene"
	 * with "move day slot value" lines (the scene run on the way into a place), "events scene" with
	 * "event day slot value" lines (the scene run when the map opens). Written: the area count, the
	 * scenes as shorts, the days as a short, weekday, month and day bytes, the values by day, slot and
	 * area, then the move scene, the pair count and the pairs (day * 7 + slot, value), the same for events.
	 */
	static byte[] tiles(String name) throws IOException
	{
		// A missing start line leaves weekday, month and day at 0.
		int[] start = new int[3];
		int days = 0, moves = 0, events = 0;
		List<String[]> tiles = new ArrayList<>();
		// Pairs are keyed day * 7 + slot: day 2, slot 3 gives 17.
		List<int[]> movePairs = new ArrayList<>(), eventPairs = new ArrayList<>();
		for (String l : lines(name))
		{
			String[] w = l.split("\\s+");
			if (w[0].equals("start"))
				start = new int[] { num(w[1]), num(w[2]), num(w[3]) };
			else if (w[0].equals("days"))
				days = num(w[1]);
			else if (w[0].equals("tile"))
				tiles.add(w);
			else if (w[0].equals("moves"))
				moves = num(w[1]);
			else if (w[0].equals("events"))
				events = num(w[1]);
			else if (w[0].equals("move") || w[0].equals("event"))
				(w[0].equals("move") ? movePairs : eventPairs).add(new int[] { num(w[1]) * 7 + num(w[2]), num(w[3]) });
			else
				throw new IOException("unknown tiles line " + l);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(tiles.size());
		for (String[] t : tiles)
			dos.writeShort(num(t[1]));
		dos.writeShort(days);
		for (int v : start)
			dos.writeByte(v);
		// Days outermost, then slots, then areas: the value of day d, slot s, area a sits at d * 7
		// * areas + s * areas + a in the value block.
		for (int d = 0; d < days; d++)
			for (int s = 0; s < 7; s++)
				for (String[] t : tiles)
				{
					// A tile's day d is word d + 2, after "tile" and the scene; days past its
					// words are written as 0.
					if (d + 2 < t.length && !t[d + 2].matches("[0-9]{7}"))
						throw new IOException("a day is 7 digits: " + t[d + 2]);
					// charAt(s) - '0' turns the slot's digit into 0 to 9.
					dos.writeByte(d + 2 < t.length ? t[d + 2].charAt(s) - '0' : 0);
				}
		for (List<int[]> pairs : List.of(movePairs, eventPairs))
		{
			// The identity test picks the scene count that goes with the list in hand.
			dos.writeShort(pairs == movePairs ? moves : events);
			dos.writeShort(pairs.size());
			for (int[] p : pairs)
			{
				dos.writeShort(p[0]);
				dos.writeShort(p[1]);
			}
		}
		return bos.toByteArray();
	}

	/** "id midi note ms note ms ...": a one-track MIDI file (format 0, 480 ticks a beat at 120 bpm, so 1 ms is 1 tick). */
	static byte[] midi(String[] w) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Words pair up as note and length; a trailing note with no length is dropped.
		for (int i = 2; i + 1 < w.length; i += 2)
		{
			// Delta 0, note on at velocity 100 on the first channel, then the length as the delta
			// to its note off.
			track.write(new byte[] { 0, (byte) 0x90, (byte) num(w[i]), 100 });
			varLen(track, num(w[i + 1]));
			track.write(new byte[] { (byte) 0x80, (byte) num(w[i]), 0 });
		}
		// End-of-track meta event.
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeBytes("MThd");
		// Header length 6, format 0, one track, 480 ticks a quarter note; no tempo event is
		// written, so the MIDI default tempo applies.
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
		// A MIDI variable-length number: 7 bits a byte, high bit set on all but the last, most
		// significant group first. buf gathers the groups low-first and is written from its low
		// byte, so 480 gives 0x83 0x60.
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
		/**
		 * An action's byte is its position in this list.
		 */
		static final List<String> ACTIONS = List.of("", "pop", "popto", "push", "mode", "buy", "soundon", "soundoff",
				"open", "reset", "canceldl", "download", "modal", "", "list", "event");

		static byte[] build(List<String> lines) throws IOException
		{
			TreeMap<Integer, byte[]> menus = new TreeMap<>(), items = new TreeMap<>();
			for (String l : lines)
			{
				// Splits on the first colon only: fields before it, item ids or actions after it.
				String[] half = l.split(":", 2);
				String[] w = half[0].trim().split("\\s+");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				String rest = half.length > 1 ? half[1].trim() : "";
				if (w[0].equals("menu"))
				{
					// w[2] to w[7] are title, caption, select, back, left and right soft keys,
					// written as shorts.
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
					// Any line not starting with menu is an item: a text short, then a flag byte.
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
						// A third word adds a no-op action, byte 0, carrying the state; it counts
						// toward n.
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
			// Ids 0 to the highest each get an offset; an empty menu or item list makes lastKey
			// throw.
			int menuCount = menus.lastKey() + 1, itemCount = items.lastKey() + 1;
			int itemTable = menuCount * 2;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(data);
			// Offsets count from the data start, past both tables: 3 menus and 4 items put the
			// first record at 14.
			int pos = itemTable + itemCount * 2;
			for (int i = 0; i < menuCount; i++)
			{
				// An absent id gets offset 0 and takes no room.
				d.writeShort(menus.containsKey(i) ? pos : 0);
				pos += menus.containsKey(i) ? menus.get(i).length : 0;
			}
			for (int i = 0; i < itemCount; i++)
			{
				d.writeShort(items.containsKey(i) ? pos : 0);
				pos += items.containsKey(i) ? items.get(i).length : 0;
			}
			// Records go out in ascending id, the order the offsets were summed in.
			for (byte[] b : menus.values())
				d.write(b);
			for (byte[] b : items.values())
				d.write(b);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(menuCount);
			// Version byte 1.
			dos.writeByte(1);
			dos.writeShort(itemTable);
			dos.writeShort(data.size());
			data.writeTo(dos);
			return bos.toByteArray();
		}
	}

	/**
	 * A script as ScriptInterpreter.loadScript reads it: int 0, byte 0, false (no extra short), the counts of
	 * stored data words, of zero words that are not stored (buffers) and of tail words (0), the instruction
	 * count, the data words, then each opcode byte with a short operand where hasOperand says so. Data words
	 * count from address 0, the buffers follow them; jumps count instructions. Lines ("#" outside a string
	 * starts a comment): "name:" labels the next instruction; "equ name n" names a number; "data name value ..."
	 * stores words, a value being a number, a name or a "string" (two Latin-1 chars a word, high byte first,
	 * ending with a zero byte, as readString reads it; \n and \" escapes); "buf name n" n zero words; an opcode
	 * by the mnemonic in OPS with its operand (a number, a name, or a "string", stored as data, giving its
	 * address; jumps take a label, jcase a byte and a label ahead, push2 two signed bytes); "native id arg ..."
	 * pushes the args (leading * args are on the stack already) and calls native id with their count, whose
	 * result the register then holds (pushr); "call label" pushes the return point and jumps, "ret" returns.
	 */
	static class Scripts
	{
		static final String OPS = "1 lda 3 popa 4 popt 5 topa 7 pusha 8 pusht 10 eq 11 ne 12 gt 13 ge 14 lt 15 le 17 or 18 and "
				+ "19 not 21 drop 22 drop2 23 drop3 24 drop4 25 dropn 26 push 27 push2 28 dup 30 sys 31 native 32 setr 33 pushr "
				+ "34 leave 35 local 36 neg 37 inc 38 dec 40 jmp 41 jmpa 42 jt 43 jf 44 jtk 45 jfk 46 jeqa 50 yield 51 end "
				+ "62 store 63 load 64 pushg 65 pushl 66 pushpc 67 ret 70 setsp 72 pushfp 74 setfp 80 add 81 sub 82 mul 83 div "
				+ "84 mod 90 push0 91 push1 92 jcase 95 local0 96 local1 97 local2 98 local3";
		static final List<Integer> RELATIVE = List.of(40, 42, 43, 44, 45, 46),
				OPERANDS = List.of(1, 25, 26, 27, 30, 31, 32, 35, 40, 41, 42, 43, 44, 45, 46, 64, 65, 92);

		static byte[] build(List<String> lines) throws IOException
		{
			Map<String, Integer> codes = new TreeMap<>(), names = new TreeMap<>();
			String[] o = OPS.split(" ");
			for (int i = 0; i < o.length; i += 2)
				codes.put(o[i + 1], num(o[i]));
			List<String[]> code = new ArrayList<>(), data = new ArrayList<>(), bufs = new ArrayList<>();
			Map<String, String> strings = new TreeMap<>();
			for (String l : lines)
			{
				List<String> t = tokens(l);
				// Leading labels that are not strings name the index of the next instruction;
				// several may stack, and a line holding only labels names the next line's
				// instruction.
				while (!t.isEmpty() && t.get(0).endsWith(":") && t.get(0).charAt(0) != '"')
					names.put(t.remove(0).replace(":", ""), code.size());
				if (t.isEmpty())
					continue;
				String[] w = t.toArray(new String[0]);
				// Each distinct string operand becomes one hidden data entry, named by a quote and
				// its number, shared by every use.
				for (String s : w)
					if (s.startsWith("\"") && !w[0].equals("data"))
						strings.putIfAbsent(s, "\"" + strings.size());
				if (w[0].equals("equ"))
					names.put(w[1], num(w[2]));
				else if (w[0].equals("data"))
					data.add(w);
				else if (w[0].equals("buf"))
					bufs.add(w);
				else if (w[0].equals("native"))
				{
					// Args are pushed in order; * marks one already on the stack and is allowed
					// only before any pushed argument. The count passed includes the * ones.
					for (int i = 2; i < w.length; i++)
						if (!w[i].equals("*"))
							code.add(new String[] { "push", w[i] });
						else if (i > 2 && !w[i - 1].equals("*"))
							throw new IOException("* after a pushed argument " + l);
					code.add(new String[] { "native", w[1], "" + (w.length - 2) });
				}
				else if (w[0].equals("call"))
				{
					// A call is two instructions, and labels and relative jumps count both.
					code.add(new String[] { "pushpc" });
					code.add(new String[] { "jmpa", w[1] });
				}
				else if (codes.containsKey(w[0]))
					code.add(w);
				else
					throw new IOException("unknown opcode " + l);
			}
			// String data follows the user's data, in TreeMap order of the string text.
			for (Map.Entry<String, String> e : strings.entrySet())
				data.add(new String[] { "data", e.getValue(), e.getKey() });
			int words = 0;
			for (String[] d : data)
			{
				// A data name's address is the number of words before it. A string token is a
				// quote plus n chars and takes n / 2 + 1 words with its zero, so "Ann" takes 2.
				names.put(d[1], words);
				for (int i = 2; i < d.length; i++)
					words += d[i].startsWith("\"") ? (d[i].length() - 1) / 2 + 1 : 1;
			}
			// head is the stored words; buffers come after them, and only their total goes in the
			// header.
			int head = words;
			for (String[] b : bufs)
			{
				names.put(b[1], words);
				words += num(b[2]);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(0);
			dos.writeByte(0);
			dos.writeBoolean(false);
			dos.writeShort(head);
			dos.writeShort(words - head);
			dos.writeShort(0);
			dos.writeShort(code.size());
			for (String[] d : data)
				for (int i = 2; i < d.length; i++)
					if (d[i].startsWith("\""))
					{
						// The zero ends the string; an odd total leaves the low byte of the last
						// word 0.
						String s = d[i].substring(1) + "\0";
						for (int j = 0; j < s.length(); j += 2)
							dos.writeShort(s.charAt(j) << 8 | (j + 1 < s.length() ? s.charAt(j + 1) & 255 : 0));
					}
					else
						dos.writeShort(value(d[i], names, strings));
			// pc is the instruction index: relative jumps store target minus pc, so a label at 10
			// jumped to from 14 gives -4. Other operand opcodes, jmpa included, take the value as
			// is, 0 when none is given.
			for (int pc = 0; pc < code.size(); pc++)
			{
				String[] w = code.get(pc);
				int op = codes.get(w[0]);
				dos.writeByte(op);
				// Native puts the id in the high byte and the argument count in the low byte.
				// push2 puts its second value high and its first low, each cut to 8 bits, so push2
				// -1 2 gives 0x02FF.
				if (op == 31)
					dos.writeShort(value(w[1], names, strings) << 8 | num(w[2]));
				else if (op == 27)
					dos.writeShort((value(w[2], names, strings) & 255) << 8 | value(w[1], names, strings) & 255);
				else if (op == 92)
				{
					// jcase puts the instructions ahead, 0 to 255, in the high byte and the case
					// byte in the low byte.
					int ahead = value(w[2], names, strings) - pc;
					if (ahead < 0 || ahead > 255)
						throw new IOException("jcase target out of reach " + w[2]);
					dos.writeShort(ahead << 8 | value(w[1], names, strings) & 255);
				}
				else if (RELATIVE.contains(op))
					dos.writeShort(value(w[1], names, strings) - pc);
				else if (OPERANDS.contains(op))
					dos.writeShort(value(w.length > 1 ? w[1] : "0", names, strings));
			}
			return bos.toByteArray();
		}

		static int value(String s, Map<String, Integer> names, Map<String, String> strings) throws IOException
		{
			// A string is looked up by its text to get its hidden data name.
			if (s.startsWith("\""))
				s = strings.get(s);
			// Names are tried before numbers.
			if (names.containsKey(s))
				return names.get(s);
			try
			{
				return num(s);
			}
			catch (NumberFormatException e)
			{
				throw new IOException("unknown name " + s);
			}
		}

		/** Words split on blanks; a "string" is one token, kept with its opening quote. */
		static List<String> tokens(String l) throws IOException
		{
			List<String> t = new ArrayList<>();
			for (int i = 0; i < l.length();)
			{
				char c = l.charAt(i);
				if (c == ' ' || c == '\t')
					i++;
				else if (c == '#')
					break;
				else if (c == '"')
				{
					StringBuilder b = new StringBuilder("\"");
					// Reads to the closing quote; backslash-n gives a newline, and any other
					// escaped char is kept as is, so an escaped quote stays in the string.
					for (i++; i < l.length() && l.charAt(i) != '"'; i++)
						if (l.charAt(i) == '\\' && i + 1 < l.length())
							b.append(l.charAt(++i) == 'n' ? '\n' : l.charAt(i));
						else
							b.append(l.charAt(i));
					// Steps past the closing quote; running off the line means none was found.
					if (i++ >= l.length())
						throw new IOException("unended string " + l);
					t.add(b.toString());
				}
				else
				{
					int j = i;
					while (j < l.length() && l.charAt(j) != ' ' && l.charAt(j) != '\t')
						j++;
					t.add(l.substring(i, j));
					i = j;
				}
			}
			return t;
		}
	}
}

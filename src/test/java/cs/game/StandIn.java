package cs.game;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test helper for the download tests: runs stubs/download_server.py (the stand-in for the game's
 * download server) as a subprocess and points the JVM's HTTP proxy at it. isolate() must run before
 * Host.start: it sets the proxy port, on which nothing listens until serve().
 */
public class StandIn
{
	static int port;
	static Process server;

	public static void isolate() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
	}

	/** Starts the stand-in on the proxy port, offering the packs in dir. */
	public static void serve(File dir) throws Exception
	{
		// Standard error is discarded, so a full pipe cannot stall the script.
		server = new ProcessBuilder("python3", "stubs/download_server.py", "--port", "" + port, dir.getPath())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if (!("port " + port).equals(line))
			throw new AssertionError("stand-in did not start: " + line);
	}

	public static void stop()
	{
		if (server != null)
			server.destroy();
	}

	/** Serves the packs in dir, starts the MIDlet and downloads the pack on the list with value row (-1 is the first). */
	public static GameMidlet startAndDownload(File dir, int row) throws Exception
	{
		// isolate must come before Host.start, so the proxy port is set first.
		isolate();
		serve(dir);
		GameMidlet m = Host.startToMenu();
		Host.choose(39);
		// Waits until the list has loaded and holds the row.
		Host.waitFor(() -> m.currentMenuID() == 25 && m.downloadState == 0 && m.currentScreen().indexOfValue(row) >= 0);
		Host.choose(row);
		// The download is done once the menu has left 7 and downloadState is back to 0.
		Host.waitFor(() -> m.currentMenuID() != 7 && m.downloadState == 0 && m.menuLoaded);
		return m;
	}

	/** The packs PackBuilder writes from src/main/data/episodes.txt. */
	public static File built()
	{
		return new File("target/episodes");
	}

	/** A new directory of n copies of a built pack, titled "Night 01".., as "night01.exp".. */
	public static File copies(int n) throws Exception
	{
		File dir = Files.createTempDirectory("packs").toFile();
		byte[] pack = Files.readAllBytes(new File(built(), "storm.exp").toPath());
		for (int i = 1; i <= n; i++)
			Files.write(new File(dir, String.format("night%02d.exp", i)).toPath(), retitle(pack, String.format("Night %02d", i)));
		return dir;
	}

	/** The pack table with entry 1 replaced: int, count, ids, offsets from the start, entries. */
	static byte[] retitle(byte[] pack, String title) throws Exception
	{
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(pack));
		// The leading int is skipped here and written back as 0.
		in.readInt();
		int count = in.readUnsignedByte();
		short[] ids = new short[count];
		int[] starts = new int[count + 1];
		for (int i = 0; i < count; i++)
			ids[i] = in.readShort();
		for (int i = 0; i < count; i++)
			starts[i] = in.readInt();
		// The file length closes the last entry, so entry i runs from starts[i] to starts[i + 1].
		starts[count] = pack.length;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(0);
		out.writeByte(count);
		for (short id : ids)
			out.writeShort(id);
		byte[][] entries = new byte[count][];
		// The first entry starts after the header: 4 for the int, 1 for the count, then 2 per id
		// and 4 per offset; 3 entries give 23.
		int pos = 5 + count * 6;
		for (int i = 0; i < count; i++)
		{
			// The title is written as one byte per character.
			entries[i] = ids[i] == 1 ? title.getBytes("ISO-8859-1") : java.util.Arrays.copyOfRange(pack, starts[i], starts[i + 1]);
			out.writeInt(pos);
			pos += entries[i].length;
		}
		for (byte[] e : entries)
			out.write(e);
		return bos.toByteArray();
	}
}

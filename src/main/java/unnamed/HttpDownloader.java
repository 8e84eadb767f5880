/*
 * Downloads a URL over HTTP on a worker thread and holds the whole body in memory. start launches
 * the thread, whose run loop polls state every 100 ms. request stores the URL and sets state 1,
 * after which run clears aborted and calls fetch. fetch reads the body through readBody and sets
 * status to completed or error. Callers poll getStatus and collect the bytes with takeData, while
 * cancel sets aborted and closes any open connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpDownloader implements Runnable
{
	private Thread thread;
	private static final Object sleepLock = new Object();
	
	HttpConnection conn = null;
	String url;

	int state = 0;
	boolean aborted, busy;
	public byte[] data;
	protected int status;
	protected int size;
	long timelimit = 60000L;
	long time;
	
	public void start()
	{
		status = HTTP_STATUS_IDLE;
		thread = new Thread(this);
		thread.start();
	}

	public void fetch(String url)
	{
		busy = true;

		if (!url.startsWith("http://"))
		{
			url = "http://" + url;
		}

		// GETTING FILE //
		status = HTTP_STATUS_STARTED;
		HttpConnection c = null;
		InputStream is = null;

		try
		{
			c = (HttpConnection) Connector.open(url);
			conn = c;
			is = c.openInputStream();
			// getLength returns -1 when the server sends no length, which sends readBody down its
			// unknown-length branch.
			readBody(is, (int) c.getLength());

			// The code is checked only after the body is read, so data can hold a body even when
			// status is error.
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
			{
				status = HTTP_STATUS_ERROR;
			}
			else
			{
				status = HTTP_STATUS_COMPLETED;
			}

		}
		catch (Exception ex)
		{
			status = HTTP_STATUS_ERROR;
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
				if (c != null)
				{
					c.close();
					conn = null;
				}
			}
			catch (Exception ex)
			{
			}
			// Clearing busy lets a later cancel reset the fields at once.
			busy = false;
		}
	}

	public final void readBody(InputStream is, int totalLength) throws Exception
	{
		byte[] buf = null;
		status = HTTP_STATUS_RECEIVING;
		data = null;
		size = 0;

		if (totalLength > 0)
		{
			// Read in as one big block...
			buf = new byte[totalLength];
			// Reads in slices of at most MAX_CHUNKSIZE bytes and checks aborted after each, so a
			// cancel ends the loop at the next slice.
			while (size < totalLength)
			{
				// Don't read more than MAX_CHUNKSIZE...
				int n = totalLength - size;
				if (n > MAX_CHUNKSIZE)
				{
					n = MAX_CHUNKSIZE;
				}

				n = is.read(buf, size, n);
				if (n == -1)
				{
					// If the stream ends early, data keeps the full-length buffer and size holds
					// the bytes actually read.
					break;
				}
				size += n;

				if (aborted)
				{
					throw new Exception("Aborted reading");
				}
			}

			data = buf;
		}
		else
		{
			// We don't know the total length...
			// Read in 512-byte chunks...
			byte[] tempbuf = new byte[512];
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			int n = 0;
			// This branch does not check aborted, so it runs until end of stream or until a read
			// throws.
			for (;;)
			{
				n = is.read(tempbuf);
				if (n == -1)
				{
					break;
				}
				os.write(tempbuf, 0, n);
			}
			buf = os.toByteArray();
			size = buf.length;
			os = null;
			tempbuf = null;
			data = buf;
		}
	}

	private static final int MAX_CHUNKSIZE = 1024;
	/** idle (not doing anything) */
	public static final int HTTP_STATUS_IDLE = 0;
	/** queued (but not yet contacted) */
	public static final int HTTP_STATUS_QUEUED = 1;
	/** started contacting server (about to send request) */
	public static final int HTTP_STATUS_STARTED = 2;
	/** receiving response */
	public static final int HTTP_STATUS_RECEIVING = 4;
	/** error */
	public static final int HTTP_STATUS_ERROR = 5;
	/** completed */
	public static final int HTTP_STATUS_COMPLETED = 6;

	public int getProgress()
	{
		return 0;
	}

	public void cancel()
	{
		aborted = true;
		try
		{
			if (conn != null)
			{
				conn.close();
			}
		}
		catch (Exception ex)
		{
		}

		// While a fetch runs, the fields are left alone and aborted stays set for readBody to see.
		if (!busy)
		{
			reset();
		}
	}

	public int getStatus()
	{
		return status;
	}

	public void reset()
	{
		data = null;
		aborted = false;
		size = 0;
	}

	public int getDataLength()
	{
		// Throws a NullPointerException when no body is held, as after reset or takeData.
		return data.length;
	}

	public void run()
	{
		for (;;)
		{
			// State 0 is idle, so the worker sleeps and checks again. State 1 runs one fetch and
			// returns to idle, and state 3 ends the thread.
			if (state == 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex)
				{
				}
				continue;
			}

			switch (state)
			{
				case 1 :
					aborted = false;
					status = HTTP_STATUS_STARTED;
					time = timelimit;
					fetch(this.url);
					state = 0;
				break;
				case 3 :
					state = 0;
					return;
			}
		}
	}

	public void request(String url)
	{
		synchronized (sleepLock)
		{
			this.conn = null;
			this.time = 10000L;
			this.status = HTTP_STATUS_QUEUED;
			// reset clears data, size and aborted before the worker picks up the new URL.
			reset();
			this.url = url;
			state = 1;
			
			try
			{
				sleepLock.notifyAll();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	public byte[] takeData()
	{
		// Hands the body over and drops the reference, so a second call returns null.
		byte[] result = data;
		data = null;
		return result;
	}
}

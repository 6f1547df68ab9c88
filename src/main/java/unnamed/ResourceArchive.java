package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads entries from a packed resource archive that carries a hashed name index.
 */
public final class ResourceArchive {

	/** Whether entries are looked up in the archive index instead of being loaded as separate resources. */
    private static boolean useIndex = true;

    /** Whether the archive stream is rewound with reset(); cleared after the first failed reset. */
    private static boolean canReset = true;
    private int entryCount;
    private int nameHashes[];
    private int entryOffsets[];
    private int entrySizes[];
    private int entryExtras[];
    private String archivePath;
    private InputStream stream;
    private int streamPos;
    public static Hashtable cache;

    static {
		cache = new Hashtable();
		new Vector();
    }

	private ResourceArchive()
	{
    }

	/**
	 * Opens an archive and reads its header and entry index.
	 *
	 * @param path the resource path of the archive
	 *
	 * @return the archive, or null if it is missing or its header is not supported
	*/
	public static ResourceArchive open(String path) throws IOException
	{
		if (path == null || path.length() < 2)
		{
			return null;
		}
		InputStream in = null;
		if ((in = path.getClass().getResourceAsStream(path)) == null)
		{
			return null;
		}
		try
		{
			int i = 0;
			int high = in.read();
			int low = in.read();
			if ((high | low) < 0)
			{
				throw new EOFException();
			}
			// First two header bytes are a big-endian magic number that must equal 0x5243.
			int magic = (high & 0xff) << 8 | low & 0xff;

			int headerByte = readUnsignedByte(in);
			int flags = readUnsignedByte(in);
			// Top bit of the flags byte picks the byte order for all later integers; the low
			// nibble is a format version that must be 1.
			int order = (flags & 0x80) >> 7;
			int version = flags & 0xf;
			readInt(in, order);
			readInt(in, order);
			// Two header integers are skipped; the third is the entry count.
			int count = readInt(in, order);

			if (magic != 0x5243)
			{
				in.close();
				return null;
			}
			if (version != 1)
			{
				in.close();
				return null;
			}
			if (headerByte != 1)
			{
				in.close();
				return null;
			}

			int[] hashes = new int[count];
			int[] offsets = new int[count];
			int[] sizes = new int[count];
			int[] extras = new int[count];
			// All name hashes come first, then an offset, size and extra value per entry.
			for (i = 0; i < count; i++)
			{
				hashes[i] = readInt(in, order);
			}

			for (i = 0; i < count; i++)
			{
				offsets[i] = readInt(in, order);
				sizes[i] = readInt(in, order);
				extras[i] = readInt(in, order);
			}

			ResourceArchive r = new ResourceArchive();
			r.entryCount = count;
			r.nameHashes = hashes;
			r.entryOffsets = offsets;
			r.entrySizes = sizes;
			r.entryExtras = extras;
			r.archivePath = path;
			r.stream = in;
			r.streamPos = 0;
			return r;
		}
		catch (Exception e)
		{
			in.close();
			// The stream is closed before rethrowing so a failed open leaks nothing.
			throw e;
		}
	}

	/**
	 * Closes the archive stream and drops the entry index.
	*/
	public final void close() throws IOException
	{
		if (archivePath == null)
		{
			return;
		}
		nameHashes = null;
		entryOffsets = null;
		entrySizes = null;
		entryExtras = null;
		archivePath = null;
		streamPos = 0;
		if (stream != null)
		{
			stream.close();
		}
		stream = null;
	}

	public final byte[] readEntry(String s) throws IOException
	{
		return readBytes(s, useIndex);
	}

	/**
	 * Reads an entry as a byte array.
	 *
	 * @param name resource name/path
	 * @param useIndex look the entry up in the archive index instead of loading it as a separate resource
	 *
	 * @return the entry data, or null if it is not found or could not be read completely
	*/
	private byte[] readBytes(String name, boolean useIndex) throws IOException
	{
		if (useIndex)
		{
			String formatted = name.toUpperCase();
			int hash = formatted.hashCode();
			// The slot comes from the hash of the upper-cased name, so lookups ignore case;
			// masking the sign bit keeps the modulo non-negative.
			int start = (hash & 0x7fffffff) % entryCount;
			int i = start;
			int index;
			// linear probing until the start slot is reached again
			while (true)
			{
				if (nameHashes[i] != hash)
				{
					i = (i + 1) % entryCount;
					if (nameHashes[i] != hash)
					{
						if (i == start)
						{
							index = -1;
							break;
						}
						continue;
					}
				}
				index = i;
				break;
			}
			System.out.println((new StringBuffer()).append("name     ").append(name).toString());
			System.out.println((new StringBuffer()).append("index     ").append(index).toString());
			if (index == -1)
			{
				return null;
			}
			int offset = entryOffsets[index];
			int size = entrySizes[index];
			// The stream only moves forward, so a negative skip means an earlier entry and needs a
			// rewind.
			int skip = offset - streamPos;
			if (skip < 0)
			{
				try
				{
					// rewind to the start of the data area behind the header and index
					if (archivePath != null && stream != null){
					    if(canReset){
					        try {
					            stream.reset();
					        } catch (IOException ex) {
					            canReset = false;
					            stream.close();
					            stream = archivePath.getClass().getResourceAsStream(archivePath);
					            if (stream == null) {
					                throw new IOException();
					            }
					        }
					    }else{
                            if (stream != null)
                            {
                                stream.close();
                                stream = null;
                            }
                            stream = archivePath.getClass().getResourceAsStream(archivePath);
                            if (stream == null)
                            {
                                throw new IOException();
                            }
					    }
					    // The data area starts after a 16-byte header and 16 bytes per entry; 10
					    // entries give 176 bytes.
					    int cursor = 16+(entryCount<<4);
					    skipFully(stream, cursor);
					    streamPos = 0;
					}

					// Offsets are relative to the data area, so skipping offset bytes after the
					// rewind reaches the entry.
					skipFully(stream, offset);
					streamPos = offset;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				streamPos += skip;
				skipFully(stream, skip);
			}
			byte[] data = new byte[size];
			// streamPos is advanced before reading, so it stays at the entry end even on a short
			// read.
			streamPos += size;
			if (readFully(stream, data) != size)
			{
				return null;
			}
			return data;
		}
		InputStream in = null;
		if ((in = name.getClass().getResourceAsStream(name)) == null)
		{
			return null;
		}
		// available() is used as the full size of the separate resource.
		byte[] data = new byte[in.available()];
		readFully(in, data);
		in.close();
		return data;
	}

	/**
	 * Skips n bytes; a stream may skip fewer at a time, and one that skips none is read instead.
	 * Stops at the end of the stream.
	 */
	private static void skipFully(InputStream in, long n) throws IOException
	{
		while (n > 0)
		{
			long k = in.skip(n);
			if (k <= 0)
			{
				if (in.read() < 0)
				{
					return;
				}
				k = 1;
			}
			n -= k;
		}
	}

	/**
	 * Fills data from the stream, which may deliver fewer bytes than asked for in one read.
	 *
	 * @return the bytes read, fewer than data.length only at the end of the stream
	 */
	private static int readFully(InputStream in, byte[] data) throws IOException
	{
		int got = 0;
		int n;
		while (got < data.length && (n = in.read(data, got, data.length - got)) > 0)
		{
			got += n;
		}
		return got;
	}

	/**
	 * Reads one byte from the specified {@link InputStream}.
	 * @param in
	 * @return the byte as a value from 0 to 255
	 * @throws IOException
	*/
	private static int readUnsignedByte(InputStream in) throws IOException
	{
		int value = 0;
		if ((value = in.read()) < 0)
		{
			throw new EOFException();
		}
		return value;
	}

	/**
	 * Reads a 32-bit integer from the specified {@link InputStream}.
	 * @param in
	 * @param order 0 for big-endian, anything else for little-endian
	 * @return
	 * @throws IOException
	*/
	private static int readInt(InputStream in, int order) throws IOException
	{
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		// Any -1 from read() has the sign bit set, so OR-ing the four values detects end of stream
		// once.
		if ((b0 | b1 | b2 | b3) < 0)
		{
			throw new EOFException();
		}
		if (order == 0)
		{
			return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | b3 & 0xff;
		}
		else
		{
			return b0 & 0xff | (b1 & 0xff) << 8 | (b2 & 0xff) << 16 | (b3 & 0xff) << 24;
		}
	}
}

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
	 * @param s the resource path of the archive
	 *
	 * @return the archive, or null if it is missing or its header is not supported
	*/
	public static ResourceArchive open(String s) throws IOException
	{
		if (s == null || s.length() < 2)
		{
			return null;
		}
		InputStream inputstream = null;
		if ((inputstream = s.getClass().getResourceAsStream(s)) == null)
		{
			return null;
		}
		try
		{
			int i = 0;
			int j = inputstream.read();
			int k = inputstream.read();
			if ((j | k) < 0)
			{
				throw new EOFException();
			}
			// First two header bytes are a big-endian magic number that must equal 0x5243.
			int l = (j & 0xff) << 8 | k & 0xff;

			int j1 = readUnsignedByte(inputstream);
			int l1 = readUnsignedByte(inputstream);
			// Top bit of the flags byte picks the byte order for all later integers; the low
			// nibble is a format version that must be 1.
			int j2 = (l1 & 0x80) >> 7;
			int i3 = l1 & 0xf;
			readInt(inputstream, j2);
			readInt(inputstream, j2);
			// Two header integers are skipped; the third is the entry count.
			int l4 = readInt(inputstream, j2);

			if (l != 0x5243)
			{
				inputstream.close();
				return null;
			}
			if (i3 != 1)
			{
				inputstream.close();
				return null;
			}
			if (j1 != 1)
			{
				inputstream.close();
				return null;
			}

			int[] iarray = new int[l4];
			int[] iarray1 = new int[l4];
			int[] iarray2 = new int[l4];
			int[] iarray3 = new int[l4];
			// All name hashes come first, then an offset, size and extra value per entry.
			for (i = 0; i < l4; i++)
			{
				iarray[i] = readInt(inputstream, j2);
			}

			for (i = 0; i < l4; i++)
			{
				iarray1[i] = readInt(inputstream, j2);
				iarray2[i] = readInt(inputstream, j2);
				iarray3[i] = readInt(inputstream, j2);
			}

			ResourceArchive r = new ResourceArchive();
			r.entryCount = l4;
			r.nameHashes = iarray;
			r.entryOffsets = iarray1;
			r.entrySizes = iarray2;
			r.entryExtras = iarray3;
			r.archivePath = s;
			r.stream = inputstream;
			r.streamPos = 0;
			return r;
		}
		catch (Exception e)
		{
			inputstream.close();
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
			String formatted = name;
			ResourceArchive res = this;
			formatted = formatted.toUpperCase();
			int hash = formatted.hashCode();
			// The slot comes from the hash of the upper-cased name, so lookups ignore case;
			// masking the sign bit keeps the modulo non-negative.
			int start = (hash & 0x7fffffff) % res.entryCount;
			int i = start;
			int index;
			// linear probing until the start slot is reached again
			while (true)
			{
				if (res.nameHashes[i] != hash)
				{
					i = (i + 1) % res.entryCount;
					if (res.nameHashes[i] != hash)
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
					ResourceArchive res2 = this;
					if (archivePath != null && res2.stream != null){
					    if(canReset){
					        try {
					            res2.stream.reset();
					        } catch (IOException ex) {
					            canReset = false;
					            res2.stream.close();
					            res2.stream = res2.archivePath.getClass().getResourceAsStream(res2.archivePath);
					            if (res2.stream == null) {
					                throw new IOException();
					            }
					        }
					    }else{
                            if (res2.stream != null)
                            {
                                res2.stream.close();
                                res2.stream = null;
                            }
                            res2.stream = res2.archivePath.getClass().getResourceAsStream(res2.archivePath);
                            if (res2.stream == null)
                            {
                                throw new IOException();
                            }
					    }
					    // The data area starts after a 16-byte header and 16 bytes per entry; 10
					    // entries give 176 bytes.
					    int cursor = 16+(res2.entryCount<<4);
					    skipFully(res2.stream, cursor);
					    res2.streamPos = 0;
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
		int j = in.read();
		int k = in.read();
		int l = in.read();
		int i1 = in.read();
		// Any -1 from read() has the sign bit set, so OR-ing the four values detects end of stream
		// once.
		if ((j | k | l | i1) < 0)
		{
			throw new EOFException();
		}
		if (order == 0)
		{
			return (j & 0xff) << 24 | (k & 0xff) << 16 | (l & 0xff) << 8 | i1 & 0xff;
		}
		else
		{
			return j & 0xff | (k & 0xff) << 8 | (l & 0xff) << 16 | (i1 & 0xff) << 24;
		}
	}
}

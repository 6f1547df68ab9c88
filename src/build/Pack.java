import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Packs every file under a directory into one archive in ResourceArchive's format, named by its
 * path from that directory with a leading '/' (src/main/res/npc/finish.s is "/npc/finish.s").
 * Usage: java src/build/Pack.java src/main/res target/classes/res.pak
 *
 * Format (big-endian): short magic 0x5243, byte version 1, byte flags 1 (format 1, big-endian),
 * int 0, int 0, int count N; N name hashes (upper-cased name's String.hashCode), each at slot
 * (hash & 0x7fffffff) % N or the next free slot after it; per slot int offset (from the start of
 * the data), int size, int 0; then the data.
 */
public class Pack
{
    public static void main(String[] args) throws Exception
    {
        Path root = Path.of(args[0]);
        // Sorted so the same tree always packs the same way, since the order of insertion decides
        // which name takes a contested slot.
        List<Path> files = Files.walk(root).filter(Files::isRegularFile).sorted().toList();
        int n = files.size();
        Path[] slots = new Path[n];
        int[] hashes = new int[n];
        for (Path file : files)
        {
            // Example: src/main/res/npc/finish.s hashes "/NPC/FINISH.S". Windows separators become
            // '/' and Locale.ROOT stops the platform locale changing the upper-casing.
            int hash = ("/" + root.relativize(file).toString().replace('\\', '/')).toUpperCase(Locale.ROOT).hashCode();
            // Entries are told apart only by hash, so two names with one hash stop the pack.
            for (int i = 0; i < n; i++)
                if (slots[i] != null && hashes[i] == hash)
                    throw new IllegalStateException("same name hash: " + file + ", " + slots[i]);
            // The mask keeps a negative hash in range: with n = 5, hash 12 takes slot 2. An empty
            // tree never gets here and writes count 0.
            int slot = (hash & 0x7fffffff) % n;
            // Linear probing. It always ends because there are never more files than slots.
            while (slots[slot] != null)
                slot = (slot + 1) % n;
            slots[slot] = file;
            hashes[slot] = hash;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // toAbsolutePath gives a bare file name a parent directory.
        Files.createDirectories(Path.of(args[1]).toAbsolutePath().getParent());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
        out.writeShort(0x5243);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(n);
        for (int hash : hashes)
            out.writeInt(hash);
        for (Path file : slots)
        {
            byte[] bytes = Files.readAllBytes(file);
            // The table comes before the data, so the data is buffered and offsets count from its
            // start.
            out.writeInt(data.size());
            out.writeInt(bytes.length);
            out.writeInt(0);
            data.write(bytes);
        }
        data.writeTo(out);
        out.close();
    }
}

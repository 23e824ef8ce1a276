import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a jar's classes into a folder, pointing their references to the old Android support
 * library at the androidx classes that replaced it (the libraries here predate androidx), and moving
 * Apache HttpClient to com.elvalio.http, as the app has it (Android's own partial org.apache.http
 * copy would shadow parts of it).
 * Usage: java scripts/Jetify.java input.jar output-folder
 */
public class Jetify {
    /**
     * Each pair is a plain substring replacement, applied in this order to every name. An entry
     * also rewrites any longer name it is a prefix of, so "Fragment" also matches
     * "FragmentManager".
     */
    private static final String[][] MAP = {
        {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
        {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
        {"android/support/v4/app/FragmentTransaction", "androidx/fragment/app/FragmentTransaction"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v4/app/JobIntentService", "androidx/core/app/JobIntentService"},
        {"android/support/v4/app/NotificationCompat", "androidx/core/app/NotificationCompat"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/hardware/display/DisplayManagerCompat",
            "androidx/core/hardware/display/DisplayManagerCompat"},
        {"android/support/annotation/", "androidx/annotation/"},
        {"org/apache/http/", "com/elvalio/http/"},
    };

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        try (ZipFile jar = new ZipFile(args[0])) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directories are created on demand below. META-INF, which holds the manifest and
                // signatures, is not copied to the folder.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                byte[] data = read(jar.getInputStream(entry));
                if (entry.getName().endsWith(".class")) {
                    data = rewrite(data);
                }
                // The entry path goes through the same map, so a moved class lands where its new
                // name says, e.g. org/apache/http/HttpEntity.class goes to
                // com/elvalio/http/HttpEntity.class.
                File target = new File(out, map(entry.getName()));
                target.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    fos.write(data);
                }
            }
        }
    }

    private static String map(String s) {
        for (String[] m : MAP) {
            s = s.replace(m[0], m[1]);
        }
        return s;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // read(byte[]) returns -1 at end of stream and at least one byte otherwise.
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    /** Rewrites the class file's constant pool; everything after it is copied as it is. */
    private static byte[] rewrite(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // Copies the magic number, then the minor and major version, unchanged.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        // The count is one more than the number of entries, because pool indices start at 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    // Tag 1 is a Utf8 entry. Class names, descriptors and signatures all live
                    // here, and DataInput's modified UTF-8 is the class file's own encoding.
                    // writeUTF throws if the mapped text encodes to more than 65535 bytes.
                    out.writeUTF(map(in.readUTF()));
                    break;
                // Entries holding one 2-byte index: Class, String, MethodType, Module, Package.
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                // MethodHandle: a 1-byte reference kind followed by a 2-byte index.
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                // Entries 4 bytes long: Integer, Float, the three member refs, NameAndType,
                // Dynamic, InvokeDynamic.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 5: case 6:
                    // Long and Double use two pool slots, so the loop skips the next index.
                    out.writeLong(in.readLong());
                    i++;
                    break;
                default:
                    // Past an unknown tag the pool can't be walked, so the class is rejected
                    // rather than copied out of step.
                    throw new IOException("bad constant pool tag " + tag);
            }
        }
        // Nothing after the pool changes. It refers to pool entries only by index, and the indices
        // stay the same because the entry count is unchanged.
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        out.write(rest);
        return buf.toByteArray();
    }
}

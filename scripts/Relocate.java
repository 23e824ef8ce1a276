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
 * Extracts a jar's org.apache.http classes and resources into a folder, moved to com.elvalio.http, as
 * the app has Apache HttpClient (Android's own partial org.apache.http copy would shadow parts of it).
 * Usage: java scripts/Relocate.java input.jar output-folder
 */
public class Relocate {
    private static final String FROM = "org/apache/http/", TO = "com/elvalio/http/";

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        try (ZipFile jar = new ZipFile(args[0])) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith(FROM)) {
                    continue;
                }
                byte[] data = read(jar.getInputStream(entry));
                if (entry.getName().endsWith(".class")) {
                    data = rewrite(data);
                }
                File target = new File(out, TO + entry.getName().substring(FROM.length()));
                target.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    fos.write(data);
                }
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    /** Rewrites the names in the class file's constant pool; everything after it is copied as it is. */
    private static byte[] rewrite(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    out.writeUTF(in.readUTF().replace(FROM, TO).replace("org.apache.http.", "com.elvalio.http."));
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 5: case 6:
                    out.writeLong(in.readLong());
                    i++;
                    break;
                default:
                    throw new IOException("bad constant pool tag " + tag);
            }
        }
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        out.write(rest);
        return buf.toByteArray();
    }
}

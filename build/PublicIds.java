/*
 * Turns two R.java files into resource declarations for aapt. read parses each file into a map of
 * type to name to id, and main walks the names of the first-pass file, looks each one up in the
 * given file and writes a public entry with the given id. Names of type id also get an item in
 * ids.xml. Both maps keep file order, so the output lists types and names in the order of the
 * first-pass R.java.
 */
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Writes public.xml (and ids.xml) so that aapt keeps the ids of the given R.java for every resource
 * that the res folders define. Args: given R.java, R.java of a first aapt pass, output values folder.
 */
public class PublicIds {
    /**
     * Scans line by line without tracking braces: a class header sets the current type until the
     * next header, and fields before any header are ignored. The int fields of styleable are
     * attribute indexes, not resource ids, so they are skipped.
     */
    static Map<String, Map<String, Integer>> read(Path file) throws Exception {
        Map<String, Map<String, Integer>> types = new LinkedHashMap<>();
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        Pattern field = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+);");
        String type = null;
        for (String line : Files.readAllLines(file)) {
            Matcher c = cls.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = field.matcher(line);
            if (type != null && !type.equals("styleable") && f.find()) {
                // Hex goes through Long so ids at or above 0x80000000 still parse, and the cast
                // keeps the low 32 bits; 0x7f020005 becomes 2130837509.
                String v = f.group(2);
                types.computeIfAbsent(type, k -> new LinkedHashMap<>())
                        .put(f.group(1), v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v));
            }
        }
        return types;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Map<String, Integer>> given = read(Paths.get(args[0]));
        Map<String, Map<String, Integer>> defined = read(Paths.get(args[1]));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, Integer>> t : defined.entrySet()) {
            Map<String, Integer> g = given.getOrDefault(t.getKey(), Map.of());
            for (String name : t.getValue().keySet()) {
                // A name missing from the given R gets no entry. (id >>> 16 & 0xff) is the type
                // byte: 0x7f020005 gives 0x02 and is kept, and 0x7f010003 gives 0x01 and is
                // dropped.
                Integer id = g.get(name);
                // aapt 1 needs attr as the package's first type (0x01), so neither the attrs (0x04 in
                // the given R) nor the type that the given R puts first (anim) can keep their ids.
                if (id == null || t.getKey().equals("attr") || (id >>> 16 & 0xff) == 1) continue;
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), name, id));
                if (t.getKey().equals("id")) ids.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", name));
            }
        }
        Path out = Paths.get(args[2]);
        // Both files are overwritten, and ids.xml is written even when it holds no items; args[2]
        // must be an existing folder or writeString throws.
        Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n"));
        Files.writeString(out.resolve("ids.xml"), ids.append("</resources>\n"));
    }
}

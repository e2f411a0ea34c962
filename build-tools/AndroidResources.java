/*
 * Build step for Maven (run in generate-sources, with the JDK's source launcher:
 *   java build-tools/AndroidResources.java <basedir> <target> <aapt> <framework-res.apk>[:<more -I apks>]).
 *
 * Expects maven-dependency-plugin:build-classpath to have listed the resolved AARs in
 * target/aar/main.path (compile/runtime scope) and target/aar/test.path (test scope).
 *
 *  1. unpacks each AAR (AndroidManifest.xml, classes.jar, libs/*.jar, res/) to target/aar/<scope>/<file name>/,
 *     rewriting the aapt2-era <id name="x"/> tag, which aapt v1 rejects, as <item type="id" name="x"/>;
 *  2. turns src/main/res/values/public.xml into target/aapt/public-res/values/aapt_public.xml:
 *     aapt v1 insists that type id 0x01 is attr ("First type is not attr!"), so a type pinned to 0x01
 *     (anim, as aapt2 numbers them) is pinned to a free type id for aapt, and swapped back afterwards;
 *     every public id also gets an <item type="id"> so that @+id names can be pinned;
 *  3. runs aapt package: src/main/res + every AAR's res/, assets, binary manifest -> target/resources.ap_,
 *     R.java for the app and every AAR package (--extra-packages) -> target/generated-sources/aapt;
 *  4. swaps the type ids back in resources.arsc, in every compiled XML of the .ap_ and in the R.java files;
 *  5. deletes the generated R.java of the app package: the committed one in src/main/java is compiled;
 *  6. extracts each main AAR's classes into target/classes (compile + test class path) and each
 *     test AAR's classes into target/test-classes (test class path).
 */

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Runs as a single-file program whose main performs the numbered steps of the header in order,
 * each step reading what an earlier one wrote under target; the helpers are static and share
 * nothing but those files and three constant fields.
 */
public class AndroidResources {

    /**
     * Colon-separated patterns for aapt's --ignore-assets; main appends !public.xml so aapt passes
     * over the hand-written public.xml by file name and takes its pins from the translated
     * aapt_public.xml instead.
     */
    static final String DEFAULT_IGNORE =
            "!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        // Without this argument the aapt found on the PATH is run.
        String aapt = args.length > 2 ? args[2] : "aapt";
        // one or more (path-separated) packages for aapt -I, the first being framework-res.apk
        List<Path> includes = Arrays.stream((args.length > 3 ? args[3]
                : "/usr/share/android-framework-res/framework-res.apk").split(File.pathSeparator))
                .map(Paths::get).collect(Collectors.toList());

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path publicXml = res.resolve("values/public.xml");
        Path gen = target.resolve("generated-sources/aapt");
        Path apk = target.resolve("resources.ap_");

        // Both lists come back sorted by AAR file name, so the -S order, the --extra-packages
        // order and the order in which extracted classes overwrite each other stay the same
        // whatever order the dependency list had.
        List<Path> mainAars = unpackAars(target.resolve("aar/main.path"), target.resolve("aar/main"));
        List<Path> testAars = unpackAars(target.resolve("aar/test.path"), target.resolve("aar/test"));

        // --- 2. public.xml for aapt ---
        Path pubRes = target.resolve("aapt/public-res");
        // Cleared first because the -S test below only checks that the directory exists: a copy
        // left by an earlier build would otherwise still reach aapt after public.xml was removed.
        deleteTree(pubRes);
        // swap stays null both when there is no public.xml and when nothing but attr, or nothing
        // at all, is pinned to 0x01; step 4 then has nothing to undo.
        int[] swap = Files.exists(publicXml) ? writeAaptPublic(publicXml, pubRes) : null;

        // --- 3. aapt ---
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--ignore-assets", DEFAULT_IGNORE + ":!public.xml",
                "-M", manifest.toString(), "-S", res.toString()));
        // aapt lets the first -S directory win when a resource is defined twice, and
        // --auto-add-overlay lets later ones add names it lacks, so the app's own res overrides
        // the AARs.
        if (Files.isDirectory(pubRes)) { cmd.add("-S"); cmd.add(pubRes.toString()); }
        List<String> extra = new ArrayList<>();
        for (Path d : mainAars) {
            Path r = d.resolve("res");
            if (Files.isDirectory(r) && !isEmpty(r)) { cmd.add("-S"); cmd.add(r.toString()); }
            Path m = d.resolve("AndroidManifest.xml");
            // Each AAR with a manifest adds its package, so aapt also writes an R.java for that
            // package carrying the app's final ids.
            if (Files.exists(m)) extra.add(packageOf(m));
        }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        for (Path i : includes) { cmd.add("-I"); cmd.add(i.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        // Removed before aapt runs because step 4 rewrites every .java under gen: a leftover
        // R.java already swapped by an earlier run would be swapped back. A failed run also leaves
        // no stale resources.ap_.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.deleteIfExists(apk);
        // inheritIO sends aapt's output to the build log; a nonzero exit stops the build and
        // reports the full command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // --- 4. swap the type ids back ---
        if (swap != null) {
            // The table exchanges the two type ids and is its own inverse, so the same table that
            // moved the pins away from 0x01 for aapt moves them back here.
            int[] map = swapMap(swap);
            remapApk(apk, map);
            try (Stream<Path> s = Files.walk(gen)) {
                for (Path f : s.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList()))
                    remapJava(f, map);
            }
            // Prints, for example, "swapped type ids 0x01 <-> 0x02" when anim was pinned to 0x01
            // and attr to 0x02.
            System.out.printf("[aapt] swapped type ids 0x%02x <-> 0x%02x%n", swap[0], swap[1]);
        }

        // --- 5. the committed R.java is the app's R ---
        Files.deleteIfExists(gen.resolve(packageOf(manifest).replace('.', '/') + "/R.java"));

        // --- 6. AAR classes onto the class paths ---
        extractClasses(mainAars, target.resolve("classes"));
        extractClasses(testAars, target.resolve("test-classes"));
    }

    // ------------------------------------------------------------------ AARs

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");

    /** Unpacks the AARs listed (path-separated) in listFile into dir/<file name>/. */
    static List<Path> unpackAars(Path listFile, Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        List<Path> aars = new ArrayList<>();
        // A missing list file reads as empty and trim drops any trailing newline; the emptiness
        // test matters because splitting an empty string would yield one empty path.
        String list = readOrEmpty(listFile).trim();
        if (!list.isEmpty())
            for (String a : list.split(File.pathSeparator)) aars.add(Paths.get(a));
        aars.sort(Comparator.comparing(Path::getFileName));
        Files.createDirectories(dir);
        for (Path aar : aars) {
            String n = aar.getFileName().toString();
            // The last four characters, the .aar extension, are cut: core-1.2.aar unpacks to
            // dir/core-1.2.
            Path d = dir.resolve(n.substring(0, n.length() - 4));
            // Each AAR directory is rebuilt from scratch so files a newer version of the AAR no
            // longer has do not linger.
            deleteTree(d);
            Files.createDirectories(d);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    // Only the manifest, classes.jar, jars under libs/ and files under res/ are
                    // kept; assets and every other entry are skipped.
                    if (e.isDirectory() || !(name.equals("AndroidManifest.xml") || name.equals("classes.jar")
                            || name.startsWith("libs/") && name.endsWith(".jar") || name.startsWith("res/")))
                        continue;
                    Path f = d.resolve(name).normalize();
                    // normalize folds .. segments, and an entry whose path then lies outside d
                    // aborts the unpack instead of being written there.
                    if (!f.startsWith(d)) throw new IOException("bad entry " + name);
                    Files.createDirectories(f.getParent());
                    byte[] b = z.getInputStream(e).readAllBytes();
                    // Every values folder qualifies, e.g. res/values-v21/styles.xml as well as
                    // res/values/ids.xml.
                    if (name.startsWith("res/values") && name.endsWith(".xml")) {
                        String x = new String(b, StandardCharsets.UTF_8);
                        // Both <id name="x"/> and <id name="x"></id> become <item type="id"
                        // name="x"/>; an id tag with other attributes or content does not match
                        // and stays as it is.
                        String y = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
                        // Only changed files are re-encoded; unchanged ones are written from their
                        // original bytes, whatever their encoding.
                        if (!x.equals(y)) b = y.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(f, b);
                }
            }
            out.add(d);
        }
        return out;
    }

    /** Extracts the AARs' classes.jar and libs/*.jar into dest. */
    static void extractClasses(List<Path> aarDirs, Path dest) throws IOException {
        Files.createDirectories(dest);
        for (Path d : aarDirs) {
            List<Path> jars = new ArrayList<>();
            // classes.jar comes first, then libs/ entries in name order; with REPLACE_EXISTING
            // below, a class present in two jars or two AARs ends up as the copy from the last one
            // processed.
            if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
            if (Files.isDirectory(d.resolve("libs")))
                try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.sorted().forEach(jars::add); }
            for (Path jar : jars) {
                try (ZipFile z = new ZipFile(jar.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        // META-INF entries are skipped so the manifests and signature files of
                        // different jars do not overwrite one another in the class directory.
                        if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                        Path f = dest.resolve(e.getName()).normalize();
                        if (!f.startsWith(dest)) throw new IOException("bad entry " + e.getName());
                        Files.createDirectories(f.getParent());
                        try (InputStream in = z.getInputStream(e)) {
                            Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static String packageOf(Path manifest) throws Exception {
        var f = DocumentBuilderFactory.newInstance();
        return f.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
    }

    // ------------------------------------------------------------ public.xml

    /** Writes aapt_public.xml; returns {type id pinned to 0x01, free type id used for it meanwhile} or null. */
    static int[] writeAaptPublic(Path publicXml, Path pubRes) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(publicXml.toFile());
        // Collects every <public> element in document order, wherever it sits in the file.
        NodeList nl = doc.getElementsByTagName("public");
        Map<String, Integer> typeIds = new TreeMap<>();
        List<String[]> pubs = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String type = e.getAttribute("type"), name = e.getAttribute("name"), id = e.getAttribute("id");
            // The hex after the two-character prefix is parsed: "0x7f010003" gives 0x7f010003 and
            // type id t = 0x01.
            int v = Integer.parseUnsignedInt(id.substring(2), 16);
            int t = (v >> 16) & 0xff;
            // A type may occur many times but always with the same type id, and the check after
            // the loop forbids two types sharing one, so typeIds is one-to-one.
            Integer old = typeIds.put(type, t);
            if (old != null && old != t) throw new IllegalStateException("type " + type + " pinned to two type ids");
            pubs.add(new String[] {type, name, id});
        }
        Set<Integer> used = new HashSet<>(typeIds.values());
        if (used.size() != typeIds.size()) throw new IllegalStateException("two types share a type id: " + typeIds);
        int[] swap = null;
        Integer attr = typeIds.get("attr");
        // After those checks at most one type holds 0x01; first is its name, or null.
        String first = typeIds.entrySet().stream().filter(en -> en.getValue() == 1).map(Map.Entry::getKey)
                .findFirst().orElse(null);
        if (first != null && !first.equals("attr")) {
            // With attr pinned, the two types trade places: anim at 0x01 and attr at 0x02 give
            // swap {1, 2}. Otherwise the lowest unused id from 0x02 up is taken, e.g. 0x02 when
            // 0x01, 0x03 and 0x04 are pinned; getAsInt throws if none is free.
            int free = attr != null ? attr : IntStream.range(2, 256).filter(t -> !used.contains(t)).findFirst().getAsInt();
            swap = new int[] {1, free};
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- generated by build-tools/AndroidResources.java from src/main/res/values/public.xml -->\n"
                + "<resources>\n");
        for (String[] p : pubs) {
            int v = Integer.parseUnsignedInt(p[2].substring(2), 16);
            // Each pin is written in aapt's numbering; ids outside package 0x7f pass unchanged.
            if (swap != null) v = remapId(v, swapMap(swap));
            sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", p[0], p[1], v));
        }
        for (String[] p : pubs)
            if (p[0].equals("id")) sb.append(String.format("    <item type=\"id\" name=\"%s\"/>%n", p[1]));
        sb.append("</resources>\n");
        Path out = pubRes.resolve("values/aapt_public.xml");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
        return swap;
    }

    static int[] swapMap(int[] swap) {
        // Example: {1, 2} gives a table mapping 1 to 2, 2 to 1 and every other byte to itself.
        int[] m = identity();
        m[swap[0]] = swap[1];
        m[swap[1]] = swap[0];
        return m;
    }

    static int[] identity() {
        int[] m = new int[256];
        for (int i = 0; i < 256; i++) m[i] = i;
        return m;
    }

    // --------------------------------------------------------------- remap

    static int remapId(int id, int[] map) {
        // Only the app's package 0x7f is renumbered; framework ids such as 0x0101xxxx keep their
        // value.
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >>> 16) & 0xff;
        // The type byte is replaced while package and entry bits stay: 0x7f010005 with map[1] = 2
        // becomes 0x7f020005.
        return (id & 0xff00ffff) | (map[t] << 16);
    }

    /**
     * Matches every app-package id literal in generated Java, including those inside int arrays;
     * group 1 is the type byte, group 2 the entry number.
     */
    static final Pattern JAVA_ID = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})");

    static void remapJava(Path f, int[] map) throws IOException {
        String s = Files.readString(f);
        Matcher m = JAVA_ID.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find())
            m.appendReplacement(sb, String.format("0x7f%02x%s", map[Integer.parseInt(m.group(1), 16)], m.group(2)));
        m.appendTail(sb);
        Files.writeString(f, sb.toString());
    }

    static void remapApk(Path apk, int[] map) throws IOException {
        // The archive is rewritten to a sibling .tmp file and moved over the original only after
        // both zip streams are closed.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] b = in.getInputStream(e).readAllBytes();
                String n = e.getName();
                // le wraps b without copying, so the remap edits b itself; every edit keeps its
                // length, and the write below stores the edited bytes.
                if (n.equals("resources.arsc")) remapArsc(le(b), map);
                else if (n.endsWith(".xml") && isBinaryXml(b)) remapXml(le(b), map);
                ZipEntry o = new ZipEntry(n);
                o.setTime(e.getTime());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry, so
                // they are computed from the edited bytes; other entries take the stream's default
                // compression.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(b.length);
                    o.setCompressedSize(b.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(b);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

    static boolean isBinaryXml(byte[] b) {
        // Checks the first chunk header, type 0x0003 and header size 0x0008 as little-endian
        // 16-bit values; text XML fails this and is copied unchanged.
        return b.length >= 8 && b[0] == 0x03 && b[1] == 0x00 && b[2] == 0x08 && b[3] == 0x00;
    }

    static int u16(ByteBuffer b, int p) { return b.getShort(p) & 0xffff; }

    static void remapValue(ByteBuffer b, int v, int[] map) { // v: start of a Res_value
        // A Res_value holds its dataType at offset 3 and 32-bit data at offset 4; only the four
        // reference kinds hold a resource id, so an integer or colour that looks like 0x7f... is
        // left alone.
        int dataType = b.get(v + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08)
            b.putInt(v + 4, remapId(b.getInt(v + 4), map));
    }

    static void remapXml(ByteBuffer b, int[] map) {
        int size = b.getInt(4);
        // Offset 4 holds the whole file's size and offset 2 the file header's size, so the walk
        // starts at the first chunk; each chunk's size moves pos on, skipping string pools
        // untouched.
        int pos = u16(b, 2);
        while (pos < size) {
            int type = u16(b, pos), hs = u16(b, pos + 2), cs = b.getInt(pos + 4);
            if (type == 0x0180) { // RES_XML_RESOURCE_MAP_TYPE
                // The resource map is a packed array of attribute ids filling the chunk after its
                // header.
                for (int p = pos + hs; p < pos + cs; p += 4) b.putInt(p, remapId(b.getInt(p), map));
            } else if (type == 0x0102) { // RES_XML_START_ELEMENT_TYPE
                int ext = pos + hs;
                // The element extension after the node header holds attributeStart, attributeSize
                // and attributeCount at offsets 8, 10 and 12; each attribute's typed value sits 12
                // bytes into its record.
                int start = u16(b, ext + 8), asize = u16(b, ext + 10), count = u16(b, ext + 12);
                for (int i = 0; i < count; i++) remapValue(b, ext + start + i * asize + 12, map);
            } else if (type == 0x0104) { // RES_XML_CDATA_TYPE
                // A text node carries one typed value after a 4-byte string index.
                remapValue(b, pos + hs + 4, map);
            }
            pos += cs;
        }
    }

    static void remapArsc(ByteBuffer b, int[] map) {
        int size = b.getInt(4);
        int pos = u16(b, 2);
        while (pos < size) {
            int type = u16(b, pos), cs = b.getInt(pos + 4);
            // Only package chunks with id 0x7f are edited; other chunks are skipped by their size.
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) remapPackage(b, pos, map);
            pos += cs;
        }
    }

    static void remapPackage(ByteBuffer b, int pkg, int[] map) {
        int hs = u16(b, pkg + 2), cs = b.getInt(pkg + 4);
        // The package header has its id at offset 8 and a 256-byte name, so the type-name pool
        // offset, relative to the package, sits at 8 + 4 + 256.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        // type id N is typeStrings[N-1]: permute the string offsets
        int count = b.getInt(typeStrings + 8);
        int offs = typeStrings + u16(b, typeStrings + 2);
        if (b.getInt(typeStrings + 12) != 0) throw new IllegalStateException("styled type strings");
        int[] old = new int[count];
        // The offsets are copied first because the loop below overwrites slots it still has to
        // read.
        for (int i = 0; i < count; i++) old[i] = b.getInt(offs + 4 * i);
        for (int t = 1; t <= count; t++) {
            if (map[t] > count) throw new IllegalStateException("type id 0x" + Integer.toHexString(map[t]) + " > " + count);
            // The strings stay put; only the slots pointing at them move. With 1 and 2 exchanged,
            // slot 0's name goes to slot 1 and slot 1's name to slot 0. A target beyond the pool,
            // such as id 5 with four types, throws.
            b.putInt(offs + 4 * (map[t] - 1), old[t - 1]);
        }
        for (int pos = pkg + hs; pos < pkg + cs; ) {
            int type = u16(b, pos), chs = u16(b, pos + 2), ccs = b.getInt(pos + 4);
            if (type == 0x0202) { // RES_TABLE_TYPE_SPEC_TYPE
                // Spec and type chunks carry their type id at offset 8; other child chunks pass
                // unchanged.
                b.put(pos + 8, (byte) map[b.get(pos + 8) & 0xff]);
            } else if (type == 0x0201) { // RES_TABLE_TYPE_TYPE
                b.put(pos + 8, (byte) map[b.get(pos + 8) & 0xff]);
                int flags = b.get(pos + 9) & 0xff;
                // Nonzero flags are refused because the loop below reads a plain array of 32-bit
                // offsets, one per entry, right after the chunk header.
                if (flags != 0) throw new IllegalStateException("unsupported ResTable_type flags " + flags);
                int entryCount = b.getInt(pos + 12), entriesStart = pos + b.getInt(pos + 16);
                for (int i = 0; i < entryCount; i++) {
                    int off = b.getInt(pos + chs + 4 * i);
                    // -1 marks an entry absent from this configuration.
                    if (off == -1) continue;
                    int e = entriesStart + off;
                    int esize = u16(b, e), eflags = u16(b, e + 2);
                    // A complex entry has parent and count at offsets 8 and 12, then count 12-byte
                    // items, each an attribute id followed by a value.
                    if ((eflags & 0x0001) != 0) { // FLAG_COMPLEX: ResTable_map_entry
                        b.putInt(e + 8, remapId(b.getInt(e + 8), map)); // parent
                        int n = b.getInt(e + 12);
                        int m0 = e + esize;
                        long[] keys = new long[n];
                        byte[][] items = new byte[n][12];
                        boolean sorted = true;
                        for (int j = 0; j < n; j++) {
                            int m = m0 + 12 * j;
                            b.putInt(m, remapId(b.getInt(m), map));
                            remapValue(b, m + 4, map);
                            keys[j] = b.getInt(m) & 0xffffffffL;
                            if (j > 0 && keys[j] < keys[j - 1]) sorted = false;
                            b.get(m, items[j]);
                        }
                        // Renumbering can break the order: keys 0x7f010000 and 0x7f020003, with
                        // 0x01 and 0x02 exchanged, become 0x7f020000 and 0x7f010003, so the items
                        // are written back exchanged. Arrays.sort on boxed indexes is stable,
                        // keeping equal keys in order.
                        if (!sorted) { // bag keys must stay sorted by id
                            Integer[] idx = IntStream.range(0, n).boxed().toArray(Integer[]::new);
                            Arrays.sort(idx, Comparator.comparingLong(j -> keys[j]));
                            for (int j = 0; j < n; j++) b.put(m0 + 12 * j, items[idx[j]]);
                        }
                    } else {
                        // A simple entry's typed value follows its header directly.
                        remapValue(b, e + esize, map);
                    }
                }
            }
            pos += ccs;
        }
    }

    // ---------------------------------------------------------------- files

    static String readOrEmpty(Path p) throws IOException {
        return Files.exists(p) ? Files.readString(p) : "";
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.findAny().isEmpty(); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts each file before the directory holding it, so every
            // directory is already empty when deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}

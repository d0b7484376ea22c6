/*
 * Prepares the Android side of a Maven build. main collects the AARs under target/aars/main and
 * unpacks them, and unpacks only the classes of the other AARs under target/aars/test. It merges
 * the app manifest with the main AARs' manifests and runs aapt on the merged manifest and all
 * resource folders. From the R.txt that aapt writes, it generates each library's R class, then a
 * binding class per app layout, and finally the test config file. The steps must run in this
 * order: aapt reads the merged manifest, and writeLibraryRs reads the R.txt that only a successful
 * aapt run leaves. The Aar records carry each library's manifest, symbols and resource folder from
 * unpack to the later steps.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android part of the Maven build, what Gradle's Android plugin would do: unpacks the AARs'
 * classes, merges the manifests, runs Debian's aapt for R and the resource APK, writes the
 * libraries' R classes and the view bindings, and tells Robolectric where all of it is.
 * Run from the project root: java build/Tool.java <framework-res.apk>
 */
public class Tool {
    /**
     * The app package: it replaces ${applicationId} in merged manifests, is the package of the
     * generated bindings, and its own library R is skipped because aapt already writes it.
     */
    static final String APP = "com.dramerel.app";
    /**
     * Namespace URI used with getAttributeNS, which works only because parse makes the DOM
     * namespace-aware.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Elements marked tools:node="remove" and every attribute in this namespace are stripped after
     * merging.
     */
    static final String TOOLS = "http://schemas.android.com/tools";
    /**
     * Relative to the working directory, which is why the tool must run from the project root.
     */
    static final Path T = Paths.get("target");
    /**
     * aapt writes the app's R.java here through -J; the library R classes and bindings go under
     * the same root.
     */
    static final Path GEN = T.resolve("generated-sources/aapt");

    /**
     * pkg and manifest are null when the AAR has no AndroidManifest.xml, rTxt is null without
     * R.txt, and res is null when no file lies under res/.
     */
    record Aar(String name, String pkg, Document manifest, String rTxt, Path res) {}

    public static void main(String[] args) throws Exception {
        // Only main AARs are kept: their manifests and resources are merged, while test AARs
        // contribute classes alone.
        List<Aar> aars = new ArrayList<>();
        Set<String> mainNames = new HashSet<>();
        // list sorts the files, so the manifest merge order and the order of -S folders stay the
        // same from build to build.
        for (Path p : list(T.resolve("aars/main"))) {
            mainNames.add(p.getFileName().toString());
            aars.add(unpack(p, T.resolve("classes")));
        }
        // A test AAR whose file name matches a main one is skipped, since its classes are already
        // in target/classes.
        for (Path p : list(T.resolve("aars/test")))
            if (!mainNames.contains(p.getFileName().toString())) unpack(p, T.resolve("test-classes"));

        Path manifest = T.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(manifest.getParent());
        mergeManifests(Paths.get("src/main/AndroidManifest.xml"), aars, manifest);

        // args[0] is the framework resource APK passed with -I; the app's res folder is given
        // first, then each library's res folder in sorted order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[0], "-S", "src/main/res"));
        for (Aar a : aars) if (a.res != null) { cmd.add("-S"); cmd.add(a.res.toString()); }
        // --output-text-symbols makes aapt write target/aapt/R.txt, which writeLibraryRs reads; -F
        // writes the resource package named in the test config.
        cmd.addAll(List.of("-J", GEN.toString(), "--output-text-symbols", T.resolve("aapt").toString(),
                "-F", T.resolve("aapt/resources.ap_").toString()));
        Files.createDirectories(GEN);
        Process proc = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt run stops the build here, before any stale R.txt could be read.
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed");

        writeLibraryRs(aars, Files.readAllLines(T.resolve("aapt/R.txt")));
        writeBindings(Paths.get("src/main/res/layout"));

        Path config = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths, so tests find the manifest and resource package whatever their working
        // directory.
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath()
                + "\nandroid_resource_apk=" + T.resolve("aapt/resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=" + APP + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty list, so a project without AARs still builds.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    }

    /** Classes (classes.jar and libs/*.jar) go to classesDir; res, manifest and R.txt are kept. */
    static Aar unpack(Path aar, Path classesDir) throws Exception {
        // Only a trailing ".aar" is removed, e.g. core-1.0.aar gives core-1.0, which names the
        // library's resource folder.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = T.resolve("aar-res/" + name + "/res");
        Document manifest = null;
        String rTxt = null;
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(zip.getInputStream(e), classesDir);
                } else if (n.equals("AndroidManifest.xml")) {
                    manifest = parse(zip.getInputStream(e));
                } else if (n.equals("R.txt")) {
                    // Decoded with the platform default charset.
                    rTxt = new String(zip.getInputStream(e).readAllBytes());
                } else if (n.startsWith("res/")) {
                    hasRes = true;
                    // substring(4) drops "res/", so res/values/values.xml lands at
                    // target/aar-res/<name>/res/values/values.xml.
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.getInputStream(e).readAllBytes();
                    // Only XML files are rewritten for aapt v1; images and other files are copied
                    // byte for byte.
                    if (n.endsWith(".xml")) bytes = forAapt1(new String(bytes, "UTF-8")).getBytes("UTF-8");
                    Files.write(out, bytes);
                }
            }
        }
        // getAttribute gives an empty string, not null, when the manifest lacks a package
        // attribute.
        String pkg = manifest == null ? null : manifest.getDocumentElement().getAttribute("package");
        return new Aar(name, pkg, manifest, rTxt, hasRes ? res : null);
    }

    static void extractJar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                // module-info.class and multi-release copies under META-INF/versions/ are left
                // out, so the folder holds only base classes.
                if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
                Path out = dir.resolve(n);
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry, up to its end.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the aapt2-only syntax of library resources as aapt v1 reads it. */
    static String forAapt1(String xml) {
        // Example: <id name="title"/> becomes <item type="id" name="title"/>; the next line
        // handles the same tag written with an empty body.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Matches attr tags that redeclare a platform attribute, e.g. <attr
        // name="android:textSize" format="dimension"/>, whose format attribute is removed.
        Matcher m = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(xml);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        xml = m.appendTail(b).toString();
        // Every quoted value starting with @id/ becomes @+id/, so aapt creates an id that a
        // library only references.
        return xml.replace("\"@id/", "\"@+id/");
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in);
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Only direct element children; text, comments and deeper elements are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) out.add(c);
        return out;
    }

    static Element child(Element parent, String tag, String name) {
        for (Element c : children(parent))
            if (c.getTagName().equals(tag) && name.equals(c.getAttributeNS(ANDROID, "name"))) return c;
        return null;
    }

    /** What Gradle's manifest merger does, as far as these libraries need it. */
    static void mergeManifests(Path appManifest, List<Aar> aars, Path out) throws Exception {
        Document doc = parse(Files.newInputStream(appManifest));
        Element root = doc.getDocumentElement();
        // Throws NoSuchElementException when the app manifest has no application element.
        Element app = children(root).stream().filter(e -> e.getTagName().equals("application")).findFirst().orElseThrow();
        for (Aar a : aars) {
            if (a.manifest == null) continue;
            for (Element e : children(a.manifest.getDocumentElement())) {
                String tag = e.getTagName();
                // Permissions are added once per resolved name, inserted before application; other
                // top-level library tags are not copied.
                if (tag.equals("uses-permission") || tag.equals("permission")) {
                    if (child(root, tag, name(e, a.pkg)) == null) root.insertBefore(imported(doc, e, a.pkg), app);
                } else if (tag.equals("application")) {
                    for (Element c : children(e)) mergeInto(doc, app, c, a.pkg);
                }
            }
        }
        // allElements builds its list before the loop, so removing nodes does not disturb
        // iteration.
        for (Element e : allElements(root)) {
            if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) e.getParentNode().removeChild(e);
            NamedNodeMap attrs = e.getAttributes();
            // The loop runs backwards because removing an attribute shrinks the live NamedNodeMap;
            // the value check also drops the xmlns:tools declaration, whose value is the namespace
            // URI.
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                Attr at = (Attr) attrs.item(i);
                if (TOOLS.equals(at.getNamespaceURI()) || TOOLS.equals(at.getValue())) e.removeAttributeNode(at);
            }
        }
        var tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        tf.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    static List<Element> allElements(Element root) {
        List<Element> out = new ArrayList<>();
        // Post-order: each child comes after its descendants, and the root itself is never in the
        // list.
        for (Element c : children(root)) { out.addAll(allElements(c)); out.add(c); }
        return out;
    }

    static String name(Element e, String pkg) {
        String n = e.getAttributeNS(ANDROID, "name").replace("${applicationId}", APP);
        // Example: ".SyncService" in library package a.b becomes "a.b.SyncService"; names without
        // a leading dot are kept as they are.
        return n.startsWith(".") ? pkg + n : n;
    }

    static Element imported(Document doc, Element e, String pkg) {
        Element copy = (Element) doc.importNode(e, true);
        // allElements omits the root, so the copy itself is fixed separately.
        for (Element c : allElements(copy)) fix(c, pkg);
        fix(copy, pkg);
        return copy;
    }

    static void fix(Element e, String pkg) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr at = (Attr) attrs.item(i);
            at.setValue(at.getValue().replace("${applicationId}", APP));
        }
        // Setting the same namespace and local name replaces the attribute with the absolute name.
        if (e.hasAttributeNS(ANDROID, "name")) e.setAttributeNS(ANDROID, "android:name", name(e, pkg));
    }

    /** A component already declared gets the library's children added; others are appended. */
    static void mergeInto(Document doc, Element parent, Element e, String pkg) {
        // A library activity ".A" matches an app activity only when the app declares the resolved
        // name.
        Element existing = child(parent, e.getTagName(), name(e, pkg));
        if (existing == null) { parent.appendChild(imported(doc, e, pkg)); return; }
        for (Element c : children(e)) {
            // Unnamed children such as intent-filter are always appended, even when an equal one
            // exists; the library element's own attributes are never copied onto the existing one.
            if (!c.hasAttributeNS(ANDROID, "name")) existing.appendChild(imported(doc, c, pkg));
            else mergeInto(doc, existing, c, pkg);
        }
    }

    /** Each library's R holds the symbols of its R.txt with the values aapt gave the app. */
    static void writeLibraryRs(List<Aar> aars, List<String> appR) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : appR) {
            // An app line "int id title 0x7f0a0001" maps "id title" to "0x7f0a0001"; the limit of
            // 4 keeps a styleable's "{ 0x..., 0x... }" whole as one value.
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[3]);
        }
        Map<String, TreeSet<String>> byPkg = new TreeMap<>();
        for (Aar a : aars) {
            // A library sharing the app's package already has its R from aapt.
            if (a.rTxt == null || a.pkg == null || a.pkg.equals(APP)) continue;
            for (String line : a.rTxt.split("\n")) {
                String[] p = line.trim().split(" ", 4);
                // trim removes a carriage return, and only symbols the app's R.txt also holds are
                // kept; the TreeSet removes duplicates among AARs sharing a package.
                if (p.length == 4 && values.containsKey(p[1] + " " + p[2])) byPkg.computeIfAbsent(a.pkg, k -> new TreeSet<>()).add(p[0] + " " + p[1] + " " + p[2]);
            }
        }
        for (var entry : byPkg.entrySet()) {
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String s : entry.getValue()) {
                String[] p = s.split(" ");
                classes.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                        .append(values.get(p[1] + " " + p[2]).trim()).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + entry.getKey() + ";\n\npublic final class R {\n");
            // Nested classes follow the resource types in sorted order, e.g. R.attr before R.id;
            // the fields are public static but not final.
            classes.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            // androidx.core gives GEN/androidx/core/R.java.
            Path file = GEN.resolve(entry.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n").toString());
        }
    }

    static String camel(String s, boolean upperFirst) {
        StringBuilder b = new StringBuilder();
        String[] parts = s.split("_");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            boolean up = i > 0 || upperFirst;
            // "row_cell" with upperFirst gives "RowCell" and "tv_top" without it gives "tvTop".
            // Empty parts are skipped, but the index still counts, so "_top" gives "Top".
            b.append(up ? Character.toUpperCase(parts[i].charAt(0)) : parts[i].charAt(0)).append(parts[i].substring(1));
        }
        return b.toString();
    }

    static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        if (Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        // Any other bare tag, e.g. TextView, becomes android.widget.TextView.
        return "android.widget." + tag;
    }

    /** One binding class per layout: a field for each view with an id, typed by its tag. */
    static void writeBindings(Path layouts) throws Exception {
        Path dir = GEN.resolve(APP.replace('.', '/') + "/databinding");
        Files.createDirectories(dir);
        List<Path> files;
        // Files.list throws if the layout folder is missing.
        try (Stream<Path> s = Files.list(layouts)) { files = s.filter(p -> p.toString().endsWith(".xml")).sorted().toList(); }
        for (Path f : files) {
            // row_history.xml gives RowHistoryBinding.
            String cls = camel(f.getFileName().toString().replace(".xml", ""), true) + "Binding";
            Element root = parse(Files.newInputStream(f)).getDocumentElement();
            // The root's class types the root field, getRoot and the cast in bind.
            String rootType = viewClass(root.getTagName());
            StringBuilder fields = new StringBuilder(), assign = new StringBuilder();
            // The root goes first so that its own id also gets a field.
            List<Element> views = new ArrayList<>(List.of(root));
            views.addAll(allElements(root));
            Set<String> seen = new HashSet<>();
            for (Element v : views) {
                String id = v.getAttributeNS(ANDROID, "id");
                if (!id.startsWith("@+id/") && !id.startsWith("@id/")) continue;
                String idName = id.substring(id.indexOf('/') + 1);
                // Only the first view with a given id gets a field; descendants are visited in
                // post-order.
                if (!seen.add(idName)) continue;
                String type = viewClass(v.getTagName());
                fields.append("    public final ").append(type).append(' ').append(camel(idName, false)).append(";\n");
                // findViewById's generic return type lets the assignment take the field's declared
                // view type.
                assign.append("        this.").append(camel(idName, false)).append(" = root.findViewById(R.id.").append(idName).append(");\n");
            }
            // The layout is inflated with attachToParent false, and the view is added to the
            // parent afterwards only when asked; with a null parent and attachToParent true the
            // call throws.
            String src = "package " + APP + ".databinding;\n\n"
                    + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\nimport " + APP + ".R;\n\n"
                    + "public final class " + cls + " implements androidx.viewbinding.ViewBinding {\n    private final " + rootType + " root;\n" + fields
                    + "\n    private " + cls + "(" + rootType + " root) {\n        this.root = root;\n" + assign + "    }\n\n"
                    + "    @Override\n    public " + rootType + " getRoot() { return root; }\n\n"
                    + "    public static " + cls + " inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n"
                    + "    public static " + cls + " inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n"
                    + "        View root = inflater.inflate(R.layout." + f.getFileName().toString().replace(".xml", "") + ", parent, false);\n"
                    + "        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n"
                    + "    public static " + cls + " bind(View root) { return new " + cls + "((" + rootType + ") root); }\n}\n";
            Files.writeString(dir.resolve(cls + ".java"), src);
        }
    }
}

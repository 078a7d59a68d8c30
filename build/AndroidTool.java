// Build helper, run with `java AndroidTool.java <mode> ...` (JDK only).
//   unpack <aarDir> <classesOut> <resOut>: puts each AAR's classes.jar and libs/*.jar into classesOut, and its
//       res/ (rewritten for Debian's aapt) with its package name into resOut/<aar>/.
//   aapt <manifest> <res> <frameworkApk> <genDir> <apkOut> <resRoot>...: runs aapt over the project's res and every
//       unpacked AAR res below the given roots at once; R.java for each package goes to genDir.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidTool {
    /**
     * The regex reads the package attribute from the AAR's manifest text, and the first match
     * wins.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // Any first argument other than unpack selects aapt mode; args must hold every position
        // that mode reads, three more for unpack and at least five more for aapt.
        if (args[0].equals("unpack")) {
            unpack(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
        } else {
            aapt(args);
        }
    }

    static void unpack(Path aarDir, Path classesOut, Path resOut) throws IOException {
        if (!Files.isDirectory(aarDir)) return;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(aarDir, "*.aar")) {
            for (Path aar : aars) {
                // The file name without .aar names the folder under resOut, so foo.aar gives
                // resOut/foo/.
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // Classes from every AAR go into one folder, so a class file present in
                        // two of them keeps whichever copy was written last.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzipJar(zip.getInputStream(e), classesOut);
                        } else if (n.startsWith("res/")) {
                            // The res/ prefix is kept, so files land in resOut/<aar>/res/..., the
                            // layout that aapt() looks for.
                            Path out = resOut.resolve(name).resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            if (n.endsWith(".xml")) data = rewrite(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                            Files.write(out, data);
                        } else if (n.equals("AndroidManifest.xml")) {
                            Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                            // Without a package attribute no package.txt is written, and aapt()
                            // then leaves this AAR's res out.
                            if (m.find()) {
                                Files.createDirectories(resOut.resolve(name));
                                Files.writeString(resOut.resolve(name).resolve("package.txt"), m.group(1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts a nested jar's files into out, skipping other META-INF/ entries but keeping
     * META-INF/services/, so ServiceLoader registrations survive.
     */
    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
            Path target = out.resolve(n);
            Files.createDirectories(target.getParent());
            // On a ZipInputStream, readAllBytes stops at the end of the current entry.
            Files.write(target, jar.readAllBytes());
        }
    }

    /** Debian's aapt knows neither the short id form nor android:lStar (API 31). */
    static String rewrite(String xml) {
        // <id name="x"/> becomes <item type="id" name="x"/>; the lStar attr declaration, style
        // items that set it and inline attributes are deleted.
        return xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    static void aapt(String[] a) throws Exception {
        // -m writes R.java under package folders in -J, and --auto-add-overlay lets the later -S
        // folders add resources the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", a[1], "-S", a[2], "-I", a[3], "-J", a[4], "-F", a[5]));
        Files.createDirectories(Paths.get(a[4]));
        Files.createDirectories(Paths.get(a[5]).getParent());
        List<String> packages = new ArrayList<>();
        for (int i = 6; i < a.length; i++) {
            Path root = Paths.get(a[i]);
            if (!Files.isDirectory(root)) continue;
            try (DirectoryStream<Path> libs = Files.newDirectoryStream(root)) {
                List<Path> sorted = new ArrayList<>();
                libs.forEach(sorted::add);
                // Sorting gives the same -S and --extra-packages order on every run, because
                // DirectoryStream gives no order.
                Collections.sort(sorted);
                for (Path lib : sorted) {
                    Path pkg = lib.resolve("package.txt");
                    if (!Files.isDirectory(lib.resolve("res")) || !Files.exists(pkg)) continue;
                    cmd.add("-S");
                    cmd.add(lib.resolve("res").toString());
                    String p = Files.readString(pkg).trim();
                    // A package is listed once even when two AARs share it, but both still add
                    // their res.
                    if (!packages.contains(p)) packages.add(p);
                }
            }
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        // androidx.core reads R.styleable.ColorStateListItem_android_lStar, which the rewrite above
        // leaves out: point it at app:lStar, which core reads when android:lStar is absent
        try (var rs = Files.walk(Paths.get(a[4]))) {
            // Path.endsWith compares whole name elements, so only files named exactly R.java
            // match.
            for (Path r : (Iterable<Path>) rs.filter(f -> f.endsWith("R.java"))::iterator) {
                String java = Files.readString(r);
                // Files without the field are skipped, and so are ones already patched, so a
                // second run adds no second copy.
                if (!java.contains(" ColorStateListItem_lStar = ") || java.contains("ColorStateListItem_android_lStar")) continue;
                // $0 keeps the matched line and $1 its indentation, so ColorStateListItem_lStar =
                // 3 gets ColorStateListItem_android_lStar = 3 on the next line; only the first
                // match is replaced.
                Files.writeString(r, java.replaceFirst("( *)public static final int ColorStateListItem_lStar = (\\d+);",
                        "$0\n$1public static final int ColorStateListItem_android_lStar = $2;"));
            }
        }
    }
}

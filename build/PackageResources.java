/*
 * Turns the downloaded AARs into build inputs in one pass over target/aar/all. Each AAR's
 * classes.jar goes to classes or test-classes, depending on whether a file of the same name also
 * sits in target/aar/main, and only those app-side AARs add resources and an R package. Their
 * resource trees are copied under target/aar-res, with values files rewritten by forAapt, and each
 * tree becomes another -S overlay on a single aapt command that builds the resource archive and
 * the R sources. Afterwards the app's own R sources and the committed library's are removed from
 * the generated tree, and a test config is written that points at the manifest, the archive and
 * the app package.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied
 * to target/aar (the app's classes into target/classes, the test ones into target/test-classes),
 * packages the app's manifest, resources and assets with the AARs' resources through Debian's aapt,
 * keeps the AARs' generated R classes for compiling, and writes Robolectric's test_config.properties.
 * Usage: java build/PackageResources.java <project dir> <target dir>
 */
public class PackageResources {
    /**
     * Passed to aapt with -I so that android: attributes and framework resources resolve while
     * packaging.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Serves two purposes: it names the R directory that is deleted after aapt runs, and it is the
     * android_custom_package written into the test config.
     */
    private static final String APP_PACKAGE = "com.zalritia.grtts";
    /** Committed in src/main/java and compiled as it stands, so aapt's copy is dropped. */
    private static final String COMMITTED_LIBRARY_R = "androidx.fragment";
    /**
     * Only the first package attribute found in an AAR manifest is used; its group is the R
     * package that --extra-packages asks aapt to generate.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory that holds src/main, and args[1] is the Maven target
        // directory; both are made absolute because they end up in the aapt command and in the
        // test config.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Path libraryRes = target.resolve("aar-res");
        Path generated = target.resolve("generated-sources/aapt");
        Path apk = target.resolve("resources.ap_");
        // Both trees are cleared so that resources or R sources from an AAR removed since the last
        // run do not linger; the unpacked class directories are not cleared.
        deleteTree(libraryRes);
        deleteTree(generated);

        // -f overwrites the previous archive, -m creates package directories under -J, and
        // --auto-add-overlay lets the later -S directories add resources the app does not declare
        // instead of only overriding existing ones.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-F", apk.toString(), "-J", generated.toString(), "-S", base.resolve("src/main/res").toString(),
                "-A", base.resolve("src/main/assets").toString()));
        List<String> packages = new ArrayList<>();
        // A missing aar/all directory yields no AARs, so aapt then packages the app alone; since
        // listFiles gives no fixed order, the order of the -S overlays is not fixed either.
        for (File aar : aars(target.resolve("aar/all"))) {
            // For example, x.aar present in both aar/all and aar/main counts as the app's; an AAR
            // found only in aar/all is test-only.
            boolean app = target.resolve("aar/main").resolve(aar.getName()).toFile().exists();
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes != null) {
                    // Only .class entries are extracted, and they replace earlier copies, so the
                    // AARs' classes end up beside the compiled ones.
                    unzip(zip.getInputStream(classes), target.resolve(app ? "classes" : "test-classes"));
                }
                // Test-only AARs contribute classes but no resources and no R package.
                if (!app) {
                    continue;
                }
                Path res = libraryRes.resolve(aar.getName());
                for (ZipEntry entry : zip.stream().toList()) {
                    if (entry.getName().startsWith("res/") && !entry.isDirectory()) {
                        Path out = res.resolve(entry.getName().substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // The prefix also matches qualified folders such as res/values-v21, so all
                        // of those pass through forAapt, while drawables and other files are
                        // written byte for byte.
                        Files.write(out, entry.getName().startsWith("res/values")
                                ? forAapt(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)
                                : data);
                    }
                }
                // An AAR without resource files leaves no directory behind, so no -S is added for
                // it.
                if (Files.isDirectory(res)) {
                    command.add("-S");
                    command.add(res.toString());
                }
                // The manifest is scanned as plain text rather than parsed as XML.
                Matcher manifest = PACKAGE.matcher(new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml"))
                        .readAllBytes(), StandardCharsets.UTF_8));
                // The committed library's package is left out so that aapt does not generate it; a
                // manifest without a package attribute adds nothing.
                if (manifest.find() && !manifest.group(1).equals(COMMITTED_LIBRARY_R)) {
                    packages.add(manifest.group(1));
                }
            }
        }
        command.add("--extra-packages");
        // Packages are joined with ':'; with no app AARs this argument is an empty string.
        command.add(String.join(":", packages));
        // The -J directory has to exist again, because deleteTree removed it above.
        Files.createDirectories(generated);
        // inheritIO sends aapt's output straight to the build log; a nonzero exit stops the build
        // and reports the full command.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }
        // -m makes aapt write an R for the manifest's package as well, and this removes it. The
        // next line only acts if a directory for the committed library exists.
        deleteTree(generated.resolve(APP_PACKAGE.replace('.', '/')));
        deleteTree(generated.resolve(COMMITTED_LIBRARY_R.replace('.', '/')));

        // Robolectric looks up com/android/tools/test_config.properties on the test classpath, so
        // the file goes under test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Rewrites the two things aapt1 rejects in these libraries: id declarations as bare tags, and
     * the API 31 attribute android:lStar, which the API 29 framework-res lacks (a local attribute
     * keeps the styleable field's name).
     */
    private static String forAapt(String xml) {
        // The pattern contains no regex metacharacters, so replaceAll behaves like replace here;
        // for example, <id name="a"/> becomes <item type="id" name="a"/>. The lStar rewrite only
        // matches that exact self-closing tag.
        return xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
    }

    private static File[] aars(Path dir) {
        File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar"));
        // listFiles returns null for a missing or unreadable directory; that case becomes an empty
        // array.
        return files == null ? new File[0] : files;
    }

    private static void unzip(InputStream jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            // The loop reads entries in stream order, and Files.copy reads only the current entry,
            // up to its end.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    Path out = dest.resolve(entry.getName());
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Sorting paths in reverse puts children before their parents, so every directory is already
     * empty when it is deleted; a path that does not exist is left alone.
     */
    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }
}

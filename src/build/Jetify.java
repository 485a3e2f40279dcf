import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Usage: Jetify IN_DIR OUT_DIR
 * Jetifies (android.support.* -> androidx.*) every IN_DIR/*.aar: classes, manifest and res/ XML.
 * Unpacks each into OUT_DIR/NAME/ and writes OUT_DIR/packages.txt, the "a:b:c" list of the
 * manifest packages of the AARs that have resources (res/ or a non-empty R.txt), for
 * aapt --extra-packages.
 */
public class Jetify {
  public static void main(String[] args) throws Exception {
    File in = new File(args[0]), out = new File(args[1]), tmp = new File(out, ".jetified");
    tmp.mkdirs();
    Set<FileMapping> mappings = new HashSet<>();
    for (File aar : in.listFiles((dir, name) -> name.endsWith(".aar"))) {
      mappings.add(new FileMapping(aar, new File(tmp, aar.getName())));
    }
    // The Kotlin defaults: reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
    // allowAmbiguousPackages, stripSignatures, dataBindingVersion, timestampsPolicy.
    Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
        false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
    processor.transform2(mappings, /* copyUnmodifiedLibsAlso= */ true,
        /* skipLibsWithAndroidXReferences= */ false);

    Set<String> packages = new TreeSet<>();
    Pattern packageAttr = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");
    for (FileMapping m : mappings) {
      Path dir = new File(out, m.getTo().getName().replaceAll("\\.aar$", "")).toPath();
      try (ZipFile zip = new ZipFile(m.getTo())) {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
          ZipEntry entry = e.nextElement();
          Path target = dir.resolve(entry.getName()).normalize();
          if (!target.startsWith(dir) || entry.isDirectory()) continue;
          Files.createDirectories(target.getParent());
          try (InputStream is = zip.getInputStream(entry)) {
            Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
      Path rTxt = dir.resolve("R.txt");
      if (Files.isDirectory(dir.resolve("res")) || (Files.exists(rTxt) && Files.size(rTxt) > 0)) {
        Matcher pkg = packageAttr.matcher(
            new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8));
        if (pkg.find()) packages.add(pkg.group(1));
      }
    }
    Files.write(new File(out, "packages.txt").toPath(),
        String.join(":", packages).getBytes(StandardCharsets.UTF_8));
  }
}

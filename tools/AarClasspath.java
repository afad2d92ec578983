/*
 * main unpacks each AAR's nested classes.jar into CLASSES_FOLDER. When the AAR has an R.txt and
 * its manifest names a package, writeR generates an R.java under AAR_FOLDER/r from the text that
 * read returns. The generated paths gather in one javac argument list, so all R classes compile in
 * a single run, and only after every AAR is unpacked.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step: Maven puts no AAR on a class path, so this unpacks the classes.jar of every AAR in
 * AAR_FOLDER into CLASSES_FOLDER, and compiles there an R class from each AAR's R.txt.
 * Usage: java tools/AarClasspath.java AAR_FOLDER CLASSES_FOLDER
 */
public class AarClasspath {
    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[1]);
        // Because -d is the classes folder, the R classes land beside the unpacked ones; if no AAR
        // yields an R.java, javac gets no sources, reports an error, and main throws.
        List<String> arguments = new ArrayList<>(List.of("-nowarn", "-d", args[1]));
        for (Path aar : Files.list(Path.of(args[0])).filter(path -> path.toString().endsWith(".aar")).toList()) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(zip.getEntry("classes.jar")))) {
                    // Files.copy reads the ZipInputStream only to the end of the current entry, so
                    // each copy writes exactly one class file.
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        if (entry.getName().endsWith(".class")) {
                            Files.createDirectories(classes.resolve(entry.getName()).getParent());
                            // A class present in several AARs is overwritten, so the AAR listed
                            // last wins, and Files.list promises no order.
                            Files.copy(jar, classes.resolve(entry.getName()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                // Only the first package attribute found in the manifest text is used.
                Matcher packageName = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, "AndroidManifest.xml"));
                if (zip.getEntry("R.txt") != null && packageName.find()) {
                    arguments.add(writeR(packageName.group(1), read(zip, "R.txt"), Path.of(args[0], "r")).toString());
                }
            }
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IOException("R classes did not compile");
        }
    }

    private static String read(ZipFile zip, String name) throws IOException {
        try (InputStream input = zip.getInputStream(zip.getEntry(name))) {
            return new String(input.readAllBytes());
        }
    }

    /** Writes R.java from lines such as "int attr name 0x7f010001" and "int[] styleable Name { 0x1, 0x2 }". */
    private static Path writeR(String packageName, String rTxt, Path sources) throws IOException {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : rTxt.split("\n")) {
            // The limit of 4 keeps a styleable's whole brace list, spaces included, in parts[3];
            // lines with fewer words, such as blank ones, are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length == 4) {
                // For example, "int[] styleable Name { 0x1, 0x2 }" yields "public static int[]
                // Name = { 0x1, 0x2 };" in class styleable, and the LinkedHashMap keeps the type
                // classes in first-seen order.
                types.computeIfAbsent(parts[1], type -> new StringBuilder()).append(String.format("public static %s %s = %s;%n",
                        parts[0], parts[2], parts[0].equals("int") ? parts[3] : "{" + parts[3].replaceAll("[{}]", "") + "}"));
            }
        }
        StringBuilder source = new StringBuilder(String.format("package %s;%npublic final class R {%n", packageName));
        types.forEach((type, fields) -> source.append(String.format("public static final class %s {%n%s}%n", type, fields)));
        // Package com.example.lib gives sources/com/example/lib/R.java, so an AAR that shares a
        // package with an earlier one overwrites its file.
        Path file = sources.resolve(packageName.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source.append("}\n"));
        return file;
    }
}

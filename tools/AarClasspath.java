import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build step: Maven puts no AAR on a class path, so this unpacks the classes.jar of every AAR in
 * the given folder into the class output folder, and compiles an R class from each AAR's R.txt
 * into it. Run by the build as: java tools/AarClasspath.java AAR_FOLDER CLASSES_FOLDER
 */
public class AarClasspath {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[1]);
        Path sources = Path.of(args[0], "r");
        List<String> rSources = new ArrayList<>();
        try (Stream<Path> aars = Files.list(Path.of(args[0]))) {
            for (Path aar : aars.filter(path -> path.toString().endsWith(".aar")).toList()) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar != null) {
                        unpack(zip.getInputStream(jar), classes);
                    }
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                    if (rTxt != null && rTxt.getSize() != 0 && manifest != null) {
                        Matcher matcher = PACKAGE.matcher(read(zip, manifest));
                        if (matcher.find()) {
                            rSources.add(writeR(matcher.group(1), read(zip, rTxt), sources).toString());
                        }
                    }
                }
            }
        }
        if (!rSources.isEmpty()) {
            List<String> arguments = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
            arguments.addAll(rSources);
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
                throw new IOException("R classes did not compile");
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream input = zip.getInputStream(entry)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void unpack(InputStream jar, Path classes) throws IOException {
        try (ZipInputStream input = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                    Path target = classes.resolve(entry.getName());
                    Files.createDirectories(target.getParent());
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Writes R.java for a package from lines such as "int attr name 0x7f010001" and
     * "int[] styleable Name { 0x7f010001, 0x7f010002 }".
     */
    private static Path writeR(String packageName, String rTxt, Path sources) throws IOException {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : rTxt.split("\n")) {
            String[] parts = line.trim().split(" ", 4);
            if (parts.length == 4) {
                String value = parts[0].equals("int") ? parts[3] : "{" + parts[3].replaceAll("[{}]", "") + "}";
                types.computeIfAbsent(parts[1], type -> new StringBuilder())
                        .append(String.format("public static %s %s = %s;%n", parts[0], parts[2], value));
            }
        }
        StringBuilder source = new StringBuilder(String.format("package %s;%npublic final class R {%n", packageName));
        types.forEach((type, fields) -> source.append(String.format("public static final class %s {%n%s}%n", type, fields)));
        Path file = sources.resolve(packageName.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source.append("}\n"));
        return file;
    }
}

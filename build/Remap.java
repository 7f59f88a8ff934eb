/*
 * Build tool that copies the jar named by the first argument to the second, entry by entry,
 * keeping every entry name. Class files are parsed with ASM and rewritten through a ClassRemapper,
 * so type references in the shaded package point to com/intellij/ instead. All other entries are
 * copied byte for byte.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/** Copies the jar args[0] to args[1] with org/jetbrains/kotlin/com/intellij/ remapped to com/intellij/. */
public class Remap {
    public static void main(String[] args) throws Exception {
        String shaded = "org/jetbrains/kotlin/com/intellij/";
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Removes the 21 characters of org/jetbrains/kotlin/, so
                // org/jetbrains/kotlin/com/intellij/psi/PsiFile becomes com/intellij/psi/PsiFile;
                // other names pass through unchanged.
                return name.startsWith(shaded) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
    }
}

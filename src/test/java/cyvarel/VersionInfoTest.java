/*
 * Runs VersionInfo in a separate JVM whose working directory is a temporary folder, which holds a
 * generated avutil.jar containing version.txt and a copy of the project's trace.properties. The
 * test then checks the combined output for the formatted entries.
 */
package cyvarel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionInfoTest {

  @Test
  void logsTheEntriesOfVersionTxtInAvutilJarAndNoneForAMissingKey(@TempDir Path dir) throws Exception {
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve("avutil.jar").toFile()))) {
      jar.putNextEntry(new JarEntry("version.txt"));
      // The entries include a line without a colon, a repeated Version key and a value that has a
      // colon in it, and they have no "Date Built" key.
      jar.write(("Company Name: Cyvarel\nArchive Name: avutil\nno colon here\nPackage: cyvarel\n"
          + "Filename: avutil.jar\nVersion: 2.0\nVersion: 2.1\nBuild: a:b\n").getBytes(StandardCharsets.UTF_8));
    }
    Files.copy(Path.of("trace.properties"), dir.resolve("trace.properties"));
    // Uses the compiled classes, and the working directory makes avutil.jar and trace.properties
    // resolve in the temporary folder.
    Process p = new ProcessBuilder(TestSupport.JAVA, "-cp", new File("target/classes").getAbsolutePath(),
        "cyvarel.VersionInfo").directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // A missing key must not make the program exit with a non-zero code.
    assertEquals(0, p.waitFor());
    // Expects 2.1, the later Version entry, and reports the missing "Date Built" as "None" plus a
    // message.
    for (String line : new String[] {"Company  = Cyvarel", "Archive  = avutil", "Package  = cyvarel",
        "Filename = avutil.jar", "Version  = 2.1", "Date     = None", "NO VALUE WAS FOUND FOR KEY DATE BUILT"})
      assertTrue(out.contains(line), line + " in\n" + out);
  }
}

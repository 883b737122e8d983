/*
 * Tests the Trace stream wrappers, which pass data through unchanged and copy it to a log file in
 * the working directory. The log is named from the two constructor strings and written only when
 * their joined name matches TraceStreams. start turns off trace.log and matches unit-in and
 * unit-out but not unit-other; stop ends logging and deletes every unit- file so the next test
 * finds exactly one log.
 */
package cyvarel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TraceStreamsTest {

  @BeforeEach
  void start() {
    Properties props = new Properties();
    props.setProperty("LogToFile", "false");
    props.setProperty("LogInfo", "true");
    props.setProperty("LogToConsole", "true");
    // A regular expression over the joined name; "unit" with "in" gives "unit-in".
    props.setProperty("TraceStreams", "unit-(in|out)");
    Trace.startLogging(props);
  }

  @AfterEach
  void stop() {
    Trace.stopLogging();
    for (File f : new File(".").listFiles((dir, name) -> name.startsWith("unit-")))
      f.delete();
  }

  /** The content of the one log the stream of that name wrote, found by its name and suffix. */
  private static String log(String name, String suffix) throws Exception {
    // Logs start with the stream's name and a dot, and end in a suffix for the stream kind; a
    // second match fails the count.
    File[] logs = new File(".").listFiles((dir, n) -> n.startsWith(name + ".") && n.endsWith(suffix));
    assertEquals(1, logs.length);
    // ISO-8859-1 maps each logged byte to one char.
    return new String(Files.readAllBytes(logs[0].toPath()), "ISO-8859-1");
  }

  @Test
  void readsAreLoggedOnceAcrossMarkAndResetAndSkipsWriteFiller() throws Exception {
    TraceInputStream in = new TraceInputStream("unit", "in", new ByteArrayInputStream("0123456789AB".getBytes()));
    in.mark(100);
    // These four bytes are logged now; after reset, rereading them adds nothing.
    assertEquals(4, in.read(new byte[4]));
    in.reset();
    byte[] buf = new byte[8];
    assertEquals(8, in.read(buf, 0, 8));
    assertEquals("01234567", new String(buf));
    assertEquals(2, in.skip(2));
    assertEquals('A', in.read());
    in.close();
    // Trace: "0123" from the first read, "4567" new in the second, two fillers for "89", then 'A'.
    assertEquals("01234567\u0055\u0055A", log("unit-in", ".istream"));

    TraceReader reader = new TraceReader("unit", "out", new StringReader("abcdefgh"));
    reader.mark(100);
    reader.read();
    assertEquals(1, reader.skip(1));
    // The skipped 'b' keeps its filler in the log even though it is read again after reset.
    reader.reset();
    char[] chars = new char[5];
    assertEquals(5, reader.read(chars));
    assertEquals("abcde", new String(chars));
    reader.close();
    assertEquals("a\u0055cde", log("unit-out", ".reader"));
  }

  @Test
  void writesPassThroughAndAreCopiedOnlyForMatchingNames() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    TraceOutputStream out = new TraceOutputStream("unit", "out", bytes);
    out.write("head".getBytes());
    out.write('!');
    // Offset 1 and length 4 write "tail".
    out.write("xtailx".getBytes(), 1, 4);
    out.close();
    assertEquals("head!tail", bytes.toString());
    assertEquals("head!tail", log("unit-out", ".ostream"));

    StringWriter chars = new StringWriter();
    TraceWriter writer = new TraceWriter("unit", "in", chars);
    writer.write("line");
    writer.write(new char[] {'-', '2'});
    // Offset 1 and length 1 write "y".
    writer.write("xyz", 1, 1);
    writer.close();
    assertEquals("line-2y", chars.toString());
    assertEquals("line-2y", log("unit-in", ".writer"));

    StringWriter other = new StringWriter();
    TraceWriter unlogged = new TraceWriter("unit", "other", other);
    unlogged.write("quiet");
    unlogged.close();
    assertEquals("quiet", other.toString());
    // A name that does not match the pattern passes data through but creates no file.
    assertEquals(0, new File(".").listFiles((dir, n) -> n.startsWith("unit-other")).length);
  }
}

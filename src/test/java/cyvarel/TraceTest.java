/*
 * Tests what Trace prints for each combination of settings, as well as the failures Assert
 * reports. console starts logging from a Properties built from defaults plus the test's settings,
 * runs the calls, stops logging and returns the lines printed between the start and stop banners.
 * System.out is swapped for a buffer for that whole span, so Trace must write to the System.out
 * current at start. Output to the file trace.log is checked separately.
 */
package cyvarel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TraceTest {

  /** The console lines that logging with these settings prints for the given calls. */
  static List<String> console(String settings, Runnable calls) throws Exception {
    Properties props = new Properties();
    // The settings come after the defaults, so a repeated key such as LogError overrides them,
    // because Properties keeps the last value loaded.
    props.load(new java.io.StringReader("LogToConsole=true\nLogInfo=true\nLogError=true\n" + settings));
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      Trace.startLogging(props);
      calls.run();
      Trace.stopLogging();
    } finally {
      // Restored in finally, so a failing call does not leave System.out captured for later tests.
      System.setOut(out);
    }
    // The lines between the start banner, which ends two lines after "Trace Information :", and
    // the stop banner, which starts a line before "TRACE DEBUG LOGGING STOPPED"
    List<String> lines = captured.toString().lines().collect(Collectors.toList());
    // Without either banner the whole capture is returned.
    int from = 0, to = lines.size();
    for (int i = 0; i < lines.size(); i++) {
      if (lines.get(i).contains("Trace Information :")) from = i + 2;
      if (lines.get(i).contains("TRACE DEBUG LOGGING STOPPED")) to = i - 1;
    }
    return lines.subList(from, to);
  }

  @Test
  void linesCarryTheConfiguredFieldsAndContextWidth() throws Exception {
    String thread = Thread.currentThread().getName();
    // ContextWidth 8 pads or cuts every context to 8 characters, and LogStack adds a stack trace
    // after each error.
    List<String> lines = console("OutputFields=THREAD CONTEXT\nContextWidth=8\nLogStack=true", () -> {
      Trace.logInfo("Ctx", "hello\tthere");
      Trace.logInfo("LongContext", "cut");
      Trace.logError("Ctx", "bad thing");
    });
    // A tab is printed as <0x09>, and "Ctx" is padded with spaces to 8.
    assertEquals(thread + " (Ctx     ) > hello<0x09>there", lines.get(0));
    // "LongContext" has 11 characters and is cut to 6 plus "..", which makes 8.
    assertEquals(thread + " (LongCo..) > cut", lines.get(1));
    // Errors are marked with # and upper-cased between ### markers.
    assertEquals(thread + " (Ctx     ) # ### BAD THING ### ", lines.get(2));
    assertTrue(lines.get(3).startsWith("# ### java.lang.Throwable"), lines.get(3));

    lines = console("OutputFields=DATE TIME", () -> Trace.logInfo("Ctx", "dated"));
    // Expects digits in the form dd/dd/dddd dd:dd:dd:ddddd.
    assertTrue(lines.get(0).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d:\\d{5} > dated"), lines.get(0));

    lines = console("OutputFields=CONTEXT\nLogError=false", () -> {
      Trace.logError("Ctx", "hidden");
      Trace.logInfo("Ctx", "shown");
    });
    // Without ContextWidth the context is not padded, and LogError=false drops the error.
    assertEquals(List.of("(Ctx) > shown"), lines);

    lines = console("OutputFields=CONTEXT\nLogInfo=false", () -> {
      Trace.logError("Ctx", "shown");
      Trace.logInfo("Ctx", "hidden");
    });
    assertEquals(List.of("(Ctx) # ### SHOWN ### "), lines);
  }

  @Test
  void inclusiveAndExclusiveFiltersKeepOrDropMatchingLines() throws Exception {
    Runnable calls = () -> {
      Trace.logInfo("KeepMe", "a secret");
      Trace.logInfo("KeepMe", "plain");
      Trace.logInfo("Other", "a secret");
    };
    String fields = "OutputFields=CONTEXT\n";
    // Inclusive keeps only lines whose context contains "keep", ignoring case.
    assertEquals(List.of("(KeepMe) > a secret", "(KeepMe) > plain"),
        console(fields + "FilterType=Inclusive\nFilterContextContains=keep", calls));
    // With two filters, Inclusive needs both to match; the lower-case type name and "SECRET" still
    // match.
    assertEquals(List.of("(KeepMe) > a secret"),
        console(fields + "FilterType=inclusive\nFilterContextContains=keep\nFilterMessageContains=SECRET", calls));
    // Exclusive drops every line that matches the filter.
    assertEquals(List.of("(KeepMe) > plain"),
        console(fields + "FilterType=Exclusive\nFilterMessageContains=secret", calls));
    // With both filters, Exclusive drops only lines that match both, here the first call.
    assertEquals(List.of("(KeepMe) > plain", "(Other) > a secret"),
        console(fields + "FilterType=exclusive\nFilterContextContains=keep\nFilterMessageContains=secret", calls));
  }

  @Test
  void fileOutputGoesToTraceLog() throws Exception {
    File log = new File("trace.log");
    log.delete();
    try {
      List<String> lines = console("LogToConsole=false\nLogToFile=true\nAppendLogFile=false\nOutputFields=CONTEXT",
          () -> Trace.logInfo("File", "to the file"));
      // With the console off, nothing is captured, not even the banners.
      assertEquals(List.of(), lines);
      assertTrue(Files.readAllLines(log.toPath()).contains("(File) > to the file"));
    } finally {
      log.delete();
    }
  }

  @Test
  void failedAssertionsAreLoggedOnlyWhenLogAssertIsOn() throws Exception {
    Runnable checks = () -> {
      Assert.assertion(true, "fine");
      // Of these checks, the failed assertion, isEventDispatchThread on the test thread and
      // isNotEventDispatchThread on the event thread fail; the other two pass.
      Assert.assertion(false, "boom");
      Assert.isEventDispatchThread();
      Assert.isNotEventDispatchThread();
      try {
        // Runs the check on the event thread, where it must fail.
        SwingUtilities.invokeAndWait(Assert::isNotEventDispatchThread);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    };
    List<String> lines = console("OutputFields=CONTEXT\nLogAssert=true", checks);
    assertEquals(List.of("(Assert) # ### BOOM ### ",
        "(Assert) # ### ILLEGAL CODE EXECUTION FROM OUTSIDE EVENT DISPATCH THREAD. ### ",
        "(Assert) # ### ILLEGAL CODE EXECUTION FROM WITHIN EVENT DISPATCH THREAD. ### "), lines);
    // Without LogAssert the same failures print nothing.
    assertEquals(List.of(), console("OutputFields=CONTEXT", checks));
  }
}

/*
 * Starts the full window against the local device and checks its title, File and Tools menus,
 * toolbar state and tabs. It then checks that leaving by File > Exit or by closing the window ends
 * a separate program while its capture runs.
 */
package cyvarel;

import static cyvarel.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

class ESPViewTest {

  @Test
  void startShowsTheWindowAndToolsSwitchTabs() throws Exception {
    Trace.stopLogging();
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    // System.out is captured only during startup and restored in finally, so the startup trace
    // line can be matched and later output still reaches the console.
    System.setOut(new PrintStream(console, true));
    ESPView view;
    try {
      view = startView("127.0.0.1", PASSWORD);
    } finally {
      System.setOut(out);
    }
    try {
      assertTrue(console.toString().contains("(ESPView) > (ESPView constructor:  Setting Look and Feel)"));
      assertEquals("ESP-View", view.getTitle());
      assertTrue(view.isShowing());
      JMenu file = view.jMenuBar1.getMenu(0), tools = view.jMenuBar1.getMenu(1);
      assertEquals("File", file.getText());
      assertEquals("Open", file.getItem(0).getText());
      assertEquals("Save", file.getItem(1).getText());
      assertEquals("Exit", file.getItem(2).getText());
      assertFalse(view.jButtonSave.isEnabled());
      assertTrue(view.jButtonOpen.isEnabled());
      assertNotNull(find(view.getContentPane(), JLabel.class, l -> "  Exampleco ESP-View 1.1".equals(l.getText())));
      assertEquals(3, view.tabbedPane.getTabCount());
      // Order 1, 2, 0 makes each click change the selected tab, ending back on tab 0.
      for (int tab : new int[] {1, 2, 0}) {
        onEdt(() -> { tools.getItem(tab).doClick(); return null; });
        assertEquals(tab, view.tabbedPane.getSelectedIndex());
      }
      assertEquals("Loopback", view.tabbedPane.getTitleAt(1));
    } finally {
      closeView(view);
    }
  }

  @Test
  void exitAndClosingTheWindowEndTheProgramWhileACaptureRuns() throws Exception {
    startDevice();
    for (String how : new String[] {"menu", "window"}) {
      // ExitHarness runs in its own JVM, since ending the program in this one would end the tests
      // too. Each way must exit with code 0 within 60 s; the harness exits with 3 if no capture
      // started.
      Process p = new ProcessBuilder(JAVA, "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
          "cyvarel.ExitHarness", how).inheritIO().start();
      assertTrue(p.waitFor(60, TimeUnit.SECONDS), how);
      assertEquals(0, p.exitValue(), how);
    }
  }
}

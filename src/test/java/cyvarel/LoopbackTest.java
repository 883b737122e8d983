/*
 * Tests the Loopback tab of an ESPView connected to the local device process on port 4100 by
 * setting its Swing controls on the event thread, then checking the dialogs it opens and its
 * result table. Each test gets a fresh view in start, while startDevice launches the device only
 * once per JVM, and stop ends the panel threads and disposes the view. The helpers choose, radio
 * and patternField find controls by their content rather than by field, taking the first match in
 * the component tree under the panel.
 */
package cyvarel;

import static cyvarel.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoopbackTest {
  ESPView view;
  ESPLoopbackJPanel loop;
  /**
   * The test expects the columns to hold the port number, two character counts, a zero and the
   * characters a second.
   */
  DefaultTableModel rows;

  @BeforeEach
  void start() throws Exception {
    startDevice();
    view = startView("127.0.0.1", PASSWORD);
    loop = view.ESPLoopbackPanel;
    rows = (DefaultTableModel) find(loop, JTable.class, t -> true).getModel();
  }

  @AfterEach
  void stop() throws Exception {
    closeView(view);
  }

  private void choose(String item) throws Exception {
    @SuppressWarnings("rawtypes")
    JComboBox box = find(loop, JComboBox.class, b -> ((javax.swing.DefaultComboBoxModel<?>) b.getModel()).getIndexOf(item) >= 0);
    // onEdt uses invokeAndWait, so the selection is made before the next step runs.
    onEdt(() -> { box.setSelectedItem(item); return null; });
  }

  private void radio(String text) throws Exception {
    JRadioButton button = find(loop, JRadioButton.class, b -> b.getText().equals(text));
    onEdt(() -> { button.doClick(); return null; });
  }

  private JTextField patternField() {
    // The pattern field is told apart only by its width of 40 columns.
    return find(loop, JTextField.class, f -> f.getColumns() == 40);
  }

  @Test
  void timedUserPatternLoopbackCountsDownAndSucceeds() throws Exception {
    choose("Port 3");
    choose("19200");
    choose("Seven Bits");
    choose("Even"); // 19200 / (7 + 2 + 1) = 1920 characters a second
    radio("Internal");
    radio("User Defined");
    // The seconds value of 2 bounds the run, and the device stops counting at 2000 ms.
    onEdt(() -> { patternField().setText("pattern"); loop.jTextFieldSeconds.setValue(2); return null; });
    click(loop.jButtonRun);
    // Records every text the seconds field shows while polling every 50 ms until a dialog appears,
    // so the test can check that the countdown passed 1.
    Set<String> seconds = new HashSet<>();
    waitFor(() -> {
      seconds.add(loop.jTextFieldSeconds.getText());
      return dialogShowing();
    }, 15000);
    assertEquals("Loopback was successful.", closeDialog());
    assertTrue(seconds.contains("1"), seconds.toString());
    assertEquals(1, rows.getRowCount());
    assertEquals(3, rows.getValueAt(0, 0));
    // At 1920 characters a second for 2 seconds, the device's count is capped at 1920 * 2000 /
    // 1000 = 3840.
    assertEquals(3840, rows.getValueAt(0, 1));
    assertEquals(3840, rows.getValueAt(0, 2));
    assertEquals(0, rows.getValueAt(0, 3));
    assertEquals(1920, rows.getValueAt(0, 4));
    // Run is enabled again only after the loopback has finished.
    waitFor(loop.jButtonRun::isEnabled, 5000);
  }

  @Test
  void loopbackOnAllPortsRunsUntilStop() throws Exception {
    choose("All");
    // With 0 seconds the device never marks the run done, so it goes on until Stop is pressed.
    onEdt(() -> { loop.jTextFieldSeconds.setValue(0); return null; });
    click(loop.jButtonRun);
    // Waits for all four rows and a positive count in the last one, so every port has reported.
    waitFor(() -> rows.getRowCount() == 4 && rows.getValueAt(3, 1) instanceof Integer
        && (Integer) rows.getValueAt(3, 1) > 0, 10000);
    for (int port = 0; port < 4; port++)
      assertEquals(port + 1, rows.getValueAt(port, 0));
    int before = (Integer) rows.getValueAt(0, 1);
    // A count that still grows shows the loopback is running before it is stopped.
    waitFor(() -> (Integer) rows.getValueAt(0, 1) > before, 5000);
    click(loop.jButtonStop);
    waitFor(() -> loop.jButtonRun.isEnabled() && !loop.mb_run, 15000);
    // Stopping must not bring up the success dialog.
    assertFalse(dialogShowing());
  }

  @Test
  void runChecksThePatternAndTheSeconds() throws Exception {
    radio("User Defined");
    click(loop.jButtonRun);
    assertEquals("Please specify a pattern or Select \"Barber Pole\".", closeDialog());
    onEdt(() -> { patternField().setText("x".repeat(257)); return null; });
    click(loop.jButtonRun);
    assertEquals("The specified pattern has exceeded its limit of 256 characters", closeDialog());
    // The test expects the field to be cleared after the too-long message.
    waitFor(() -> patternField().getText().isEmpty(), 5000);
    // 256 characters are accepted, so the seconds check is the one reached.
    onEdt(() -> { patternField().setText("x".repeat(256)); loop.jTextFieldSeconds.setValue(-1); return null; });
    click(loop.jButtonRun);
    assertEquals("Seconds must be a value of 0 or greater", closeDialog());
    assertFalse(loop.mb_run);
  }
}

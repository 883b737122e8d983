/*
 * Tests the Status tab against the local device process, both for one port and for all ports at
 * once, and checks the sample-rate rules. The device's state for a port is changed by lines
 * written to its standard input through device, each followed by a 200 ms pause. The fields are
 * filled by a polling thread, so the tests wait for values rather than reading them at once. Setup
 * and teardown match LoopbackTest.
 */
package cyvarel;

import static cyvarel.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatusTest {
  ESPView view;
  ESPDiagJPanel status;

  @BeforeEach
  void start() throws Exception {
    startDevice();
    view = startView("127.0.0.1", PASSWORD);
    status = view.ESPDiagPanel;
  }

  @AfterEach
  void stop() throws Exception {
    closeView(view);
  }

  @Test
  void onePortShowsItsInterfaceSettingsTotalsAndSignals() throws Exception {
    // The device commands below address port 4, which this index is expected to select.
    onEdt(() -> { status.jComboBoxPorts.setSelectedIndex(3); return null; });
    device("4 interface 1");
    device("4 signals 0x120"); // DSR and CTS
    click(status.jButtonRun);
    // A remote IP and a filled overrun field show that at least one poll has completed.
    waitFor(() -> "127.0.0.1".equals(status.fieldRemoteIP.getText()) && !status.fieldOverrunErrors.getText().isEmpty(), 10000);
    // Interface 1 is expected to show the plain DB9 picture and not the 422 one.
    assertTrue(status.db9Image.isVisible() && !status.db9422Image.isVisible());
    assertEquals("Idle", status.fieldConMethod.getText());
    // These are the device's defaults: 9600, 8 data bits, parity 1 shown as "None", stop bits
    // fixed at 1 and flow 1 shown as "None".
    assertEquals(9600, status.fieldSpeed.getValue());
    assertEquals(8, status.fieldSize.getValue());
    assertEquals("None", status.fieldParity.getText());
    assertEquals(1, status.fieldStop.getValue());
    assertEquals("None", status.fieldFlow.getText());
    assertEquals(0, status.fieldOverrunErrors.getValue());
    // Signals that were not set must read false.
    assertTrue(status.dsrStatus && status.ctsStatus && !status.dtrStatus && !status.rtsStatus && !status.dcdStatus && !status.riStatus);
    device("4 signals 0xC6"); // DTR RTS DCD RI
    waitFor(() -> status.dtrStatus && status.rtsStatus && status.dcdStatus && status.riStatus && !status.dsrStatus && !status.ctsStatus, 5000);

    click(status.jButtonPause);
    // Waits for both the thread's pause flag and the hidden running label.
    waitFor(() -> status.ESPDiagThread.pause && !status.jLabelRunning.isVisible(), 5000);
    // Gives any poll already in flight time to finish before the total is read.
    Thread.sleep(300);
    int received = (Integer) status.fieldTotRx.getValue();
    // Adds 3 bytes to port 4's receive total; while paused the field must not change.
    device("4 rx abc");
    Thread.sleep(500);
    assertEquals(received, status.fieldTotRx.getValue());
    click(status.jButtonPause);
    // Resuming should show the total raised by exactly 3.
    waitFor(() -> Integer.valueOf(received + 3).equals(status.fieldTotRx.getValue()), 5000);

    click(status.jButtonPause); // paused, so no poll writes the fields after Stop clears them
    Thread.sleep(300);
    click(status.jButtonStop);
    waitFor(() -> status.fieldRemoteIP.getText().isEmpty() && status.jButtonRun.isEnabled(), 5000);
    // After Stop the fields are empty rather than zero.
    assertEquals("", status.fieldTotRx.getText());
    assertFalse(status.dtrStatus || status.dcdStatus);

    // Interface 2 is expected to switch the picture to the 422 one.
    device("4 interface 2");
    click(status.jButtonRun);
    waitFor(() -> status.db9422Image.isVisible(), 10000);
    assertFalse(status.db9Image.isVisible() || status.db9485Image.isVisible());
  }

  @Test
  void allPortsFillATableRowPerPort() throws Exception {
    onEdt(() -> { status.jComboBoxPorts.setSelectedItem("All"); return null; });
    click(status.jButtonRun);
    DefaultTableModel rows = status.espDiagJTable.model;
    // The test expects row order to follow port order.
    waitFor(() -> rows.getRowCount() == 4 && rows.getValueAt(3, 8) != null, 10000); // the last cell a pass writes
    for (int port = 0; port < 4; port++) {
      assertEquals("127.0.0.1", rows.getValueAt(port, 1));
      assertEquals(port + 1, rows.getValueAt(port, 0));
      // Column 9 holds the speed and column 11 the parity text.
      assertEquals(9600, rows.getValueAt(port, 9));
      assertEquals("None", rows.getValueAt(port, 11));
    }
    // With All selected the table's scroll pane is shown and the single-port pane is hidden.
    assertTrue(status.espDiagJTable.jsp.isVisible());
    assertFalse(status.pane.isVisible());
  }

  @Test
  void sampleRateOf10000IsRefusedAndAnEmptyOneTakesTheDefault() throws Exception {
    status.fieldSamplingRate.setText("10000");
    click(status.jButtonRun);
    // 9999 is the largest sample rate allowed.
    assertEquals("Sample Rate has to be 9999 or below.", closeDialog());
    // The refused value is expected to be replaced by "20", and no polling thread is created.
    waitFor(() -> status.fieldSamplingRate.getText().equals("20"), 5000);
    assertNull(status.ESPDiagThread);

    // An empty rate is accepted, and the run starts with the default.
    onEdt(() -> { status.fieldSamplingRate.setText(""); return null; });
    click(status.jButtonRun);
    waitFor(() -> "127.0.0.1".equals(status.fieldRemoteIP.getText()), 10000);
  }
}

package cyvarel;

import static cyvarel.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatascopeTest {
  ESPView view;
  ESPDatascopeJPanel scope;
  DefaultTableModel model;

  @BeforeEach
  void start() throws Exception {
    startDevice();
    view = startView("127.0.0.1", PASSWORD);
    scope = view.ESPDatascopePanel;
    model = view.ESPTable.model;
  }

  @AfterEach
  void stop() throws Exception {
    closeView(view);
  }

  private String joined(int parity, int column) {
    StringBuilder sb = new StringBuilder();
    for (int row = parity; row < model.getRowCount(); row += 2)
      sb.append(model.getValueAt(row, column)).append(column == 1 ? " " : "");
    return sb.toString().trim();
  }

  /** Runs a capture of the given lines on port 1 and stops it. */
  private void capture(String... lines) throws Exception {
    click(scope.jButtonRun);
    waitFor(scope.jButtonStop::isEnabled, 10000);
    for (String line : lines)
      device(line);
    waitFor(() -> joined(0, 2).length() + joined(1, 2).length() >= 10, 10000);
    click(scope.jButtonStop);
    waitFor(view.jButtonSave::isEnabled, 5000);
  }

  @Test
  void captureShowsRxTxPairsWithSignalsAndPauseHoldsPolling() throws Exception {
    click(scope.jButtonRun);
    waitFor(scope.jButtonStop::isEnabled, 10000);
    assertFalse(view.jButtonOpen.isEnabled());
    assertFalse(view.jMenuItemSave.isEnabled());
    device("1 signals 0x42");
    device("1 rx hello");
    device("1 tx w\u0001rld");
    waitFor(() -> joined(0, 2).equals("hello") && joined(1, 2).equals("w.rld"), 10000);
    assertEquals("68 65 6C 6C 6F", joined(0, 1));
    assertEquals("77 01 72 6C 64", joined(1, 1));
    assertSame(" Rx", model.getValueAt(0, 0));
    assertSame(" Tx", model.getValueAt(1, 0));
    waitFor(() -> scope.controlSigs.dcdStatus && scope.controlSigs.dtrStatus && !scope.controlSigs.rtsStatus, 5000);
    assertEquals(0x42, scope.controlSigsPlayback[model.getRowCount() - 1]);
    assertTrue(scope.fieldTime.getText().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));

    click(scope.jButtonPause);
    Thread.sleep(300);
    int rows = model.getRowCount();
    device("1 rx later");
    Thread.sleep(600);
    assertEquals(rows, model.getRowCount());
    click(scope.jButtonPause);
    waitFor(() -> joined(0, 2).equals("hellolater"), 5000);

    click(scope.jButtonStop);
    waitFor(view.jButtonSave::isEnabled, 5000);
    assertTrue(view.jMenuItemOpen.isEnabled());
    assertFalse(scope.jButtonPause.isEnabled());
  }

  @Test
  void saveThenOpenGivesBackTheRowsSignalsAndTimes(@TempDir File dir) throws Exception {
    capture("1 signals 0x100", "1 rx first", "1 signals 0x2", "1 tx second");
    File saved = new File(dir, "capture.txt"), again = new File(dir, "again.txt");
    click(view.jMenuItemSave);
    chooseFile(view, saved);
    List<Object> before = new ArrayList<>();
    for (int row = 0; row < model.getRowCount(); row++)
      before.add(List.of(model.getValueAt(row, 1), model.getValueAt(row, 2), scope.controlSigsPlayback[row]));

    onEdt(() -> { model.setRowCount(0); return null; });
    click(view.jMenuItemOpen);
    chooseFile(view, saved);
    waitFor(() -> model.getRowCount() == before.size() && " TX".equals(model.getValueAt(1, 0))
        && !scope.fieldTime.getText().isEmpty(), 5000);
    assertTrue(scope.mb_review && scope.jButtonBegin.isEnabled() && scope.jButtonRun.isEnabled());
    assertSame(" RX", model.getValueAt(0, 0));
    assertSame(" TX", model.getValueAt(1, 0));
    for (int row = 0; row < model.getRowCount(); row++)
      assertEquals(before.get(row), List.of(model.getValueAt(row, 1), model.getValueAt(row, 2), scope.controlSigsPlayback[row]));
    assertEquals(Files.readAllLines(saved.toPath()).get(0).split("\t")[4], scope.fieldTime.getText());

    click(view.jButtonSave);
    chooseFile(view, again);
    waitFor(again::exists, 5000);
    assertEquals(Files.readAllLines(saved.toPath()), Files.readAllLines(again.toPath()));

    click(scope.jButtonRun); // leaves review mode for a new capture
    waitFor(scope.jButtonStop::isEnabled, 10000);
    assertFalse(scope.mb_review || scope.jButtonBegin.isEnabled());
    assertEquals(0, model.getRowCount());
  }

  private void assertPair(int row) {
    assertEquals(row, view.ESPTable.prevRow);
    assertSame(" RX", model.getValueAt(row, 0));
    assertSame(" TX", model.getValueAt(row + 1, 0));
    assertEquals("t" + row / 2, scope.fieldTime.getText());
    for (int other = 0; other < model.getRowCount(); other += 2)
      if (other != row) assertSame(" Rx", model.getValueAt(other, 0));
  }

  private void key(int code) throws Exception {
    javax.swing.JTable jt = view.ESPTable.jt;
    onEdt(() -> { jt.dispatchEvent(new KeyEvent(jt, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)); return null; });
  }

  @Test
  void reviewButtonsKeysAndClicksMoveTheHighlightedPair(@TempDir File dir) throws Exception {
    List<String> lines = new ArrayList<>();
    for (int pair = 0; pair < 30; pair++) {
      lines.add("Rx\t41\tA\t" + pair + "\tt" + pair);
      lines.add("Tx\t42\tB\t" + pair + "\tt" + pair);
    }
    File file = new File(dir, "review.txt");
    Files.write(file.toPath(), lines);
    click(view.jButtonOpen);
    chooseFile(view, file);
    waitFor(() -> model.getRowCount() == 60 && " TX".equals(model.getValueAt(1, 0)) && "t0".equals(scope.fieldTime.getText()), 5000);
    assertPair(0);

    onEdt(() -> { scope.jButtonForward.doClick(); return null; });
    assertPair(20);
    assertTrue(scope.controlSigs.dtrStatus && !scope.controlSigs.rtsStatus); // signal word 10
    onEdt(() -> { scope.jButtonForward.doClick(); return null; });
    assertPair(40);
    key(KeyEvent.VK_PAGE_DOWN); // exactly 10 pairs are left: the last pair
    assertPair(58);
    onEdt(() -> { scope.jButtonRewind.doClick(); return null; });
    assertPair(38);
    key(KeyEvent.VK_PAGE_UP);
    assertPair(18);
    key(KeyEvent.VK_PAGE_UP); // fewer than 10 pairs back: the first pair
    assertPair(0);
    onEdt(() -> { scope.jButtonEnd.doClick(); return null; });
    assertPair(58);
    key(KeyEvent.VK_DOWN); // no pair below
    assertPair(58);
    onEdt(() -> { scope.jButtonBegin.doClick(); return null; });
    assertPair(0);
    key(KeyEvent.VK_DOWN);
    key(KeyEvent.VK_DOWN);
    assertPair(4);
    key(KeyEvent.VK_UP);
    assertPair(2);

    // A click on the Tx row of pair 3
    Point at = onEdt(() -> {
      Rectangle cell = view.ESPTable.jt.getCellRect(7, 1, true);
      view.ESPTable.jt.scrollRectToVisible(cell);
      Point p = view.ESPTable.jt.getLocationOnScreen();
      return new Point(p.x + cell.x + 20, p.y + cell.y + cell.height / 2);
    });
    Robot robot = new Robot();
    robot.mouseMove(at.x, at.y);
    for (int attempt = 0; attempt < 3 && view.ESPTable.prevRow != 6; attempt++) { // a click under Xvfb can be lost
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.delay(300);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.delay(500);
    }
    onEdt(() -> { assertPair(6); return null; });
    assertTrue(scope.controlSigs.dtrStatus && !scope.controlSigs.rtsStatus); // signal word 3
  }
}

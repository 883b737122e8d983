package cyvarel;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;

/** Starts the program, starts a Datascope capture, then leaves by File > Exit or the window. */
public class ExitHarness {
  public static void main(String[] args) throws Exception {
    ESPView view = TestSupport.startView("127.0.0.1", TestSupport.PASSWORD);
    EventQueue.invokeAndWait(view.ESPDatascopePanel.jButtonRun::doClick);
    Thread.sleep(500);
    if (!view.ESPDatascopePanel.jButtonStop.isEnabled()) System.exit(3); // no capture running
    if (args[0].equals("menu"))
      EventQueue.invokeLater(view.jMenuItemExit::doClick);
    else
      EventQueue.invokeLater(() -> view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)));
  }
}

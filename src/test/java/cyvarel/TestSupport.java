package cyvarel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Starts the program and the device stand-in as a user would, and answers the dialogs they show.
 */
final class TestSupport {
  static final String PASSWORD = "secret";
  static final String JAVA = System.getProperty("java.home") + "/bin/java";
  private static Process device;

  /** The stand-in from stubs/, started once as its own process, as the README starts it. */
  static synchronized void startDevice() throws Exception {
    if (device != null) return;
    device = new ProcessBuilder(JAVA, "stubs/EspDevice.java", PASSWORD)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(device::destroy));
    waitFor(() -> {
      if (!device.isAlive()) throw new IllegalStateException("the stand-in ended: is port 4100 taken?");
      try (Socket s = new Socket("127.0.0.1", 4100)) {
        return true;
      } catch (Exception e) {
        return false;
      }
    }, 60000);
  }

  /** A line on the stand-in's standard input, such as "1 rx hello", and time to read it. */
  static void device(String line) throws Exception {
    OutputStream in = device.getOutputStream();
    in.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
    in.flush();
    Thread.sleep(200);
  }

  /** ESPView started through its main, with 4 ports. */
  static ESPView startView(String ip, String password) {
    List<Frame> before = Arrays.asList(Frame.getFrames());
    ESPView.main(new String[] {ip, password, "4"});
    return (ESPView) Arrays.stream(Frame.getFrames())
        .filter(f -> f instanceof ESPView && !before.contains(f)).findFirst().get();
  }

  static void closeView(ESPView view) throws Exception {
    view.ESPDatascopePanel.stopDatascopeThread();
    view.ESPLoopbackPanel.stopLoopbackThread();
    view.ESPDiagPanel.stopDiagThread();
    onEdt(() -> { view.dispose(); return null; });
  }

  /** Clicks as a user does: on the event thread, without waiting for what the click opens. */
  static void click(AbstractButton button) {
    EventQueue.invokeLater(button::doClick);
  }

  static <T> T onEdt(Callable<T> call) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    EventQueue.invokeAndWait(() -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  static void waitFor(BooleanSupplier condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      Thread.sleep(50);
    }
  }

  static boolean dialogShowing() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing()) return true;
    return false;
  }

  /** Waits for a message dialog, presses its OK and returns its message. */
  static String closeDialog() throws Exception {
    AtomicReference<JOptionPane> pane = new AtomicReference<>();
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && pane.get() == null)
          pane.set(find((JDialog) w, JOptionPane.class, p -> true));
      return pane.get() != null;
    }, 20000);
    Object message = pane.get().getMessage();
    onEdt(() -> { pane.get().setValue(JOptionPane.OK_OPTION); return null; });
    waitFor(() -> !pane.get().isShowing(), 5000);
    return message instanceof Object[] ? ((Object[]) message)[0].toString() : message.toString();
  }

  /** Waits for the view's file chooser and picks the file in it. */
  static void chooseFile(ESPView view, File file) throws Exception {
    JFileChooser fc = view.fc;
    waitFor(fc::isShowing, 10000);
    onEdt(() -> { fc.setSelectedFile(file); fc.approveSelection(); return null; });
    waitFor(() -> !fc.isShowing(), 5000);
  }

  /** The first component of that type under the container that the test accepts. */
  @SuppressWarnings("unchecked")
  static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && test.test((T) c)) return (T) c;
      if (c instanceof Container) {
        T found = find((Container) c, type, test);
        if (found != null) return found;
      }
    }
    return null;
  }
}

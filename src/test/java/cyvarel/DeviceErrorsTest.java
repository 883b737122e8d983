/*
 * Checks the error dialog each tab shows when Run meets a wrong password, no listener, or a
 * connection that closes partway. assertRunShows opens a view, runs Datascope, Loopback and Status
 * in turn, and compares each dialog's text. hangUpAt puts a relaying proxy in front of the device
 * started by startDevice and cuts each connection at a chosen request.
 */
package cyvarel;

import static cyvarel.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DeviceErrorsTest {

  private static void assertRunShows(String ip, String password, String scope, String loopback, String status)
      throws Exception {
    ESPView view = startView(ip, password);
    try {
      click(view.ESPDatascopePanel.jButtonRun);
      // Each Run must end in a dialog before the next tab runs; closeDialog returns that dialog's
      // message.
      assertEquals(scope, closeDialog());
      click(view.ESPLoopbackPanel.jButtonRun);
      assertEquals(loopback, closeDialog());
      click(view.ESPDiagPanel.jButtonRun);
      assertEquals(status, closeDialog());
    } finally {
      closeView(view);
    }
  }

  @Test
  void wrongPasswordShowsEachTabsProtocolError() throws Exception {
    startDevice();
    assertRunShows("127.0.0.1", "wrong",
        "Protocol Error reading from ESP, Datascope stopped.",
        "Protocol Error reading Reply Header, Loopback stopped.",
        "Protocol Error reading from ESP, Diagnostic polling stopped.");
  }

  @Test
  void noDeviceShowsEachTabsNetworkError() throws Exception {
    // 127.0.0.2 is this machine, where the stand-in does not listen
    assertRunShows("127.0.0.2", PASSWORD,
        "Administrative Network Error reading from ESP, Datascope stopped.",
        "Administrative Network Error reading from ESP, Loopback stopped.",
        "Administrative Network Error reading from ESP, Diagnostic polling stopped.");
  }

  @Test
  void deviceThatHangsUpMidReplyShowsEachTabsError() throws Exception {
    startDevice();
    String network = "Administrative Network Error reading from ESP, ";
    AtomicInteger request = new AtomicInteger();
    try (ServerSocket proxy = hangUpAt(request)) {
      // Value 1 cuts at the login, and 2 and 3 cut at each tab's first and second request after
      // it. Datascope shows the network error in all three cases, because a closed connection ends
      // its reads with an I/O error, not a timeout.
      for (request.set(1); request.get() <= 3; request.incrementAndGet()) // login, then each tab's first and second request
        assertRunShows("127.0.0.3", PASSWORD, network + "Datascope stopped.",
            request.get() == 1 ? network + "Loopback stopped." : "Protocol Error reading Reply Header, Loopback stopped.",
            network + "Diagnostic polling stopped.");
    }
  }

  /** On 127.0.0.3, passes each connection's messages on to the stand-in and closes it when that request arrives. */
  private static ServerSocket hangUpAt(AtomicInteger request) throws Exception {
    ServerSocket server = new ServerSocket(4100, 5, InetAddress.getByName("127.0.0.3"));
    new Thread(() -> {
      // Closing the server when the test ends makes accept throw; the exception is caught and this
      // check stops the loop.
      while (!server.isClosed())
        try (Socket client = server.accept(); Socket device = new Socket("127.0.0.1", 4100)) {
          DataInputStream fromClient = new DataInputStream(client.getInputStream());
          DataInputStream fromDevice = new DataInputStream(device.getInputStream());
          // Relays request - 1 request/reply pairs, then reads the next request without forwarding
          // it. Leaving the try block closes both sockets. request is read at each accept, so the
          // test's increment applies to the next view.
          for (int n = 1; n < request.get(); n++) {
            device.getOutputStream().write(message(fromClient));
            client.getOutputStream().write(message(fromDevice));
          }
          message(fromClient);
        } catch (IOException e) {
          // closed by the test, or by the program
        }
    }).start();
    return server;
  }

  private static byte[] message(DataInputStream in) throws IOException {
    int length = in.readInt();
    // The length prefix counts itself: for 20, the next 16 bytes are read. The length is written
    // back at the front, so the message is forwarded unchanged.
    byte[] message = ByteBuffer.allocate(length).putInt(length).array();
    in.readFully(message, 4, length - 4);
    return message;
  }
}

package cyvarel;

import static cyvarel.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DeviceErrorsTest {

  private static void assertRunShows(String ip, String password, String scope, String loopback, String status)
      throws Exception {
    ESPView view = startView(ip, password);
    try {
      click(view.ESPDatascopePanel.jButtonRun);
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
}

/*
 * Polls the ESP for one port's snoop data over the socket Run has already logged in with. Each
 * poll sends a fixed 20-byte request, reads and checks a 32-byte header, then reads the Rx and Tx
 * bytes the header announces. Every reply updates the panel's live signal dots, and replies with
 * data become a row pair through addCapturedData. The panel steers the loop through the volatile
 * alive and pause flags, and the socket is closed once the loop ends or a checked error is caught.
 */
package cyvarel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Datascope capture thread: polls the snoop message for one port and hands each reply's data to
 * the panel as an Rx/Tx row pair.
 */
public class ESPDatascopeThread extends Thread {

  Socket sock;
  int port;
  ESPDatascopeJPanel espDatascopeJPanel;

  // Thread control
  public volatile boolean alive = true;
  /**
   * Checked only between polls, so a paused thread keeps the connection but sends nothing.
   */
  public volatile boolean pause = false;

  // Constants used in packet reading
  final static String ESPADMIN_ID = "espadmin";
  // Header, then the signal word, the rx length and the tx length
  final static int SNOOP_REPLY_HDR_LEN = 32;

  private SimpleDateFormat m_sdfTimeStamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

  ESPDatascopeThread(Socket sock, int port, ESPDatascopeJPanel espDatascopeJPanel) {
    this.sock = sock;
    this.port = port;
    this.espDatascopeJPanel = espDatascopeJPanel;
  }

  public void run() {
    byte[] Identifier = new byte[8];
    byte[] inheader = new byte[SNOOP_REPLY_HDR_LEN];
    // Caps each data length in the check below, before the arrays are allocated.
    int max = ESPLoopbackThread.SNOOP_REPLY_MAX_DATA_LEN;

    try {
      ByteArrayOutputStream message = new ByteArrayOutputStream();
      DataOutputStream request = new DataOutputStream(message);
      // 4 + 2 + 2 + 8 + 4 = 20 bytes, the whole message including the length field. It is built
      // once and resent on each poll.
      request.writeInt(20);           //PacketLength
      request.writeShort(6);          //MessageGroup
      request.writeShort(1);          //MessageNumber
      request.writeBytes(ESPADMIN_ID);  //Signature
      request.writeInt(port);         //Port
      byte[] SnoopRequest = message.toByteArray();

      OutputStream sockout = sock.getOutputStream();
      DataInputStream sockin = new DataInputStream(sock.getInputStream());

      // Set Socket Timeout to 10 seconds
      sock.setSoTimeout(10000);

      while (alive) {
        // The loop also checks alive, so Stop ends a paused thread within about 100 ms.
        while (pause && alive)
          Thread.sleep(100);

        sockout.write(SnoopRequest);
        sockout.flush();
        sockin.readFully(inheader);
        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(inheader));

        // Read header fields, checked in the order length, group, number, signature, status
        int DataLength = reply.readInt();
        int MessageGroup = reply.readUnsignedShort();
        int MessageNumber = reply.readUnsignedShort();
        reply.readFully(Identifier, 0, 8);
        int Status = reply.readUnsignedShort();
        // Skips the 2 bytes after Status. The header is 4 + 2 + 2 + 8 + 2 + 2 + 4 + 4 + 4 = 32
        // bytes.
        reply.readUnsignedShort();
        int ControlSignals = reply.readInt();
        int RxLength = reply.readInt();
        int TxLength = reply.readInt();
        // DataLength counts the header plus the data: 5 Rx and 3 Tx bytes need 40. A failed check
        // stops the loop before any data is read.
        if (DataLength < SNOOP_REPLY_HDR_LEN || 6 != MessageGroup || 1024 != MessageNumber
            || !new String(Identifier).equalsIgnoreCase(ESPADMIN_ID) || Status != 0
            || RxLength < 0 || RxLength > max || TxLength < 0 || TxLength > max
            || DataLength != SNOOP_REPLY_HDR_LEN + RxLength + TxLength) {
          espDatascopeJPanel.finishDatascopeDialog(2);
          break;
        }
        byte[] rx = new byte[RxLength];
        byte[] tx = new byte[TxLength];
        sockin.readFully(rx);
        sockin.readFully(tx);

        // live signals
        espDatascopeJPanel.controlSigs.updateControlSigs(ControlSignals);
        // Signal dots update on every poll, but empty replies add no rows.
        if (RxLength + TxLength > 0)
          espDatascopeJPanel.addCapturedData(ControlSignals, m_sdfTimeStamp.format(new Date()), rx, tx);

        Thread.sleep(50);
      }
    } catch (InterruptedIOException ex) {
      espDatascopeJPanel.finishDatascopeDialog(1);
    } catch (IOException ex) {
      espDatascopeJPanel.finishDatascopeDialog(3);
    } catch (InterruptedException ex) {
      System.out.println("Sleep Interrupted");
    }
    try {
      sock.close();
    } catch (IOException ex) {
      System.out.println("IOException");
    }
  }
}

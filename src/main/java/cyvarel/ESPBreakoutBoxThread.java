/*
 * Polls a networked serial device for one port or for every port over an already open socket, and
 * writes the results into the diag panel's fields or into one table row per port. The constructor
 * chooses the mode and prepares the panel and table. run then builds fixed 20-byte request packets
 * and loops over the ports, sending each request and reading a fixed-size reply header. Each
 * header is checked (length, group 5, reply number, signature, status) before its fields are
 * parsed. The thread ends through finishDiagDialog with code 1 on a read timeout, 2 on an
 * unexpected reply and 3 on an I/O error; otherwise it runs until another thread clears alive, and
 * pause holds it between ports.
 */
package cyvarel;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Diagnostics specific polling thread.
 */
 public class ESPBreakoutBoxThread extends Thread {

    //Data
    Socket sock;
    /**
     * First port to poll. In all-ports mode it becomes 1, and the status and error-count requests
     * address port + loop.
     */
    int port;
    /**
     * Number of ports polled in each pass. In single-port mode it is forced to 1, so the request
     * arrays and the polling loop each hold one entry.
     */
    int ports;
    /**
     * Stored only: the polling loop sleeps a fixed 50 ms between ports and never reads this value.
     */
    int pollrate;

    ESPDiagJPanel espDiagJPanel;
    ESPDiagJTable espDiagJTable;

    int count;
    int total;

    // Thread control
    public volatile boolean alive;
    /**
     * While true, the polling loop waits in 2-second sleeps before the next port. A pause
     * therefore takes effect between ports, never in the middle of a request/reply exchange.
     */
    public volatile boolean pause;

    /**
     * True when every port is polled into the table. Each output step checks it to choose between
     * table rows and the single-port panel fields.
     */
    private boolean m_bAll;
    /**
     * Loop counter shared by the constructor and run. Inside run it is also the table row index of
     * the port being polled.
     */
    private int loop;

    /**
     * Set up polling thread.
     * @param sock           Socket connection
     * @param port           Port to Poll
     * @param ports          Used if polling all ports
     * @param pollrate       Polling rate
     * @param espDiagJPanel  Polling window's host ESPDiagJPanel
     * @param espDiagJTable  JTable to populate
     */
    ESPBreakoutBoxThread(Socket sock, int port, int ports, int pollrate, ESPDiagJPanel espDiagJPanel, ESPDiagJTable espDiagJTable) {

      this.sock = sock;
      this.port = port;
      this.ports = ports;
      this.pollrate = pollrate;
      this.espDiagJPanel = espDiagJPanel;
      this.espDiagJTable = espDiagJTable;

      // Turn on thread
      this.alive = true;
      this.pause = false;

      // Fill dialog with current port setup
      // Remove all Rows first to be safe
      int rowCount = espDiagJTable.model.getRowCount();
      // Removing row 0 rowCount times empties the model, because each removal shifts the remaining
      // rows up.
      if(rowCount > 0){
        for(loop=0; loop < rowCount; loop++)
          espDiagJTable.model.removeRow(0);
      }

      // Any port number above the port count selects all-ports mode. For example, ports 8 with
      // port 9 polls ports 1 to 8.
      if(this.port > this.ports)
      { // Do All Ports

        m_bAll = true;
        this.port = 1;

        espDiagJPanel.pane.setVisible(false); // Turn off individual port panel
        espDiagJPanel.jPanelControlSigs.setVisible(false);
        espDiagJPanel.add(espDiagJTable.jsp, BorderLayout.CENTER); // Put table on the panel
        espDiagJTable.jsp.setVisible(true);

        for(loop=0; loop < ports; loop++)
        {
          // Adds one row per port: row index loop holds port loop + 1. run writes into these rows
          // with setValueAt, so they must exist before polling starts.
          espDiagJTable.model.addRow(espDiagJTable.data); // Add port sized rows of objects to the table
        }
      }
      else
      { // Do port in panel

        m_bAll = false;
        // With ports set to 1, run builds and sends only one set of requests, all for the chosen
        // port.
        this.ports = 1;

        espDiagJPanel.pane.setVisible(true);
        espDiagJPanel.jPanelControlSigs.setVisible(true);
        espDiagJTable.jsp.setVisible(false);
      }
    }

    // Constants used in packet reading
    final static int ESPADMIN_ID_LEN = 8;
    final static String ESPADMIN_ID = "espadmin";
    /**
     * The reply header sizes follow from a common 20-byte prefix (length 4, group 2, number 2,
     * signature 8, status 2, error offset 2). Status is 20 + IP 4 + ten ints 40 = 64, error counts
     * are 20 + three ints = 32, and control signals are 20 + one int = 24.
     */
    final static int PORT_STATUS_REPLY_HDR_LEN = 64;
    final static int PORT_ERROR_COUNTS_REPLY_HDR_LEN = 32;
    final static int PORT_CONTROL_SIGNALS_REPLY_HDR_LEN = 24;

    /**
     * Last control-signal word reported. The panel is only told of a new reading when it differs,
     * and the comparison starts from 0.
     */
    public int LastSignals = 0;

    /**
     * Polling thread.
     */
    public void run() {

      // One request per port. Each entry is replaced by the 20-byte packet built below.
      byte[][] GetSerialPortStatusRequest = new byte[ports][20];
      byte[][] GetSerialPortErrorCountsRequest = new byte[ports][20];
      byte[][] GetControlSignalsRequest = new byte[ports][20];

      byte [] Identifier = new byte[ESPADMIN_ID_LEN];
      int Status;
      int ControlSignals;
      int RemoteClientIPaddr = 0;
      int LastRemoteClientIPaddr = 1;
      int TotalBytesSent;
      int TotalBytesReceived;
      int CurrentSessionBytesSent;
      int CurrentSessionBytesReceived;
      int BaudRate;
      int DataSize;
      int Parity;
      int StopBits;
      int ErrorOffset;
      int CurrentConnectionMethod;
      int FlowControl;

      int ParityErrorCount;
      int FramingErrorCount;
      int OverrunCount;
      int MessageGroup;
      int MessageNumber;
      int HeaderLength;

      // Sized for the largest reply header (64 bytes) and reused for all three replies. Each read
      // fills only its first N bytes.
      byte[] inheader = new byte[PORT_STATUS_REPLY_HDR_LEN];
      String Signature;
      Integer ClientIP4;
      Integer ClientIP3;
      Integer ClientIP2;
      Integer ClientIP1;
      String  ClientIP;

      try {

        if(m_bAll)
        {
          loop = 0;
          port = 1;
        }

        System.out.println("port = " + port + " Ports = " + ports);

        // Initialize polling requests for serial status = command 1
        for(loop=0; loop < ports; loop++)
        {
          ByteArrayOutputStream message = new ByteArrayOutputStream();
          DataOutputStream request = new DataOutputStream(message);
          // Each request is 20 bytes, written big-endian as DataOutputStream does: length 20,
          // group 5, command number, the 8-byte signature, then the port as an int.
          request.writeInt(20);
          request.writeShort(5);
          request.writeShort(1);
          request.writeBytes(ESPADMIN_ID);
          // port + loop addresses consecutive ports. In all-ports mode port is 1, so entry 0 asks
          // for port 1 and entry 7 for port 8.
          request.writeInt(port + loop);
          GetSerialPortStatusRequest[loop] = message.toByteArray();
        }

        // Initialize polling requests for serial error counts = command 2
        for(loop=0; loop < ports; loop++)
        {
          ByteArrayOutputStream message = new ByteArrayOutputStream();
          DataOutputStream request = new DataOutputStream(message);
          request.writeInt(20);
          request.writeShort(5);
          request.writeShort(2);
          request.writeBytes(ESPADMIN_ID);
          request.writeInt(port + loop); //Port

          GetSerialPortErrorCountsRequest[loop] = message.toByteArray();
        }

        // Initialize polling requests for control signals = command 3
        for(loop=0; loop < ports; loop++)
        {
          ByteArrayOutputStream message = new ByteArrayOutputStream();
          DataOutputStream request = new DataOutputStream(message);
          request.writeInt(20);  //PacketLength
          request.writeShort(5);  //MessageGroup
          request.writeShort(3); //MessageNumber
          request.writeBytes(ESPADMIN_ID);  //Signature
          // Uses port without the loop offset. These requests are only sent in single-port mode,
          // where ports is 1 and loop is 0.
          request.writeInt(port); //Port

          GetControlSignalsRequest[loop] = message.toByteArray();
        }

        OutputStream sockout = sock.getOutputStream();
        InputStream sockin = sock.getInputStream();

        // Set Socket Timeout to 10 seconds
        sock.setSoTimeout(10000);

        // Each pass of this loop polls every port once. Clearing alive stops polling only when a
        // full pass completes.
        while (alive) {

          for(loop=0; loop < ports; loop++)
          {

            while(pause) {
              try
              {
                Thread.sleep(2000);
              }
              catch (InterruptedException ie) {}
            }

            // Control signals are requested only in single-port mode; the table has no columns for
            // them.
            if(!m_bAll) // All Ports in the table have no Control signals
            { //get Control Signals

            // Send Request for control signals
            sockout.write(GetControlSignalsRequest[loop]);
            sockout.flush();

            // Read Reply Header
            int total = 0;
            int count = 0;
            // read may return fewer bytes than requested, so bytes are accumulated until all 24
            // arrive. The 10-second socket timeout surfaces as an InterruptedIOException (finish
            // code 1). A return of -1 becomes an EOFException, which reaches the IOException
            // handler (code 3).
            while(total < PORT_CONTROL_SIGNALS_REPLY_HDR_LEN) {
              try {
                count = sockin.read(inheader, total, PORT_CONTROL_SIGNALS_REPLY_HDR_LEN - total);
              } catch (InterruptedIOException ignore) {
                System.out.println("Get Control Signals Fails: Reply Header Read Timed Out");
                espDiagJPanel.finishDiagDialog(1);
              return;
              }
              if(count<0) throw new EOFException(); // the device closed the connection
              if(count>0) {total = total + count;}
            }
            ByteArrayInputStream input = new ByteArrayInputStream(inheader);
            DataInputStream reply = new DataInputStream(input);

            // Read header fields
            HeaderLength = reply.readInt();
            // Fields are checked in order: length, group, reply number, signature, status. Any
            // mismatch ends the thread with finish code 2.
            if(PORT_CONTROL_SIGNALS_REPLY_HDR_LEN != HeaderLength) {
              espDiagJPanel.finishDiagDialog(2);
              return;
            }
            MessageGroup = reply.readUnsignedShort();
            if(5 != MessageGroup) {
              espDiagJPanel.finishDiagDialog(2);
              return;
            }
            MessageNumber = reply.readUnsignedShort();
            // Each reply number pairs with its request command: command 3 is answered with 0x402,
            // command 1 with 0x400, command 2 with 0x401.
            if(0x402 != MessageNumber) {
              espDiagJPanel.finishDiagDialog(2);
              return;
            }
            reply.readFully(Identifier,0,ESPADMIN_ID_LEN);
            Signature = new String(Identifier);
            // The 8 signature bytes are decoded with the platform default charset and compared
            // ignoring case.
            if(!Signature.equalsIgnoreCase(ESPADMIN_ID)) {
              espDiagJPanel.finishDiagDialog(2);
              return;
            }
            Status = reply.readUnsignedShort();
            ErrorOffset = reply.readUnsignedShort();
            if(Status != 0) {
              espDiagJPanel.finishDiagDialog(2);
              return;
            }

            // Read Control signals
            ControlSignals = reply.readInt();
            // The panel is only notified when the signal word changes, which avoids redrawing
            // every 50 ms poll.
            if(ControlSignals != LastSignals){
              LastSignals = ControlSignals;
              espDiagJPanel.updateControlSigs(LastSignals);
            }
          }
          // Send Request for ports information
          sockout.write(GetSerialPortStatusRequest[loop]);
          sockout.flush();

          // Read Reply Header
          int total = 0;
          int count = 0;
          // Same accumulate-until-complete read as above, this time for the 64-byte status header;
          // a timeout here ends with code 1.
          while(total < PORT_STATUS_REPLY_HDR_LEN) {
            try {
              count = sockin.read(inheader, total, PORT_STATUS_REPLY_HDR_LEN - total);
            } catch (InterruptedIOException ignore) {
              espDiagJPanel.finishDiagDialog(1);
              return;
            }
            if(count<0) throw new EOFException(); // the device closed the connection
            if(count>0) {total = total + count;}
          }
          ByteArrayInputStream input = new ByteArrayInputStream(inheader);
          DataInputStream reply = new DataInputStream(input);

          // Read header fields
          HeaderLength = reply.readInt();
          if(PORT_STATUS_REPLY_HDR_LEN != HeaderLength) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          MessageGroup = reply.readUnsignedShort();
          if(5 != MessageGroup) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          MessageNumber = reply.readUnsignedShort();
          if(0x400 != MessageNumber) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          reply.readFully(Identifier,0,ESPADMIN_ID_LEN);
          Signature = new String(Identifier);
          if(!Signature.equalsIgnoreCase(ESPADMIN_ID)) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          Status = reply.readUnsignedShort();
          ErrorOffset = reply.readUnsignedShort();
          if(Status != 0) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }

          // Parse useful status information
          RemoteClientIPaddr = reply.readInt();
          LastRemoteClientIPaddr = RemoteClientIPaddr;
          // The most significant byte becomes the first octet: 0xC0A80001 gives 192.168.0.1.
          // Masking with 0xFF drops the sign bits that >> copies in.
          ClientIP4 = new Integer(RemoteClientIPaddr & 0x000000FF);
          ClientIP3 = new Integer((RemoteClientIPaddr>>8) & 0x000000FF);
          ClientIP2 = new Integer((RemoteClientIPaddr>>16) & 0x000000FF);
          ClientIP1 = new Integer((RemoteClientIPaddr>>24) & 0x000000FF);

          ClientIP = ClientIP1 + "." + ClientIP2 + "." + ClientIP3 + "." + ClientIP4;

          // In single-port mode the address goes to the panel field; in all-ports mode it goes to
          // column 1 of this port's row.
          if(!m_bAll)
            espDiagJPanel.setFieldRemoteIPaddr(ClientIP);
          else
            espDiagJTable.model.setValueAt(ClientIP, loop, 1);

          // These ten ints follow the IP address in this fixed order. Changing the read order
          // changes which value lands in which field.
          TotalBytesSent = reply.readInt();
          TotalBytesReceived = reply.readInt();
          CurrentConnectionMethod = reply.readInt();
          CurrentSessionBytesSent = reply.readInt();
          CurrentSessionBytesReceived = reply.readInt();
          BaudRate = reply.readInt();
          DataSize = reply.readInt();
          Parity = reply.readInt();
          StopBits = reply.readInt();
          FlowControl = reply.readInt();

          if(!m_bAll)
          {
            espDiagJPanel.fieldTotRx.setValue(new Integer(TotalBytesReceived));
            espDiagJPanel.fieldTotTx.setValue(new Integer(TotalBytesSent));
            espDiagJPanel.fieldRx.setValue(new Integer(CurrentSessionBytesReceived));
            espDiagJPanel.fieldTx.setValue(new Integer(CurrentSessionBytesSent));
            espDiagJPanel.fieldSpeed.setValue(new Integer(BaudRate));
            espDiagJPanel.fieldSize.setValue(new Integer(DataSize));
            // Any stop-bit code other than 1 is shown as 2.
            if(StopBits == 1)
              espDiagJPanel.fieldStop.setValue(new Integer(1));
            else
              espDiagJPanel.fieldStop.setValue(new Integer(2));

            espDiagJPanel.setFieldConMethod(CurrentConnectionMethod);
            espDiagJPanel.setFieldParity(Parity);
            espDiagJPanel.setFieldFlow(FlowControl);
            // Passes the current signal word again, so the control signals are redrawn after each
            // status refresh even when no change was detected above.
            espDiagJPanel.updateControlSigs(LastSignals);
          }
          else
          {
                // Column 0 shows the port number as 1-based, loop + 1.
                espDiagJTable.model.setValueAt(new Integer(loop + 1), loop, 0); //Port
                espDiagJTable.model.setValueAt(new Integer(TotalBytesReceived), loop, 2); //Tx total
                espDiagJTable.model.setValueAt(new Integer(TotalBytesSent), loop, 3); //Rx total
                espDiagJTable.model.setValueAt(new Integer(CurrentSessionBytesReceived), loop, 4); //Tx
                espDiagJTable.model.setValueAt(new Integer(CurrentSessionBytesSent), loop, 5); //Rx

                espDiagJTable.model.setValueAt(new Integer(BaudRate), loop, 9); //Baud

                espDiagJTable.model.setValueAt(new Integer(DataSize), loop, 10); //Size
                // Parity and FlowControl are used as 1-based indexes into the panel's name arrays:
                // code 1 selects element 0.
                espDiagJTable.model.setValueAt(espDiagJPanel.m_strParity[Parity - 1], loop, 11);

                if(StopBits == 1)
                  espDiagJTable.model.setValueAt(new Integer(1), loop, 12);
                else
                  espDiagJTable.model.setValueAt(new Integer(2), loop, 12);

                espDiagJTable.model.setValueAt(espDiagJPanel.m_strFlowControl[FlowControl - 1], loop, 13);
          }

          // Send Request for counts
          sockout.write(GetSerialPortErrorCountsRequest[loop]);
          sockout.flush();

          // Read Reply Header
          total = 0;
          // The counters from the status read are reused here, so they must be reset before
          // collecting the 32-byte error-count header.
          count = 0;
          while(total < PORT_ERROR_COUNTS_REPLY_HDR_LEN) {
            try {
              count = sockin.read(inheader, total, PORT_ERROR_COUNTS_REPLY_HDR_LEN - total);
            } catch (InterruptedIOException ignore) {
              espDiagJPanel.finishDiagDialog(1);
              return;
            }
            if(count<0) throw new EOFException(); // the device closed the connection
            if(count>0) {total = total + count;}
          }
          input = new ByteArrayInputStream(inheader);
          reply = new DataInputStream(input);

          // Read header fields
          HeaderLength = reply.readInt();
          // Same header checks as the other replies, expecting reply number 0x401 for the
          // error-count request.
          if(PORT_ERROR_COUNTS_REPLY_HDR_LEN != HeaderLength) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          MessageGroup = reply.readUnsignedShort();
          if(5 != MessageGroup) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          MessageNumber = reply.readUnsignedShort();
          if(0x401 != MessageNumber) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          reply.readFully(Identifier,0,ESPADMIN_ID_LEN);
          Signature = new String(Identifier);
          if(!Signature.equalsIgnoreCase(ESPADMIN_ID)) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }
          Status = reply.readUnsignedShort();
          ErrorOffset = reply.readUnsignedShort();
          if(Status != 0) {
            espDiagJPanel.finishDiagDialog(2);
            return;
          }

          // Parse useful status information
          ParityErrorCount = reply.readInt();
          FramingErrorCount = reply.readInt();
          OverrunCount = reply.readInt();

          // The three counts (parity, framing, overrun) follow the header. They go to the panel
          // fields, or to columns 6 to 8 of the table row.
          if(!m_bAll)
          {
            espDiagJPanel.fieldParityErrors.setValue(new Integer(ParityErrorCount));
            espDiagJPanel.fieldFramingErrors.setValue(new Integer(FramingErrorCount));
            espDiagJPanel.fieldOverrunErrors.setValue(new Integer(OverrunCount));
          }
          else
          {
            espDiagJTable.model.setValueAt(new Integer(ParityErrorCount), loop, 6); //Parity counts
            espDiagJTable.model.setValueAt(new Integer(FramingErrorCount), loop, 7); //Framing counts
            espDiagJTable.model.setValueAt(new Integer(OverrunCount), loop, 8); //Overrun counts
          }

          try
          {
            // 50 ms gap between ports. An interrupt here leaves the current pass, and the outer
            // loop then checks alive again.
            Thread.sleep(50);
          }
          catch (InterruptedException iex)
          {
            System.out.println("Sleep Interrupted");
            break;
          }
        }
      }

      } catch (UnknownHostException e) {
        // UnknownHostException is a subclass of IOException, so its catch must come first.
        System.out.println("UnknownHost");
    } catch (IOException ex) {
        System.out.println("IOException");
        espDiagJPanel.finishDiagDialog(3);
      }
      // Reached when the polling loop ends or after an IOException. The returns taken on a timeout
      // or a bad reply leave run before this point.
      try {
        sock.close();
      } catch (UnknownHostException e) {
        System.out.println("UnknownHost");
    } catch (IOException ex) {
        System.out.println("IOException");
      }
      // Interrupts this same thread after the socket is closed.
      espBoxDestroy();
    }

    /**
     * Turn off thread.
     */
    public void espBoxDestroy() {
      // Interrupts the thread. A sleep inside the pause loop swallows the interrupt and keeps
      // waiting; the 50 ms sleep between ports instead breaks out of the current pass.
      interrupt();
    }
  }

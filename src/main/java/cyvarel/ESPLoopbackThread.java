/*
 * Runs a serial-port loopback test on a remote device over an already-open socket, and reports
 * progress into a Swing table and panel. The constructor clears and refills the table rows, picks
 * the port range and adjusts the loopback mode word. run builds one packet per port for each
 * request type, then for every port sends a configure request and an initiate request, polls
 * status until the test ends, and sends a terminate request. Each reply header is checked for
 * message group 7, the expected reply number, the identifier and a zero status. A mismatch or I/O
 * error is reported through stopLoopbackDialog (1 for a read timeout, 2 otherwise) and the socket
 * is closed by espLoopbackDestroy.
 */
package cyvarel;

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

import javax.swing.JLabel;

/**
 * Worker thread started once per test. The constructor and run share all fields, and the public
 * volatile alive flag lets another thread end the polling phase.
 */
public class ESPLoopbackThread extends Thread
{
  Socket           sock;
  /**
   * Starting port number, which becomes 1 in all-ports mode; each request targets port+loop.
   */
  int              port;
  /**
   * When port exceeds this value, ports 1 to ports are tested; otherwise it is forced to 1 so only
   * port is tested. Example: port 5 with ports 4 tests ports 1 to 4, while port 2 with ports 4
   * tests port 2 only.
   */
  int              ports;
  int              speed = 9600;
  int              data = 8;
  int              parity = 1;
  int              flowControl = 1;
  /**
   * Mode word sent in the configure request. The constructor adds 2 always and 4 when a string was
   * supplied, so an input of 1 becomes 7 with a string and 3 without.
   */
  int              loopback = 0;
  int              seconds = 0;         // Defaults to Infinity Loopback
  String           strData;
  int              flagData;
  int              error = 0;
  JLabel           jLabelPorts = new JLabel();
  public ESPLoopbackJTable espLoopbackJTable;
  public ESPLoopbackJPanel espLoopbackJPanel;
  int              count;
  int              total;
  boolean          readIn;
  boolean          readOut;
  /**
   * Polling continues while this is true. Because it is volatile, a clear from another thread is
   * seen at the next check, and that check happens only after a full pass over the ports.
   */
  public volatile boolean alive;
  int              state;
  int              secondsRem;
  int              transmitCount;
  int              receiveCount;
  int              rate;
  int              verErrors;
  int              errorIndex;
  int              loop;
  private int      strDataLen = 0;
  /**
   * Set once a status reply reports state 3; table updates and the timed stop apply only after
   * that.
   */
  private boolean  loopbackStarted;
  /**
   * True when ports 1 to ports are all tested rather than a single port.
   */
  private boolean  m_bAll = false;
  private int      rows = 0;

  /**
   * Removing row 0 once per existing row empties the table model whatever its size. One row is
   * then added per tested port, so row index loop matches port+loop during polling. A null strData
   * is replaced with a one-character string so the configure packet always carries data.
   */
  ESPLoopbackThread(Socket sock, int port, int ports, int speed, int data, int parity, int flowControl, int loopback, int seconds, String strData, ESPLoopbackJTable espjt, ESPLoopbackJPanel espLoopbackJPanel)
  {
    this.sock = sock;
    this.port = port;
    this.ports = ports;
    this.speed = speed;
    this.data = data;
    this.parity = parity;
    this.flowControl = flowControl;
    this.loopback = loopback;
    this.seconds = seconds;
    this.strData = strData;

    espLoopbackJTable =  espjt;
    this.espLoopbackJPanel = espLoopbackJPanel;

    loopbackStarted = false;

    rows = espLoopbackJTable.model.getRowCount();
    if (rows != 0)
    {
      for (loop=0 ; loop < rows ; loop++)
      {
        espLoopbackJTable.model.removeRow(0);
      }
    }

    if (this.port > this.ports)
    {
      m_bAll = true;

      this.port = 1;

      for (loop=0 ; loop < ports ; loop++)
      {
        espLoopbackJTable.model.addRow(espLoopbackJTable.data);
      }
    }
    else
    {
      m_bAll = false;

      this.ports = 1;

      espLoopbackJTable.model.addRow(espLoopbackJTable.data);
    }

    // This tests the caller's strData, so it must come before the null replacement below, which
    // would otherwise always add the 4.
    if (strData != null)
      this.loopback += 4;
    this.loopback += 2;

    alive = true;

    if (strData == null)
    {
      // Set One Length to be Transmitted
      this.strData = "a";
      strDataLen = this.strData.length();
    }
    else
      strDataLen = this.strData.length();
  }

  /**
   * writeBytes keeps the low byte of each char, so the 8 characters of ESPADMIN_ID fill exactly
   * this many bytes of the identifier field.
   */
  static final int ESPADMIN_ID_LEN = 8;
  // The ESPADMIN ID
  static final String ESPADMIN_ID = "espadmin";

  // The Length of the LOOPBACK_INITIATE_REPLY Header
  static final int LOOPBACK_INITIATE_REPLY_HDR_LEN = 20;
  // The Length of the LOOPBACK_TERMINATE_REPLY Header
  static final int LOOPBACK_TERMINATE_REPLY_HDR_LEN = 20;
  /**
   * Fixed size of a status reply: a 20-byte header plus seven ints. The same 48 is the fixed part
   * of the configure request, which is 20 header bytes plus seven settings ints, followed by the
   * string.
   */
  static final int LOOPBACK_STATUS_REPLY = 48;
  // The Maximum Length of the SNOOP_REPLY Data
  static final int SNOOP_REPLY_MAX_DATA_LEN = 1024;
  // The Length of the LOOPBACK_MODIFY_REPLY Header
  static final int LOOPBACK_MODIFY_REPLY_HDR_LEN = 20;

  public int rowAt = 0;
  public int colAt = 0;

  public int LastSignals = 0;

  private int RxTotal = 0;

  private int TxTotal = 0;

  /**
   * All packets are built before any is sent. Configure, initiate, poll and terminate then run in
   * that order, and a failure in any phase closes the socket and returns, skipping every later
   * phase including terminate.
   */
  public void run()
  {
  // One prebuilt packet per port and request type; a configure packet is 48 bytes plus the string
  // length, for example 51 for "abc".
  byte[][] DataLoopbackModifyRequest   = new byte[ports][ LOOPBACK_STATUS_REPLY + strDataLen];
  byte[][] DataLoopbackStatusRequest   = new byte[ports][ 20];
  byte[][] DataLoopbackTerminateRequest= new byte[ports][ LOOPBACK_TERMINATE_REPLY_HDR_LEN];
  byte[][] DataLoopbackInitiateRequest = new byte[ports][ LOOPBACK_INITIATE_REPLY_HDR_LEN];
  byte[] Identifier = new byte[ESPADMIN_ID_LEN];
  // Receive buffer reused for every reply; 64 bytes holds the largest fixed reply of 48.
  byte[] inheader = new byte[64];


    try
    {
      byte[] buffer = new byte[1024];
      OutputStream sockout = sock.getOutputStream();
      InputStream sockin = sock.getInputStream();

      // A read that waits 10 seconds throws SocketTimeoutException, which is an
      // InterruptedIOException, so each read loop maps it to error code 1.
      sock.setSoTimeout(10000);

      int DataLength;
      int MessageGroup;
      int MessageNumber;
      int Status;
      String Signature;

      if (m_bAll)
      {
        loop = 0;
        port = 1;
      }

      for (loop=0; loop < ports ; loop++)
      {
    	ByteArrayOutputStream message = new ByteArrayOutputStream();
    	DataOutputStream request = new DataOutputStream(message);
    	// The length field counts the whole packet: header, the seven settings ints and the string
    	// bytes.
    	request.writeInt(LOOPBACK_STATUS_REPLY + strDataLen);          // LengthOrStatus
    	request.writeShort(7);                         // MessageGroup
    	request.writeShort(2);                         // MessageNumber
    	request.writeBytes(ESPADMIN_ID);                           // Identifier
    	request.writeInt(port+loop);                                    //Port
    	// Port Settings
    	request.writeInt(speed);
    	request.writeInt(data);
    	request.writeInt(parity);
    	request.writeInt(flowControl);
    	request.writeInt(seconds);
    	request.writeInt(error);
    	// Loopback Modes
    	request.writeInt(loopback);
    	// String to be Transmitted
    	request.writeBytes(strData);

        DataLoopbackModifyRequest[loop] = message.toByteArray();
      }

      if (m_bAll)
      {
        loop = 0;
        port = 1;
      }

      // The initiate (number 3), status (number 5) and terminate (number 4) packets are bare
      // 20-byte headers: length, group 7, number, identifier and port.
      for (loop=0 ; loop < ports ; loop++)
      {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(message);
        request.writeInt(LOOPBACK_INITIATE_REPLY_HDR_LEN);           //LengthOrStatus
        request.writeShort(7);                        //MessageGroup
        request.writeShort(3);                        //MessageNumber
        request.writeBytes(ESPADMIN_ID);              //Identifier
        request.writeInt(port+loop);                  //Port

        DataLoopbackInitiateRequest [loop] = message.toByteArray();
      }


      for (loop=0 ; loop < ports ; loop++)
      {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(message);
        request.writeInt(20);          // LengthOrStatus
        request.writeShort(7);                         // MessageGroup
        request.writeShort(5);                         // MessageNumber
        request.writeBytes(ESPADMIN_ID);                           // Identifier
        request.writeInt(port+loop);

        DataLoopbackStatusRequest[loop] = message.toByteArray();
      }

      for (loop=0 ; loop < ports ; loop++)
      {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(message);
        request.writeInt(LOOPBACK_TERMINATE_REPLY_HDR_LEN);       // LengthOrStatus
        request.writeShort(7);                         // MessageGroup
        request.writeShort(4);                         // MessageNumber
        request.writeBytes(ESPADMIN_ID);                           // Identifier
        request.writeInt(port+loop);

        DataLoopbackTerminateRequest[loop] = message.toByteArray();
      }



      // Configure the Ports and put it into the LoopbackModify Mode
      for (loop=0 ; loop < ports ; loop++)
      {
        // Each request is flushed and its reply read in full before the next port's request goes
        // out, so replies pair with requests by order alone.
        sockout.write(DataLoopbackModifyRequest[loop]);
        sockout.flush();

        int total = 0;
        int count = 0;
        // read may return fewer bytes than asked, so this loop accumulates until the whole header
        // is in inheader; a return of zero just retries.
        while (total < LOOPBACK_MODIFY_REPLY_HDR_LEN)
        {
          try
          {

          count = sockin.read(inheader, total, LOOPBACK_MODIFY_REPLY_HDR_LEN - total);
          }
          catch (InterruptedIOException ex)
          {
            // Code 1 tells the panel the device did not answer within the socket timeout.
            espLoopbackJPanel.stopLoopbackDialog(1);
            this.espLoopbackDestroy();
            return;
          }
          // A negative count means end of stream; the EOFException is caught by the IOException
          // handler at the end, which reports code 2.
          if (count < 0) throw new EOFException(); // the device closed the connection
          if (count > 0)
            total += count;
        }

        // Reply header layout: int length, short group, short number, 8-byte identifier, short
        // status, then one more short that is read and ignored.
        ByteArrayInputStream input = new ByteArrayInputStream(inheader);
        DataInputStream reply = new DataInputStream(input);

        DataLength = reply.readInt();
        // The modify reply is a bare 20-byte header.
        if (LOOPBACK_MODIFY_REPLY_HDR_LEN != DataLength)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        MessageGroup = reply.readUnsignedShort();
        if (7 != MessageGroup)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        MessageNumber = reply.readUnsignedShort();
        // Reply numbers pair with request numbers: configure 2 gives 1025, initiate 3 gives 1026,
        // terminate 4 gives 1027 and status 5 gives 1028.
        if (1025 != MessageNumber)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        reply.readFully(Identifier, 0, ESPADMIN_ID_LEN);

        Signature = new String(Identifier);

        // new String decodes the 8 bytes with the platform default charset, and the comparison
        // ignores case.
        if (!Signature.equalsIgnoreCase(ESPADMIN_ID))
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }
        // Any nonzero status ends the test with code 2; the short after it is read only to
        // complete the header.
        Status = reply.readUnsignedShort();
        reply.readUnsignedShort();

        if (Status != 0)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }
      }

      // Initiate the Loopback on the Ports
      for (loop=0 ; loop < ports ; loop++)
      {
        sockout.write(DataLoopbackInitiateRequest[loop]);
        sockout.flush();

        int total = 0;
        int count = 0;
        while (total < LOOPBACK_INITIATE_REPLY_HDR_LEN)
        {
          try
          {
          count = sockin.read(inheader, total, LOOPBACK_INITIATE_REPLY_HDR_LEN - total);
          }
          catch (InterruptedIOException ex)
          {
            espLoopbackJPanel.stopLoopbackDialog(1);
            this.espLoopbackDestroy();
            return;
          }
          if (count < 0) throw new EOFException(); // the device closed the connection
          if (count > 0)
            total += count;
        }

        ByteArrayInputStream input = new ByteArrayInputStream(inheader);
        DataInputStream reply = new DataInputStream(input);

        DataLength = reply.readInt() - LOOPBACK_INITIATE_REPLY_HDR_LEN;

        MessageGroup = reply.readUnsignedShort();
        if (7 != MessageGroup)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        MessageNumber = reply.readUnsignedShort();
        if (1026 != MessageNumber)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        reply.readFully(Identifier, 0, ESPADMIN_ID_LEN);

        Signature = new String(Identifier);

        if (!Signature.equalsIgnoreCase(ESPADMIN_ID))
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }
        Status = reply.readUnsignedShort();
        reply.readUnsignedShort();
        if (Status != 0)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }
      }

      alive = true;

    // Each pass polls every port once with a 50 ms sleep after each, so with 4 ports a pass takes
    // at least 200 ms plus the round trips.
    while (alive == true)
    {
      for (loop=0 ; loop < ports ; loop++)
      {

        sockout.write(DataLoopbackStatusRequest[loop]);
        sockout.flush();
        int total = 0;
        int count = 0;

        while (total < LOOPBACK_STATUS_REPLY)
        {
          try
          {
            count = sockin.read(inheader, total, LOOPBACK_STATUS_REPLY - total);
          }
          catch (InterruptedIOException ex)
          {
            espLoopbackJPanel.stopLoopbackDialog(1);
            this.espLoopbackDestroy();
            return;
          }
          if (count < 0) throw new EOFException(); // the device closed the connection
          if (count > 0)
            total += count;
        }

        ByteArrayInputStream input = new ByteArrayInputStream(inheader);
        DataInputStream reply = new DataInputStream(input);

        // Number of bytes the device sends beyond the fixed 48-byte reply; the loop after the body
        // fields drains them from the socket into inheader without using them.
        DataLength = reply.readInt() - LOOPBACK_STATUS_REPLY;
        MessageGroup = reply.readUnsignedShort();
        if (7 != MessageGroup)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        MessageNumber = reply.readUnsignedShort();
        if (1028 != MessageNumber)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        reply.readFully(Identifier, 0, ESPADMIN_ID_LEN);

        Signature = new String(Identifier);

        if (!Signature.equalsIgnoreCase(ESPADMIN_ID))
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        Status = reply.readUnsignedShort();
        reply.readUnsignedShort();
        if (Status != 0)
        {
          espLoopbackJPanel.stopLoopbackDialog(2);
          this.espLoopbackDestroy();
          return;
        }

        // The status body follows the 20-byte header in this order: state, remaining seconds,
        // transmit count, receive count, rate, verify errors, error index.
        state = reply.readInt ();
        secondsRem = reply.readInt();
        transmitCount = reply.readInt();
        receiveCount = reply.readInt();
        rate = reply.readInt();
        verErrors = reply.readInt();
        errorIndex = reply.readInt();

        total = 0;
        count = 0;
        while (total < DataLength)
        {
          try
          {
          count = sockin.read(inheader, total, LOOPBACK_STATUS_REPLY - total);
          }
          catch (InterruptedIOException ex)
          {
            espLoopbackJPanel.stopLoopbackDialog(1);
            this.espLoopbackDestroy();
            return;
          }
          if (count < 0) throw new EOFException(); // the device closed the connection
          if (count > 0)
            total += count;
        }

        if (loopbackStarted == false && state == 3)
          loopbackStarted = true;
        // In a timed test, a zero remaining time while the device still reports state 3 is treated
        // as 1, so the stop check below waits until the state changes.
        if (seconds != 0 && loopbackStarted == true && secondsRem == 0 && state == 3)
          secondsRem = 1;

        if (loopbackStarted)
        {
          // Columns for row loop are port, transmitted, received, verify errors and rate.
          espLoopbackJTable.model.setValueAt(new Integer(port+loop), loop, 0);

          espLoopbackJPanel.jTextFieldSeconds.setValue(new Integer(secondsRem));

          espLoopbackJTable.model.setValueAt(new Integer(transmitCount), loop, 1);
          espLoopbackJTable.model.setValueAt(new Integer(receiveCount), loop, 2);
          espLoopbackJTable.model.setValueAt(new Integer(verErrors), loop, 3);
          espLoopbackJTable.model.setValueAt(new Integer(rate), loop, 4);
        }

        // A timed test ends when the remaining seconds reach zero after start, and the reported
        // state goes to the panel, with 5 turned into 8 when verify errors were seen. Clearing
        // alive does not leave the for loop, so the remaining ports in this pass are still polled
        // and their rows updated.
        if (seconds != 0 && secondsRem == 0 && loopbackStarted)
        {
          alive = false;
          if (verErrors > 0 && state == 5)
            state = 8;
          espLoopbackJPanel.stopLoopback(state);

          espLoopbackJPanel.jTextFieldSeconds.setText("");
          espLoopbackJPanel.jTextFieldSeconds.setValue(new Integer(seconds));
        }
        else if (state == 2 || state == 4 || state == 6)
        {
          // States 2, 4 and 6 end polling for timed and untimed tests alike.
          alive = false;
          espLoopbackJPanel.stopLoopback(state);
          espLoopbackJPanel.jTextFieldSeconds.setText("");

          espLoopbackJPanel.jTextFieldSeconds.setValue(new Integer(seconds));
        }

        try
        {
          // Pause between status requests so the device is polled about every 50 ms per port.
          sleep (50);
        }
        catch (InterruptedException e)
        {
          System.out.println("Sleep Interrupted");
          // break leaves only the port loop; alive is still true, so polling resumes at the first
          // port.
          break;
        }
      }
    }

    loopbackStarted = false;

    // Resets the seconds field to the configured duration when the last reported remaining time
    // was nonzero.
    if (secondsRem != 0)
    {
      espLoopbackJPanel.jTextFieldSeconds.setText("");
      espLoopbackJPanel.jTextFieldSeconds.setValue(new Integer(seconds));
    }

    // Terminate the Loopback on the Ports
    if (m_bAll)
    {
      loop = 0;
      port = 1;
    }

    // Terminate is sent to every tested port once polling ends, and a reply status of 12 is
    // accepted as well as 0.
    for (loop=0 ; loop < ports ; loop++)
    {
      sockout.write(DataLoopbackTerminateRequest[loop]);
      sockout.flush();

      int total = 0;
      int count = 0;
      while (total < LOOPBACK_TERMINATE_REPLY_HDR_LEN)
      {
        try
        {
        count = sockin.read(inheader, total, LOOPBACK_TERMINATE_REPLY_HDR_LEN - total);
        }
        catch (InterruptedIOException ex)
        {
          espLoopbackJPanel.stopLoopbackDialog(1);
          this.espLoopbackDestroy();
          return;
        }
        if (count < 0) throw new EOFException(); // the device closed the connection
        if (count > 0)
          total += count;
      }

      ByteArrayInputStream input = new ByteArrayInputStream(inheader);
      DataInputStream reply = new DataInputStream(input);

      DataLength = reply.readInt();
      if (LOOPBACK_TERMINATE_REPLY_HDR_LEN != DataLength)
      {
        espLoopbackJPanel.stopLoopbackDialog(2);
        this.espLoopbackDestroy();
        return;
      }

      MessageGroup = reply.readUnsignedShort();
      if (7 != MessageGroup)
      {
        espLoopbackJPanel.stopLoopbackDialog(2);
        this.espLoopbackDestroy();
        return;
      }

      MessageNumber = reply.readUnsignedShort();
      if (1027 != MessageNumber)
      {
        espLoopbackJPanel.stopLoopbackDialog(2);
        this.espLoopbackDestroy();
        return;
      }

      reply.readFully(Identifier, 0, ESPADMIN_ID_LEN);

      Signature = new String(Identifier);

      if (!Signature.equalsIgnoreCase(ESPADMIN_ID))
      {
        espLoopbackJPanel.stopLoopbackDialog(2);
        this.espLoopbackDestroy();
        return;
      }

      Status = reply.readUnsignedShort();
      reply.readUnsignedShort();
      if (Status != 0 && Status != 12)
      {
        espLoopbackJPanel.stopLoopbackDialog(2);
        this.espLoopbackDestroy();
        return;
      }
    }
    }
    catch (UnknownHostException ex)
    {
      espLoopbackJPanel.stopLoopbackDialog(2);
    }
    catch (IOException ex)
    {
      // Covers EOFException from a closed connection and any other stream error; both report code
      // 2 before the socket is closed below.
      espLoopbackJPanel.stopLoopbackDialog(2);
    }

    // Reached after a normal terminate phase or after an exception; early returns call
    // espLoopbackDestroy themselves.
    this.espLoopbackDestroy();
  }

  /**
   * Closes the socket and ignores any exception, so the device connection ends with this test and
   * the socket cannot be reused.
   */
  public void espLoopbackDestroy()
  {
    try
    {
      sock.close();
    }
    catch (UnknownHostException uhe)
    {
    }
    catch (IOException ie)
    {
    }
  }
}

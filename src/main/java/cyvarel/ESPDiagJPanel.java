/*
 * Builds a Swing diagnostics panel for one serial port (or all ports) of a networked device and
 * starts a background poller that fills it. The constructor lays out a port selector and
 * sample-rate field, labelled read-only value fields, DB9 connector images with signal dots, and a
 * Run/Stop/Pause toolbar. Run logs in over TCP port 4100 with the stored ip and password. For a
 * single port it also asks which interface the port uses and shows the matching connector image.
 * It then hands the open socket to an ESPBreakoutBoxThread. That thread, Stop and Pause share
 * state through the mb_run flag, the thread's alive and pause flags, and the signal status
 * booleans that the icons read when they repaint.
 */
package cyvarel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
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
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;

public class ESPDiagJPanel extends JPanel {
	/**
	 * Polling thread created by Run, which owns the socket from then on. Stop, Pause and
	 * stopDiagThread control it only by setting its alive and pause flags.
	 */
	ESPBreakoutBoxThread ESPDiagThread;

	/**
	 * Last interface code read from the device. It starts at 1, which interfacePort(int) maps to
	 * the plain DB9 image.
	 */
	private int interfacePort = 1;
	/**
	 * True from the moment Run passes its rate check until Stop or a failed start. The three
	 * changeStatus methods read it, so it must be set before they are called.
	 */
	private boolean mb_run;

	public  String[] m_strPorts;
	/**
	 * Indexed directly by the connection-method code in setFieldConMethod, so codes 0 to 7 are the
	 * only valid ones.
	 */
	public  String[] m_strConMethod = {"Idle", "Serial Port Redirection", "Telnet Server", "TCP Server", "TCPClient", "Serial Configuration", "Modem Emulation", "Loopback"};
	/**
	 * Indexed by the parity code minus one in setFieldParity, so codes run from 1 ("None") to 5
	 * ("Space").
	 */
	public  String[] m_strParity = {"None", "Odd", "Even", "Mark", "Space"};
	public  String[] m_strFlowControl = {"None", "XOn/XOff", "RTS/CTS"};


	/**
	 * Host that Run connects to on TCP port 4100; the caller must set it before Run is clicked.
	 */
	public String ip;

	/**
	 * Sent as-is after the login header. It must be non-null before Run, because its length is
	 * read with no null check. writeBytes keeps one byte per char, so its length in chars equals
	 * the bytes it adds to the message.
	 */
	public String password;
	
	// label components
	private JLabel jLabelPorts;
	private JLabel jLabelSampleRate;
	private JLabel jLabelRemoteIP;
	private JLabel jLabelConMethod;
	private JLabel jLabelTotRx;
	private JLabel jLabelTotTx;
	private JLabel jLabelRx;
	private JLabel jLabelTx;
	private JLabel jLabelParityErrors;
	private JLabel jLabelFramingErrors;
	private JLabel jLabelOverrunErrors;
	private JLabel jLabelSpeed;
	private JLabel jLabelSize;
	private JLabel jLabelParity;
	private JLabel jLabelStop;
	private JLabel jLabelFlow;


	/**
	 * Shown in the toolbar only while polling is active and not paused.
	 */
	public JLabel jLabelRunning = new JLabel();

	//fields components
	public JTextField fieldRemoteIP = new JTextField(25);
	public JTextField fieldConMethod = new JTextField(25);
	public JTextField fieldParity = new JTextField(7);
	public JTextField fieldFlow = new JTextField(10);
	/**
	 * Sample interval in milliseconds, read as text by Run; Run only accepts a value of 9999 or
	 * below.
	 */
	public JTextField fieldSamplingRate;

	public JFormattedTextField fieldTotRx;
	public JFormattedTextField fieldTotTx;
	public JFormattedTextField fieldRx;
	public JFormattedTextField fieldTx;
	public JFormattedTextField fieldParityErrors;
	public JFormattedTextField fieldFramingErrors;
	public JFormattedTextField fieldOverrunErrors;
	public JFormattedTextField fieldSpeed;
	public JFormattedTextField fieldSize;
	public JFormattedTextField fieldStop;


	// Static values
	private static final Color BLUE = new Color(0,51,153);
	private static final Color WHITE = Color.WHITE;
	private static final Color ORANGE = new Color(255,204,0);

	private String strPorts = "ESP Port: ";
	private String strSampleRate = "Sample Rate ( milliseconds ): ";
	private String strRemoteIP = "Remote IP: ";
	private String strConMethod = "Connection Method: ";
	private String strTotRx = "Total Rx Bytes: ";
	private String strTotTx = "Total Tx Bytes: ";
	private String strRx = "Rx Bytes: ";
	private String strTx = "Tx Bytes: ";
	private String strParityErrors = "Parity Errors: ";
	private String strFramingErrors = "Framing Errors: ";
	private String strOverrunErrors = "Overrun Errors: ";
	private String strSpeed = "Speed: ";
	private String strSize = "Size: ";
	private String strParity = "Parity: ";
	private String strStop = "Stop: ";
	private String strFlow = "Flow Control: ";
	private NumberFormat amountFormat;
	private NumberFormat percentFormat;
	private NumberFormat paymentFormat;
	private NumberFormat intFormat;

	// layout components
	public JPanel jPanelSettings = new JPanel();
	public JPanel jPanelPortStatus = new JPanel();
	public JPanel jPanelControlSigs = new JPanel();
	public JPanel pane = new JPanel();
	public JPanel jPanelTable = new JPanel();
	public JPanel jPanelInterface;
	public JLabel db9Image = new JLabel();
    public JLabel db9422Image = new JLabel();
    public JLabel db9485Image = new JLabel();

	public JComboBox jComboBoxPorts; 

	// toolbar icons
	public ImageIcon runIcon = new ImageIcon(ESPDiagJPanel.class.getResource("images/Run.gif"));
	public ImageIcon stopIcon = new ImageIcon(ESPDiagJPanel.class.getResource("images/stop.gif"));
	public ImageIcon pauseIcon = new ImageIcon(ESPDiagJPanel.class.getResource("images/Pause.gif"));
	public ImageIcon runningIcon = new ImageIcon(ESPDiagJPanel.class.getResource("images/running.gif"));

	//toolbar buttons
	public JButton jButtonRun = new JButton(runIcon);
	public JButton jButtonStop = new JButton(stopIcon);
	public JButton jButtonPause = new JButton(pauseIcon);

	//toolbar components
	public JToolBar jToolBarViewBottom = new JToolBar();

	//layouts used for components
	public BorderLayout borderLayout = new BorderLayout();
	public FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);

	//Color to make dots green or red
	private final int NO_CIRCLE = 0;
	private final int GREEN_CIRCLE = 1;
	private final int RED_CIRCLE = 2;
	/**
	 * Scratch colour shared by every dot: colorChange sets it just before each fillOval in
	 * myIcon.paintIcon.
	 */
	private Color circleColor = Color.RED;


	//booleans to determine whether to change dots to green or red
	public boolean dcdStatus = false;
	public boolean rdStatus = false;
	public boolean tdStatus = false;
	public boolean dtrStatus = false;
	public boolean dsrStatus = false;
	public boolean rtsStatus = false;
	public boolean ctsStatus = false;
	public boolean riStatus = false;


	//x, y positions and diameter of ports
	private static int circle = 12;
	private static int dcdX = 43;
	private static int dcdY = 22;
	private static int rdX = 58;
	private static int rdY = 22;
	private static int tdX = 73;
	private static int tdY = 22;
	private static int dtrX = 88;
	private static int dtrY = 22;
	private static int dsrX = 49;
	private static int dsrY = 35;
	private static int rtsX = 64;
	private static int rtsY = 35;
	private static int ctsX = 79;
	private static int ctsY = 35;
	private static int riX = 94;
	private static int riY = 35;

	/**
	 * Number of device ports. Combo index 0..ports-1 means a single port, and index ports is the
	 * "All" entry.
	 */
	public int ports;

	byte[] SerialPortInterfaceRequest;

	
	/**
	 * Total bytes read for the interface reply: length int 4, group short 2, number short 2, id 8,
	 * status 2, skipped short 2, interface int 4.
	 */
	static final int SERIAL_PORT_INTERFACE_REPLY_HDR_LEN = 24;
	/**
	 * Size of the id field, matching the eight characters of "espadmin" written into every
	 * request.
	 */
	static final int ESPADMIN_ID_LEN = 8;

	/**
	 * Passed to the polling thread along with this panel so the thread can fill it.
	 */
	public ESPDiagJTable espDiagJTable;


	/**
	 * tempPorts must parse as a decimal int, or Integer.parseInt throws NumberFormatException
	 * before the panel is built.
	 */
	public ESPDiagJPanel(String tempPorts) {

		//initialize labels

		jLabelPorts = new JLabel(strPorts);
		jLabelSampleRate = new JLabel(strSampleRate);
		jLabelRemoteIP = new JLabel(strRemoteIP);
		jLabelConMethod = new JLabel(strConMethod);
		jLabelTotRx = new JLabel(strTotRx);
		jLabelTotTx = new JLabel(strTotTx);
		jLabelRx = new JLabel(strRx);
		jLabelTx = new JLabel(strTx);
		jLabelParityErrors = new JLabel(strParityErrors);
		jLabelFramingErrors = new JLabel(strFramingErrors);
		jLabelOverrunErrors = new JLabel(strOverrunErrors);
		jLabelSpeed = new JLabel(strSpeed);
		jLabelSize = new JLabel(strSize);
		jLabelParity = new JLabel(strParity);
		jLabelStop = new JLabel(strStop);
		jLabelFlow = new JLabel(strFlow);
		jLabelRunning.setIcon(runningIcon);

		//set up table
		espDiagJTable = new ESPDiagJTable();


		espDiagJTable.jt.getTableHeader().setBackground(BLUE);
		espDiagJTable.jt.getTableHeader().setForeground(Color.WHITE);
		espDiagJTable.jt.getTableHeader().setFont(new Font("sansserif", Font.BOLD, 12));
		espDiagJTable.jt.setGridColor(Color.LIGHT_GRAY);
		espDiagJTable.jt.setForeground(BLUE);
		espDiagJTable.jt.setFont(new Font("Courier", Font.BOLD, 14));


		//buttons are initialized on off when ESP not running
		jButtonStop.setEnabled(false);
		jButtonPause.setEnabled(false);
		//mb_run is boolean to say run or stop
		mb_run = false;


		ports = Integer.parseInt(tempPorts);

		// One extra slot holds "All". For tempPorts "4" the entries are "Port 1" to "Port 4" and
		// then "All", and the loop leaves i at 4 for that last slot.
		String[] m_strPorts = new String[ports+1];
		int i;

		// set up ESP ports in comboBox
		for (i = 0; i < ports; i++){
			m_strPorts[i] = "Port " + String.valueOf(i + 1);
		} // end for
		m_strPorts[i] = "All";

		jComboBoxPorts = new JComboBox<String>(m_strPorts);

		// Must run before the JFormattedTextField constructors below, which all take amountFormat.
		setUpFormats();

		jComboBoxPorts.setSelectedIndex(0);

		setLayout(borderLayout);

		//initializeFields to default values;
		fieldSamplingRate = new JTextField();
		fieldSamplingRate.setColumns(3);
		fieldSamplingRate.setHorizontalAlignment(fieldSamplingRate.CENTER);
		fieldSamplingRate.setText("50"); // default 50 millisecond sampling time

		// Replaces the text fields created at declaration with formatted fields that share
		// amountFormat. The setText calls elsewhere overwrite their displayed text.
		fieldRemoteIP = new JFormattedTextField(amountFormat);
		fieldRemoteIP.setColumns(10);
		fieldRemoteIP.setHorizontalAlignment(fieldRemoteIP.CENTER);
		fieldConMethod = new JFormattedTextField(amountFormat);
		fieldConMethod.setColumns(10);
		fieldConMethod.setHorizontalAlignment(fieldConMethod.CENTER);
		fieldTotRx = new JFormattedTextField(amountFormat);
		fieldTotRx.setColumns(10);
		fieldTotRx.setHorizontalAlignment(fieldTotRx.CENTER);
		fieldTotTx = new JFormattedTextField(amountFormat);
		fieldTotTx.setColumns(10);
		fieldTotTx.setHorizontalAlignment(fieldTotTx.CENTER);
		fieldRx = new JFormattedTextField(amountFormat);
		fieldRx.setColumns(10);
		fieldRx.setHorizontalAlignment(fieldRx.CENTER);
		fieldTx = new JFormattedTextField(amountFormat);
		fieldTx.setColumns(10);
		fieldTx.setHorizontalAlignment(fieldTx.CENTER);
		fieldParityErrors = new JFormattedTextField(amountFormat);
		fieldParityErrors.setColumns(10);
		fieldParityErrors.setHorizontalAlignment(fieldParityErrors.CENTER);
		fieldFramingErrors = new JFormattedTextField(amountFormat);
		fieldFramingErrors.setColumns(10);
		fieldFramingErrors.setHorizontalAlignment(fieldFramingErrors.CENTER);
		fieldOverrunErrors = new JFormattedTextField(amountFormat);
		fieldOverrunErrors.setColumns(10);
		fieldOverrunErrors.setHorizontalAlignment(fieldOverrunErrors.CENTER);
		fieldSpeed = new JFormattedTextField(amountFormat);
		fieldSpeed.setColumns(10);
		fieldSpeed.setHorizontalAlignment(fieldSpeed.CENTER);
		fieldSize = new JFormattedTextField(amountFormat);
		fieldSize.setColumns(10);
		fieldSize.setHorizontalAlignment(fieldSize.CENTER);
		fieldParity = new JFormattedTextField(amountFormat);
		fieldParity.setColumns(10);
		fieldParity.setHorizontalAlignment(fieldParity.CENTER);
		fieldStop = new JFormattedTextField(amountFormat);
		fieldStop.setColumns(10);
		fieldStop.setHorizontalAlignment(fieldStop.CENTER);
		fieldFlow = new JFormattedTextField(amountFormat);
		fieldFlow.setColumns(10);
		fieldFlow.setHorizontalAlignment(fieldFlow.CENTER);


		//add fields to labels for display	
		jLabelRemoteIP.setLabelFor(fieldRemoteIP);
		jLabelConMethod.setLabelFor(fieldConMethod);
		jLabelTotRx.setLabelFor(fieldTotRx);
		jLabelTotTx.setLabelFor(fieldTotTx);
		jLabelRx.setLabelFor(fieldRx);
		jLabelTx.setLabelFor(fieldTx);
		jLabelParityErrors.setLabelFor(fieldParityErrors);
		jLabelFramingErrors.setLabelFor(fieldFramingErrors);
		jLabelOverrunErrors.setLabelFor(fieldOverrunErrors);
		jLabelSpeed.setLabelFor(fieldSpeed);
		jLabelSize.setLabelFor(fieldSize);
		jLabelParity.setLabelFor(fieldParity);
		jLabelStop.setLabelFor(fieldStop);
		jLabelFlow.setLabelFor(fieldFlow);


		// initialize buttons for menu toolbar tips and listeners

		jButtonRun.setFont(new Font("Dialog", Font.PLAIN, 6));
		jButtonRun.setToolTipText("Run ESPDiag");
		jButtonRun.setEnabled(true);
		// Each listener only forwards to the matching handler method, which runs on the Swing
		// event thread.
		jButtonRun.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jButtonRun_actionPerformed(e);
					}
				}
				);

		jButtonStop.setFont(new Font("Dialog", Font.PLAIN, 6));
		jButtonStop.setToolTipText("Stop Sampling");
		jButtonStop.setEnabled(false);
		jButtonStop.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jButtonStop_actionPerformed(e);
					}
				}
				);

		jButtonPause.setFont(new Font("Dialog", Font.PLAIN, 6));
		jButtonPause.setToolTipText("Pause Sampling");
		jButtonPause.setEnabled(false);
		jButtonPause.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jButtonPause_actionPerformed(e);
					}
				}
				);


		// add buttons to toolbar

		jToolBarViewBottom.add(jButtonRun, null);
		jToolBarViewBottom.addSeparator(new Dimension(10,20));
		jToolBarViewBottom.add(jButtonStop, null);
		jToolBarViewBottom.add(jButtonPause, null);
		// The wide separator pushes the running indicator toward the far right of the toolbar.
		jToolBarViewBottom.addSeparator(new Dimension(820, 20));
		jToolBarViewBottom.add(jLabelRunning, null);
		jLabelRunning.setVisible(false);

		// only set up comboBox and sampling rate 
		jPanelSettings.setLayout(flowLayout);
		jPanelSettings.add(jLabelPorts, null);
		jPanelSettings.add(jComboBoxPorts, null);
		jPanelSettings.add(jLabelSampleRate, null);
		jPanelSettings.add(fieldSamplingRate, null);

		jPanelSettings.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), "ESP-View Settings")); 

		// The label and field columns are one-column grids with matching top and bottom insets, so
		// each label shares a row height with its field at the same row index.
		JPanel labelPane = new JPanel(new GridLayout(0,1));
		labelPane.setBorder(BorderFactory.createEmptyBorder(10,10,0,0));
		labelPane.add(jLabelRemoteIP);
		labelPane.add(jLabelConMethod);
		labelPane.add(jLabelTotRx);
		labelPane.add(jLabelTotTx);
		labelPane.add(jLabelRx);
		labelPane.add(jLabelTx);
		labelPane.add(jLabelParityErrors);
		labelPane.add(jLabelFramingErrors);
		labelPane.add(jLabelOverrunErrors);
		JPanel fieldPane = new JPanel(new GridLayout(0,1));
		fieldPane.setBorder(BorderFactory.createEmptyBorder(10,0,0,130));
		fieldPane.add(fieldRemoteIP);
		fieldPane.add(fieldConMethod);
		fieldPane.add(fieldTotRx);
		fieldPane.add(fieldTotTx);
		fieldPane.add(fieldRx);
		fieldPane.add(fieldTx);
		fieldPane.add(fieldParityErrors);
		fieldPane.add(fieldFramingErrors);
		fieldPane.add(fieldOverrunErrors);
		JPanel labelPane2 = new JPanel(new GridLayout(0,1));
		labelPane2.setBorder(BorderFactory.createEmptyBorder(10,10,108,0));
		labelPane2.add(jLabelSpeed);
		labelPane2.add(jLabelSize);
		labelPane2.add(jLabelParity);
		labelPane2.add(jLabelStop);
		labelPane2.add(jLabelFlow);
		JPanel fieldPane2 = new JPanel(new GridLayout(0,1));
		fieldPane2.add(fieldSpeed);
		fieldPane2.add(fieldSize);
		fieldPane2.add(fieldParity);
		fieldPane2.add(fieldStop);
		fieldPane2.add(fieldFlow);
		fieldPane2.setBorder(BorderFactory.createEmptyBorder(10,0,108,130));
		JPanel emptyPane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		emptyPane.setBorder(BorderFactory.createMatteBorder(0, 10, 0, 0, Color.BLACK));
		pane.add(labelPane);
		pane.add(fieldPane);
		pane.add(labelPane2);
		pane.add(fieldPane2);
		pane.setBorder(BorderFactory.createEmptyBorder(0,0,180,0));



		// add image of DB9 connector
		db9Image.setIcon(new myIcon("images/db9.gif")); 
		db9422Image.setIcon(new myIcon("images/db9_rs422.gif"));
        db9485Image.setIcon(new myIcon("images/db9_rs485.gif"));
		db9Image.setVisible(true);
		db9422Image.setVisible(false);
        db9485Image.setVisible(false);
		
		jPanelControlSigs.setLayout(new BorderLayout());
		jPanelControlSigs.setBackground(Color.BLACK);
		jPanelControlSigs.setForeground(Color.WHITE);
		jPanelInterface = new JPanel();
		jPanelInterface.setBorder(BorderFactory.createEmptyBorder(166,7,0,6));

		jPanelInterface.setBackground(Color.BLACK);
		jPanelInterface.add(db9Image, null);
		jPanelInterface.add(db9422Image, null);
        jPanelInterface.add(db9485Image, null);
		jPanelControlSigs.add(jPanelInterface, BorderLayout.CENTER);

		// BorderLayout keeps only the last component added to a region. That means pane, not the
		// hidden table scroll pane, is what fills CENTER.
		add(jPanelSettings, BorderLayout.NORTH);
		add(espDiagJTable.jsp, BorderLayout.CENTER);
		espDiagJTable.jsp.setVisible(false);
		add(pane, BorderLayout.CENTER);
		add(jPanelControlSigs, BorderLayout.EAST);
		add(jToolBarViewBottom, BorderLayout.SOUTH);

	} // end constructor


	public void startRunningIcon(){
		jLabelRunning.setVisible(true);
		jToolBarViewBottom.repaint();
	}


	public void stopRunningIcon(){
		jLabelRunning.setVisible(false);
		jToolBarViewBottom.repaint();
	}


	/**
	 * These three are always called together after mb_run changes. Run is the opposite of Stop and
	 * Pause, so only Run is clickable while stopped and only Stop and Pause while running.
	 */
	void changeStatusStopButton() {
		if (mb_run) jButtonStop.setEnabled(true);
		else jButtonStop.setEnabled(false);
	}

	void changeStatusPauseButton() {
		if (mb_run) jButtonPause.setEnabled(true);
		else jButtonPause.setEnabled(false);
	}

	void changeStatusStartButton() {
		if (mb_run) jButtonRun.setEnabled(false);
		else jButtonRun.setEnabled(true);
	}



	/**
	 * Runs on the event thread, so the connect and the reads below block the UI until they finish
	 * or time out. On success the socket stays open and passes to the polling thread. Each failure
	 * path closes the socket where it can, shows finishDiagDialog, clears mb_run and resets the
	 * buttons.
	 */
	void jButtonRun_actionPerformed(ActionEvent e){
		 int port = 0;
		 int rate = 0;
		 int tcpport;
		 int total;
		 String strRate;
		 boolean on = true;

		 Socket sock = null;
		 
		 int count = 0;
		 
		 int DataLength;
		 int MessageGroup;
		 int MessageNumber;
		 byte[] Identifier = new byte[ESPDiagJPanel.ESPADMIN_ID_LEN];
		 String Signature;
		 int Status;


		 byte[] inheader = new byte[64]; 

		 // A second click while already running is ignored.
		 if (mb_run){
			 
			 return;
		 }
		 // An empty or non-numeric rate takes the default; more digits than an int holds are far above 9999
		 strRate = fieldSamplingRate.getText().trim();
		 if(strRate.matches("\\d+")) rate = strRate.length() > 9 ? 10000 : Integer.parseInt(strRate);
		 else rate = 50;
		 // Check to see whether sample rate has more than four digits

		 if (rate >= 10000){

			 String tooLong = "Sample Rate has to be 9999 or below.";
			 JFrame frame = new JFrame("ESP-View Dialog");
			 Object[] options = {tooLong};
			 JOptionPane.showMessageDialog(frame, options, "ESP Status", JOptionPane.INFORMATION_MESSAGE);
			 fieldSamplingRate.setText("20");
			 return;
		 }
		 // Buttons flip to the running state before any network work. Every failure below must
		 // undo this.
		 mb_run = true;
		 changeStatusStartButton();
		 changeStatusStopButton();
		 changeStatusPauseButton();

		 // The combo index is 0-based. Selecting "Port 1" gives port 1, and selecting "All" with 4
		 // ports gives port 5.
		 port = jComboBoxPorts.getSelectedIndex();
		 port++;

		 // The rate is parsed again for the value handed to the thread.
		 strRate = fieldSamplingRate.getText().trim();
		 if(strRate.matches("\\d+")) 
			 rate = Integer.parseInt(strRate);
		 else
			 rate = 0;


		 tcpport = 4100;
		 on = true;

		 mb_run = true;
		 
		 // set up socket connection to get interface type
		 
		 try{

			 // The socket is opened before the timeout is set, so the 5-second limit applies to
			 // the reads below, not to the connect.
			 sock = new Socket(ip, tcpport);

			 // log in to the ESP
			 OutputStream sockOut = sock.getOutputStream();
			 InputStream sockIn = sock.getInputStream();
			 sock.setSoTimeout(5000);
			 sock.setTcpNoDelay(on);

			 ByteArrayOutputStream message = new ByteArrayOutputStream();
			 DataOutputStream request = new DataOutputStream(message);

			 // The header is 24 bytes: int 4, two shorts 4, "espadmin" 8, two ints 8. A 3-char
			 // password therefore gives a size field of 27, equal to the bytes actually written.
			 int msgSize = 24 + password.length();


			 request.writeInt(msgSize);
			 request.writeShort(1);
			 request.writeShort(1);
			 request.writeBytes("espadmin");
			 request.writeInt(1);
			 request.writeInt(30);
			 
			 request.writeBytes(password);

			 byte[] loginmsg = message.toByteArray();


			 sockOut.write(loginmsg);
			 sockOut.flush();
			 total = 0;
			 count = 0;
			 // read may return fewer bytes than asked, so the loop continues until exactly 20
			 // bytes have arrived. A socket timeout surfaces as InterruptedIOException, because
			 // SocketTimeoutException is a subclass of it.
			 while (total < 20) {
				 try {
					 count = sockIn.read(inheader, total, 20 - total);
				 } catch (InterruptedIOException ex) {
					 try{ sock.close(); }
					 catch (UnknownHostException x) { finishDiagDialog(3); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton(); }
					 catch (IOException x) {finishDiagDialog(3); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();}
					 // The 20-byte login reply is collected but its content is never checked.
					 finishDiagDialog(3); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
					 return;
				 }
				 if (count < 0) throw new EOFException(); // the device closed the connection
				 if (count > 0) {
					 total += count;
				 }
			 }
			 
			 // get the interface type only for a single port, not for "All"
			 if(port <= ports) {
			 ByteArrayInputStream input = new ByteArrayInputStream(inheader);
			 DataInputStream reply = new DataInputStream(input);
			 
			 
			 OutputStream sockout = sock.getOutputStream();
			 InputStream sockin = sock.getInputStream();
			 SerialPortInterfaceRequest = new byte[20];


			 message = new ByteArrayOutputStream();
			 request = new DataOutputStream(message);
			 
			 // The length field 20 equals the bytes written: int 4, two shorts 4, id 8, port int
			 // 4. The reply overwrites the first 24 bytes of inheader.
			 request.writeInt(20);
			 request.writeShort(4);
			 request.writeShort(5);
			 request.writeBytes("espadmin");
			 request.writeInt(port);

			 SerialPortInterfaceRequest = message.toByteArray();

			 sockout.write(SerialPortInterfaceRequest);
			 sockout.flush();

			 total = 0;
			 count = 0;

			 // Reads exactly the 24-byte reply, using the same partial-read handling as the login
			 // loop.
			 while (total < ESPDiagJPanel.SERIAL_PORT_INTERFACE_REPLY_HDR_LEN) {
				 try {
					 count = sockin.read(inheader, total, ESPDiagJPanel.SERIAL_PORT_INTERFACE_REPLY_HDR_LEN - total);
				 } catch (InterruptedIOException ex) {
					 sock.close(); finishDiagDialog(3); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
					 return;
				 }
				 if (count < 0) throw new EOFException(); // the device closed the connection
				 if (count > 0) {
					 total += count;
				 }
			 }
			 
			 input = new ByteArrayInputStream(inheader);
			 reply = new DataInputStream(input);


			 // The fields are checked in wire order. Any mismatch closes the socket and reports a
			 // protocol error (code 2) instead of a network error.
			 DataLength = reply.readInt();
			 if (ESPDiagJPanel.SERIAL_PORT_INTERFACE_REPLY_HDR_LEN != DataLength) {
				 sock.close(); finishDiagDialog(2); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
				 return;
			 }

			 MessageGroup = reply.readUnsignedShort();
			 if (4 != MessageGroup) {
				 sock.close(); finishDiagDialog(2); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
				 return;
			 }

			 // A valid reply carries message number 1028, while the request used 5.
			 MessageNumber = reply.readUnsignedShort();
			 if (1028 != MessageNumber) {
				 sock.close(); finishDiagDialog(2); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
				 return;
			 }

			 // readFully throws EOFException if the buffer held fewer than the 8 id bytes, which
			 // the IOException handler then catches.
			 reply.readFully(Identifier, 0, ESPDiagJPanel.ESPADMIN_ID_LEN);    // id field

			 Signature = new String(Identifier);
			 if (!Signature.equalsIgnoreCase("espadmin")) {
				 sock.close(); finishDiagDialog(2); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
				 return;
			 }

			 // The second short after the status is read only to step over it, so the interface
			 // int is read from the last four bytes.
			 Status = reply.readUnsignedShort();
			 reply.readUnsignedShort();

			 if (Status != 0) { // non-zero status is an error
				 sock.close(); finishDiagDialog(2); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
				 return;
			 }
			 
			 // Get interface
			 interfacePort = reply.readInt();
			 interfacePort(interfacePort);

        	 } // check for valid port number
			 
			 // The thread takes over the open socket; Run keeps no other reference to it after
			 // this.
			 ESPDiagThread = new ESPBreakoutBoxThread(sock, port, ports, rate, this, espDiagJTable);
			 
				startRunningIcon();
				ESPDiagThread.start();

			 // clean up variables for garbage collection
			 message = null;
			 request = null;
			 SerialPortInterfaceRequest = null;
			 Identifier = null;
			 inheader = null;
		 } // end try
		 catch (UnknownHostException ex){
			 finishDiagDialog(3); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
			 System.out.println("UnknownHost");
		 }
		 catch (IOException ex){ 
			 try { if (sock != null) sock.close(); } catch (IOException x) {}
			 finishDiagDialog(3); mb_run = false; changeStatusStartButton(); changeStatusStopButton(); changeStatusPauseButton();
			 System.out.println("IOException");
		 }

	} // end jButtonRun_actionPerformed






	/**
	 * Only clears the thread's alive flag and does not wait for the thread to finish. The panel is
	 * reset at once: all dots go red and every value field is emptied.
	 */
	void jButtonStop_actionPerformed(ActionEvent e){

		if (ESPDiagThread != null && ESPDiagThread.isAlive()) {
			ESPDiagThread.alive = false;
		}
		stopRunningIcon();

		mb_run = false;
		changeStatusStartButton();
		changeStatusStopButton();
		changeStatusPauseButton();
		changeAllControlSigs(false);
		fieldRemoteIP.setText("");
		fieldTotRx.setText("");
		fieldTotTx.setText("");
		fieldRx.setText("");
		fieldTx.setText("");
		fieldSpeed.setText("");
		fieldSize.setText("");
		fieldStop.setText("");
		fieldConMethod.setText("");
		fieldParity.setText("");
		fieldFlow.setText("");
		fieldParityErrors.setText("");
		fieldFramingErrors.setText("");
		fieldOverrunErrors.setText("");

	}


	/**
	 * Toggles the thread's pause flag and hides or shows the running icon to match. It reads
	 * ESPDiagThread with no null check, so it relies on Pause being enabled only after Run has
	 * built a thread.
	 */
	void jButtonPause_actionPerformed(ActionEvent e){
		if(ESPDiagThread.pause){
			ESPDiagThread.pause = false;
			startRunningIcon();

		}
		else{ 
			ESPDiagThread.pause = true;
			stopRunningIcon();

		}	
	}







	// takes a bitmask of the control signals
	
	public void updateControlSigs(int value) {

		// Bits that are not tested below, such as 0x1, are ignored.
		int x = 0;

		// While an RS-422 or RS-485 image is shown, the statuses are left unchanged.
		if (!db9Image.isVisible()) return; 

		// Mask bits: 0x2 DTR, 0x4 RTS, 0x20 CTS, 0x40 DCD, 0x80 RI, 0x100 DSR. For example, value
		// 0x66 sets DTR, RTS, CTS and DCD green and leaves RI and DSR red.
		x = (value & 0x2);
		if (x == 0x2) {
			dtrStatus = true;
		} else {
			dtrStatus = false;
		}
		x = (value & 0x4);
		if (x == 0x4) {
			rtsStatus = true;
		} else {
			rtsStatus = false;
		}
		x = (value & 0x20);
		if (x == 0x20) {
			ctsStatus = true;
		} else {
			ctsStatus = false;
		}
		x = (value & 0x40);
		if (x == 0x40) {
			dcdStatus = true;
		} else {
			dcdStatus = false;
		}
		x = (value & 0x80);
		if (x == 0x80) {
			riStatus = true;
		} else {
			riStatus = false;
		}
		x = (value & 0x100);
		if (x == 0x100) {
			dsrStatus = true;
		} else {
			dsrStatus = false;
		}
		// Only the DB9 label is repainted, which is the only image visible when this method gets
		// this far.
		db9Image.repaint();
	} 


	// sets the status of every signal to the given value
	
	public void changeAllControlSigs(boolean value) {
		// Stop calls this with false, which turns all eight dots red.
		dcdStatus = value;
		rdStatus = value;
		tdStatus = value;
		dtrStatus = value;
		dsrStatus = value;
		rtsStatus = value;
		ctsStatus = value;
		riStatus = value;
		db9Image.repaint();
	} 


	// picks the circle color for a signal
	// takes an int for whether the circle is green or red


	private void colorChange(int x) {
		// Mutates the shared circleColor instead of returning a colour, so the caller must pass it
		// to the Graphics before drawing the next dot.
		switch (x) {
		case GREEN_CIRCLE:
			circleColor = Color.GREEN;
			break;
		case RED_CIRCLE:
			circleColor = Color.RED;
			break;
		default:
			circleColor = Color.RED;
			break;
		}
	}


	// takes an int value to change the message from error thrown 
	
	void finishDiagDialog(int status) {
		// Codes 3 and 2 come from Run, for network or timeout failures and for a malformed reply.
		// Any code outside 1 to 3 gets the generic text. The dialog is modal and blocks until
		// dismissed, and it does not reset mb_run; callers do that.
		stopRunningIcon();
		String message = null;
		switch(status){
		case 1:
			message = "Communication Error reading from ESP, Diagnostic polling stopped.";
			break;
		case 2:
			message = "Protocol Error reading from ESP, Diagnostic polling stopped.";
			break;
		case 3:
			message = "Administrative Network Error reading from ESP, Diagnostic polling stopped.";
			break;
		default:
			message = "Error, Diagnostic polling stopped.";
			break;
		}
		Object[] options = { message };
		JOptionPane.showMessageDialog(null, options, "Click Stop to clear Diagnostic Screen", JOptionPane.ERROR_MESSAGE);

	}


	// set the text of the fields of the jpanel

	public void setFieldRemoteIPaddr(String ClientIP) {
		// Shows the address text exactly as given.
		fieldRemoteIP.setText(ClientIP);
	}

	public void setFieldConMethod(int currentConnectionMethod) {
		// A code outside 0..7 throws ArrayIndexOutOfBoundsException.
		fieldConMethod.setText(m_strConMethod[currentConnectionMethod]);
	}

	public void setFieldParity(int parity) {
		// The code is 1-based: 1 shows "None" and 3 shows "Even". A 0 throws
		// ArrayIndexOutOfBoundsException.
		fieldParity.setText(m_strParity[parity-1]);
	}

	public void setFieldFlow(int flow) {
		// The code is 1-based: 1 shows "None" and 3 shows "RTS/CTS".
		fieldFlow.setText(m_strFlowControl[flow-1]);
	}











	/**
	 * Uses formatters for the default locale. The constructor only wires amountFormat into fields,
	 * and percentFormat keeps at least three fraction digits.
	 */
	private void setUpFormats() {
		//Set up formatters.
		intFormat = NumberFormat.getNumberInstance();
		amountFormat = NumberFormat.getNumberInstance();
		percentFormat = NumberFormat.getNumberInstance();
		percentFormat.setMinimumFractionDigits(3);
		paymentFormat = NumberFormat.getCurrencyInstance();
	}

	// stops the diagnostic polling thread, if one was started
	public void stopDiagThread() {
		// Does not interrupt or join the thread, so it may still be running when this returns.
		if ( ESPDiagThread != null )
		{
			ESPDiagThread.alive = false;
		}
	}

	/**
	 * Exactly one image is left visible, and any unknown code falls back to plain DB9. Hiding DB9
	 * also makes updateControlSigs stop updating the dots.
	 */
	private void interfacePort(int status){
		 System.out.println("interfacePort = " + String.valueOf(status));
		 
		 //db9Image 1
		 //db9422Image 2
		 //db9485Image 3,4
		 
		 switch(status){
		 case 1:
			 db9Image.setVisible(true);
			 db9485Image.setVisible(false); 
			 db9422Image.setVisible(false);
			 jPanelInterface.repaint();
			 break;
		 case 2:
			 db9Image.setVisible(false); 
			 db9485Image.setVisible(false);
			 db9422Image.setVisible(true);
			 jPanelInterface.repaint();
			 break;
		 case 3:
		 case 4:
			 db9Image.setVisible(false); 
			 db9485Image.setVisible(true);
			 db9422Image.setVisible(false);
			 jPanelInterface.repaint();
			 break;
		 default:
			 db9Image.setVisible(true);
			 db9485Image.setVisible(false); 
			 db9422Image.setVisible(false);
			 jPanelInterface.repaint();
			 break;
		 }
		 
	 }
	
	/**
	 * As an inner class it reads the enclosing panel's status booleans and circleColor on every
	 * paint. All three connector images therefore share one set of signal states.
	 */
	class myIcon extends ImageIcon {
		public myIcon(String path) {
			// The path is resolved relative to ESPDatascopeJPanel's package rather than this
			// class.
			super(ESPDatascopeJPanel.class.getResource(path));
		}


		/**
		 * Draws the base image first, then eight 12-pixel dots at fixed offsets from the icon
		 * origin. For example, DCD is drawn at (x+43, y+22).
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {

			super.paintIcon(c, g, x, y);
			// The caller's colour is saved so it can be restored after the dots are drawn.
			Color mainColor = g.getColor();

			// DCD
			if (dcdStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + dcdX, y + dcdY, circle, circle);

			// RD
			if (rdStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + rdX, y + rdY, circle, circle);

			// TD
			if (tdStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + tdX, y + tdY, circle, circle);

			// DTR
			if (dtrStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + dtrX, y + dtrY, circle, circle);

			// DSR
			if (dsrStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + dsrX, y + dsrY, circle, circle);

			// RTS
			if (rtsStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + rtsX, y + rtsY, circle, circle);

			// CTS
			if (ctsStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + ctsX, y + ctsY, circle, circle);

			// RI
			if (riStatus) {
				colorChange(GREEN_CIRCLE);
			} else {
				colorChange(RED_CIRCLE);
			}
			g.setColor(circleColor);
			g.fillOval(x + riX, y + riY, circle, circle);


			// Restores the caller's colour so components painted after this icon are not drawn in
			// a dot colour.
			g.setColor(mainColor);
		} 		

	}

} // end class ESPDiagJPanel

/*
 * Builds a Swing panel that gathers serial loopback settings (port, speed, data bits, parity, flow
 * control, loopback mode, data pattern and duration) and starts a loopback run over TCP. The Run
 * handler validates the inputs, connects to `ip` on port 4100, sends a login message built from
 * `password`, waits for a 20-byte reply, then passes the socket and the settings to an
 * ESPLoopbackThread together with the results table and this panel. The shared flag mb_run blocks
 * a second run and decides which of Run and Stop is enabled. Each path that ends a run clears it
 * and refreshes both buttons. Stop clears the thread's alive flag and waits for the thread to end.
 */
package cyvarel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
import java.text.ParsePosition;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

public class ESPLoopbackJPanel extends JPanel implements ItemListener
{
	private String[] m_strPorts;
	/**
	 * The Run handler parses the chosen label with Integer.parseInt, so each entry must stay a
	 * plain decimal number.
	 */
	private String[] m_strSpeed = new String[] { "9600", "19200", "38400", "57600", "76800", "115200", "230400" };
	/**
	 * The Run handler adds 5 to the selected index, so the order must stay five to eight bits:
	 * index 3 gives 8.
	 */
	private String[] m_strData = new String[] { "Five Bits", "Six Bits", "Seven Bits", "Eight Bits" };
	/**
	 * The Run handler sends the selected index plus one, so None is sent as 1 and Space as 5.
	 */
	private String[] m_strParity = new String[] { "None", "Odd", "Even", "Mark", "Space" };
	/**
	 * Sent as index plus one: None is 1, XON/XOFF is 2 and RTS/CTS is 3.
	 */
	private String[] m_strFlowControl = new String[] { "None", "XON/XOFF", "RTS/CTS" };
	/**
	 * Read only when Run is pressed. password must be non-null by then because its length sizes
	 * the login message.
	 */
	public String ip, password;
	private static final Color BLUE = new Color(0, 51, 153);
    private static final Color WHITE = Color.WHITE;
    private static final Color ORANGE = new Color(255, 204, 0);	
	private JPanel jPanelSettings = new JPanel();
	private JPanel jPanelLoopbackMode = new JPanel();
	private JPanel jPanelPattern = new JPanel();
	private JComboBox jComboBoxPorts;
	private JComboBox jComboBoxSpeed = new JComboBox(m_strSpeed);
	private JComboBox jComboBoxData = new JComboBox(m_strData);
	private JComboBox jComboBoxParity = new JComboBox(m_strParity);
	private JComboBox jComboBoxFlowControl = new JComboBox(m_strFlowControl);
	private JLabel jLabelPorts = new JLabel();
	private JLabel jLabelSpeed = new JLabel();
	private JLabel jLabelData = new JLabel();
	private JLabel jLabelParity = new JLabel();
	private JLabel jLabelFlowControl = new JLabel();
	private JLabel jLabelDataPattern = new JLabel();
	private JLabel jLabelSeconds = new JLabel();
	private String strInternal = "Internal";
	private String strExternal = "External";
	private String strBarberPole = "Barber Pole";
	private String strUserDefined = "User Defined";
	private JLabel jLabelUserData = new JLabel("Data: ");
	public JLabel jLabelRunning = new JLabel();
	private JRadioButton jRadioButtonInternal;
	private JRadioButton jRadioButtonExternal;
	private JRadioButton jRadioButtonBarberPole;
	private JRadioButton jRadioButtonUserDefined;
    final ButtonGroup butGrpLoopbackMode = new ButtonGroup();
    final ButtonGroup butGrpPattern = new ButtonGroup();	
	private JTextField jTextFieldData = new JTextField(40);
	public JFormattedTextField jTextFieldSeconds;
	private NumberFormat amountFormat;
	public FlowLayout flowLayoutjPanelSettings = new FlowLayout(FlowLayout.LEFT);
	public FlowLayout flowLayoutjPanelLoopbackMode = new FlowLayout(FlowLayout.LEFT);
	public FlowLayout flowLayoutjPanelPattern = new FlowLayout(FlowLayout.LEFT);
	public BorderLayout borderLayout = new BorderLayout();
	private ESPLoopbackJTable espLoopbackJTable;
	public JToolBar jToolBarViewBottom = new JToolBar();
	public ImageIcon runIcon = new ImageIcon(ESPLoopbackJPanel.class.getResource("images/Run.gif"));
	public ImageIcon stopIcon = new ImageIcon(ESPLoopbackJPanel.class.getResource("images/stop.gif"));
	public ImageIcon runningIcon = new ImageIcon(ESPLoopbackJPanel.class.getResource("images/running.gif"));
	public JButton jButtonRun = new JButton(runIcon);
	public JButton jButtonStop = new JButton(stopIcon);
	/**
	 * Set once Run passes validation and cleared by every stop or error path. Both button-state
	 * methods read it, so exactly one of Run and Stop is enabled.
	 */
	public boolean mb_run = false;
	/**
	 * Null until the first successful login, and set back to null by the Stop handler.
	 */
	private ESPLoopbackThread m_thLoopback;
	/**
	 * The number of real ports. The combo box gets one extra "All" entry after them.
	 */
	public int ports;

	/**
	 * tempPorts must parse as an int, or Integer.parseInt throws. For "2" the combo lists Port 1,
	 * Port 2 and All.
	 */
	public ESPLoopbackJPanel(String tempPorts)
	{
		int i = 0;
		espLoopbackJTable = new ESPLoopbackJTable();
		jButtonStop.setEnabled(false);
		ports = Integer.parseInt(tempPorts);
		String[] m_strPorts = new String[ports + 1];
		for(i = 0; i < ports; i++)
			m_strPorts[i] = "Port " + (i + 1);

		// After the loop i equals ports, so "All" takes the last slot. With two ports it sits at
		// index 2, which the Run handler turns into port 3.
		m_strPorts[i] = "All";
		jComboBoxPorts = new JComboBox(m_strPorts);

		amountFormat = NumberFormat.getNumberInstance();
		amountFormat.setMaximumIntegerDigits(4);
		amountFormat.setMinimumFractionDigits(0);
		amountFormat.setMaximumFractionDigits(0);
		// Parsing stops at any decimal separator, so "12.7" reads as 12. The zero fraction digits
		// keep the displayed value whole.
		amountFormat.setParseIntegerOnly(true);
		jTextFieldSeconds = new JFormattedTextField(amountFormat);
		jTextFieldSeconds.setColumns(4);
		jTextFieldSeconds.setHorizontalAlignment(JTextField.CENTER);
		jTextFieldSeconds.setToolTipText("Value must be between 0-999.");	

		espLoopbackJTable.jt.getTableHeader().setBackground(BLUE);
        espLoopbackJTable.jt.getTableHeader().setForeground(Color.WHITE);
        espLoopbackJTable.jt.getTableHeader().setFont(new Font("sansserif", Font.BOLD, 12));
        espLoopbackJTable.jt.setGridColor(Color.LIGHT_GRAY);
        espLoopbackJTable.jt.setForeground(BLUE);  
        espLoopbackJTable.jt.setFont(new Font("Courier", Font.BOLD, 14));
		
        jRadioButtonInternal = new JRadioButton(strInternal, false);
        jRadioButtonExternal = new JRadioButton(strExternal, true);
        jRadioButtonBarberPole = new JRadioButton(strBarberPole, true);
        jRadioButtonUserDefined = new JRadioButton(strUserDefined, false);
		// Starts read-only because Barber Pole is the default pattern. itemStateChanged unlocks
		// the field when User Defined is chosen.
		jTextFieldData.setEditable(false);
	    jTextFieldData.setPreferredSize(new Dimension(20, 20));
		// The default duration is 30 seconds.
		jTextFieldSeconds.setValue(new Integer(30));
		butGrpLoopbackMode.add(jRadioButtonInternal);
		butGrpLoopbackMode.add(jRadioButtonExternal);
		butGrpPattern.add(jRadioButtonBarberPole);
		butGrpPattern.add(jRadioButtonUserDefined);
		// Only the two pattern buttons are wired to itemStateChanged. The loopback-mode buttons
		// are read directly when Run is pressed.
		jRadioButtonBarberPole.addItemListener(this);
		jRadioButtonUserDefined.addItemListener(this);
		// The defaults are Port 1, 9600, Eight Bits, no parity and no flow control.
		jComboBoxPorts.setSelectedIndex(0);
		jComboBoxSpeed.setSelectedIndex(0);
		jComboBoxData.setSelectedIndex(3);
		jComboBoxParity.setSelectedIndex(0);
		jComboBoxFlowControl.setSelectedIndex(0);
	    jButtonRun.setFont(new Font("Dialog", Font.PLAIN, 6));
	    jButtonRun.setToolTipText("Run Loopback");
	    jButtonRun.addActionListener(new ActionListener()
	    {
	    public void actionPerformed(ActionEvent e)
		    {
	    	jButtonRun_actionPerformed(e);
		    }
	    });

 	    jButtonStop.setFont(new Font("Dialog", Font.PLAIN, 6));
  	    jButtonStop.setToolTipText("Stop Loopback");
  	    jButtonStop.addActionListener(new ActionListener()
  	    {
	      public void actionPerformed(ActionEvent e)
	      {
	    	jButtonStop_actionPerformed(e);
	      }
	    });
	    
		jPanelSettings.setLayout(flowLayoutjPanelSettings);
		jPanelLoopbackMode.setLayout(flowLayoutjPanelLoopbackMode);
		jPanelPattern.setLayout(flowLayoutjPanelPattern);
		this.setLayout(borderLayout);		
		jLabelPorts.setText("ESP Port: ");
		jLabelSpeed.setText("Speed: ");
		jLabelData.setText("Data: ");
		jLabelParity.setText("Parity: ");
		jLabelFlowControl.setText("Flow Control: ");	
		jLabelDataPattern.setText("Data: ");
		jLabelSeconds.setText("Duration(seconds): ");
		jLabelRunning.setIcon(runningIcon); 
		jPanelSettings.add(jLabelPorts, null);
		jPanelSettings.add(jComboBoxPorts, null);
		jPanelSettings.add(Box.createHorizontalStrut(30));		
		jPanelSettings.add(jLabelSpeed, null);
		jPanelSettings.add(jComboBoxSpeed, null);
		jPanelSettings.add(Box.createHorizontalStrut(30));
		jPanelSettings.add(jLabelData, null);
		jPanelSettings.add(jComboBoxData, null);
		jPanelSettings.add(Box.createHorizontalStrut(30));
		jPanelSettings.add(jLabelParity, null);
		jPanelSettings.add(jComboBoxParity, null);
		jPanelSettings.add(Box.createHorizontalStrut(30));		
		jPanelSettings.add(jLabelFlowControl, null);
		jPanelSettings.add(jComboBoxFlowControl, null);
		jPanelSettings.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), "ESP-View Settings"));
		jPanelLoopbackMode.add(jRadioButtonInternal, null);
		jPanelLoopbackMode.add(jRadioButtonExternal, null);
		jPanelLoopbackMode.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(),"Loopback Mode"));
		jPanelPattern.add(jRadioButtonBarberPole, null);
		jPanelPattern.add(jRadioButtonUserDefined, null);
		jPanelPattern.add(Box.createHorizontalStrut(15));
		jPanelPattern.add(jLabelDataPattern, null);
		jPanelPattern.add(jTextFieldData, null);
		jPanelPattern.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), "Pattern"));
		
		JPanel settingsPanel = new JPanel();
		JPanel loopPatternPanel = new JPanel();
		JPanel setLoopPatPanel = new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
		loopPatternPanel.setLayout(new BoxLayout(loopPatternPanel, BoxLayout.X_AXIS));
		setLoopPatPanel.setLayout(new BoxLayout(setLoopPatPanel, BoxLayout.Y_AXIS));
		settingsPanel.add(jPanelSettings);
		loopPatternPanel.add(jPanelLoopbackMode);
		loopPatternPanel.add(jPanelPattern);
		setLoopPatPanel.add(settingsPanel);
		setLoopPatPanel.add(loopPatternPanel);
		// BoxLayout ignores the BorderLayout constraint, so the separator is simply stacked below
		// the mode and pattern row.
		setLoopPatPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.BEFORE_LINE_BEGINS);
		setLoopPatPanel.add(Box.createVerticalStrut(10));		
		jToolBarViewBottom.add(jButtonRun, null);
		jToolBarViewBottom.add(jButtonStop, null);
        jToolBarViewBottom.addSeparator(new Dimension(10,20));
		jToolBarViewBottom.add(jLabelSeconds, null);		
		jToolBarViewBottom.add(jTextFieldSeconds, null);
		// The wide separator pushes the running indicator toward the far end of the toolbar.
		jToolBarViewBottom.addSeparator(new Dimension(710,20));
		jToolBarViewBottom.add(jLabelRunning, null);
		// Hidden until startRunningIcon is called after a successful login.
		jLabelRunning.setVisible(false);
		
		this.setBackground(Color.WHITE);
		this.setForeground(Color.WHITE);
		this.add(setLoopPatPanel, BorderLayout.NORTH);
 		this.add(espLoopbackJTable.jsp, BorderLayout.CENTER);
 		this.add(jToolBarViewBottom, BorderLayout.SOUTH);		
	}

	public void startRunningIcon()
	{
		jLabelRunning.setVisible(true);
        jToolBarViewBottom.repaint();
	}
	
	public void stopRunningIcon()
	{
		jLabelRunning.setVisible(false);
        jToolBarViewBottom.repaint();
	}
	
    /**
     * Runs for both selection and deselection events. It reads the button's current state rather
     * than the event, so either event leaves the field editable exactly when User Defined is
     * selected.
     */
    public void itemStateChanged(ItemEvent e)
    {
    	if (jRadioButtonUserDefined.isSelected())
    		jTextFieldData.setEditable(true);
    	else
        	jTextFieldData.setEditable(false);
    }
    
    /**
     * Converts the widget selections into the numeric values the loopback thread expects and
     * rejects bad duration or pattern input before any connection. It then logs in over TCP and
     * starts the thread. All dialogs and the socket work run on the event thread that invoked it.
     */
    void jButtonRun_actionPerformed(ActionEvent e)
    {
    	int port = 1;
    	int speed = 9600;
    	int data = 8;
    	int	parity = 1;
    	int flowControl = 1;
    	int loopback = 0;
    	int seconds = 0;
    	final int EXTERNAL = 1;
    	final int INTERNAL = 0;
    	
     	// The combo index is zero-based, so Port 1 becomes 1 and "All" becomes ports + 1.
     	port = (jComboBoxPorts.getSelectedIndex() + 1);
    	speed = jComboBoxSpeed.getSelectedIndex();
    	// The index is mapped back to its label, e.g. index 5 gives "115200", which becomes
    	// 115200.
    	speed = Integer.parseInt(m_strSpeed[speed]);
    	data = (jComboBoxData.getSelectedIndex() + 5);
    	parity = jComboBoxParity.getSelectedIndex();
    	parity++;
    	flowControl = jComboBoxFlowControl.getSelectedIndex();
    	flowControl++;
    	// Read as the field shows it, grouping included; an empty or non-numeric field gives 0
    	Number number = amountFormat.parse(jTextFieldSeconds.getText(), new ParsePosition(0));
    	if(number != null)
    		seconds = number.intValue();		
		else
	        seconds = 0;    	
		// A leading minus sign parses, so "-5" reaches here. The field is cleared and the handler
		// returns before mb_run is touched.
		if(seconds < 0)
		{
			String message = "Seconds must be a value of 0 or greater";
			JFrame frame = new JFrame("ESP-View Dialog");
			Object[] options = { message };
			JOptionPane.showMessageDialog(frame, options, "ESP Loopback", JOptionPane.INFORMATION_MESSAGE);
			jTextFieldSeconds.setText("");
			return;
		}
		
 	   	if (jRadioButtonInternal.isSelected())
    	   	loopback = INTERNAL;
    	else
        	loopback = EXTERNAL;

    	String strData;
    	// A null pattern tells the thread to use the barber-pole pattern. Only User Defined sends
    	// the typed text.
    	if (jRadioButtonBarberPole.isSelected())
    		strData = null;
    	else
    	{
        	strData = jTextFieldData.getText();
    		// Exactly 256 characters is accepted and 257 is rejected. The field is cleared and
    		// nothing starts.
    		if(strData.length() > 256)
    		{
    			String tooLong = "The specified pattern has exceeded its limit " +
    					"of 256 characters";
    			JFrame frame = new JFrame("ESP-View Dialog");
    			Object[] options = { tooLong };
    			JOptionPane.showMessageDialog(frame, options, "ESP Loopback", JOptionPane.INFORMATION_MESSAGE);
    	    	jTextFieldData.setText("");
    			return;
    		}    	
    		else
    		if(strData.length() == 0)
    		{
    			String message = "Please specify a pattern or Select \"Barber Pole\".";
    			JFrame frame = new JFrame("ESP-View Dialog");
    			Object[] options = { message };
    			JOptionPane.showMessageDialog(frame, options, "ESP Loopback", JOptionPane.INFORMATION_MESSAGE);
    	    	jTextFieldData.setText("");
    			return;
    		}    	
    	}
    	// Validation comes first, so a repeated press during a run can still show an input dialog,
    	// but it never opens a second connection.
    	if(mb_run)
        	return;
		// Set before connecting, so during the connect and login Run is already disabled and Stop
		// is enabled.
		mb_run = true;
		changeStatusRunButton();
		changeStatusStopButton();

    	Socket sock = null;
    	InputStream sockIn;
    	OutputStream sockOut;
    	int tcpport = 4100;
        boolean on = true;
        byte[] loginmsg;
        byte[] inbuff = new byte[64];
        DataInputStream input;

        try
    	{
       		// The connect blocks the event thread. The 5000 ms timeout is set after the connect,
       		// so it limits only the reply reads below.
       		sock = new Socket( ip, tcpport );
        	sockOut = sock.getOutputStream();
        	sockIn = sock.getInputStream();
       		sock.setSoTimeout(5000);				
      		sock.setTcpNoDelay(on);
           			    		
       		// Format and send login command and receive reply
       		ByteArrayOutputStream message = new ByteArrayOutputStream();
       		DataOutputStream request = new DataOutputStream(message);
       		// The fixed part is 4 + 2 + 2 + 8 + 4 + 4 = 24 bytes. writeBytes emits one byte per
       		// char, so a 6-character password gives 30.
       		int msgSize = 24+password.length();
       		request.writeInt(msgSize); 
       		request.writeShort(1) ;
       		request.writeShort(1) ;
       		request.writeBytes("espadmin");
       		request.writeInt(1);
       		request.writeInt(30);
       		// writeBytes keeps only the low 8 bits of each char, which is why password.length()
       		// counts its bytes.
       		request.writeBytes(password);
       		loginmsg = message.toByteArray();
       		sockOut.write(loginmsg);
       		sockOut.flush();
       		// A single read may return only part of the reply, so the loop keeps reading until
       		// exactly 20 bytes are in inbuff.
       		int total = 0;
       		int count = 0;
       		while(total < 20)
       		{
       			try
       			{
       				// Reads only what is still missing at the next free offset. If the first read
       				// returns 12, the next asks for 8 bytes at offset 12.
       				count = sockIn.read(inbuff, total, 20-total);
       			}
       			catch(InterruptedIOException ex)
       			{
       				stopLoopbackDialog(3);
       				try
       				{
						sock.close();
					} catch (UnknownHostException ey)
					{
	       				stopLoopbackDialog(3);
	       				mb_run = false;
	       				changeStatusRunButton();
	       				changeStatusStopButton();
						return;
					} catch (IOException ey)
					{
	       				stopLoopbackDialog(3);
	       				mb_run = false;
	       				changeStatusRunButton();
	       				changeStatusStopButton();
						return;
					}
      				return;
       			}
       			if(count < 0) throw new EOFException(); // the device closed the connection
       			// A read of zero bytes adds nothing and the loop tries again.
       			if(count > 0)
       				total += count;
       		}
       		ByteArrayInputStream in = new ByteArrayInputStream(inbuff);
       		input = new DataInputStream(in);
	    	// The thread takes over the open socket. This method does not close it once the login
	    	// succeeds.
	    	m_thLoopback = new ESPLoopbackThread(sock, port, ports, speed, data, parity, 
	    						flowControl, loopback, seconds, strData,
	    						espLoopbackJTable, this);
	   		// The icon is shown before the thread starts, so a thread that ends at once can still
	   		// hide it through stopLoopback.
	   		startRunningIcon();
	    	m_thLoopback.start();
       	}
       	catch (UnknownHostException e1)
       	{
   			stopLoopbackDialog(3);
   			mb_run = false;
   			changeStatusRunButton();
   			changeStatusStopButton();
   			System.out.println("UnknownHost");
   			return;

       	}
       	catch (IOException e2)
       	{
   			// Also reached through the EOFException thrown when the device closes the connection
   			// mid-reply. The socket is closed if it was created, and an error from closing is
   			// ignored.
   			try { if (sock != null) sock.close(); } catch (IOException e3) {}
   			stopLoopbackDialog(3);
   			mb_run = false;
   			changeStatusRunButton();
   			changeStatusStopButton();
   			System.out.println("IOException");
      		return;
       	}        	
    }
        
    /**
     * Expects a started thread. After clearing alive, it polls isAlive every 2 s on the event
     * thread, so the window does not respond until the thread finishes. Only then does it reset
     * mb_run and the buttons.
     */
    void jButtonStop_actionPerformed(ActionEvent e)
    {
		stopRunningIcon();		
    	if(m_thLoopback.alive)
    		m_thLoopback.alive = false;
    	while (m_thLoopback.isAlive())
    	{
    		try
    		{
    			Thread.sleep(2000);
    		} catch (InterruptedException ie)
    		{    			
    		}	
    	}
		m_thLoopback.alive = false;
  		m_thLoopback = null;
   		mb_run = false;
   		changeStatusRunButton();
		changeStatusStopButton();
   	 }

	/**
	 * Mirrors changeStatusStopButton. Callers invoke both after changing mb_run, so Run is enabled
	 * exactly when no run is active.
	 */
	void changeStatusRunButton()
	{
		if(mb_run)
			jButtonRun.setEnabled(false);
		else
			jButtonRun.setEnabled(true);
	}
	
	void changeStatusStopButton()
	{
		if(mb_run)
			jButtonStop.setEnabled(true);
		else
			jButtonStop.setEnabled(false);
	}
	
	/**
	 * Public entry for ending a run with a status code. finishLoopbackDialog already resets the
	 * state, and the reset here repeats it without harm.
	 */
	public void stopLoopback(int status)
	{
		finishLoopbackDialog(status);
		mb_run = false;
		changeStatusRunButton();
		changeStatusStopButton();
	}
	
	/**
	 * Maps status codes 1 to 8 to messages, e.g. 5 gives "Loopback was successful.", and any other
	 * value gives the generic text. The message dialog is modal, so the caller waits until it is
	 * dismissed before mb_run is cleared.
	 */
	private void finishLoopbackDialog(int status)
	{
		stopRunningIcon();
		String message;
		switch(status)
		{
			case 1: 
				message = "Loopback received initiation requested, " +
					"but not yet started.";
			break;
			case 2: 
				message = "Loopback explicity terminated or never started.";
			break;
			case 3: 
				message = "Loopback is currently running.";
			break;
			case 4: 
				message = "Loopback terminated due to an unexpected error " +
					"( make sure the port is closed or loopback apparatus is connected )."; 
			break;
			case 5: 
				message = "Loopback was successful.";
			break;
			case 6: 
				message = "Loopback terminated due to data verification errors.";
			break;	
			case 7: 
				message = "Loopback received termination request, " +
					"but not yet completed.";
			break;
			case 8: 
				message = "Loopback completed but received verification errors.";
			break;
			default: 
				message = "Loopback has stopped.";
			break;
		}		
		JFrame frame = new JFrame("ESP-View Dialog");
		Object[] options = { message };
		JOptionPane.showMessageDialog(frame, options, "ESP Loopback", JOptionPane.INFORMATION_MESSAGE);
		mb_run = false;
		changeStatusRunButton();
		changeStatusStopButton();
	}

	/**
	 * Popup dialog to inform user Loopback has stopped running.
	 * 
	 * @param status
	 *            A value indicating how the Loopback has stopped running.
	 */
	void stopLoopbackDialog(int status)
	{
		stopRunningIcon();
		String message;
		switch (status)
		{
			case 1:
				message = "Communication Error reading Reply Header, Loopback stopped.";				
				break;
			case 2:
				message = "Protocol Error reading Reply Header, Loopback stopped.";
				break;			
			case 3:
				message = "Administrative Network Error reading from ESP, Loopback stopped.";
				break;			
			default:
				message = "Loopback has stopped.";
				break;
		}
		Object[] options =
		{ message };
 		// With a null parent the dialog uses a default frame. Every failure in the Run handler
 		// passes status 3.
 		JOptionPane.showMessageDialog(null, options, "Click Stop to clear Loopback Screen", JOptionPane.ERROR_MESSAGE);
		mb_run = false;
		changeStatusRunButton();
		changeStatusStopButton();
	}
		
	/**
	 * Signals the Loopback Thread to stop.
	 * 
	 */
	public void stopLoopbackThread()
	{
		// Only clears the thread's flag. Unlike the Stop handler, it neither waits for the thread
		// nor resets mb_run or the buttons.
		if (m_thLoopback != null)
			m_thLoopback.alive = false;
	}

}

/*
 * Builds the Datascope tab and runs a capture over TCP. Run logs in to the ESP and hands the
 * socket to an ESPDatascopeThread, which calls addCapturedData for each snoop reply that holds
 * data. Rows live in the shared ESPJTable model, and each row's signal word and time live in two
 * arrays indexed by the same row number, so every row is added through addRow. saveCapturedData
 * and openDatascopeFile round-trip the rows as tab-separated lines, and a loaded file puts the tab
 * in review mode, where the toolbar moves the highlighted pair through the table's key listener.
 * The flags mb_run and mb_review decide which toolbar buttons are enabled.
 */
package cyvarel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;

/**
 * The Datascope tab: captures the data a port receives and sends as Rx/Tx row pairs, saves a
 * capture to a file and reviews a saved one.
 */
public class ESPDatascopeJPanel extends JPanel {
	private static final Color BLUE = new Color(0, 51, 153);

	/**
	 * Read each time Run connects, so a change takes effect on the next capture.
	 */
	public String ip, password;
	/**
	 * Set only after a file loads. A successful Run clears it.
	 */
	public boolean mb_review = false;
	/**
	 * True from a successful Run until Stop. The thread ending with an error dialog does not clear
	 * it.
	 */
	private boolean mb_run = false;

	// Signal word and capture time of each table row; the two rows of a pair hold the same values
	public int[] controlSigsPlayback = new int[0];
	private String[] timeStampsPlayback = new String[0];

	private ESPJTable table;
	private ESPJTable.MyKeyListener keys;
	private ESPView view;
	private ESPDatascopeThread m_thDatascope;

	// A Status panel of this tab's own, never shown: its DB9 label, with the signal dots the
	// Status tab paints on it, stands in this tab, and updateControlSigs sets those dots
	ESPDiagJPanel controlSigs;

	private JComboBox jComboBoxPorts;
	JTextField fieldTime = new JTextField(18);
	public JLabel jLabelRunning = new JLabel(new ImageIcon(ESPDatascopeJPanel.class.getResource("images/running.gif")));
	public JToolBar jToolBarViewBottom = new JToolBar();
	public JButton jButtonRun = newButton("Run.gif", "Run Datascope", new ESPDatascopeJPanelRunListener(this));
	public JButton jButtonStop = newButton("stop.gif", "Stop Datascope", new ESPDatascopeJPanelStopListener(this));
	public JButton jButtonPause = newButton("Pause.gif", "Pause Datascope", new ESPDatascopeJPanelPauseListener(this));
	public JButton jButtonBegin = newButton("Begin.gif", "Begin", new ESPDatascopeJPanelBeginListener(this));
	public JButton jButtonRewind = newButton("Rewind.gif", "Rewind", new ESPDatascopeJPanelRewindListener(this));
	public JButton jButtonForward = newButton("Forward.gif", "Forward", new ESPDatascopeJPanelForwardListener(this));
	public JButton jButtonEnd = newButton("End.gif", "End", new ESPDatascopeJPanelEndListener(this));

	public ESPDatascopeJPanel(ESPJTable table, String ports, ESPView view) {
		this.table = table;
		this.view = view;
		table.assignESPDatascopeJPanel(this);
		keys = table.new MyKeyListener(table.jt);
		controlSigs = new ESPDiagJPanel(ports);

		// ports is a decimal count: "4" gives the items Port 1 to Port 4, and the selected index
		// plus one becomes the port number in each snoop request.
		String[] m_strPorts = new String[Integer.parseInt(ports)];
		for (int i = 0; i < m_strPorts.length; i++)
			m_strPorts[i] = "Port " + (i + 1);
		jComboBoxPorts = new JComboBox<String>(m_strPorts);

		table.jt.getTableHeader().setBackground(BLUE);
		table.jt.getTableHeader().setForeground(Color.WHITE);
		table.jt.getTableHeader().setFont(new Font("sansserif", Font.BOLD, 12));
		table.jt.setFont(new Font("Courier", Font.BOLD, 14));
		fieldTime.setEditable(false);
		fieldTime.setHorizontalAlignment(JTextField.CENTER);

		JPanel jPanelSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPanelSettings.add(new JLabel("ESP Port: "));
		jPanelSettings.add(jComboBoxPorts);
		jPanelSettings.add(new JLabel("    Capture Time: "));
		jPanelSettings.add(fieldTime);
		jPanelSettings.setBorder(BorderFactory.createTitledBorder(new EtchedBorder(), "ESP-View Settings"));

		JPanel jPanelControlSigs = new JPanel();
		jPanelControlSigs.setBackground(Color.BLACK);
		jPanelControlSigs.setBorder(BorderFactory.createEmptyBorder(166, 7, 0, 6));
		jPanelControlSigs.add(controlSigs.db9Image);

		jToolBarViewBottom.add(jButtonRun);
		jToolBarViewBottom.addSeparator(new Dimension(10, 20));
		jToolBarViewBottom.add(jButtonStop);
		jToolBarViewBottom.add(jButtonPause);
		jToolBarViewBottom.addSeparator(new Dimension(30, 20));
		jToolBarViewBottom.add(jButtonBegin);
		jToolBarViewBottom.add(jButtonRewind);
		jToolBarViewBottom.add(jButtonForward);
		jToolBarViewBottom.add(jButtonEnd);
		jToolBarViewBottom.addSeparator(new Dimension(600, 20));
		jToolBarViewBottom.add(jLabelRunning);
		jLabelRunning.setVisible(false);
		// Both flags start false, so the toolbar starts with only Run enabled.
		changeStatusBottomToolBar();

		setLayout(new BorderLayout());
		add(jPanelSettings, BorderLayout.NORTH);
		add(table.jsp, BorderLayout.CENTER);
		add(jPanelControlSigs, BorderLayout.EAST);
		add(jToolBarViewBottom, BorderLayout.SOUTH);
	}

	private static JButton newButton(String image, String tip, java.awt.event.ActionListener listener) {
		JButton button = new JButton(new ImageIcon(ESPDatascopeJPanel.class.getResource("images/" + image)));
		button.setFont(new Font("Dialog", Font.PLAIN, 6));
		button.setToolTipText(tip);
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Review mode offers Begin, Rewind, Forward and End; capture offers Run, Stop and Pause. Run
	 * stays on in review mode, to leave it for a new capture.
	 */
	void changeStatusBottomToolBar() {
		jButtonBegin.setEnabled(mb_review);
		jButtonRewind.setEnabled(mb_review);
		jButtonForward.setEnabled(mb_review);
		jButtonEnd.setEnabled(mb_review);
		jButtonRun.setEnabled(!mb_run);
		jButtonStop.setEnabled(mb_run);
		jButtonPause.setEnabled(mb_run);
	}

	void jButtonRun_actionPerformed(ActionEvent e) {
		// A second Run during a capture is ignored. In review mode mb_run is false, so Run goes
		// ahead.
		if (mb_run)
			return;
		try {
			// This runs on the event dispatch thread, so the 5 s read timeout bounds how long a
			// silent ESP can freeze the window during login.
			Socket sock = new Socket(ip, 4100);
			sock.setSoTimeout(5000);
			sock.setTcpNoDelay(true);

			// log in to the ESP
			DataOutputStream request = new DataOutputStream(sock.getOutputStream());
			// The length covers the whole message: 4 (length) + 2 + 2 + 8 (signature) + 4 + 4 =
			// 24, plus one byte per password character, e.g. 32 for an 8-character password.
			request.writeInt(24 + password.length());
			request.writeShort(1);
			request.writeShort(1);
			request.writeBytes("espadmin");
			request.writeInt(1);
			request.writeInt(30);
			request.writeBytes(password);
			request.flush();
			// The 20-byte login reply is read and discarded unchecked, so a refused login is not
			// detected here.
			new DataInputStream(sock.getInputStream()).readFully(new byte[20]);

			m_thDatascope = new ESPDatascopeThread(sock, jComboBoxPorts.getSelectedIndex() + 1, this);
		} catch (IOException ex) {
			// A failure to connect, log in or read, including a timeout, shows the network-error
			// dialog and leaves the tab's state unchanged.
			finishDatascopeDialog(3);
			return;
		}
		// State changes only after a successful login. The table is emptied before the thread
		// starts, so the first addCapturedData lands in a cleared table.
		mb_review = false;
		clearRows();
		mb_run = true;
		changeStatusBottomToolBar();
		// Open and Save stay off while rows are being appended.
		view.disableOpen();
		view.disableSave();
		startRunningIcon();
		m_thDatascope.start();
	}

	void jButtonStop_actionPerformed(ActionEvent e) {
		// This only asks the thread to stop; it ends after its current poll, which can block up to
		// its 10 s socket timeout.
		stopDatascopeThread();
		stopRunningIcon();
		mb_run = false;
		changeStatusBottomToolBar();
		// Save is offered only when there are rows to save.
		if (table.model.getRowCount() > 0)
			view.enableSave();
		view.enableOpen();
	}

	void jButtonPause_actionPerformed(ActionEvent e) {
		// Pause is enabled only while mb_run is true, and mb_run is set only after m_thDatascope
		// is assigned. The thread reads this volatile flag every 100 ms.
		m_thDatascope.pause = !m_thDatascope.pause;
		if (m_thDatascope.pause)
			stopRunningIcon();
		else
			startRunningIcon();
	}

	void jButtonBegin_actionPerformed(ActionEvent e) {
		// Repeats rewind until the highlighted pair's first row, table.prevRow, is 0; the loop
		// ends only once rewind has brought prevRow there.
		while (table.prevRow > 0)
			keys.rewind();
	}

	void jButtonRewind_actionPerformed(ActionEvent e) {
		keys.rewind();
	}

	void jButtonForward_actionPerformed(ActionEvent e) {
		keys.forward();
	}

	void jButtonEnd_actionPerformed(ActionEvent e) {
		// The last pair starts at row count minus 2, e.g. row 58 of 60 rows.
		while (table.prevRow < table.model.getRowCount() - 2)
			keys.forward();
	}

	public void startRunningIcon() {
		jLabelRunning.setVisible(true);
		jToolBarViewBottom.repaint();
	}

	public void stopRunningIcon() {
		jLabelRunning.setVisible(false);
		jToolBarViewBottom.repaint();
	}

	// stops the capture thread, if one was started
	public void stopDatascopeThread() {
		// Null before the first Run. Clearing alive ends the thread's loop at its next check.
		if (m_thDatascope != null)
			m_thDatascope.alive = false;
	}

	/**
	 * Called by the capture thread for each snoop reply that holds data: appends its Rx/Tx pair on
	 * the event dispatch thread.
	 */
	void addCapturedData(int signals, String time, byte[] rx, byte[] tx) {
		// Called on the capture thread, so the table and the arrays are touched only inside the
		// queued task. Both rows of a pair get the same signal word and time, and the time field
		// shows the newest pair.
		EventQueue.invokeLater(() -> {
			addRow(" Rx", hex(rx), ascii(rx), signals, time);
			addRow(" Tx", hex(tx), ascii(tx), signals, time);
			updateTimeStampsPlayback(table.model.getRowCount() - 1);
		});
	}

	private void addRow(String name, String hex, String ascii, int signals, String time) {
		int row = table.model.getRowCount();
		// The arrays grow only when full, to 2n + 2: 0 to 2, 2 to 6, 6 to 14. Entries past the row
		// count are spare.
		if (row == controlSigsPlayback.length) {
			controlSigsPlayback = Arrays.copyOf(controlSigsPlayback, 2 * row + 2);
			timeStampsPlayback = Arrays.copyOf(timeStampsPlayback, 2 * row + 2);
		}
		controlSigsPlayback[row] = signals;
		timeStampsPlayback[row] = time;
		table.model.addRow(new Object[] { name, hex, ascii });
	}

	private void clearRows() {
		// Only the row count is reset. addRow overwrites the array entries as rows are added
		// again.
		table.model.setRowCount(0);
		table.prevRow = 0;
		fieldTime.setText("");
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		// & 0xFF prints a negative byte as two digits: (byte) -1 gives "FF". trim drops the last
		// space.
		for (byte b : data)
			sb.append(String.format("%02X ", b & 0xFF));
		return sb.toString().trim();
	}

	private static String ascii(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
		return sb.toString();
	}

	/**
	 * Writes one line per row: Rx or Tx, hex data, ASCII data, signal word and capture time,
	 * separated by tabs.
	 */
	public void saveCapturedData() {
		if (view.fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try (PrintWriter out = new PrintWriter(new FileWriter(view.fc.getSelectedFile()))) {
			for (int row = 0; row < table.model.getRowCount(); row++)
				out.println((row % 2 == 0 ? "Rx" : "Tx") + "\t" + table.model.getValueAt(row, 1) + "\t"
						+ table.model.getValueAt(row, 2) + "\t" + controlSigsPlayback[row] + "\t" + timeStampsPlayback[row]);
		} catch (IOException ex) {
			fileErrorDialog("Could not save " + view.fc.getSelectedFile());
		}
	}

	/**
	 * Reads a file written by saveCapturedData into the table, in review mode with the first pair
	 * highlighted.
	 */
	public void openDatascopeFile() {
		if (view.fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// Rows are cleared first, so a failed load leaves an empty table rather than the old
		// capture.
		clearRows();
		try (BufferedReader in = new BufferedReader(new FileReader(view.fc.getSelectedFile()))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Limit -1 keeps trailing empty fields, so a line with an empty time still has
				// field[4]. The first field is ignored, and the label comes from row parity.
				String[] field = line.split("\t", -1);
				addRow(table.model.getRowCount() % 2 == 0 ? " Rx" : " Tx", field[1], field[2], Integer.parseInt(field[3]), field[4]);
			}
		} catch (IOException | RuntimeException ex) {
			clearRows();
			fileErrorDialog("Could not read " + view.fc.getSelectedFile());
			return;
		}
		// Even an empty file enters review mode. Run stays enabled so a new capture can leave it.
		mb_review = true;
		changeStatusBottomToolBar();
		// A full pair is needed. Upper case marks pair 0 as highlighted, and its signal dots and
		// time are shown.
		if (table.model.getRowCount() > 1) {
			table.model.setValueAt(" RX", 0, 0);
			table.model.setValueAt(" TX", 1, 0);
			updateControlSigsPlayback(0);
			updateTimeStampsPlayback(0);
		}
	}

	private void fileErrorDialog(String message) {
		JOptionPane.showMessageDialog(null, new Object[] { message }, "ESP Datascope", JOptionPane.ERROR_MESSAGE);
	}

	public void updateControlSigsPlayback(int row) {
		// row must be a row already added through addRow.
		controlSigs.updateControlSigs(controlSigsPlayback[row]);
	}

	public void updateTimeStampsPlayback(int row) {
		fieldTime.setText(timeStampsPlayback[row]);
	}

	// takes an int value to change the message from error thrown
	void finishDatascopeDialog(int status) {
		stopRunningIcon();
		String message;
		// Status 1 is a read timeout in the thread, 2 is a reply that failed its checks, and
		// anything else, such as 3, is a connection or I/O failure. This is called from the
		// capture thread as well as from Run, and it leaves mb_run set, so the buttons stay in
		// capture state until Stop.
		switch (status) {
		case 1:
			message = "Communication Error reading from ESP, Datascope stopped.";
			break;
		case 2:
			message = "Protocol Error reading from ESP, Datascope stopped.";
			break;
		default:
			message = "Administrative Network Error reading from ESP, Datascope stopped.";
			break;
		}
		Object[] options = { message };
		JOptionPane.showMessageDialog(null, options, "Click Stop to clear Datascope Screen", JOptionPane.ERROR_MESSAGE);
	}
}

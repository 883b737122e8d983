/*
 * Builds and runs the main Swing window of the ESP-View tool, with a header of menus, a toolbar
 * and a version label above three tabs: Datascope, Loopback and Status. main reads an optional
 * device address, password and port list, then calls start, which builds the three panels, hands
 * each of them those values, wires the menus and buttons and lays out the frame. The Open and Save
 * actions are passed to the Datascope panel, while the Tools items only switch tabs. Closing the
 * window or choosing Exit stops every panel's worker thread and then ends the process.
 */
package cyvarel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/*
* Main class and entry to the ESP-View tool.  This class sets up the tool's 
*  main screen and its three tabs.
*/
public class ESPView extends JFrame {
boolean isStandalone = false;
// ESP device IP and password
public String    ip;
public String    adminPassword;
public String    ports;

/**
 * A single table, created in start() and given only to the Datascope panel.
 */
public ESPJTable ESPTable;
public ESPDatascopeJPanel ESPDatascopePanel;
public ESPLoopbackJPanel  ESPLoopbackPanel;
public ESPDiagJPanel      ESPDiagPanel;

// tabs
JTabbedPane tabbedPane;


// screen components
JPanel menuJPanel         = new JPanel();
JPanel jTableJPanel       = new JPanel();
JMenu jMenuFile 	      = new JMenu();
JMenuItem jMenuItemOpen  	  = new JMenuItem();
JMenuItem jMenuItemSave  	  = new JMenuItem();
JMenuItem jMenuItemSaveAs	  = new JMenuItem();

JMenu jMenuTools    	          = new JMenu();
JMenuItem jMenuItemDataScope          = new JMenuItem();
JMenuItem jMenuItemESPLoop   		  = new JMenuItem();
JMenuItem jMenuItemESPDiag            = new JMenuItem();

JMenu jMenuOptions  	  = new JMenu();
JMenuItem jMenuItemPreferences 	= new JMenuItem();

JMenuItem jMenuItemExit 	  = new JMenuItem();
JMenuItem jMenuItemAbout 	  = new JMenuItem();

JMenuBar jMenuBar1            = new JMenuBar();

JToolBar   jToolBarView1      = new JToolBar();

/**
 * Loaded with Class.getResource, so the path is relative to this class's package folder on the
 * classpath.
 */
ImageIcon  saveIcon           =new ImageIcon( ESPView.class.getResource("images/save.gif"));
ImageIcon  openIcon           =new ImageIcon( ESPView.class.getResource("images/open.gif"));
JLabel     valtarexImage       =new JLabel(new ImageIcon(ESPView.class.getResource("images/valtarex_logo.gif")));
JLabel espViewVersion= new JLabel();


JButton jButtonSave		=new JButton(saveIcon);
JButton jButtonOpen		=new JButton(openIcon);

BorderLayout borderLayout1 = new BorderLayout();
BorderLayout borderLayout2 = new BorderLayout();
FlowLayout   flowLayout    = new FlowLayout(FlowLayout.LEFT);


// mustard
Color mustard = new Color(255, 204,   0);
Color blue = new Color(  0,  51, 153);

final JFileChooser fc = new JFileChooser();




  private static final String TRACE_CONTEXT ="ESPView";

  public ESPView()
  {
    String strESPViewVersion = "  Exampleco ESP-View 1.1";
    espViewVersion = new JLabel(strESPViewVersion);
    espViewVersion.setBackground(Color.WHITE);
    espViewVersion.setForeground(blue);
    espViewVersion.setFont(new Font("sansserif",Font.BOLD,18));


    // Stored in the UIManager defaults before the tabbed pane is created at the end of the
    // constructor, so the pane's look-and-feel delegate picks up this colour for the selected tab.
    UIManager.put("TabbedPane.selected", mustard);

	// If the cross-platform look and feel cannot be set, the exception is ignored, the current
	// look and feel stays, and construction continues.
	try{
		   Trace.logInfo(TRACE_CONTEXT, "(ESPView constructor:  Setting Look and Feel)");
		   UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}catch(Exception ex){}



    tabbedPane = new JTabbedPane();
    // Tabs that do not fit in one row wrap onto more rows instead of scrolling.
    tabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);

  }

  /**
   * Builds all panels and UI wiring, so it has to be called once, after ip, adminPassword and
   * ports are set, and before any handler or stopThreads runs, since those use the panel fields.
   */
  public void start()
  {
   Trace.logInfo(TRACE_CONTEXT, "(ESPView start()");

   // We will have just one ESP Table
   ESPTable= new ESPJTable();

   // Only the Datascope panel gets the shared table and a reference to this frame; the other two
   // receive just the port string.
   ESPDatascopePanel = new  ESPDatascopeJPanel(ESPTable, ports, this );
   ESPLoopbackPanel  = new  ESPLoopbackJPanel(ports);
   ESPDiagPanel      = new  ESPDiagJPanel(ports);

   // These are one-time reference copies; if this.ip or adminPassword is reassigned after start(),
   // the panels keep the old values.
   ESPDatascopePanel.ip       = this.ip;
   ESPDatascopePanel.password = this.adminPassword;

   ESPLoopbackPanel.ip        = this.ip;
   ESPLoopbackPanel.password  = this.adminPassword;

   ESPDiagPanel.ip        = this.ip;
   ESPDiagPanel.password  = this.adminPassword;


    // Main title
    jMenuFile.setText("File");
    jMenuFile.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuFile_actionPerformed(e);
      }
    });
    jMenuItemOpen.setText("Open");
    jMenuItemSave.setText("Save");
    // Save stays disabled on the menu and the toolbar until enableSave is called.
    jMenuItemSave.setEnabled(false);

    jMenuItemSaveAs.setText("Save As");

    jMenuTools.setText("Tools");

    jMenuItemDataScope.setText("DataScope");

    jMenuItemESPLoop.setText("Loopback");

   jMenuItemESPDiag.setText("Status");


    jMenuOptions.setText("Options");


    jMenuItemPreferences.setText("Preferences");

    jMenuItemExit.setToolTipText("Exit");
    jMenuItemExit.setText("Exit");
    jMenuItemAbout.setText("About");

    // ESPView toolbar
    jMenuBar1.setAlignmentY(0.5f);

    // The 6-point size only affects button text, since these buttons show icons.
    jButtonSave.setFont(new Font("Dialog", Font.PLAIN, 6));
    jButtonSave.setEnabled(false);
    jButtonSave.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonSave_actionPerformed(e);
      }
    });

    jButtonOpen.setFont(new Font("Dialog", Font.PLAIN, 6));
    jButtonOpen.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jButtonOpen_actionPerformed(e);
      }
    });

    jMenuItemOpen.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItemOpen_actionPerformed(e);
      }
    });

    jMenuItemSave.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItemSave_actionPerformed(e);
      }
    });

    jMenuItemDataScope.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItemDataScope_actionPerformed(e);
      }
    });

    jMenuItemESPLoop.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItemESPLoop_actionPerformed(e);
      }
    });

    jMenuItemESPDiag.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItemESPDiag_actionPerformed(e);
      }
    });


    jMenuItemExit.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        jMenuItemExit_actionPerformed(e);
      }
    });

    jMenuFile.add(jMenuItemOpen);
    jMenuFile.add(jMenuItemSave);
    jMenuFile.add(jMenuItemExit);


    jMenuTools.add(jMenuItemDataScope);
    jMenuTools.add(jMenuItemESPLoop);
    jMenuTools.add(jMenuItemESPDiag);

   jMenuOptions.add(jMenuItemPreferences);

    // Main Title
    jMenuBar1.add(jMenuFile);
    jMenuBar1.add(jMenuTools);



    // ESPView Toolbar
    jToolBarView1.add(jButtonSave, null);
    jToolBarView1.add(jButtonOpen, null);
    // The toolbar is added inside the menu bar, so the Save and Open icons sit on the same row as
    // the File and Tools menus.
    jMenuBar1.add(jToolBarView1);


   // Layout ESPView items
    Container content = getContentPane();
    content.setLayout(borderLayout1);

    menuJPanel.setLayout(borderLayout2);
    menuJPanel.setBackground(Color.WHITE);

    menuJPanel.add(jMenuBar1, BorderLayout.NORTH);
    menuJPanel.add(espViewVersion, BorderLayout.WEST);
    // Added without a constraint, so BorderLayout puts the strut in CENTER, between the version
    // label on the WEST and the logo on the EAST.
    menuJPanel.add(Box.createHorizontalStrut(30));
    menuJPanel.add(valtarexImage,BorderLayout.EAST);

    // The ESP-View Tabbed Panel
    tabbedPane.addTab("Datascope", null, ESPDatascopePanel, "ESP Datascope");
    // Tab order fixes the indices 0, 1 and 2 that the Tools menu handlers select, so reordering
    // these calls means updating those handlers.
    tabbedPane.addTab("Loopback",  null, ESPLoopbackPanel,  "ESP Loopback");
    tabbedPane.addTab("Status",    null, ESPDiagPanel,      "ESP Port Status");

    tabbedPane.setBackground(new Color(255,255,204));
    tabbedPane.setForeground(Color.BLACK);
    content.setBackground(blue);

    // The ESP-View Main Panel
    content.add(menuJPanel, BorderLayout.NORTH);
   content.add   (tabbedPane, BorderLayout.CENTER);

    // Closing the ESP-View window
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    WindowListener windowListener        = new WindowAdapter()
                                           {
                                               public void windowClosing(WindowEvent w)
                                               {
                                                 // stopThreads ends with System.exit(0), which
                                                 // terminates the process.
                                                 stopThreads();
                                                 setVisible(false);
                                                 dispose();
                                               }
                                           }
                                            ;
                // Add the listener
                addWindowListener(windowListener);



    setVisible(true);

  setLocation(50,0);
  repaint();


  }


 /**
  * Arguments are used only when exactly three are given: address, password, ports. With any other
  * count all three fields stay null and start() passes null to the panels.
  */
 public static void main(String[] args) {

 Trace.startLogging(null);
 ESPView espView = new ESPView();


    if( args.length == 3) {      // ip address, password, ports
        espView.ip = args[0];
        espView.adminPassword = args[1];
        espView.ports = args[2];
    }



    espView.setTitle("ESP-View");
    espView.start();

    // pack sizes the frame to its components' preferred sizes; resizing is then turned off, so
    // that size stays fixed.
    espView.pack();
   espView.setVisible(true);

    espView.setResizable(false);

 }


	  void jButtonSave_actionPerformed(ActionEvent e)
	  {
	    // Returns without saving when the toolbar button is disabled, matching the state kept by
	    // enableSave and disableSave.
	    if (!jButtonSave.isEnabled())
	      return;

        ESPDatascopePanel.saveCapturedData();

	  }


	  void jButtonOpen_actionPerformed(ActionEvent e)
	  {
	   if (!jButtonOpen.isEnabled())
	      return;

         // Opening from the toolbar first puts the Datascope panel into review mode and refreshes
         // its bottom toolbar, then opens the file; the File menu's Open skips these two steps.
         ESPDatascopePanel.mb_review = true;

         // Update bottom toolbar for review
         ESPDatascopePanel.changeStatusBottomToolBar();

		 ESPDatascopePanel.openDatascopeFile();

	  }


	  void jMenuItemOpen_actionPerformed(ActionEvent e)
	  {
        if (!jMenuItemOpen.isEnabled())
	      return;
		ESPDatascopePanel.openDatascopeFile();
	  }

	  void jMenuItemSave_actionPerformed(ActionEvent e)
	  {
	   if (!jMenuItemSave.isEnabled())
	      return;
        ESPDatascopePanel.saveCapturedData();
	  }

    /**
     * Index 0 is the Datascope tab, because of the order of the addTab calls in start().
     */
    void jMenuItemDataScope_actionPerformed(ActionEvent e)
	  {
       tabbedPane.setSelectedIndex(0);
	  }

    /**
     * Index 1 is the Loopback tab.
     */
    void jMenuItemESPLoop_actionPerformed(ActionEvent e)
	  {
       tabbedPane.setSelectedIndex(1);
	  }

      /**
       * Index 2 is the Status tab.
       */
      void jMenuItemESPDiag_actionPerformed(ActionEvent e)
	  {
       tabbedPane.setSelectedIndex(2);
	  }


    void jMenuFile_actionPerformed(ActionEvent e)
	  {
	  }


	  /**
	   * Exits the application, because stopThreads finishes with System.exit.
	   */
	  void jMenuItemExit_actionPerformed(ActionEvent e)
	  {
         // Stop threads from executing if they exist/are active
		 stopThreads();
	  }

	  /**
	   * Each enable or disable helper changes the toolbar button and its menu item together, so
	   * the two always show the same state.
	   */
	  void disableOpen() {
	    jButtonOpen.setEnabled(false);
	     jMenuItemOpen.setEnabled(false);
	  }
	  void disableSave() {
	    jButtonSave.setEnabled(false);
	    jMenuItemSave.setEnabled(false);
	  }

      void enableOpen()  {
	     jButtonOpen.setEnabled(true);
	     jMenuItemOpen.setEnabled(true);
	  }


      void enableSave()  {
	     jButtonSave.setEnabled(true);
	     jMenuItemSave.setEnabled(true);
	  }

        /**
         * Stops the Datascope, Loopback and Status threads in that order, then calls
         * System.exit(0), which ends the JVM whether or not those threads have finished. The panel
         * fields are null until start() runs.
         */
        final void stopThreads(){
	      ESPDatascopePanel.stopDatascopeThread();
	      ESPLoopbackPanel.stopLoopbackThread();
          ESPDiagPanel.stopDiagThread();
	      System.exit(0);
	  }


}

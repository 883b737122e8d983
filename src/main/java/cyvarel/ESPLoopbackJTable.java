package cyvarel;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Set up table for viewing the loopback results of each port tested.
 */
public class ESPLoopbackJTable {

  /**
   * Empty row template: ESPLoopbackThread adds one row of it per port tested.
   */
  public Object[][] data = new Object[][]{};

  // Columns 0-4, as ESPLoopbackThread fills them
  private String[] headers = {"Port", "Tx Count", "Rx Count", "Verification Errors", "Rate"};

  public JTable jt;            // show data here
  public JScrollPane jsp;      // JScrollPane for jt object

  // tableModel is initially empty, not editable
  public DefaultTableModel model = new DefaultTableModel(data, headers){
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    };
  };

  ESPLoopbackJTable() {
    jt = new JTable(model);
    jt.setBorder(BorderFactory.createEtchedBorder());
    jt.setBackground(Color.white);
    jt.setRowHeight(20);
    jsp = new JScrollPane(jt);
  }
}

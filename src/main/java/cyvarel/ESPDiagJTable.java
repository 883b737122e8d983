/*
 * Builds the all-ports statistics view: a non-editable DefaultTableModel with fourteen named
 * columns, a JTable with fixed column widths and centred cells, and the scroll pane the polling
 * thread puts on the diag panel. Callers add and fill rows through model, using the header
 * positions as column indexes. The class extends DefaultTableCellRenderer, and its rendering
 * method passes straight through to it.
 */
package cyvarel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Set up table for viewing all ports stats for single device.
 */
public class ESPDiagJTable extends DefaultTableCellRenderer {

  /**
   * Empty at construction. DefaultTableModel copies it into its own storage, so added rows live
   * only in model. It is also passed to addRow as row content, which gives a row of empty cells
   * padded to the column count.
   */
  public Object[][] data = new Object[][]{}; //empty at start

  /**
   * The order here fixes the column indexes 0 to 13 that the polling thread uses with setValueAt.
   */
  private String[] headers = {
    "Port",
    "Remote IP",
    "Tx Tot",
    "Rx Tot",
    "Tx", "Rx",
     "Parity",
     "Framing",
     "Overrun",
     "Speed",
     "Size",
     "Parity",
     "Stop",
     "Flow"
  };

  public JTable jt;						    // show data here
  public JScrollPane jsp;			// JScrollPane for jt object

  // tableModel is initially empty, not editable
  public DefaultTableModel model = new DefaultTableModel(data, headers){
    // Every cell is read-only; values change only through setValueAt calls in code.
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    };
  };
  public TableColumnModel cm;




  ESPDiagJTable() {

    // Fix table column widths
    cm = new DefaultTableColumnModel(){
      // Counts the columns added so far, so each width is chosen by order of addition. On the
      // first population from the model this order matches the model index, and any column past 13
      // gets 75. The counter is never reset.
      int col = 0;
      public void addColumn(TableColumn tc) {
        if(col == 0)
        {col++; tc.setMaxWidth(35); tc.setMinWidth(35);}
        else
          if(col == 1)
          {col++; tc.setMaxWidth(130); tc.setMinWidth(130);}
          else
            if(col == 2)
            {col++; tc.setMaxWidth(100); tc.setMinWidth(100);}
            else
              if(col == 3)
              {col++; tc.setMaxWidth(100); tc.setMinWidth(100);}
              else
                if(col == 4)
                {col++; tc.setMaxWidth(93); tc.setMinWidth(93);}
                else
                  if(col == 5)
                  {col++; tc.setMaxWidth(93); tc.setMinWidth(93);}
                  else
                    if(col == 6)
                    {col++; tc.setMaxWidth(45); tc.setMinWidth(45);}
                    else
                      if(col == 7)
                      {col++; tc.setMaxWidth(52); tc.setMinWidth(52);}
                      else
                        if(col == 8)
                        {col++; tc.setMaxWidth(52); tc.setMinWidth(52);}
                        else
                          if(col == 9)
                          {col++; tc.setMaxWidth(57); tc.setMinWidth(57);}
                          else
                            if(col == 10)
                            {col++; tc.setMaxWidth(35); tc.setMinWidth(40);}
                            else
                              if(col == 11)
                              {col++; tc.setMaxWidth(45); tc.setMinWidth(45);}
                              else
                                if(col == 12)
                                {col++; tc.setMaxWidth(40); tc.setMinWidth(40);}
                                else
                                {col++; tc.setMaxWidth(75); tc.setMinWidth(75);}

                                super.addColumn(tc);
      }
    };

    // create JTable based on tableModel and columnModel
    jt = new JTable(model, cm){
    };

    // A column model is passed to the JTable, so it does not create columns itself. This call adds
    // one TableColumn per model column through the addColumn override above, which applies the
    // widths.
    jt.createDefaultColumnsFromModel();
    jt.setBorder(BorderFactory.createEtchedBorder());
    jt.setBackground(Color.white);
    jt.setColumnSelectionAllowed(false);
    jt.setCellSelectionEnabled(false);
    jt.setRowHeight(20);
    // With auto-resize off the fixed widths are kept, and the scroll pane scrolls sideways when
    // the panel is narrower than the table.
    jt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    jsp = new JScrollPane(jt);

    // Center all column data
    DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
    // One centring renderer is shared by all 14 columns. getColumn needs every index up to 13 to
    // exist, which the call above ensures.
    dtcr.setHorizontalAlignment(SwingConstants.CENTER);
    jt.getColumnModel().getColumn(0).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(1).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(2).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(3).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(4).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(5).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(6).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(7).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(8).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(9).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(10).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(11).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(12).setCellRenderer(dtcr);
    jt.getColumnModel().getColumn(13).setCellRenderer(dtcr);
  }

  // use Object's toString() method to provide display value
  public Component getTableCellRendererComponent(
    JTable table,
    Object value,
    boolean isSelected,
    boolean isFocused,
    int row,
    int column) {

    return super.getTableCellRendererComponent(
        table,
        value,
        isSelected,
        isFocused,
        row,
        column);
  }

  // nbr of rows in tableModel
  public int getRowCount() {
    // Reports the length of the data array, not the model's row count. Rows added through model do
    // not change this value.
    return data.length;
  }

  // nbr of columns in tableModel
  public int getColumnCount() {
    return headers.length;
  }

  // data from tableModel
  public Object getValueAt(int row,int col) {
    return data[row][col];
  }

  // name of columns in tableModel
  public String getColumnName(int columnIndex) {
    return headers[columnIndex];
  }

  // the Class of the object we're storing in each column (may be thought of as a storage property)
  public Class getColumnClass(int columnIndex) {
    // Takes the class of the value in row 0, so it needs at least one row in data and a non-null
    // cell in that column.
    return data[0][columnIndex].getClass();
  }
}

package cyvarel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Rows come in Rx/Tx pairs: even rows are Rx and the following odd row is Tx. Exactly one pair is
 * highlighted, and prevRow records its first row.
 */
public class ESPJTable extends DefaultTableCellRenderer {
  public Object[][] data;
  private String[] headers;
  private String rowNameRx = "Rx";
  private String rowNameTx = "Tx";
  public boolean white = false;
  public boolean wrap = false;
  public boolean mousedrag = false;
  public boolean mouseClick = false;
  public boolean buttonControl = false;
  public boolean playBackMode = false;
  public int prevRow = 0;
  public boolean playBackModeFirst = true;
  public ESPDatascopeJPanel espDatascopeJPanel;
  public JTable jt;
  public JScrollPane jsp;
  public DefaultTableModel model;
  public TableColumnModel cm;
  public JViewport jv;

  ESPJTable() {
    super();
    data = new Object[0][];
    headers = new String[] { "Rx/Tx", "ESP Scope Hex Data", "ASCII Data" };
    prevRow = 0;
    model = new DefaultTableModel(data, headers) {

      public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
      }
    };

    // Widths follow the order in which columns are added: the first is capped at 40, the second
    // needs at least 320, the third 140 and the fourth 50. The counter never resets, so columns
    // added later get no limits.
    TableColumnModel cm = new DefaultTableColumnModel() {
      int col = 0;

      public void addColumn(TableColumn tc) {
        if (col == 0) {
          col++;
          tc.setMaxWidth(40);
        } else if (col == 1) {
          col++;
          tc.setMinWidth(320);
        } else if (col == 2) {
          col++;
          tc.setMinWidth(140);
        } else if (col == 3) {
          col++;
          tc.setMinWidth(50);
        }
        super.addColumn(tc);
      }

    };

    jt = new JTable(model, cm) {
      public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
        try {
          // color lines differently
          if (rowIndex % 2 == 0) {
            // Only the exact " TX"/" RX" literals stored by this class mark the highlighted pair.
            // Mixed-case " Tx"/" Rx" mark a normal pair. Column 0 must be written with these same
            // literals for the highlight to show.
            if (model.getValueAt(rowIndex, 0) == " TX" || model.getValueAt(rowIndex, 0) == " RX") {
              c.setBackground(new Color(255, 204, 0)); // highlighted pair
              c.setForeground(new Color(0, 51, 153));
            } else {
              c.setBackground(new Color(255, 255, 204)); // light yellow color
              c.setForeground(new Color(0, 51, 153));
            }
          } else if (rowIndex % 2 == 1) {
            if (model.getValueAt(rowIndex, 0) == " TX" || model.getValueAt(rowIndex, 0) == " RX") {
              c.setBackground(new Color(0, 51, 153)); // highlighted pair
              c.setForeground(Color.WHITE);
            } else {
              c.setBackground(Color.WHITE);
              c.setForeground(new Color(0, 51, 153));
            }
          }



          // The renderer itself moves the highlight. When a selected cell is painted during a
          // mouse press, the pair holding that row becomes the highlighted one. A drag, or a click
          // inside the current pair, leaves it unchanged.
          if ((isCellSelected(rowIndex, vColIndex)) && (mouseClick == true)) {
            // prevRow is always the even first row (Rx) of the highlighted pair, so prevRow + 1 is
            // its Tx row.
            if ((prevRow == rowIndex) || (mousedrag == true) || (prevRow + 1 == rowIndex)) {
              // same pair is already highlighted, nothing to do
            } else {
              if (rowIndex % 2 == 0) { // TX or Rx
                this.setValueAt(" RX", rowIndex, 0);
                this.setValueAt(" TX", rowIndex + 1, 0);
                // fire a table cell updated
                model.fireTableCellUpdated(rowIndex, 0);
                model.fireTableCellUpdated(rowIndex, 1);
                model.fireTableCellUpdated(rowIndex, 2);
                model.fireTableCellUpdated(1 + rowIndex, 0);
                model.fireTableCellUpdated(1 + rowIndex, 1);
                model.fireTableCellUpdated(1 + rowIndex, 2);
                // reset the previously highlighted rx/tx pair
                if (playBackModeFirst) {
                  this.setValueAt(" Rx", prevRow, 0);
                  this.setValueAt(" Tx", prevRow + 1, 0);
                  model.fireTableCellUpdated(prevRow, 0);
                  model.fireTableCellUpdated(prevRow, 1);
                  model.fireTableCellUpdated(prevRow, 2);
                  model.fireTableCellUpdated(prevRow + 1, 0);
                  model.fireTableCellUpdated(prevRow + 1, 1);
                  model.fireTableCellUpdated(prevRow + 1, 2);
                }
                prevRow = rowIndex;

              } else { // Rx or Tx
                this.setValueAt(" RX", rowIndex - 1, 0);
                this.setValueAt(" TX", rowIndex, 0);
                // fire a table cell updated
                model.fireTableCellUpdated(rowIndex, 0);
                model.fireTableCellUpdated(rowIndex, 1);
                model.fireTableCellUpdated(rowIndex, 2);
                model.fireTableCellUpdated(rowIndex - 1, 0);
                model.fireTableCellUpdated(rowIndex - 1, 1);
                model.fireTableCellUpdated(rowIndex - 1, 2);
                // reset the previously highlighted rx/tx pair
                if (playBackModeFirst == true) {
                  this.setValueAt(" Rx", prevRow, 0);
                  this.setValueAt(" Tx", prevRow + 1, 0);
                  model.fireTableCellUpdated(prevRow, 0);
                  model.fireTableCellUpdated(prevRow, 1);
                  model.fireTableCellUpdated(prevRow, 2);
                  model.fireTableCellUpdated(prevRow + 1, 0);
                  model.fireTableCellUpdated(prevRow + 1, 1);
                  model.fireTableCellUpdated(prevRow + 1, 2);
                }
                // For an odd (Tx) row the pair starts one row up. For example, a click on row 7
                // gives pair 6/7 and prevRow = 6.
                if (rowIndex != 0) {
                  prevRow = rowIndex - 1;
                  if (prevRow % 2 == 1) {
                    prevRow--; // recount for odd previous row
                  }
                } else {
                  prevRow = 0;
                }
              }
              // rowIndex must be a valid index into controlSigsPlayback; otherwise the catch below
              // reports the error.
              espDatascopeJPanel.updateControlSigsPlayback(rowIndex);
              espDatascopeJPanel.updateTimeStampsPlayback(rowIndex);
            }
            playBackModeFirst = true;
          }

        } catch (Exception error) {
          System.out.println("Caused the following error in the NewJTable class  " + error.toString());
        }
        return c;
      }

    };
    // Passing an explicit column model to JTable turns off automatic column creation, so the
    // columns must be built here from the model headers.
    jt.createDefaultColumnsFromModel();
    jt.setBorder(BorderFactory.createEtchedBorder());
    jt.setBackground(Color.white);
    jt.setColumnSelectionAllowed(false);
    jt.setCellSelectionEnabled(false);
    // setCellSelectionEnabled(false) also turns row selection off; rows must stay selectable for
    // a click to reach the renderer's isCellSelected check.
    jt.setRowSelectionAllowed(true);
    jt.setRowHeight(20); // set the height of the rows
    jt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jt.setDragEnabled(false);
    // Page Up/Down and the arrow keys move the highlighted pair and update the panel's control
    // signals and timestamps for the new row.
    jt.addKeyListener(new MyKeyListener(jt));

    jt.addMouseListener(new MouseAdapter() {
      // mouseClick is true only between press and release. The renderer acts on selection only
      // within that window.
      public void mousePressed(MouseEvent e) {
        mouseClick = true;
      }

      public void mouseReleased(MouseEvent e) {
        mousedrag = false;
        mouseClick = false;
      }
    });

    jt.addMouseMotionListener(new MouseMotionListener() {
      // user pressed the mouse click and then dragged the mouse on the screen
      public void mouseDragged(MouseEvent event) {
        // mousedrag stays set until release, so dragging across rows never moves the highlight.
        mousedrag = true;
      }

      public void mouseMoved(MouseEvent event) {
      }
    });


    jsp = new JScrollPane(jt);

  }

  public Component getTableCellRendererComponent(JTable table, // the Jtable
      Object value, // the value of the cell to be rendered
      boolean isSelected, // true if the cell is selected
      boolean isFocused, // true if the cell has focus
      int row, // the row of the cell to render
      int column) { // the column of the cell to render
    return super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);
  }

  public void assignESPDatascopeJPanel(ESPDatascopeJPanel esp) {
    espDatascopeJPanel = esp;
  }

  public int getRowCount() {
    return data.length;
  }

  public int getColumnCount() {
    return headers.length;
  }

  /**
   * Column 0 is derived from row parity and ignores data. Other columns index data directly.
   */
  public Object getValueAt(int row, int col) {
    if(col == 0) {
      if(row%2 == 0)
        return rowNameRx;
      else
        return rowNameTx;
    } else {
      return data[row][col];
    }
  }

  public String getColumnName(int columnIndex) {
    return headers[columnIndex];
  }

  /**
   * data must hold at least one row. The constructor leaves it empty, so calling this before data
   * is filled throws.
   */
  public Class getColumnClass(int columnIndex) {
    return data[0][columnIndex].getClass();
  }

  // class listener to detect the up, down, page up and page down keys
  class MyKeyListener implements KeyListener {
    JTable jt = null;

    MyKeyListener(JTable table) {
      this.jt = table;
    }

    public void keyPressed(KeyEvent e) {
      switch (e.getKeyCode()) {
        case KeyEvent.VK_PAGE_UP:
          rewind();
          break;

        case KeyEvent.VK_PAGE_DOWN:
          forward();
          break;

        case KeyEvent.VK_DOWN:
          down();
          break;


        case KeyEvent.VK_UP:
          up();
          break;

      }
    }

    public void keyTyped(KeyEvent e) {};

    public void keyReleased(KeyEvent e) {};

    public void scrollToCenter(JTable table, int rowIndex, int vColIndex) {
      // The table must sit directly in a JViewport. The JScrollPane built in the constructor
      // provides one.
      JViewport viewport = (JViewport) table.getParent();

      // This rectangle is relative to the table where the
      // northwest corner of cell (0,0) is always (0,0).
      Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

      // The location of the viewport relative to the table
      Rectangle viewRect = viewport.getViewRect();

      // Translate the cell location so that it is relative
      // to the view, assuming the northwest corner of the
      // view is (0,0)
      rect.setLocation(rect.x - viewRect.x, rect.y - viewRect.y);

      // Calculate location of rect if it were at the center of view
      int centerX = (viewRect.width - rect.width) / 2;
      // This is the offset that centers the cell. For example, a 400-pixel view and a 20-pixel row
      // give 190.
      int centerY = (viewRect.height - rect.height) / 2;

      // Fake the location of the cell so that scrollRectToVisible
      // will move the cell to the center
      if(rect.x < centerX) {
        // Shifting the rectangle past the cell by the centering offset makes scrollRectToVisible
        // scroll far enough to leave the cell in the middle of the view.
        centerX = -centerX;
      }
      if(rect.y < centerY) {
        centerY = -centerY;
      }
      rect.translate(centerX, centerY);

      // Scroll the area into view.
      viewport.scrollRectToVisible(rect);
    }

    /**
     * Page Up moves the highlight back 20 rows, which is 10 pairs. Within 20 rows of the top it
     * jumps to pair 0/1 instead.
     */
    public void rewind() {
      int rowCount = jt.getRowCount();
      int x = 0;
      if(prevRow <= 20) { // if you can't go back any farther
        x = 0;
        scrollToCenter(jt, x, 0);
        model.setValueAt(" Rx", prevRow, 0);
        model.setValueAt(" Tx", prevRow + 1, 0);
        model.setValueAt(" RX", x, 0);
        model.setValueAt(" TX", x + 1, 0);
        // fire a table cell updated
        model.fireTableCellUpdated(x, 0);
        model.fireTableCellUpdated(x, 1);
        model.fireTableCellUpdated(x, 2);
        model.fireTableCellUpdated(1 + x, 0);
        model.fireTableCellUpdated(1 + x, 1);
        model.fireTableCellUpdated(1 + x, 2);
        prevRow = x;
        espDatascopeJPanel.updateControlSigsPlayback(x);
        espDatascopeJPanel.updateTimeStampsPlayback(x);
      } else {
        x = prevRow;
        scrollToCenter(jt, x - 20, 0); // go back 10 rx/tx pairs
        model.setValueAt(" Rx", x, 0);
        model.setValueAt(" Tx", x + 1, 0);
        model.setValueAt(" RX", x - 20, 0);
        model.setValueAt(" TX", x - 20 + 1, 0);
        // fire a table cell updated
        model.fireTableCellUpdated(x, 0);
        model.fireTableCellUpdated(x, 1);
        model.fireTableCellUpdated(x, 2);
        model.fireTableCellUpdated(1 + x, 0);
        model.fireTableCellUpdated(1 + x, 1);
        model.fireTableCellUpdated(1 + x, 2);
        prevRow -= 20;
        espDatascopeJPanel.updateControlSigsPlayback(x - 20);
        espDatascopeJPanel.updateTimeStampsPlayback(x - 20);
      }
    }

    public void forward() {
      int rowCount = jt.getRowCount();
      int x = 0, y = 0;
      // Page Down moves forward 20 rows. Near the end it jumps to the last pair, which assumes an
      // even row count. For example, with 100 rows the last pair is 98/99.
      if((rowCount - prevRow) <= 20) { // if you can't go any farther forward
        // select last row to go to bottom
        x = jt.getRowCount() - 2;
        y = jt.getRowCount() - 1;
        scrollToCenter(jt, x, 0);
        model.setValueAt(" Rx", prevRow, 0);
        model.setValueAt(" Tx", prevRow + 1, 0);
        model.setValueAt(" RX", x, 0);
        model.setValueAt(" TX", x + 1, 0);
        // fire a table cell updated
        model.fireTableCellUpdated(x, 0);
        model.fireTableCellUpdated(x, 1);
        model.fireTableCellUpdated(x, 2);
        model.fireTableCellUpdated((1 + x), 0);
        model.fireTableCellUpdated((1 + x), 1);
        model.fireTableCellUpdated((1 + x), 2);
        prevRow = x;
        espDatascopeJPanel.updateControlSigsPlayback(x);
        espDatascopeJPanel.updateTimeStampsPlayback(x);
      } else { // normal condition
        x = prevRow;
        scrollToCenter(jt, x + 20, 0); // forward 10 rx/tx pairs
        espDatascopeJPanel.updateControlSigsPlayback(x + 20);
        espDatascopeJPanel.updateTimeStampsPlayback(x + 20);
        model.setValueAt(" Rx", prevRow, 0);
        model.setValueAt(" Tx", prevRow + 1, 0);
        model.setValueAt(" RX", x + 20, 0);
        model.setValueAt(" TX", x + 20 + 1, 0);
        // fire a table cell updated
        model.fireTableCellUpdated(x, 0);
        model.fireTableCellUpdated(x, 1);
        model.fireTableCellUpdated(x, 2);
        model.fireTableCellUpdated((1 + x), 0);
        model.fireTableCellUpdated((1 + x), 1);
        model.fireTableCellUpdated((1 + x), 2);
        prevRow += 20;
      }
    }

    public void down() {
      int rowCount = jt.getRowCount();
      int x = 0;
      // Moves down only when a full pair follows the current one. For example, with 100 rows and
      // prevRow 96 the highlight moves to 98; at 98 it stays.
      if((rowCount - prevRow) > 2) { // only if there is a pair below
        x = prevRow;
        jt.setRowSelectionInterval(x + 2, x + 2);
        model.setValueAt(" Rx", x, 0);
        model.setValueAt(" Tx", x + 1, 0);
        model.setValueAt(" RX", x + 2, 0);
        model.setValueAt(" TX", x + 2 + 1, 0);
        // fire a table cell updated
        model.fireTableCellUpdated(x, 0);
        model.fireTableCellUpdated(x, 1);
        model.fireTableCellUpdated(x, 2);
        model.fireTableCellUpdated(1 + x, 0);
        model.fireTableCellUpdated(1 + x, 1);
        model.fireTableCellUpdated(1 + x, 2);
        prevRow += 2;
        espDatascopeJPanel.updateControlSigsPlayback(x + 2);
        espDatascopeJPanel.updateTimeStampsPlayback(x + 2);
      }
    }

    public void up() {
      int rowCount = jt.getRowCount();
      int x = 0;
      // At or near the top (prevRow up to 2), up snaps to pair 0/1 instead of stepping back two
      // rows.
      if(prevRow <= 2) { // if you can't go back any farther
        x = 0;
        jt.setRowSelectionInterval(x, x + 1);
        model.setValueAt(" Rx", prevRow, 0);
        model.setValueAt(" Tx", prevRow + 1, 0);
        model.setValueAt(" RX", x, 0);
        model.setValueAt(" TX", x + 1, 0);
        // fire a table cell updated
        model.fireTableCellUpdated(x * 2, 0);
        model.fireTableCellUpdated(x * 2, 1);
        model.fireTableCellUpdated(x * 2, 2);
        model.fireTableCellUpdated(1 + x * 2, 0);
        model.fireTableCellUpdated(1 + x * 2, 1);
        model.fireTableCellUpdated(1 + x * 2, 2);
        prevRow = x;
        espDatascopeJPanel.updateControlSigsPlayback(x);
        espDatascopeJPanel.updateTimeStampsPlayback(x);
      } else { // normal condition
        x = prevRow;
        jt.setRowSelectionInterval(x - 2, x - 1);
        model.setValueAt(" Rx", x, 0);
        model.setValueAt(" Tx", x + 1, 0);
        model.setValueAt(" RX", x - 2, 0);
        model.setValueAt(" TX", x - 2 + 1, 0);
        // fire a table cell updated
        model.fireTableCellUpdated(x * 2 - 2, 0);
        model.fireTableCellUpdated(x * 2 - 2, 1);
        model.fireTableCellUpdated(x * 2 - 2, 2);
        model.fireTableCellUpdated(x * 2 - 1, 0);
        model.fireTableCellUpdated(x * 2 - 1, 1);
        model.fireTableCellUpdated(x * 2 - 1, 2);
        prevRow -= 2;
        espDatascopeJPanel.updateControlSigsPlayback(x - 2);
        espDatascopeJPanel.updateTimeStampsPlayback(x - 2);
      }
    }

  }

}

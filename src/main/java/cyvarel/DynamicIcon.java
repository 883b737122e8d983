package cyvarel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Indicator for diag functions.
 */
public class DynamicIcon extends JPanel {

  // Temporary Indicator Data:

  int xDCD = 10;
  int yDCD = 10;
  final int width = 10;
  final int height = 10;

  // DataScope
  public JLabel db9Image = new JLabel(new ImageIcon((espDatascopeJPanelClass == null ? espDatascopeJPanelClass = classForName("cyvarel.ESPDatascopeJPanel") : espDatascopeJPanelClass).getResource("images/db9.gif")));

  public BorderLayout borderLayoutControlSigs = new BorderLayout();
  Image img;

  /**
   * Create a dynamic panel that paints the control signals over a static image of the DB9 connector.
   */
  public DynamicIcon() {
    setLayout(borderLayoutControlSigs);
    setBackground(Color.BLACK);
    setForeground(Color.WHITE);
    add(db9Image, BorderLayout.CENTER);
    repaint();
  }

  /**
   * Paint the DB9 and control signals.
   * @param g
   */
  public void paint(Graphics g) {
    super.paint(g);
    g.drawImage(img, 0, 0, this);
    g.setColor(Color.GREEN);
    // Draws a fixed 10 by 10 green dot at (xDCD, yDCD), which starts at (10, 10).
    g.fillOval(xDCD, yDCD, width, height);
  }

  /**
   * Filled on first use by the db9Image initializer. The image path is resolved relative to this
   * class.
   */
  static Class espDatascopeJPanelClass;

  /**
   * Load a class by name.
   * @param className
   * @return
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrown as an unchecked error so the lookup can run inside a field initializer, which
      // cannot throw checked exceptions.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

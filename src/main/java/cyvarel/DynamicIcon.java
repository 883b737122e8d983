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
  public JLabel db9Image = new JLabel(new ImageIcon(ESPDatascopeJPanel.class.getResource("images/db9.gif")));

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
}

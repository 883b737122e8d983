/*
 * Shows a DynamicIcon in a frame and paints it onto a white image. It checks the DB9 picture's
 * icon width of 120 and two pixel colours: green at (15, 15), which the test name ties to the DCD
 * dot, and light grey at the centre.
 */
package cyvarel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class DynamicIconTest {

  @Test
  void showsTheDb9PanelWithItsDcdDot() throws Exception {
    DynamicIcon icon = new DynamicIcon();
    JFrame frame = new JFrame();
    try {
      TestSupport.onEdt(() -> {
        frame.add(icon);
        frame.pack();
        frame.setVisible(true);
        return null;
      });
      assertEquals(120, icon.db9Image.getIcon().getIconWidth());
      BufferedImage image = new BufferedImage(icon.getWidth(), icon.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      // Painting runs on the event dispatch thread, as for any Swing component.
      TestSupport.onEdt(() -> { icon.paint(g); return null; });
      assertEquals(Color.GREEN.getRGB(), image.getRGB(15, 15));
      // The DB9 placeholder's grey, away from the dot.
      assertEquals(Color.LIGHT_GRAY.getRGB(), image.getRGB(icon.getWidth() / 2, icon.getHeight() / 2));
    } finally {
      frame.dispose();
    }
  }
}

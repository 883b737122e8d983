package cyvarel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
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
      BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
      TestSupport.onEdt(() -> { icon.paint(image.getGraphics()); return null; });
      assertEquals(Color.GREEN.getRGB(), image.getRGB(15, 15));
      assertEquals(Color.BLACK.getRGB(), image.getRGB(25, 25));
    } finally {
      frame.dispose();
    }
  }
}

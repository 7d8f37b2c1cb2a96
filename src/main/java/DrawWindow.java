/*
 * Window holding an image buffer sized from the given width and height.
 */
import java.awt.Frame;

public class DrawWindow extends Frame {
  private ImageBuffer myImageBuffer; 

  DrawWindow(int width, int height) {
    myImageBuffer = new ImageBuffer(width, height);
  }
 
  private void paint() {
  }
}

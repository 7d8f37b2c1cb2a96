/**
 * A class storing all the color information of an image (x & y are just
 * the xy coordinates of the pixels in the image).
 */

public class ImageBuffer {

  //--------------
  // Attributes
  //--------------

  // storing color information
  long[][] redBuffer;
  long[][] greenBuffer;
  long[][] blueBuffer;
  private int width;
  private int height;


  /////////////////////////////////////////////////////////////
  // Construction //
  /////////////////////////////////////////////////////////////  
    
  ImageBuffer(int width,int height) {
    // Width is the first index. A negative size throws NegativeArraySizeException.
    redBuffer = new long[width][height];
    greenBuffer = new long[width][height];
    blueBuffer = new long[width][height];
    this.width = width;
    this.height = height;
    clearBuffer();
  }


  /////////////////////////////////////////////////////////////
  // Public methods //
  /////////////////////////////////////////////////////////////

  /**
   * Clear all the colors in the image buffer, so make it pure black
   */
  public void clearBuffer() {
    for (int x = 0; x<width; x = x+1)
      for (int y = 0; y<height; y = y+1) {
        redBuffer[x][y] = 0;
        greenBuffer[x][y] = 0;
        blueBuffer[x][y] = 0;
      }
  }

  /**
   * Add a rgb color to a pixel in the image.
   * This method checks whether the pixel is in the buffer.
   */
  public void addColor(int pixX, int pixY, 
                       long r, long g, long b) {

    // check if pixel is in array
    if ((pixX>=0)&&(pixY>=0)&&
        (pixX<=width-1)&&
        (pixY<=height-1)) {
          // Pixels outside the buffer are ignored without notice. Large sums wrap on long
          // overflow.
          redBuffer[pixX][pixY] = redBuffer[pixX][pixY]+r;
          greenBuffer[pixX][pixY] = greenBuffer[pixX][pixY]+g;
          blueBuffer[pixX][pixY] = blueBuffer[pixX][pixY]+b;
        }
  }

  /**
   * Subtract a rgb color from a pixel in the image.
   * This method checks whether the pixel is in the buffer.
   */
  public void subColor(int pixX, int pixY, 
                       long r, long g, long b) {

    // check if pixel is in array
    if ((pixX>=0)&&(pixY>=0)&&
        (pixX<=width-1)&&
        (pixY<=height-1)) {
          // Subtracting the same values passed to addColor restores the pixel exactly.
          redBuffer[pixX][pixY] = redBuffer[pixX][pixY] - r;
          greenBuffer[pixX][pixY] = greenBuffer[pixX][pixY] - g;
          blueBuffer[pixX][pixY] = blueBuffer[pixX][pixY] - b;
        }
  }

}

/**
 * A class for 2D points on the image.
 */

public class ImagePoint {


  //----------------
  // Attributes
  //----------------

  double x_val, y_val;

  /////////////////////////////////////////////////////////////
  // Construction //
  /////////////////////////////////////////////////////////////

  ImagePoint(double ax, double ay) {
    x_val = ax;
    y_val = ay;
  }
  
  /**
   * Starts the point at the origin (0, 0).
   */
  ImagePoint() {
    x_val = 0;
    y_val = 0;
  }

  /////////////////////////////////////////////////////////////
  // Public methods //
  /////////////////////////////////////////////////////////////

  void setPoint(double ax, double ay) {
    // Overwrites both coordinates in place, so every holder of this instance sees the new position
    // without a new object being made.
    x_val = ax;
    y_val = ay;
  }

}

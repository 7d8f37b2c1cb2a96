/**
 * A class for lines in 3D
 */

public class MLine {

  //--------------
  //  Atributes
  //--------------

  private MVector origin;
  private MVector direction;

  /////////////////////////////////////////////////////////////
  // Construction //
  /////////////////////////////////////////////////////////////

  MLine(MVector aOrigin, MVector aDirection) {
    origin = new MVector(aOrigin);
    direction = new MVector(aDirection);
  }

  MLine() {
    origin = new MVector();
    direction = new MVector();
  }

  /////////////////////////////////////////////////////////////
  // Public methods //
  /////////////////////////////////////////////////////////////

  void setLine(MVector aOrigin, MVector aDirection) {
    origin.setVector(aOrigin);
    direction.setVector(aDirection);
  }

  /**
   * Returns the internal vector, so changes made by the caller alter this line. The overload below
   * copies instead.
   */
  MVector getOrigin() {
    return(origin);
  }

  void getOrigin(MVector returnOrigin) {
    returnOrigin.setVector(origin);
  }

  MVector getDirection() {
    return(direction);
  }

  void getDirection(MVector returnDirection) {
    returnDirection.setVector(direction);
  }

  /**
   * Return whether this line intersects a sphere with given center and radius.
   * The two points of intersection are stored in intersection1 and intersection2.
   */
  boolean intersectSphere(MVector sphereCenter, double sphereRadius,
                          MVector intersection1, MVector intersection2) {

    // Solves |o - c + t*d|^2 = r^2, i.e. a_1*t^2 + 2*a_2*t + a_0 = 0, as t = -a_2/a_1 +/-
    // sqrt((a_2/a_1)^2 - a_0/a_1). Example: origin (0,0,-5), direction (0,0,1), unit sphere at 0:
    // a_1=1, a_2=-5, a_0=24, factor=1, t=6 and t=4, giving z=1 and z=-1.
    double factor; 

    // copy the local origin (relative to the sphere center) & direction
    MVector origin2 = new MVector(origin);
    MVector direction2 = new MVector(direction);

    origin2.subtract(sphereCenter);

    // if direction null, return false
    if (direction.getLength() == 0) {
      System.out.println("Cannot intersect sphere with null vector");
      return false;
    }


   // find the values for t 
   double a_1 = direction2.x_loc*direction2.x_loc
              +direction2.y_loc*direction2.y_loc
              +direction2.z_loc*direction2.z_loc;
   double a_2 = origin2.x_loc*direction2.x_loc
              +origin2.y_loc*direction2.y_loc
              +origin2.z_loc*direction2.z_loc;
   double a_0 = origin2.x_loc*origin2.x_loc
              +origin2.y_loc*origin2.y_loc
              +origin2.z_loc*origin2.z_loc
              -sphereRadius*sphereRadius;
   double square_1 = a_2/a_1;
   double square_0 = a_0/a_1;

   // get the intersection oints if possible
   factor = square_1*square_1-square_0;

   // check whether it intersects the sphere at all
   if (factor<0) {
     System.out.println("Line does not intesect sphere!");
     System.out.println("factor : "+factor);
     System.out.println(origin);
     System.out.println(direction);
     System.out.println(sphereCenter);
     System.out.println(origin2);
     System.out.println(direction2);
     System.out.println(sphereRadius);
     return(false);
   }

   factor = Math.sqrt(factor);

   // set the results
   double t_1 = -1*square_1+factor;
   double t_2 = -1*square_1-factor;

   // compute intersecting points
   intersection1.x_loc = origin.x_loc+t_1*direction.x_loc;
   intersection1.y_loc = origin.y_loc+t_1*direction.y_loc;
   intersection1.z_loc = origin.z_loc+t_1*direction.z_loc;
   intersection2.x_loc = origin.x_loc+t_2*direction.x_loc;
   intersection2.y_loc = origin.y_loc+t_2*direction.y_loc;
   intersection2.z_loc = origin.z_loc+t_2*direction.z_loc;
   return(true);

  }

  /**
   * Return a string representing this line.
   */
  public String toString() {
    return(""+origin.toString()+"/"+direction.toString());
  }

}

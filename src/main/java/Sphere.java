import java.util.Random;

public class Sphere {

   private MVector origin, toAngle, normal1, normal2, center;
   private double radius, angle, height, dev_angle, shift_angle;
   private boolean use_3D_target, shortsphere;
   private Experiment myexperiment;
   private MPlane plane;
   private MLine line;
   private MVector bottom, remove, shadow;

   /* CONSTRUCTORS */

   Sphere(Experiment experiment) {
      myexperiment = experiment;
      origin = new MVector(0, 0, 0);
      // Radius is never below 1 or below the contact radius.
      if (myexperiment.getContactRadius()>1) radius = myexperiment.getContactRadius();
      else radius = 1;
      // This must follow the radius assignment, since height and the contact geometry are derived
      // from it.
      setDefaults();
   }

   Sphere(double x, double y, double z, double radius, Experiment experiment) {
      myexperiment = experiment;
      origin = new MVector(x, y, z);
      this.radius = radius;
      if (myexperiment.getContactRadius() > this.radius) this.radius = myexperiment.getContactRadius();
      setDefaults();
   }

   Sphere(MVector begin, double radius, Experiment experiment) {
      myexperiment = experiment;
      origin = new MVector(begin.x_loc, begin.y_loc, begin.z_loc);
      this.radius = radius;
      if (myexperiment.getContactRadius() > this.radius) this.radius = myexperiment.getContactRadius();
      setDefaults();
   }

   private void setDefaults() {
      // Default state of object
      shortsphere = false;
      toAngle = new MVector(0, 0, 1);
      normal1 = new MVector();
      normal2 = new MVector();
      center = new MVector();
      bottom = new MVector();
      remove = new MVector();
      shadow = new MVector();
      plane = new MPlane();
      line = new MLine();
      toAngle.getNormals(normal1, normal2);
      angle =  2*(Math.PI/8);
      dev_angle = 2*(Math.PI/12);
      // Height covers the full diameter unless flat mode replaces it in setContactArea.
      height = 2*radius;
      shift_angle = 0;
      use_3D_target = false;

      setContactArea();
   }

   /**
    * Synchronized because bottom, remove, shadow, plane and line are shared scratch fields. The
    * plane sits radius behind origin along toAngle, and the result is true only when the point is
    * at least height from it along toAngle.
    */
   synchronized boolean DELinContactArea(MVector point) {

      // Get a plane perpendicular to toAngle and a line
      bottom.setVector(origin);
      remove.setVector(toAngle);
      remove.setLength(radius);
      bottom.subtract(remove);
      plane.setPlane(bottom, normal1, normal2);
      line.setLine(point, toAngle);

      if (plane.intersectLine(line, shadow)) { // Project point onto plane
         // The 1e-8 margin lets a point exactly height away count despite rounding.
         if (shadow.distanceFromPoint(point) < height-0.00000001) {
            return false;
         } else return true;
      } else {
         // Reached when the line along toAngle does not meet the plane; the point is then reported
         // as false.
         System.out.println("Unable to intersect line and plane: iCA");
         return false;
      }
   }


   /**
    * Flat mode only: cuts the sphere with a plane whose circle has the contact radius. Radius 5
    * and contact radius 3 give contactDistance 4, angle acos(0.8) ≈ 0.644 rad, height 9, and a
    * center 4 along toAngle from origin.
    */
   void setContactArea() {
      if (myexperiment.getFlatContact()) {
         double contactArea = myexperiment.getContactRadius();
         MVector moveFromOriginToPlane = new MVector();
         // Raising radius keeps the square root argument non-negative.
         if (radius < contactArea) {
            radius = contactArea;
         }

         double contactDistance = Math.sqrt(radius * radius - contactArea * contactArea);
         // A short sphere puts the plane on the other side of origin. With the numbers above:
         // contactDistance −4, angle ≈ 2.498 rad, height 1.
         if (shortsphere) {
            contactDistance = -1 * contactDistance;
         }
         angle = Math.acos(contactDistance / radius);
         height = radius + contactDistance;
         moveFromOriginToPlane.setVector(toAngle);
         moveFromOriginToPlane.setLength(contactDistance);
         center.setVector(origin);
         center.add(moveFromOriginToPlane);
      }
   }

   double getHeight() { return height; }

   MVector getCenter() { return center; }
   void getCenter(MVector c) { c.setVector(center); }

   boolean getShortSphere() { return shortsphere; }

   void setShortSphere(boolean input) {
      shortsphere = input;
      setContactArea();
   }

   MVector getOrigin() { return origin; }
   void getOrigin(MVector o) { o.setVector(origin); }
   void use3DTarget() { use_3D_target = true; }

   void use2DTarget() { use_3D_target = false; }

   void setOrigin(double x, double y, double z) {
      // Origin and axis are frozen once molecules are seeded; later calls only print a message.
      if (!myexperiment.moleculesSeeded()) {
         origin.setVector(x, y, z);
         setContactArea();
      }
      else System.out.println("Cannot set the origin of a sphere (molecules defined)");
   }

   void setOrigin(MVector vector) {
      if (!myexperiment.moleculesSeeded()) {
         origin.setVector(vector);
         setContactArea();
      }
      else  System.out.println("Cannot set the origin of a sphere (molecules defined)");
   }

   void setToAngle(double x, double y, double z) {
      if (!myexperiment.moleculesSeeded()) {
         toAngle.setVector(x, y, z);
         toAngle.getNormals(normal1, normal2);
         setContactArea();
      } else  System.out.println("Cannot set the vector of a sphere (molecules defined)");

   }

   void setToAngle(double vx, double vy, double vz, double n1x, double n1y, double n1z, double n2x, double n2y, double n2z) {
      if (!myexperiment.moleculesSeeded()) {
         // Accepted only when all three dot products are exactly zero; lengths are not checked.
         if (((vx*n1x + vy*n1y + vz*n1z) == 0) && // dot product = 0 ==> orthogonal
         ((vx*n2x + vy*n2y + vz*n2z) == 0) &&
         (n1x*n2x + n1y*n2y + n1z*n2z) == 0) {
            toAngle.setVector(vx, vy, vz);
            normal1.setVector(n1x, n1y, n1z);
            normal2.setVector(n2x, n2y, n2z);
            setContactArea();
         }
         else System.out.println("setToAngle: vectors are not orthogonal");
      } else System.out.println("Cannot set the vector of a sphere (molecules defined)");

   }

   void setToAngle(MVector vector) {
      if (!myexperiment.moleculesSeeded()) {
         toAngle.setVector(vector);
         toAngle.getNormals(normal1, normal2);
         setContactArea();
      } else System.out.println("Cannot set the vector of a sphere (molecules defined)");
   }

   MVector getToAngle() {
      return toAngle;
   }

   void getToAngle(MVector vector) {
      vector.setVector(toAngle);
   }

   MVector getNormal1() {
      return normal1;
   }

   void getNormal1(MVector vector) {
      vector.setVector(normal1);
   }

   MVector getNormal2() {
      return normal2;
   }

   void getNormal2(MVector vector) {
      vector.setVector(normal2);
   }

   double getRadius() {
      return radius;
   }

   double getAngle() {
      return angle;
   }

   double getVectorStdev() {
      return dev_angle;
   }

   double getVectorShift() {
      return shift_angle;
   }

   /**
    * In flat mode setContactArea may raise the radius back to the contact radius.
    */
   void setRadius(double number) {
      radius = Math.abs(number);
      height = 2*radius;
      setContactArea();
   }
   void setAngle(double number) {
      // In flat mode angle is derived by setContactArea, so this call is ignored.
      if (!myexperiment.getFlatContact()) {
         angle = Math.abs(number);
      }
   }

   void setVectorStdev(double number) {
      dev_angle = Math.abs(number);
   }

   void setVectorShift(double number) {
      shift_angle = number;
   }

   // Send any angle ( in radians ) and get a surface area
   double getSurface() {
      return 4*Math.PI*(radius*radius);
   }

   /**
    * Spherical cap area 2πr²(1 − cos θ). θ = π/2 gives 2πr²; θ = π gives the full 4πr².
    */
   double getSurface(double friend) {
      return (2*Math.PI*(radius*radius))*(1-Math.cos(friend));
   }

   /**
    * Area of the band between two cap angles; the argument order does not matter.
    */
   double getSurface(double angle1, double angle2) {
      return Math.abs(getSurface(angle1) - getSurface(angle2));
   }

   /**
    * vectorA and vectorB are overwritten as scratch; the angle is measured at the sphere's origin.
    */
   double getPointAngle(MVector pointA, MVector pointB, MVector vectorA, MVector vectorB) {
      vectorA.setVector(pointA);
      vectorB.setVector(pointB);
      vectorA.subtract(origin); // translate sphere to center at origin
      vectorB.subtract(origin);
      return vectorA.getAngle(vectorB);
   }

   /**
    * Arc length along the surface: angle π/2 at radius 2 gives π.
    */
   double getPointDistance(MVector pointA, MVector pointB, MVector vectorA, MVector vectorB) {
      return getPointAngle(pointA, pointB, vectorA, vectorB)*radius;
   }

   // Places the molecule on the sphere surface at angle rotX from toAngle, rotated rotY around it
   synchronized void moveToAngle(double rotX, double rotY, Molecule molecule,
      MVector position, MVector vector1, MVector vector2, MVector vector3) {

      // The given vectors are overwritten as scratch. The point lies on the sphere only while
      // toAngle, normal1 and normal2 are mutually orthogonal.
      double distance, h, s, c;

      position.setVector(origin);
      vector1.setVector(toAngle);
      vector2.setVector(normal2);
      vector3.setVector(normal1);
      distance = Math.cos(rotX)*radius; // angle in plane/radius
      // Negative components are applied as a positive length and then negated, so setLength only
      // receives non-negative values.
      if (distance>=0) vector1.setLength(distance);
      else {
         vector1.setLength(Math.abs(distance));
         vector1.negVector();
      }
      position.add(vector1); // move along toAngle vector to point on plane
      h=(Math.sin(rotX)*radius); // angle in plane/radius
      s = h*Math.sin(rotY);
      c = h*Math.cos(rotY);
      if (s>=0) vector2.setLength(s);
      else {
         vector2.setLength(Math.abs(s));
         vector2.negVector();
      }
      if (c>=0) vector3.setLength(c);
      else {
         vector3.setLength(Math.abs(c));
         vector3.negVector();
      }
      position.add(vector2); // move toward normal2 vector
      position.add(vector3); // move toward normal1 vector
      molecule.setPosition(position); // set molecule position
      molecule.setLastPosition(position); // set last position
   }

   // fills returnVector with a vector starting at the origin of this sphere and
   // ending at a point +/- angle away from the vector described by this sphere's getToAngle(),
   synchronized MVector getDeviatedToAngle(Molecule molecule, MVector returnVector, MVector vector1, MVector vector2, MVector vector3, Random rand) {

      if (use_3D_target) {
         return getDeviatedToAngle_3D(returnVector, vector1, vector2, vector3, rand);
      } else {
         return getDeviatedToAngle_2D(molecule, returnVector, vector1, vector2, vector3, rand);
      }
   }

   synchronized MVector getDeviatedToAngle_3D(MVector returnVector, MVector vector1, MVector vector2, MVector vector3, Random rand) {

      if (!myexperiment.getFlatContact()) {

         double rotX, rotY, distance, s;
         // rotX is resampled until it lies in [0, π]. With dev_angle 0 and shift_angle outside
         // that range this never ends.
         do {
            rotX = shift_angle+(rand.nextGaussian()*(dev_angle)); // between origin and target
         } while ((rotX < 0) || (rotX > Math.PI)); // keep within 180 degrees
         rotY = rand.nextDouble()*(2*Math.PI); // around toangle vector (0 -> 360)

         vector1.setVector(toAngle); // copy a local instance of toAngle to work with
         vector2.setVector(normal1); // copy local to work with
         vector3.setVector(normal2); // copy local to work with

         distance = Math.cos(rotX)*radius; // distance given diagonal
         vector1.setLength(distance);
         s=Math.sin(rotX)*radius;
         vector2.setLength(s*Math.sin(rotY));
         vector3.setLength(s*Math.cos(rotY));

         // The result is relative to origin, not a position in space.
         returnVector.setVector(vector1); // add component vectors to get final response
         returnVector.add(vector2);
         returnVector.add(vector3);

      } else {
         // In flat mode returnVector comes back unchanged.
         System.out.println("getDeviatedToAngle_3D: need to use round contact area");
      }
      return returnVector;
   }

   // Returns a vector from the origin of the 2D sphere to a point "intersecting" with the circle described
   // by the molecules current position
   synchronized MVector getDeviatedToAngle_2D(Molecule molecule, MVector returnVector, MVector vector1, MVector vector2, MVector vector3, Random rand) {

      // Keeps the molecule's own side of the axis. The new point lies in the plane holding toAngle
      // and the molecule, at deviation rotX from the axis.
      if (!myexperiment.getFlatContact()) {

         double rotX, angle1;
         molecule.putPosition(vector2); // molecule.position copied to vector2

         vector2.subtract(origin); // translate origin to molecule position;
         angle1 = vector2.getAngle(toAngle); // angle between origin->position vector and toAngle vector

         vector1.setVector(toAngle); // copy a local instance of toAngle to work with
         // This axial offset matches the molecule only when it lies on the sphere surface, at
         // distance radius from origin.
         vector1.setLength(Math.cos(angle1)*radius);
         returnVector.setVector(origin);
         returnVector.add(vector1); // point on the toAngle axis the molecule's present position passes through

         molecule.putPosition(vector3); // molecule.position copied to vector3
         vector3.subtract(returnVector); // get a vector describing position of molecule from the axis

         // A molecule on the axis gives no side direction, so toAngle itself is returned unscaled.
         if (vector3.getLength() == 0) {
            returnVector.setVector(toAngle);
            return returnVector;
         }

         // Unlike the 3D case, rotX is not resampled into a range.
         rotX = shift_angle+rand.nextGaussian()*(dev_angle);
         returnVector.setVector(origin); // reset return vector

         vector1.setVector(toAngle);
         vector1.setLength(Math.cos(rotX)*radius);
         returnVector.add(vector1);
         vector3.setLength(Math.sin(rotX)*radius);
         returnVector.add(vector3);

         returnVector.subtract(origin);

      } else System.out.println("getDeviatedToAngle_2D: need to use round contact area");

      return returnVector;

   }

   // Works with flat contact areas
   // Return point on contact area; the chosen distance is returned
   // spare is an unused work vector
   synchronized double getDeviatedToPoint(MVector position, MVector returnVector, MVector spare, MVector vector1, MVector vector2, Random rand) {

      // Distance is a path length from the contact center, across the flat disc up to the contact
      // radius and then over the sphere surface. Outside flat mode this returns 0 and leaves
      // returnVector unchanged.
      double distance = 0;

      if (myexperiment.getFlatContact()) {

         double rotX;

         // Get  random radian angle to travel around edge
         rotX = rand.nextDouble()*(2*Math.PI); // (0 -> 2*Pi)

         //Get sharpness of angle
         double d_angle = getAngle();
         double contactRadius = myexperiment.getContactRadius();
         // The longest path is the disc radius plus the arc from the disc edge to the opposite
         // pole. With radius 5 and contact radius 3: 3 + 5(π − 0.644) ≈ 15.49.
         double max_distance = radius*(Math.PI-d_angle)+contactRadius;

         returnVector.setVector(position);
         // distance from origin
         do {
            // Resampled into [0, max_distance], so that range must be reachable from shift_angle
            // and dev_angle.
            distance = shift_angle+(rand.nextGaussian()*(dev_angle));
         } while ((distance < 0) || (distance > max_distance));

         // See if the distance is on the cap/plane
         if (distance < contactRadius) { // inside plane
            returnVector.setVector(center);
            vector1.setVector(normal1);
            vector2.setVector(normal2);
            vector1.setLength(Math.cos(rotX)*(distance));
            vector2.setLength(Math.sin(rotX)*(distance));
            returnVector.add(vector1);
            returnVector.add(vector2);
         } else { // on cap
            double planeZ, hypotenuse, angle1, cos_angle1;
            // Edge angle plus the arc beyond the disc edge divided by radius. With radius 5,
            // contact radius 3 and distance 8: 0.644 + 5/5 = 1.644 rad.
            angle1 = (radius*d_angle+distance-contactRadius)/radius; // get angle; sin = opposite/hypotenuse
            cos_angle1 = Math.cos(angle1);
            planeZ = cos_angle1*radius; // cos_angle = adjacent/hypotenuse
            hypotenuse = Math.sin(angle1)*radius; // sin = opposite/hypotenuse

            returnVector.setVector(origin);
            vector1.setVector(toAngle);
            vector1.setLength(planeZ);
            returnVector.add(vector1);
            vector1.setVector(normal1);
            vector2.setVector(normal2);
            vector1.setLength(Math.cos(rotX)*hypotenuse);
            vector2.setLength(Math.sin(rotX)*hypotenuse);
            returnVector.add(vector1);
            returnVector.add(vector2);
         }
      } else System.out.println("getDeviatedToPoint: need to use flat contact area");

      return distance;
   }

   // Works with flat contact areas
   // Return point on contact plane; the chosen distance is returned
   synchronized double getContactPlanePoint(MVector position, MVector returnVector, MVector vector1, MVector vector2, Random rand) {

      // returnVector starts as position, so outside flat mode it comes back equal to position with
      // distance 0.
      double rotX, distance = 0;
      returnVector.setVector(position);

      if (myexperiment.getFlatContact()) {

         // Get  random radian angle to travel around edge
         rotX = rand.nextDouble()*(2*Math.PI); // (0 -> 2*Pi)

         double contactRadius = myexperiment.getContactRadius();
         // The radial distance is resampled into [0, contactRadius]; the direction rotX is
         // uniform.
         do {
            distance = shift_angle+(rand.nextGaussian()*(dev_angle));
         } while ((distance < 0) || (distance > contactRadius));

         returnVector.setVector(center); // Get center of contact plane
         vector1.setVector(normal1);
         vector2.setVector(normal2);
         vector1.setLength(Math.cos(rotX)*(distance));
         vector2.setLength(Math.sin(rotX)*(distance));
         returnVector.add(vector1);
         returnVector.add(vector2);

      } else System.out.println("getContactPlanePoint: need to use flat contact area");

      return distance;

   }

   // calculates the surface area of one grid region of the contact area
   double getRegionSurface(int index, int total) {

      // Out-of-range indexes give 0, so a non-negative index never divides by a total of 0.
      if (index>=total) return 0;
      // Equal angle steps, not equal areas. Angle π/2 split into 2 regions gives about 29% and 71%
      // of 2πr².
      if (!myexperiment.getFlatContact()) return getSurface(index*(angle/total), (index+1)*(angle/total));
      else {
         // Flat regions split a square of side twice the contact radius, doubled for a brick grid.
         if (myexperiment.getBrickGrid())
            return (8*(myexperiment.getContactRadius()*myexperiment.getContactRadius()))/total;
         else return (4*(myexperiment.getContactRadius()*myexperiment.getContactRadius()))/total;
      }
   }

}

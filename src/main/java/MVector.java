/**
 * Mutable three-component vector of doubles whose methods mostly change the receiver in place and
 * report problems by printing to standard output rather than throwing. Beyond arithmetic, it
 * provides normalization, angles, distances, coordinate swaps and construction of perpendicular
 * vectors. Components whose magnitude is within 1e-9 of zero are treated as zero by cleanVector,
 * getZeros and the normal builders, which use that count to pick formulas that avoid dividing by a
 * near-zero term. isSame can reuse caller-supplied scratch vectors, while its one-argument
 * overload allocates them.
 */
public class MVector {
  /**
   * Coordinates are package-private, so other instances read and write them directly, as
   * getNormals and getOneNormalBeta do with their output arguments.
   */
  double x_loc, y_loc, z_loc;

  MVector(double x, double y, double z) {
    x_loc = x;
    y_loc = y;
    z_loc = z;
  }
  
  MVector() {
    x_loc = 0;
    y_loc = 0;
    z_loc = 0;
  }

  /**
   * Copies the three values, so later changes to either vector do not affect the other.
   */
  MVector(MVector in) {
    x_loc = in.x_loc;
    y_loc = in.y_loc;
    z_loc = in.z_loc;
  }

  /**
   * Leaves this equal to this minus in; passing the receiver itself sets all three components to
   * zero.
   */
  void subtract(MVector in) {
    x_loc -= in.x_loc;
    y_loc -= in.y_loc;
    z_loc -= in.z_loc;
    return;
  }

  void add(MVector in) {
    x_loc += in.x_loc;
    y_loc += in.y_loc;
    z_loc += in.z_loc;
  }

  void setVector(double x, double y, double z) {
    x_loc = x;
    y_loc = y;
    z_loc = z;
  }
  
  void setVector(MVector in) {
    x_loc = in.x_loc;
    y_loc = in.y_loc;
    z_loc = in.z_loc;
  }
  
  void negVector() {
    x_loc = -x_loc;
    y_loc = -y_loc;
    z_loc = -z_loc;
  }
  
  /**
   * Overwrites a and b with unit-length copies of this and in, then flips b if they differ, so
   * parallel and antiparallel vectors both match. Example: (2,0,0) and (-3,0,0) give a=(1,0,0) and
   * b=(-1,0,0), b is negated to (1,0,0), and the result is true. A zero vector cannot be resized,
   * so it only matches another zero vector. If a is the same object as in, in is overwritten
   * before b copies it.
   */
  boolean isSame(MVector in,  // returns true if two vectors are the same
                 MVector a, MVector b) {  // tmp vector to prevent new

    a.setVector(this);
    b.setVector(in);
    a.oneLength();
    b.oneLength();
    if (!a.identical(b))  b.negVector();
    // Comparison is exact, so rounding during normalization can make nearly parallel vectors
    // report false.
    if (a.x_loc != b.x_loc) return false;
    if (a.y_loc != b.y_loc) return false;
    if (a.z_loc != b.z_loc) return false;
    return true;
  }

  boolean isSame(MVector in) {  // returns true if two vectors are the same
    // in parallel - even if oriented in opposite directions
    return isSame(in, new MVector(this), new MVector(in));
  }

  /**
   * No tolerance is applied; 0.0 and -0.0 compare equal, and any NaN component makes the result
   * false.
   */
  boolean identical(MVector in) {  // returns true if two vectors are the same
    if (x_loc != in.x_loc) return false;
    if (y_loc != in.y_loc) return false;
    if (z_loc != in.z_loc) return false;
    return true;
  }

  /**
   * The threshold is inclusive and matches the one getZeros uses to count zero components.
   */
  void cleanVector() { // remove very small terms from vector
    if (Math.abs(x_loc) <= 1.0e-9)
      x_loc = 0.0;
    if (Math.abs(y_loc) <= 1.0e-9)
      y_loc = 0.0;
    if (Math.abs(z_loc) <= 1.0e-9)
      z_loc = 0.0;
  }

  /**
   * Components are joined with slashes, so (1,2,3) becomes "1.0/2.0/3.0".
   */
  public String toString() {
    return ""+x_loc+"/"+y_loc+"/"+z_loc;
  }

  void display() {
    System.out.println("Vector: "+toString());
    return;
  }

  /**
   * Scales every component by in divided by the current length, keeping the direction; a negative
   * in reverses it. Example: (3,4,0) with in=10 has length 5, factor 2, giving (6,8,0). A
   * zero-length vector is left unchanged after a message.
   */
  void setLength(double in) {
    double mag;

    mag = Math.sqrt(x_loc * x_loc + y_loc * y_loc + z_loc * z_loc);
    if (mag == 0.0) {
      System.out.println("MVector: cannot resize a null vector");
      return;
    }
    mag = in / mag;
    x_loc *= mag;
    y_loc *= mag;
    z_loc *= mag;
    return;
  }

  void oneLength() {
    setLength(1.0);
  }

  double getLength() {
    return Math.sqrt(x_loc * x_loc + y_loc * y_loc + z_loc * z_loc);
  }

  /**
   * Returns the angle in radians, from 0 to pi, computed from the normalized dot product. Example:
   * (1,0,0) and (0,1,0) give cosine 0 and angle pi/2. If either length is zero it prints a message
   * and returns 0.
   */
  double getAngle(MVector in) {
    double product;

    double alpha=0;
    product = this.getLength() * in.getLength();
    if (product != 0.0) {
      product =
          (this.x_loc * in.x_loc + this.y_loc * in.y_loc + this.z_loc * in.z_loc) /
          product;
      // Rounding can push the cosine slightly outside [-1,1], where Math.acos would return NaN.
      if (product > 1) product = 1;
      if (product < -1) product = -1;
      alpha = Math.acos(product);
    }
    else {
      System.out.println("getAngle: vector product is zero");
    }
    return alpha;
  }

  /**
   * Angle between vec and the direction from point in to this point; neither argument is modified.
   */
  double getLineAngle(MVector in, MVector vec)  {
    MVector tmp = new MVector(this);
    tmp.subtract(in);
    return tmp.getAngle(vec);
  }

  double distanceFromPoint(MVector in) {
    double temp;
    temp = x_loc - in.x_loc;
    temp *= temp;
    temp += (y_loc - in.y_loc) * (y_loc - in.y_loc);
    temp += (z_loc - in.z_loc) * (z_loc - in.z_loc);
    return Math.sqrt(temp);
  }

  /**
   * Indexes 0, 1 and 2 select x, y and z; an out-of-range index prints a message and changes
   * nothing, and equal indexes do nothing. Example: (1,2,3).swap(0,2) gives (3,2,1).
   */
  void swap(int coord1, int coord2) {
    double tmp;
    if (coord1 <0 || coord1 > 2) {
      System.out.println("MVector.swap: illegal val1");
      return;
    }
    if (coord2 <0 || coord2 > 2) {
      System.out.println("MVector.swap: illegal val2");
      return;
    }
    switch (coord1) {
      case(0):
        tmp = x_loc;
        switch (coord2) {
          case(1):
            x_loc = y_loc;
            y_loc = tmp;
            break;
          case(2):
            x_loc = z_loc;
            z_loc = tmp;
            break;
          case(0):
          default:
        }
        break;
      case(1):
        tmp = y_loc;
        switch (coord2) {
          case(0):
            y_loc = x_loc;
            x_loc = tmp;
            break;
          case(2):
            y_loc = z_loc;
            z_loc = tmp;
            break;
          case(1):
          default:
        }
        break;
      case(2):
        tmp = z_loc;
        switch (coord2) {
          case(0):
            z_loc = x_loc;
            x_loc = tmp;
            break;
          case(1):
            z_loc = y_loc;
            y_loc = tmp;
            break;
          case(2):
          default:
        }
        break;
      default:
    }
    return;
  }

  /**
   * Result ranges from 0 to 3 and decides which formula getNormals and getOneNormalBeta use.
   */
  int getZeros() {
    int num = 0;
    if (Math.abs(x_loc) <= 1.0e-9)
      num++;
    if (Math.abs(y_loc) <= 1.0e-9)
      num++;
    if (Math.abs(z_loc) <= 1.0e-9)
      num++;
    return num;
  }

  /**
   * Fills norm1 and norm2 with two unit vectors perpendicular to this and to each other, choosing
   * formulas by the zero count so the divisors are nonzero. It returns false, leaving both
   * untouched, only when all three components are near zero.
   */
  boolean getNormals(MVector norm1, MVector norm2) {
    switch (this.getZeros()) {
      case 3:     // no defined normal
      default:
        return false;
      case 2:     // vector lies along one axis
        if (Math.abs(this.x_loc) > 1.0e-9) {
          norm1.x_loc =  0.0;
          norm1.y_loc =  1.0;
          norm1.z_loc =  0.0;
          norm2.x_loc =  0.0;
          norm2.y_loc =  0.0;
          norm2.z_loc =  1.0;
        }
        else {
          norm1.x_loc =  1.0;
          norm1.y_loc =  0.0;
          norm1.z_loc =  0.0;
          if (Math.abs(this.y_loc) > 1.0e-9) {
            norm2.x_loc =  0.0;
            norm2.y_loc =  0.0;
            norm2.z_loc =  1.0;
          }
          else {
            norm2.x_loc =  0.0;
            norm2.y_loc =  1.0;
            norm2.z_loc =  0.0;
          }
        }
        break;
      case 1:
        // With x zero, norm1 is the x axis, and norm2=(0,1,-y/z) has dot product y-y=0 with this;
        // the other two branches follow the same pattern with the zero component's axis.
        if (Math.abs(this.x_loc) < 1.0e-9) {
          norm1.x_loc =  1.0;
          norm1.y_loc =  0.0;
          norm1.z_loc =  0.0;
          norm2.x_loc =  0.0;
          norm2.y_loc =  1.0;
          norm2.z_loc =  -1.0 * y_loc / z_loc;
        }
        if (Math.abs(this.y_loc) < 1.0e-9) {
          norm1.x_loc =  0.0;
          norm1.y_loc =  1.0;
          norm1.z_loc =  0.0;
          norm2.x_loc =  1.0;
          norm2.y_loc =  0.0;
          norm2.z_loc =  -1.0 * x_loc / z_loc;
        }
        if (Math.abs(this.z_loc) < 1.0e-9) {
          norm1.x_loc =  0.0;
          norm1.y_loc =  0.0;
          norm1.z_loc =  1.0;
          norm2.x_loc =  1.0;
          norm2.y_loc =  -1.0 * x_loc / y_loc;
          norm2.z_loc =  0.0;
        }
        break;
      // Example: this=(1,1,1) gives norm1=(1,-1,0), norm2.y=1 and norm2.z=(-1-1)/1=-2, so
      // norm2=(1,1,-2); all three pairwise dot products are 0.
      case 0:
        norm1.x_loc =  1.0;
        norm1.y_loc =  -1.0 * this.x_loc / this.y_loc;
        norm1.z_loc =  0.0;
        norm2.x_loc =  1.0;
        norm2.y_loc =  -1.0 / norm1.y_loc;
        norm2.z_loc =  (-1.0 * this.x_loc + -1.0 * this.y_loc * norm2.y_loc) / this.z_loc;
    }
    // Both results are built unnormalized and are scaled to unit length only here.
    norm1.oneLength();
    norm2.oneLength();
    return true;
  }

  /**
   * Sets this to a vector perpendicular to both inputs by fixing one component to 1 and solving
   * the two dot-product equations for the others. Because the solution divides by y1 and denom, it
   * tries the 12 arrangements of the three coordinates and the two input roles until one passes.
   * The result is not normalized. Returns false after 12 failed passes, leaving this unchanged.
   */
  boolean makeNormal(MVector norm1,  // input
                     MVector norm2) {  // input

    double x1 = 0.0, y1 = 0.0, z1 = 0.0,
           x2 = 0.0, y2 = 0.0, z2 = 0.0,
           x3 = 0.0, y3 = 0.0, z3 = 0.0;
    int passnum = 0;
    boolean loopflag = false;

    while (loopflag != true) {
      // each pass tries a different ordering of the coordinates
      switch (passnum) {
        case(0):
          x1 = norm2.x_loc;
          y1 = norm2.y_loc;
          z1 = norm2.z_loc;
          x2 = norm1.x_loc;
          y2 = norm1.y_loc;
          z2 = norm1.z_loc;
          break;
        case(1):
          x1 = norm2.x_loc;
          y1 = norm2.z_loc;
          z1 = norm2.y_loc;
          x2 = norm1.x_loc;
          y2 = norm1.z_loc;
          z2 = norm1.y_loc;
          break;
        case(2):	// y
          x1 = norm2.y_loc;
          y1 = norm2.x_loc;
          z1 = norm2.z_loc;
          x2 = norm1.y_loc;
          y2 = norm1.x_loc;
          z2 = norm1.z_loc;
          break;
        case(3):
          x1 = norm2.y_loc;
          y1 = norm2.z_loc;
          z1 = norm2.x_loc;
          x2 = norm1.y_loc;
          y2 = norm1.z_loc;
          z2 = norm1.x_loc;
          break;
        case(4):	// z
          x1 = norm2.z_loc;
          y1 = norm2.x_loc;
          z1 = norm2.y_loc;
          x2 = norm1.z_loc;
          y2 = norm1.x_loc;
          z2 = norm1.y_loc;
          break;
        case(5):
          x1 = norm2.z_loc;
          y1 = norm2.y_loc;
          z1 = norm2.x_loc;
          x2 = norm1.z_loc;
          y2 = norm1.y_loc;
          z2 = norm1.x_loc;
          break;
        case(6):	// inputs exchanged
          x1 = norm1.x_loc;
          y1 = norm1.y_loc;
          z1 = norm1.z_loc;
          x2 = norm2.x_loc;
          y2 = norm2.y_loc;
          z2 = norm2.z_loc;
          break;
        case(7):
          x1 = norm1.x_loc;
          y1 = norm1.z_loc;
          z1 = norm1.y_loc;
          x2 = norm2.x_loc;
          y2 = norm2.z_loc;
          z2 = norm2.y_loc;
          break;
        case(8):
          x1 = norm1.y_loc;
          y1 = norm1.x_loc;
          z1 = norm1.z_loc;
          x2 = norm2.y_loc;
          y2 = norm2.x_loc;
          z2 = norm2.z_loc;
          break;
        case(9):
          x1 = norm1.y_loc;
          y1 = norm1.z_loc;
          z1 = norm1.x_loc;
          x2 = norm2.y_loc;
          y2 = norm2.z_loc;
          z2 = norm2.x_loc;
          break;
        case(10):
          x1 = norm1.z_loc;
          y1 = norm1.x_loc;
          z1 = norm1.y_loc;
          x2 = norm2.z_loc;
          y2 = norm2.x_loc;
          z2 = norm2.y_loc;
          break;
        case(11):
          x1 = norm1.z_loc;
          y1 = norm1.y_loc;
          z1 = norm1.x_loc;
          x2 = norm2.z_loc;
          y2 = norm2.y_loc;
          z2 = norm2.x_loc;
          break;
        default:
          System.out.println("makeNormal: no methods worked");
          return false;
      }
      // Incremented before solving so that a failed pass moves on to the next arrangement; the
      // matching decrement comes after the loop.
      passnum++;

      // This is only a warning; solving continues even for non-orthogonal inputs.
      if (Math.abs(x1*x2 + y1*y2+z1*z2) > 1.0e-9)
        System.out.println("vectors are not orthogonal");
      // The normal is only fixed up to scale, so one component is set to 1; if the true normal is
      // zero in that slot, the residual test fails and another arrangement is tried.
      x3 = 1.0; // arbitrary
      if (y1 != 0.0) {
        // Substituting y3=(-x1-z1*z3)/y1 into the second equation leaves z3*denom = x1*y2/y1 - x2.
        double denom = z2 - z1 * y2 / y1;
        if (denom != 0.0) {
          z3 = (x1 * y2 / y1 - x2) / denom;
          y3 = (-1.0 * x1 - z3 * z1) / y1;
          if (Math.abs(x1 * x3 + y1 * y3 + z1 * z3) < 1.0e-9
              && Math.abs(x2 * x3 + y2 * y3 + z2 * z3) < 1.0e-9)
            loopflag = true;
          else {
            System.out.println("failed final test");
            System.out.println(x3+"/"+y3+"/"+z3);
          }
        }
      }
    }  // end statemnt while (loopflag != true)
    passnum--;
    // undo the coordinate ordering of the successful pass
    switch (passnum) {
      // Example: inputs (1,0,0) and (0,1,0) first solve on pass 5, giving x3=1, y3=0 and z3=0,
      // which map back to (0,0,1). Passes 6 to 11 reuse the mappings of passes 0 to 5 because only
      // the input roles differ.
      case(0): this.x_loc = x3;
        this.y_loc = y3;
        this.z_loc = z3;
        break;
      case(1): this.x_loc = x3;
        this.z_loc = y3;
        this.y_loc = z3;
        break;
      case(2): this.y_loc = x3;
        this.x_loc = y3;
        this.z_loc = z3;
        break;
      case(3): this.y_loc = x3;
        this.z_loc = y3;
        this.x_loc = z3;
        break;
      case(4): this.z_loc = x3;
        this.x_loc = y3;
        this.y_loc = z3;
        break;
      case(5): this.z_loc = x3;
        this.y_loc = y3;
        this.x_loc = z3;
        break;
      case(6): this.x_loc = x3;
        this.y_loc = y3;
        this.z_loc = z3;
        break;
      case(7): this.x_loc = x3;
        this.z_loc = y3;
        this.y_loc = z3;
        break;
      case(8): this.y_loc = x3;
        this.x_loc = y3;
        this.z_loc = z3;
        break;
      case(9): this.y_loc = x3;
        this.z_loc = y3;
        this.x_loc = z3;
        break;
      case(10): this.z_loc = x3;
        this.x_loc = y3;
        this.y_loc = z3;
        break;
      case(11): this.z_loc = x3;
        this.y_loc = y3;
        this.x_loc = z3;
        break;
      default:
    }
    return true;
  }

  /**
   * Writes into out a vector perpendicular to both this and in, but only when this lies along one
   * axis. Example: this=(2,0,0) and in=(0,3,4) give out=(0,1,-0.75). The result is not normalized.
   */
  boolean getOneNormalBeta(MVector in,  // input -
                           MVector out) {  // output - normal to this vector

    int zeros1, zeros2;
    zeros1 = this.getZeros();
    zeros2 = in.getZeros();

    // Returns false without touching out when either vector is near zero.
    if ((zeros1 == 3) || (zeros2 == 3))
      return false;
    if (zeros1 == 2) {
      if (Math.abs(this.x_loc) > 1.0e-9) {
        out.x_loc = 0.0;
        // A nonzero component along the same axis as this fails the test and returns false, though
        // out.x_loc has already been set.
        if (Math.abs(in.x_loc) > 1.0e-9)
          return false;
        if (zeros2 == 2) {
          if (Math.abs(in.y_loc) > 1.0e-9) {
            out.y_loc = 0.0;
            out.z_loc = 1.0;
            return true;
          }
          out.y_loc = 1.0;
          out.z_loc = 0.0;
          return true;
        }
        // Here in has a zero x and only one zero component in total, so in.z_loc is nonzero and
        // the division is defined.
        out.y_loc = 1.0;
        out.z_loc = -1.0 * in.y_loc / in.z_loc;
        return true;
      }
      if (Math.abs(this.y_loc) > 1.0e-9) {
        out.y_loc = 0.0;
        if (Math.abs(in.y_loc) > 1.0e-9)
          return false;
        if (zeros2 == 2) {
          if (Math.abs(in.x_loc) > 1.0e-9) {
            out.x_loc = 0.0;
            out.z_loc = 1.0;
            return true;
          }
          out.x_loc = 1.0;
          out.z_loc = 0.0;
          return true;
        }
        out.x_loc = 1.0;
        out.z_loc = -1.0 * in.x_loc / in.z_loc;
        return true;
      }
      if (Math.abs(this.z_loc) > 1.0e-9) {
        out.z_loc = 0.0;
        if (Math.abs(in.z_loc) > 1.0e-9)
          return false;
        if (zeros2 == 2) {
          if (Math.abs(in.x_loc) > 1.0e-9) {
            out.x_loc = 0.0;
            out.y_loc = 1.0;
            return true;
          }
          out.x_loc = 1.0;
          out.y_loc = 0.0;
          return true;
        }
        out.x_loc = 1.0;
        out.y_loc = -1.0 * in.x_loc / in.y_loc;
        return true;
      }
    }
    // Reached when this has fewer than two near-zero components, so no axis-aligned formula
    // applies.
    return false;
  }
}

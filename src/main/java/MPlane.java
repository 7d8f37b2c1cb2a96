//
// object class to store three vectors as a plane
//
public class MPlane
{
    
    /**
     * Only origin, vector1 and vector2 are plane state. The other fields are scratch that
     * intersectPlane and intersectLine overwrite on every call, so one instance must not run two
     * of these calls at once.
     */
    private MVector origin; // the origin of the plane
    private MVector vector1; // the first vector that demark the plane
    private MVector vector2; // the second vector that demark the plane
    private MVector p1; // a point on the intersection of the two planes
    private MVector p2; // a point on the intersection of the two planes
    private MVector l1; // temporary variables to be used by the functions
    private MVector l2; // =============================================
    private MVector l3; // =============================================
    private MVector l4; // =============================================
    private MVector r1; // =============================================
    private MVector temp1;
    private MVector temp2;
    

    /**
     * vect1 is the origin; vect2 and vect3 are the two direction vectors.
     */
    MPlane(MVector vect1,MVector vect2,MVector vect3)
    {
        origin = new MVector(vect1);
        vector1 = new MVector(vect2);
        vector2 = new MVector(vect3);
        p1 = new MVector();
        p2 = new MVector();
        l1 = new MVector();
        l2 = new MVector();
        l3 = new MVector();
        l4 = new MVector();
        r1 = new MVector();
        temp1 = new MVector();
        temp2 = new MVector();
    }

    //
    // constructor to be used with the setPlane function
    //
    MPlane()
    {
        origin = new MVector();
        vector1 = new MVector();
        vector2 = new MVector();
        p1 = new MVector();
        p2 = new MVector();
        l1 = new MVector();
        l2 = new MVector();
        l3 = new MVector();
        l4 = new MVector();
        r1 = new MVector();
        temp1 = new MVector();
        temp2 = new MVector();
    }

    //
    // function to update this plane with new values
    //
    void setPlane(MVector vect1,MVector vect2,MVector vect3)
    {
        origin.setVector(vect1);
        vector1.setVector(vect2);
        vector2.setVector(vect3);

        // This only warns. The plane is still stored with the given vectors.
        if(vect2.isSame(vect3))
            { System.out.println("MPlane.setPlane: vectors are the same"); }
    }
    

    //
    // function to take two plane and return the intersection line
    // between them (false is the lines are parallel, true otherwise)
    //
    // the intersection line of two planes are defined by:
    // (origin+l1*vector1+l2*vector2=plane2.origin+l3*plane2.vector1+l4*plane2.vector2)
    //
    // which is broken into
    //
    // { origin.x_loc+l1*vector1.x_loc+l2*vector2.x_loc =
    //          (plane2.origin.x_loc+l3*plane2.vector1.x_loc+l4*plane2.vector2.x_loc) 
    //  plane2.origin+l3*plane2.vector1.y_loc+l4*plane2.vector2.y_loc in y_loc
    //  plane2.origin+l3*plane2.vector1.z_loc+l4*plane2.vector2.z_loc in z_loc )
    //
    // with a little algebrea this can be combined and reduced to:
    //
    // { (vector1.x_loc)*l1+(vector2.x_loc)*l2-(plane2.vector1.x_loc)*l3-(plane2.vector2.x_loc)*l4 =
    //          (plane2.origin.x_loc-origin.x_loc) 
    //      (vector1.y_loc)*l1+(vector2.y_loc)*l2-(plane2.vector1.y_loc)*l3-(plane2.vector2.y_loc)*l4 =
    //          (plane2.origin.y_loc-origin.y_loc)
    //      (vector1.z_loc)*l1+(vector2.z_loc)*l2-(plane2.vector1.z_loc)*l3-(plane2.vector2.z_loc)*l4 =
    //          (plane2.origin.z_loc-origin.z_loc) }
    //               /--------------------------------------------------------------\
    //               |                                                              |
    //               |        {   l1   }                        {  r1.x_loc }       |
    //               |        {        }                        {           }       |
    // which is the  |   l1 * {   l2   } = l2 --> or simply --> {  r1.y_loc }      |
    //               |        {        }                        {           }       |
    //               |        {   l3   }                        {  r1.z_loc }       |
    //               |        {        }                                           |
    //               |        {  -l4   }                                           |
    //               |                                                              |
    //               \--------------------------------------------------------------/
    //
    //
    // and solved with gauss elimination then the final line is:
    // origin.y_loc + l1*vector1.y_loc = plane1.origin.y_loc + l3*plane1.vector1.y_loc
    //      [<-left of equal sign->]   =   [<------- right of equal sign------>]
    // p1.x_loc = l1*vector1.x_loc;
    // p1.y_loc = l1*vector1.y_loc;
    // p1.z_loc = l1*vector1.z_loc;
    //
    //        and another point on the line will be:
    //
    // origin.y_loc + l2*vector2.y_loc + vector1.y_loc = plane2.origin.y_loc + l3*plane2.vector1.y_loc + plane2.vector2.y_loc
    //     [<---left of equal sign--->]               =   [<----------------- right of equal sign------------------->]
    // or just adding a constant (vector1) to the previous point
    // p2.x_loc = p1.x_loc + vector1.x_loc;
    // p2.y_loc = p1.y_loc + vector1.y_loc;
    // p2.z_loc = p1.z_loc + vector1.z_loc;
    //
    //        now returning a line defined by two points is done with an origin of
    //                        p1
    //                        p2
    // the direction vector is
    //                   p2 - p1
    // and the origin is at p1
    //
    boolean intersectPlane(MPlane plane,MLine line)
    {
        //
        // copy the data into local varibles that will be altered
        //
        l1.setVector(vector1);
        // Each vector is one column of the system, and its x, y, z are the three equation rows. l1
        // and l2 are this plane's directions, l3 and l4 are the other plane's directions negated,
        // and r1 = plane.origin - origin is the right side.
        l2.setVector(vector2);
        l3.setVector(plane.vector1);
        l4.setVector(plane.vector2);
        l3.negVector();
        l4.negVector();
        r1.setVector(plane.origin);
        r1.subtract(origin);

        // Every false return happens before line is written, so line keeps its previous contents.
        if(l1.getLength()==0)
            { return(false); }
        if(l2.getLength()==0)
            { return(false); }
        if(l3.getLength()==0)
            { return(false); }
        if(l4.getLength()==0)
            { return(false); }
        // what to do when the line is just a point 
        // - or - is parallel to something
        if(l1.isSame(l2,temp1,temp2))
            { return(false); }
        if(l3.isSame(l4,temp1,temp2))
            { return(false); }


        //
        // elimination via gauss elimination is a push of
        // vectors along with conversion to ensure that
        // variable elimination via subtraction of rows
        // can work. Also a similar concept is used for
        // the _loc with a zero coefficient... if there is
        // none then use one of the other values
        //
        
        //------------------------ GAUSS ELIMINATION ---------------------------------

        // what to do when the line is parallel to axis
        if(l1.x_loc==0)
        {
            if(l1.y_loc==0)
            {
                // Swapping the same component in every column and in r1 only reorders equations,
                // so the unknowns keep their meaning. l1 has nonzero length, so when its x and y
                // are zero its z is not, and the pivot after the swap is never zero.
                l1.swap(0,2);
                l2.swap(0,2);
                l3.swap(0,2);
                l4.swap(0,2);
                r1.swap(0,2);
            }
            else
            {
                l1.swap(0,1);
                l2.swap(0,1);
                l3.swap(0,1);
                l4.swap(0,1);
                r1.swap(0,1);
            }
        }
        // eliminate all loc for the 'x_loc' values
        double temp = l1.y_loc;
        // Row y becomes (x row times old l1.y) minus (y row times l1.x). This zeroes l1.y without
        // any division. temp keeps the old l1.y because this line overwrites it. E.g. with l1 =
        // (2,3,..) and l2 = (1,4,..): l1.y = 2*3-3*2 = 0 and l2.y = 1*3-4*2 = -5.
        l1.y_loc = (l1.x_loc*temp)-(l1.y_loc*l1.x_loc);
        l2.y_loc = (l2.x_loc*temp)-(l2.y_loc*l1.x_loc);
        l3.y_loc = (l3.x_loc*temp)-(l3.y_loc*l1.x_loc);
        l4.y_loc = (l4.x_loc*temp)-(l4.y_loc*l1.x_loc);
        r1.y_loc = (r1.x_loc*temp)-(r1.y_loc*l1.x_loc);
        temp = l1.z_loc;
        l1.z_loc = (l1.x_loc*temp)-(l1.z_loc*l1.x_loc);
        l2.z_loc = (l2.x_loc*temp)-(l2.z_loc*l1.x_loc);
        l3.z_loc = (l3.x_loc*temp)-(l3.z_loc*l1.x_loc);
        l4.z_loc = (l4.x_loc*temp)-(l4.z_loc*l1.x_loc);
        r1.z_loc = (r1.x_loc*temp)-(r1.z_loc*l1.x_loc);

        // what to do when the line is parallel to axis
        if(l2.y_loc==0)
        {
            // l1 is left out because its y and z are already zero. If l2.z is also zero the pivot
            // stays zero, the next step clears the whole z row, and the check below returns false.
            l2.swap(1,2);
            l3.swap(1,2);
            l4.swap(1,2);
            r1.swap(1,2);
        }
        // eliminate all loc for the 'y_loc' values
        // ??? no need to expand the 'y_loc' value
        temp = l2.z_loc;
        // Same rule with pivot l2.y, so l2.z becomes zero. What remains is l3.z*u + l4.z*w = r1.z,
        // where u and w scale plane.vector1 and plane.vector2 from plane.origin.
        l2.z_loc = (l2.y_loc*temp)-(l2.z_loc*l2.y_loc);
        l3.z_loc = (l3.y_loc*temp)-(l3.z_loc*l2.y_loc);
        l4.z_loc = (l4.y_loc*temp)-(l4.z_loc*l2.y_loc);
        r1.z_loc = (r1.y_loc*temp)-(r1.z_loc*l2.y_loc);

        // what to do when the line is parallel to axis
        if((l3.z_loc==0)&&(l4.z_loc==0))
            { return(false); } // line is not easily converted 
        // what to do when the line is parallel to axis
        else if(l3.z_loc==0)
        {
            // With l3.z zero the row reads l4.z*w = r1.z, so r1.z zero forces w = 0. The line then
            // runs from plane.origin along plane.vector1.
            if(r1.z_loc==0)
            {
                // plane2 is parallel to both plane1 direction vectors
                // use the plane 2 vectors as the coefficent and plane2 point
                // plane 2 point and vector are the two points
                p1.x_loc = plane.origin.x_loc;
                p1.y_loc = plane.origin.y_loc;
                p1.z_loc = plane.origin.z_loc;
                p2.x_loc = plane.origin.x_loc+plane.vector1.x_loc;
                p2.y_loc = plane.origin.y_loc+plane.vector1.y_loc;
                p2.z_loc = plane.origin.z_loc+plane.vector1.z_loc;
            }
            else
            {
                // plane2 is parallel to plane1, vector1 and not vector2
                temp = r1.z_loc/l4.z_loc;
                // Here w = r1.z/l4.z and u stays free, so the line runs along plane.vector1
                // through that point.
                p1.x_loc = plane.origin.x_loc+temp*plane.vector2.x_loc;
                p1.y_loc = plane.origin.y_loc+temp*plane.vector2.y_loc;
                p1.z_loc = plane.origin.z_loc+temp*plane.vector2.z_loc;
                p2.x_loc = p1.x_loc+plane.vector1.x_loc;
                p2.y_loc = p1.y_loc+plane.vector1.y_loc;
                p2.z_loc = p1.z_loc+plane.vector1.z_loc;
            }
        }
        // what to do when the line is parallel to axis
        else if(l4.z_loc==0)
        {
            if(r1.z_loc==0)
            {
                // With l4.z zero the row reads l3.z*u = 0, so u = 0 and w is free. The line then
                // runs from plane.origin along plane.vector2.
                p1.x_loc = plane.origin.x_loc;
                p1.y_loc = plane.origin.y_loc;
                p1.z_loc = plane.origin.z_loc;
                p2.x_loc = p1.x_loc+plane.vector2.x_loc;
                p2.y_loc = p1.y_loc+plane.vector2.y_loc;
                p2.z_loc = p1.z_loc+plane.vector2.z_loc;
            }
            else
            {
                // plane2 is parallel to plane1, vector2 and not vector1
                temp = r1.z_loc/l3.z_loc;
                // l4.z is zero, so w is free and u = r1.z/l3.z, and the line runs along
                // plane.vector2 from there.
                p1.x_loc = plane.origin.x_loc+temp*plane.vector1.x_loc;
                p1.y_loc = plane.origin.y_loc+temp*plane.vector1.y_loc;
                p1.z_loc = plane.origin.z_loc+temp*plane.vector1.z_loc;
                p2.x_loc = p1.x_loc+plane.vector2.x_loc;
                p2.y_loc = p1.y_loc+plane.vector2.y_loc;
                p2.z_loc = p1.z_loc+plane.vector2.z_loc;
            }
        }
        else if(r1.z_loc==0)
        {
            // line coeffs are a multiple so 
            // coeff for vector1 is 1 and 
            // coeff for vector2 is the result of the line equation
            double temp2 = -1*(l3.z_loc/l4.z_loc);

            // intersection point;
            p1.x_loc = plane.origin.x_loc;
            // With r1.z zero, u = 0 and w = 0 give p1 = plane.origin. u = 1 then needs w =
            // -l3.z/l4.z, which is temp2.
            p1.y_loc = plane.origin.y_loc;
            p1.z_loc = plane.origin.z_loc;
            p2.x_loc = p1.x_loc+plane.vector1.x_loc+temp2*plane.vector2.x_loc;
            p2.y_loc = p1.y_loc+plane.vector1.y_loc+temp2*plane.vector2.y_loc;
            p2.z_loc = p1.z_loc+plane.vector1.z_loc+temp2*plane.vector2.z_loc;
        }
        else
        {
            // plane2 is an actual plane that cuts plane one in two
            // these two points were computed earlier taken from 
            // the _loc value row all other rows were 0 so ignore
            temp = r1.z_loc/l4.z_loc;
            // p1 takes u = 0, so w = r1.z/l4.z. p2 below takes u = 1, so w = (r1.z-l3.z)/l4.z.
            // E.g. l3.z = 2, l4.z = 4, r1.z = 8: p1 is at w = 2 and p2 at w = 1.5, so the
            // direction is plane.vector1 - 0.5*plane.vector2.
            p1.x_loc = plane.origin.x_loc+temp*plane.vector2.x_loc;
            p1.y_loc = plane.origin.y_loc+temp*plane.vector2.y_loc;
            p1.z_loc = plane.origin.z_loc+temp*plane.vector2.z_loc;

            // this is a more complex line as the coeff's need to
            // be computed for the points. The first was p1.??_loc
            // and the diference from p2.??_loc need to be subtracted
            // from this value later
            temp = (r1.z_loc-l3.z_loc)/l4.z_loc;
            p2.x_loc = plane.origin.x_loc+plane.vector1.x_loc+temp*plane.vector2.x_loc;
            p2.y_loc = plane.origin.y_loc+plane.vector1.y_loc+temp*plane.vector2.y_loc;
            p2.z_loc = plane.origin.z_loc+plane.vector1.z_loc+temp*plane.vector2.z_loc;
        }
        
        // reduce p2 to direction vector defined by origin p1
        p2.subtract(p1);

        // copy p1 and p2 to the line structure
        line.getOrigin().setVector(p1);
        // p2 was reduced to p2 - p1, so line receives a direction, not a second point.
        line.getDirection().setVector(p2);
        return(true);
    }

    //
    // function to find the intersection point of a plane and a line
    // (false is no intersection, true is success)
    //
    // since the line is being fed origin p1 and direction p2 the
    // formula is similar to intersection of planes: (first eqaution)
    // (using l1 = plane vector1, l2 = plane vector2 
    // and l3 = line direction)
    //
    // { (vector1.x_loc)*l1+(vector2.x_loc)*l2-(line.direction.x_loc)*l3 =
    //          (line.origin.x_loc-origin.x_loc) 
    //      (vector1.y_loc)*l1+(vector2.y_loc)*l2-(line.direction.y_loc)*l3 =
    //          (line.origin.y_loc-origin.y_loc)
    //      (vector1.z_loc)*l1+(vector2.z_loc)*l2-(line.direction.z_loc)*l3 =
    //          (line.origin.z_loc-origin.z_loc) }
    //               /--------------------------------------------------------------\
    //               |                                                              |
    //               |        {   l1   }                        {  r1.x_loc }       |
    //               |        {        }                        {           }       |
    // which is the  |   l1 * {   l2   } = l2 --> or simply --> {  r1.y_loc }      |
    //               |        {        }                        {           }       |
    //               |        {  -l3   }                        {  r1.z_loc }       |
    //               |        {        }                                           |
    //               |                                                              |
    //               \--------------------------------------------------------------/
    //
    //
    // solving the vectors then gives the intersection point
    //
    boolean intersectLine(MLine line,MVector intersection)
    {
        //
        // copy the data into local varibles that will be altered
        //
        l1.setVector(vector1);
        // Same layout as intersectPlane with three unknowns: l1 and l2 are this plane's
        // directions, l3 is the negated line direction, and r1 = line.origin - origin.
        l2.setVector(vector2);
        l3.setVector(line.getDirection());
        l3.negVector();
        r1.setVector(line.getOrigin());
        r1.subtract(origin);

        // Every false return leaves intersection unchanged.
        if(l1.getLength()==0)
            { return(false); }
        if(l2.getLength()==0)
            { return(false); }
        if(l3.getLength()==0)
            { return(false); }
        if(l1.isSame(l2,temp1,temp2))
            { return(false); }
        // what to do when the line is just a point 
        // and - or - is parallel to something

        //------------------------ GAUSS ELIMINATION ---------------------------------

        // what to do when the line is parallel to axis
        if(l1.x_loc==0)
        {
            if(l1.y_loc==0)
            {
                // Same row swap as in intersectPlane. l1 has nonzero length, so the chosen pivot
                // is nonzero.
                l1.swap(0,2);
                l2.swap(0,2);
                l3.swap(0,2);
                r1.swap(0,2);
            }
            else
            {
                l1.swap(0,1);
                l2.swap(0,1);
                l3.swap(0,1);
                r1.swap(0,1);
            }
        }
        // eliminate all loc for the 'x_loc' values
        double temp = l1.y_loc;
        l1.y_loc = (l1.x_loc*temp)-(l1.y_loc*l1.x_loc);
        l2.y_loc = (l2.x_loc*temp)-(l2.y_loc*l1.x_loc);
        l3.y_loc = (l3.x_loc*temp)-(l3.y_loc*l1.x_loc);
        r1.y_loc = (r1.x_loc*temp)-(r1.y_loc*l1.x_loc);
        temp = l1.z_loc;
        l1.z_loc = (l1.x_loc*temp)-(l1.z_loc*l1.x_loc);
        l2.z_loc = (l2.x_loc*temp)-(l2.z_loc*l1.x_loc);
        l3.z_loc = (l3.x_loc*temp)-(l3.z_loc*l1.x_loc);
        r1.z_loc = (r1.x_loc*temp)-(r1.z_loc*l1.x_loc);

        // what to do when the line is parallel to axis
        if(l2.y_loc==0)
        {
            // l1 needs no swap because its y and z are zero after the first elimination.
            l2.swap(1,2);
            l3.swap(1,2);
            r1.swap(1,2);
        }
        // eliminate all loc for the 'y_loc' values
        // ??? no need to expand the 'y_loc' value
        temp = l2.z_loc;
        l2.z_loc = (l2.y_loc*temp)-(l2.z_loc*l2.y_loc);
        l3.z_loc = (l3.y_loc*temp)-(l3.z_loc*l2.y_loc);
        r1.z_loc = (r1.y_loc*temp)-(r1.z_loc*l2.y_loc);

        // what to do when the line is parallel to axis
        if(l3.z_loc==0)
            { return(false); } // line is not easily converted 
        // Past the check l3.z is nonzero, and the reduced row l3.z*u = r1.z gives u, the parameter
        // along the line direction. E.g. a plane through (0,0,0) with directions (1,0,0) and
        // (0,1,0), and a line from (0,0,5) along (0,0,-1), gives l3.z = -1, r1.z = -5, u = 5, so
        // the point is (0,0,0).
        temp = r1.z_loc/l3.z_loc;

        // intersection point
        p1.x_loc = line.getOrigin().x_loc+temp*line.getDirection().x_loc;
        p1.y_loc = line.getOrigin().y_loc+temp*line.getDirection().y_loc;
        p1.z_loc = line.getOrigin().z_loc+temp*line.getDirection().z_loc;
        intersection.setVector(p1);
        return(true); // plane was valid
    }
    


}

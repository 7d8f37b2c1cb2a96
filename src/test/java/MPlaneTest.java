import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Plane and line intersections that the diffusion and photobleaching rest on. */
public class MPlaneTest {

    static MPlane plane(double[] o, double[] a, double[] b) {
        return new MPlane(new MVector(o[0], o[1], o[2]), new MVector(a[0], a[1], a[2]), new MVector(b[0], b[1], b[2]));
    }

    @Test
    public void intersectionLineLiesInBothPlanes() {
        double[] zero = {0, 0, 0};
        MPlane xy = plane(zero, new double[] {1, 0, 0}, new double[] {0, 1, 0});
        MLine line = new MLine();
        // the other plane's vector2 lies in this plane: the line must run along it, (0,1,0)
        assertTrue(xy.intersectPlane(plane(zero, new double[] {0, 0, 1}, new double[] {0, 1, 0}), line));
        MVector d = line.getDirection();
        assertEquals(0.0, d.z_loc, 1e-9);
        assertEquals(0.0, d.x_loc, 1e-9);
        assertTrue(Math.abs(d.y_loc) > 0);
        // a tilted plane through (0,0,2) meets z = 0 along the line x = 2
        assertTrue(xy.intersectPlane(plane(new double[] {0, 0, 2}, new double[] {1, 0, -1}, new double[] {0, 1, 0}), line));
        assertEquals(0.0, line.getDirection().z_loc, 1e-9);
        assertEquals(0.0, line.getDirection().x_loc, 1e-9);
        assertEquals(0.0, line.getOrigin().z_loc, 1e-9);
        assertEquals(2.0, line.getOrigin().x_loc, 1e-9);
        // parallel planes do not meet
        assertFalse(xy.intersectPlane(plane(new double[] {0, 0, 3}, new double[] {1, 1, 0}, new double[] {0, 1, 0}), line));
    }

    @Test
    public void lineMeetsPlaneAtOnePoint() {
        MPlane p = plane(new double[] {0, 0, 5}, new double[] {1, 0, 0}, new double[] {0, 1, 0});
        MVector hit = new MVector();
        assertTrue(p.intersectLine(new MLine(new MVector(1, 2, 0), new MVector(0, 0, 1)), hit));
        assertEquals(1.0, hit.x_loc, 1e-9);
        assertEquals(2.0, hit.y_loc, 1e-9);
        assertEquals(5.0, hit.z_loc, 1e-9);
    }
}

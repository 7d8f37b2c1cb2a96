/**
 * Doubly linked list entry holding a molecule reference and a count that starts at zero.
 */
public class PointList {
       
    long number;
    Molecule thisMolecule;
        
    PointList prevEntry;
    PointList nextEntry;

    PointList(){
	number = 0;
    }
       
}

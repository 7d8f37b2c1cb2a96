/**
 * Links one molecule into a cell list. The constructor registers the node with its molecule
 * through setNode, so the monitor can later reach the node from the molecule.
 */
public class RegionNode {

	private Molecule molecule;
	private RegionNode prevNode;
	private RegionNode nextNode;

	RegionNode(Molecule m) {
		molecule = m;
		m.setNode(this);
		prevNode = null;
		nextNode = null;
	}

	RegionNode getPrevNode() {
		return prevNode;
	}

	RegionNode getNextNode() {
		return nextNode;
	}

	void setPrevNode(RegionNode n) {
		prevNode = n;
	}

	void setNextNode(RegionNode n) {
		nextNode = n;
	}

	Molecule getMolecule() {
		return molecule;
	}
}

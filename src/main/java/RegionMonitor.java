/**
 * Keeps, for each (region, sector, group) cell, a doubly linked list of molecule nodes in the
 * order they were added, with nodeArray holding heads, lastArray tails and counter sizes. addNode
 * appends a molecule's node at its cell's tail. removeNode finds the cell from the molecule's
 * current region, sector and group, then unlinks the node, moves the head or tail if needed,
 * clears the node's links and lowers the count. A molecule's cell must therefore stay unchanged
 * between adding and removing it. getMolecule returns the head's molecule or null, and getCount
 * returns 0 for indices at or past the bounds.
 */
public class RegionMonitor {

	private RegionNode[][][] nodeArray;
	private RegionNode[][][] lastArray;
	private long[][][] counter;
	private int region, sector, group, regions, sectors, groups;
	private RegionNode node;

	RegionMonitor(Experiment e) {

		if (!e.getFlatContact()) {

			nodeArray = new RegionNode[e.getRegions()][e.getSectors()][e.getGroups()];
			lastArray = new RegionNode[e.getRegions()][e.getSectors()][e.getGroups()];

			counter = new long[e.getRegions()][e.getSectors()][e.getGroups()];

			regions = e.getRegions();
			sectors = e.getSectors();
			groups = e.getGroups();

			for (int i = 0; i < e.getRegions(); i++) {
				for (int j = 0; j < e.getSectors(); j++) {
					for (int k = 0; k < e.getGroups(); k++) {
						counter[i][j][k] = 0;
					}
				}
			}

		} else {

			nodeArray = new RegionNode[e.getRegions()][e.getSectors()][e.getGroups()];
			lastArray = new RegionNode[e.getRegions()][e.getSectors()][e.getGroups()];

			counter = new long[e.getRegions()][e.getSectors()][e.getGroups()];

			regions = e.getRegions();
			sectors = e.getSectors();
			groups = e.getGroups();

			for (int i = 0; i < e.getRegions(); i++) {
				for (int j = 0; j < e.getSectors(); j++) {
					for (int k = 0; k < e.getGroups(); k++) {
						counter[i][j][k] = 0;
					}
				}
			}

		}
	}

	void addNode(Molecule m) {

		region = m.getRegion();
		sector = m.getSector();
		group = m.getGroup();
		node = m.getNode();

		if (nodeArray[region][sector][group] == null) {

			nodeArray[region][sector][group] = node;
			lastArray[region][sector][group] = node;

		} else {

			lastArray[region][sector][group].setNextNode(node);
			node.setPrevNode(lastArray[region][sector][group]);

			lastArray[region][sector][group] = node;
		}

		counter[region][sector][group]++;
	}

	void removeNode(Molecule m) {

		region = m.getRegion();
		sector = m.getSector();
		group = m.getGroup();
		node = m.getNode();

		if (nodeArray[region][sector][group] == node) {

			nodeArray[region][sector][group] = node.getNextNode();

			if (lastArray[region][sector][group] == node) {

				lastArray[region][sector][group] = null;
			}

		} else {

			node.getPrevNode().setNextNode(node.getNextNode());

			if (node.getNextNode() != null) {

				node.getNextNode().setPrevNode(node.getPrevNode());

			} else {

				lastArray[region][sector][group] = node.getPrevNode();
			}
		}

		node.setPrevNode(null);
		node.setNextNode(null);

		counter[region][sector][group]--;
	}

	Molecule getMolecule(int i, int j, int k) {

		if (i >= regions || j >= sectors || k >= groups)
			return null;
		if (getCount(i, j, k) != 0) {

			return nodeArray[i][j][k].getMolecule();

		} else {

			return null;
		}
	}

	long getCount(int i, int j, int k) {

		if (i >= regions || j >= sectors || k >= groups)
			return 0;
		return counter[i][j][k];
	}

	long getCount(Molecule m) {

		if (region >= regions || sector >= sectors || group >= groups)
			return 0;
		return getCount(m.getRegion(), m.getSector(), m.getGroup());
	}

	long getCount(Molecule m, int ag) {

		if (region >= regions || sector >= sectors || ag >= groups)
			return 0;
		return getCount(m.getRegion(), m.getSector(), ag);
	}
}

/**
 * Keeps a running molecule count for one region. Removing more than were added prints a warning
 * and leaves the count negative.
 */
public class Region {

	private long molecules = 0;

	Region() {
	}

	public void add() {
		this.add(1);
	}

	public void add(long n) {
		molecules = molecules + n;
	}

	public void remove() {
		remove(1);
	}

	public void remove(long n) {
		molecules = molecules - n;
		if (molecules < 0) {
			System.out.println("Too many molecules were removed from a region");
		}
	}

	public long getMolecules() {
		return molecules;
	}
}

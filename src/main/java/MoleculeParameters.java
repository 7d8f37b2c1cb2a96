/**
 * Holds the settings and running tallies for one molecule species in an Experiment. The settings
 * are rates, colors, diffusion and binding values, many of them stored once per group. The
 * constructor stores the Experiment and calls setDefaults. setDefaults sizes every per-group array
 * from getGroups() and the region and bound grids from getRegions() by getSectors(), then resets
 * each setting through its no-argument setter. Argument setters overwrite those defaults, and
 * several clamp or ignore input. During a run, callers update the placement grids, the three
 * 180-slot angle histograms and the running totals through the add and remove methods, while
 * seeded and to_add pace how many molecules are added.
 */
public class MoleculeParameters {

	//pointers owned elsewhere
	private Experiment myexperiment;

	//persistent data
	private double molecules;//final number of molecules to be simulated in the experiment
	private String name;
	private int red;
	private int green;
	private int blue;
	private int bound_red;
	private int bound_green;
	private int bound_blue;
	private int active_red;
	private int active_green;
	private int active_blue;
	/**
	 * Holds 0 or 1: setCell(int) ignores any other value and setCell(boolean) maps true to 1 and
	 * false to 0.
	 */
	private int cell;
	/**
	 * Defaults to 1e-9, and setAdjustment(double) accepts only positive values, so zero or a
	 * negative argument leaves the previous value in place.
	 */
	private double adjustment;
	private double boundEntryArray[];//rate (per second) for entering a particular group (defaults to 0.0  = can't enter by this pathway).  *fraction allocated* if mass action
	private double diffusion;
	private double diffusionArray[];
	private double distanceArray[];
	private double entryHeight; //distance above the cell plasma membrane going in
	private double entryStdev; //standard deviation in entryHeight
	private double koffArray[];
	private double konArray[];
	private double moveBias;
	private double moveBiasArray[]; // drift rate per group
	private int prerandomize;	//number of seconds to prerandomize on subunit attach events
	private double randDiffusion;
	private double releaseAngle; //the angle which the vector lies (the average of its width)
	private double releaseStdev;	//standard deviation of the vector (vector.radians() will give the half-width)
	private double removeAfterArray[];
	private int sphere;	//cell membrane molecule is located on
	private double stdevArray[];
	private double transitTime;//transit time from on to off to on
	private double transitStdev;
	/**
	 * The three per-group rate arrays below default every entry to -1.0, and their array setters
	 * store whatever values they are given.
	 */
	private double external_activate[];
	private double bound_active_internalize[];
	private double bound_resting_internalize[];
	private double external_deactivate;
	private double free_active_internalize;
	private double free_resting_internalize;
	private double internal_deactivate;
	private double active_degrade;
	private double externalize; // how often we externalize over time (on average)
	private double resting_degrade; // how often resting molecules degrade over time (on average)
	private double add_per_sec; // add_per_sec * (seconds since last timestep) gives the adjustment to how many to add
	private double to_add; // how many to add to pool this timestep
	private double fraction_internal; // fraction of what is removed from pool remaining in pool
	private double fraction_degraded; // fraction of removed molecules that will be eventually degraded
	
	//data
	private long seeded;
	/**
	 * Sized regions by sectors, so the first index is the region and the second the sector; the
	 * accessors name that second index sphere.
	 */
	private long region[][];			//temporarily stores where molecules are placed this step
	private long bound[][];				//temporarily stores whether molecules are bound this step
	private long atAngle[];				//individual counts for every 1/2-degree angle
	private long atBound[];				//individual counts for every 1/2-degree angle
	private long atActive[];			//individual counts for every 1/2-degree angle
	/**
	 * Changed one step at a time by the addTo and removeFrom methods; within this class only
	 * setDefaults returns the three totals to zero.
	 */
	private long tot_mol;				//total number of molecules this timestep
	private long tot_act;				//total number of active molecules this timestep
	private long tot_bnd;				//total number of bound molecules this timestep
	
	/**
	 * The Experiment must already report its group, region and sector counts, because setDefaults
	 * sizes every array from them during construction.
	 */
	MoleculeParameters(Experiment myexperiment) {
		this.myexperiment = myexperiment;
		setDefaults();
	}
	
	void setDefaults() {
		molecules = 0;
		seeded = 0;
		tot_mol = 0;
		tot_act = 0;
		tot_bnd = 0;
		name = "";
		atAngle = new long[180];
		atBound = new long[180];	
		atActive = new long[180];		
		for (int i = 0; i < 180; i++) {
			atAngle[i] = 0;	        
			atBound[i] = 0;    	
			atActive[i] = 0;    	
		}
		
		// The grid dimensions are read once here, so later changes to the Experiment's region or
		// sector counts take effect only when setDefaults runs again.
		region = new long[myexperiment.getRegions()][myexperiment.getSectors()];
		bound = new long[myexperiment.getRegions()][myexperiment.getSectors()];
		
		// The per-group arrays are allocated before the no-argument setters run, because those
		// setters fill existing arrays rather than create them.
		boundEntryArray = new double[myexperiment.getGroups()];
		diffusionArray = new double[myexperiment.getGroups()];
		distanceArray = new double[myexperiment.getGroups()];
		koffArray = new double[myexperiment.getGroups()];
		konArray = new double[myexperiment.getGroups()];
		moveBiasArray = new double[myexperiment.getGroups()];
		removeAfterArray = new double[myexperiment.getGroups()];
		stdevArray = new double[myexperiment.getGroups()];
		external_activate = new double[myexperiment.getGroups()];
		bound_active_internalize = new double[myexperiment.getGroups()];
		bound_resting_internalize = new double[myexperiment.getGroups()];
				
		//all individual parameter default settings
		setExternalActivate();
		setBoundActiveInternalize();
		setBoundRestingInternalize();
		setExternalDeactivate();
		setFreeActiveInternalize();
		setFreeRestingInternalize();
		setInternalDeactivate();
		setActiveDegrade();
		setExternalize();
		setRestingDegrade();
		setFractionInternal();
		setFractionDegraded();
		setAddPerSec();
		// Runs after seeded has been zeroed above; the no-argument form sets to_add to 0.0 without
		// checking seeded.
		setToAdd();
		setAdjustment();
		setBoundEntryArray();
		setColor();
		setCell();
		setBoundColor();
		setActiveColor();
		setDiffusion();
		setDiffusionArray();
		setDistanceArray();
		setEntryHeight();
		setEntryStdev();
		setFoundOn();
		setKoffArray();
		setKonArray();
		setMoveBias();
		setMoveBiasArray();
		setPreRandomize();
		setRandomizeDiffusion();
		setReleaseAngle();
		setReleaseStdev();
		setRemoveAfterArray();
		setStdevArray();
		setTransitTime();
		setTransitStdev();
	}
	
	void setAdjustment() {
		adjustment = 1e-9;
	}
	/**
	 * Only a positive argument is stored; for example, 0.0 or -3.0 keeps the current adjustment.
	 */
	void setAdjustment(double i) {
		if (i > 0) {
			adjustment = i;
		}
	}
	double getAdjustment() {
		return adjustment;
	}
	
	void setCell() {
		cell = 0;
	}		
	/**
	 * Values other than 0 or 1 are ignored, so setCell(2) leaves cell unchanged.
	 */
	void setCell(int c) {
		if ((c == 0) || (c == 1)) {
			cell = c;
		}
	}
	void setCell(boolean c) {
		if (c == true) {
			cell = 1;
		}
		else {
			cell = 0;
		}
	}
	int getCell() {
		return cell;
	}

	/**
	 * Marks every group with -1.0 until an array of real values is supplied.
	 */
	void setExternalActivate() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			external_activate[i] = -1.0;
		}
	}
	/**
	 * Copies only the first getGroups() entries, so a shorter array throws
	 * ArrayIndexOutOfBoundsException and extra entries are ignored; the other per-group array
	 * setters follow the same rule.
	 */
	void setExternalActivate(double[] a) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			external_activate[i] = a[i];
		}
	}
	double getExternalActivate(int group) {
		return external_activate[group];
	}

	void setBoundActiveInternalize() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			bound_active_internalize[i] = -1.0;
		}
	}
	void setBoundActiveInternalize(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			bound_active_internalize[i] = a[i];
		}
	}
	double getBoundActiveInternalize(int group) {
		return bound_active_internalize[group];
	}


	void setBoundRestingInternalize() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			bound_resting_internalize[i] = -1.0;
		}
	}
	void setBoundRestingInternalize(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			bound_resting_internalize[i] = a[i];
		}
	}
	double getBoundRestingInternalize(int group) {
		return bound_resting_internalize[group];
	}

	/**
	 * The scalar rates from here on default to -1.0, and their argument setters store any value
	 * unchecked.
	 */
	void setExternalDeactivate() {
		external_deactivate = -1.0;
	}
	void setExternalDeactivate(double a) {
			external_deactivate = a;
	}
	double getExternalDeactivate() {
		return external_deactivate;
	}
	
	void setFreeActiveInternalize() {
		free_active_internalize = -1.0;
	}
	void setFreeActiveInternalize(double a) {
			free_active_internalize = a;
	}
	double getFreeActiveInternalize() {
		return free_active_internalize;
	}
	
	void setFreeRestingInternalize() {
		free_resting_internalize = -1.0;
	}
	void setFreeRestingInternalize(double a) {
			free_resting_internalize = a;
	}
	double getFreeRestingInternalize() {
		return free_resting_internalize;
	}

	void setInternalDeactivate() {
		internal_deactivate = -1.0;
	}
	void setInternalDeactivate(double a) {
			internal_deactivate = a;
	}
	double getInternalDeactivate() {
		return internal_deactivate;
	}

	void setActiveDegrade() {
		active_degrade = -1.0;
	}
	void setActiveDegrade(double a) {
			active_degrade = a;
	}
	double getActiveDegrade() {
		return active_degrade;
	}
	
	void setExternalize() {
		externalize = -1.0;
	}
	void setExternalize(double a) {
		externalize = a;
	}
	double getExternalize() {
		return externalize;
	}
	
	void setRestingDegrade() {
		resting_degrade = -1.0;
	}
	void setRestingDegrade(double a) {
		resting_degrade = a;
	}
	double getRestingDegrade() {
		return resting_degrade;
	}

	void setFractionInternal() {
		fraction_internal = 0.0;
	}
	/**
	 * Clamps to the range 0 to 1; for example, 1.3 is stored as 1.0 and -0.2 as 0.0.
	 * setFractionDegraded applies the same rule.
	 */
	void setFractionInternal(double a) {
		if (a > 1.0) a = 1.0;
		if (a < 0.0) a = 0.0;
		fraction_internal = a;
	}
	double getFractionInternal() {
		return fraction_internal;
	}
	
	void setFractionDegraded() {
		fraction_degraded = 0.0;
	}
	void setFractionDegraded(double a) {
		if (a > 1.0) a = 1.0;
		if (a < 0.0) a = 0.0;
		fraction_degraded = a;
	}
	double getFractionDegraded() {
		return fraction_degraded;
	}

	void setAddPerSec() {
		add_per_sec = 0.0;
	}
	/**
	 * A negative rate is stored as 0.0, so the pool can never shrink through this rate.
	 */
	void setAddPerSec(double a) {
		if (a < 0.0) a = 0.0;
		add_per_sec = a;
	}
	double getAddPerSec() {
		return add_per_sec;
	}
	
	void setToAdd() {
		to_add = 0.0;
	}
	/**
	 * Caps to_add at seeded; with seeded at 0, any positive request is stored as 0.0.
	 */
	void setToAdd(double a) {
		to_add = a;
		if (to_add > seeded) {
			//not allowed to seed more than initial amount
			to_add = seeded;
		}
	}
	/**
	 * Accumulates fractional amounts across timesteps under the same cap. For example, with seeded
	 * 10 and to_add 8.5, adding 3.0 gives 11.5, which is cut back to 10.
	 */
	void addToAdd(double a) {
		to_add += a;
		if (to_add > seeded) {
			to_add = seeded;
		}
	}
	double getToAdd() {
		return to_add;
	}
	/**
	 * Called after one molecule is placed, and subtracts one whole unit. A value below zero is
	 * only reported on standard output and is not corrected.
	 */
	void addedOne() {
		to_add--;
		if (to_add < 0.0) {
			System.out.println("MoleculeParameters.addedOne() dropped below 0.0 (" + to_add + ")");
		}
	}
	/**
	 * True while at least one whole molecule is owed. With to_add at 2.7, two rounds of
	 * shouldAddOne and addedOne place two molecules and carry 0.7 forward to the next step.
	 */
	boolean shouldAddOne() {
		if (to_add >= 1.0) {
			return true;
		}
		else {
			return false;
		}
	}
		
	/**
	 * 0.0 marks a group that cannot be entered by this pathway.
	 */
	void setBoundEntryArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			boundEntryArray[i] = 0.0;
		}
	}
	void setBoundEntryArray(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			boundEntryArray[i] = a[i];
		}
	}
	double getBoundEntryArray(int i) {
		return boundEntryArray[i];
	}
		
	void setColor() {
		red = 255;
		green = 255;
		blue = 255;
	}
	/**
	 * Each out-of-range component becomes 0 rather than being clamped to 255, so (300, 10, -5) is
	 * stored as (0, 10, 0); the bound and active color setters behave the same way.
	 */
	void setColor(int r, int g, int b) {
		if ((r < 0) || (r > 255)) {
			r = 0;
		}
		if ((g < 0) || (g > 255)) {
			g = 0;
		}
		if ((b < 0) || (b > 255)) {
			b = 0;
		}
		red = r;
		green = g;
		blue = b;
	}
	int getRed() {
		return red;
	}
	int getGreen() {
			return green;
		}
	int getBlue() {
			return blue;
		}
	void setBoundColor() {
		bound_red = 255;
		bound_green = 255;
		bound_blue = 255;
	}
	/**
	 * Uses the same per-component rule as setColor, applied to the bound color.
	 */
	void setBoundColor(int b_r, int b_g, int b_b) {
		if ((b_r < 0) || (b_r > 255)) {
			b_r = 0;
		}
		if ((b_g < 0) || (b_g > 255)) {
			b_g = 0;
		}
		if ((b_b < 0) || (b_b > 255)) {
			b_b = 0;
		}
		bound_red = b_r;
		bound_green = b_g;
		bound_blue = b_b;
	}
	int getBoundRed() {
		return bound_red;
	}
	int getBoundGreen() {
			return bound_green;
		}
	int getBoundBlue() {
			return bound_blue;
		}

	void setActiveColor() {
		active_red = 255;
		active_green = 255;
		active_blue = 255;
	}
	/**
	 * Uses the same per-component rule as setColor, applied to the active color.
	 */
	void setActiveColor(int b_r, int b_g, int b_b) {
		if ((b_r < 0) || (b_r > 255)) {
			b_r = 0;
		}
		if ((b_g < 0) || (b_g > 255)) {
			b_g = 0;
		}
		if ((b_b < 0) || (b_b > 255)) {
			b_b = 0;
		}
		active_red = b_r;
		active_green = b_g;
		active_blue = b_b;
	}
	int getActiveRed() {
		return active_red;
	}
	int getActiveGreen() {
		return active_green;
	}
	int getActiveBlue() {
		return active_blue;
	}

	void setDiffusion() {
		diffusion = 0;
	}
	/**
	 * Stores the magnitude, so -2.0 becomes 2.0; setEntryHeight and setEntryStdev do the same.
	 */
	void setDiffusion(double a) {
		diffusion = Math.abs(a);
	}
	double getDiffusion() {
		return diffusion;
	}

	void setDiffusionArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			diffusionArray[i] = 0;
		}
	}
	void setDiffusionArray(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			diffusionArray[i] = a[i];
		}
	}
	double getDiffusionArray(int i) {
		return diffusionArray[i];
	}
	
	void setDistanceArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			distanceArray[i] = 0.0;
		}
	}
	void setDistanceArray(double[] a) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			distanceArray[i] = a[i];
		}
	}
	double getDistanceArray(int i) {
		return distanceArray[i];
	}
	
	void setEntryHeight() {
		entryHeight = 0;
	}
	void setEntryHeight(double a) {
		entryHeight = Math.abs(a);
	}
	double getEntryHeight() {
		return entryHeight;
	}

	void setEntryStdev() {
		entryStdev = 0;
	}
	void setEntryStdev(double a) {
		entryStdev = Math.abs(a);
	}
	double getEntryStdev() {
		return entryStdev;
	}
	
	void setFoundOn() {
		sphere = 0;
	}
	/**
	 * Any index below getCells() is accepted, and any other value resets the cell to 0.
	 */
	void setFoundOn(int s) {
		if (s < myexperiment.getCells()) {
			sphere = s;
		}
		else {
			sphere = 0;
		}
	}
	int getFoundOn() {
		return sphere;
	}

	void setKoffArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			koffArray[i] = 0;
		}
	}
	void setKoffArray(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			koffArray[i] = a[i];
		}
	}
	double getKoffArray(int i) {
		return koffArray[i];
	}

	void setKonArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			konArray[i] = 0;
		}
	}
	void setKonArray(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			konArray[i] = a[i];
		}
	}
	double getKonArray(int i) {
		return konArray[i];
	}
	
	void setMoveBias() {
		moveBias = 0.0;
	}
	void setMoveBias(double a) {
		moveBias = a;
	}
	double getMoveBias() {
			return moveBias;
	}
	
	void setMoveBiasArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			moveBiasArray[i] = 0.0;
		}
	}
	void setMoveBiasArray(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			moveBiasArray[i] = a[i];
		}
	}
	double getMoveBiasArray(int i) {
		return moveBiasArray[i];
	}

	void setName(String a) {
		// Stores a new String built from the argument, so a null argument throws
		// NullPointerException.
		name = new String(a);
	}
	String getName() {
		return name;
	}

	/**
	 * Defaults to 5 seconds, and setPreRandomize(int) turns a negative argument into 0.
	 */
	void setPreRandomize() {
		prerandomize = 5;
	}
	void setPreRandomize(int a) {
		if (a >= 0) {
			prerandomize = a;
		}
		else {
			prerandomize = 0;
		}
	}
	int getPreRandomize() {
		return prerandomize;
	}

	void setRandomizeDiffusion() {
		randDiffusion = 0.0;
	}
	/**
	 * A negative argument becomes 0.0 instead of being ignored.
	 */
	void setRandomizeDiffusion(double a) {
		if (a >= 0.0) {
			randDiffusion = a;
		}
		else {
			randDiffusion = 0.0;
		}
	}
	double getRandomizeDiffusion() {
		return randDiffusion;
	}

	void setReleaseAngle() {
		// Defaults to pi radians, with the spread defaulting to pi/4 below.
		releaseAngle = Math.PI;
	}
	void setReleaseAngle(double a) {
		releaseAngle = a;
	}
	double getReleaseAngle() {
		return releaseAngle;
	}

	void setReleaseStdev() {
		releaseStdev = Math.PI / 4.0;
	}
	void setReleaseStdev(double a) {
		releaseStdev = a;
	}
	double getReleaseStdev() {
		return releaseStdev;
	}

	/**
	 * Every group starts at -1.0 until an array of values is supplied.
	 */
	void setRemoveAfterArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			removeAfterArray[i] = -1.0;
		}
	}
	void setRemoveAfterArray(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			removeAfterArray[i] = a[i];
		}
	}
	double getRemoveAfterArray(int i) {
		return removeAfterArray[i];
	}
	
	void setStdevArray() {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			stdevArray[i] = 0;
		}
	}
	void setStdevArray(double a[]) {
		for (int i = 0; i < myexperiment.getGroups(); i++) {
			stdevArray[i] = a[i];
		}
	}
	double getStdevArray(int i) {
		return stdevArray[i];
	}
	
	void setTransitTime() {
		transitTime = 0.0;
	}
	void setTransitTime(double a) {
		transitTime = a;
	}
	double getTransitTime() {
		return transitTime;
	}
	
	void setTransitStdev() {
		transitStdev = 0.0;
	}
	void setTransitStdev(double a) {
		transitStdev = a;
	}
	double getTransitStdev() {
		return transitStdev;
	}

	/**
	 * Applies only to a curved contact area: with flat contact it prints a message and returns 0.
	 * It splits the cell's getAngle() evenly across the regions and takes region reg's share of
	 * the cell surface. It then divides seeded by that share and the sector count, truncating the
	 * result. For example, with angle 180 and 90 regions, region 3 spans 6 to 8. If that band
	 * holds 5% of the surface, with seeded 1000 and 4 sectors, the result is 1000 * 0.05 / 4 =
	 * 12.5, truncated to 12.
	 */
	long getExpected(int reg) {
		//will approximate fraction expected based on surface area, if not flat.
		if (myexperiment.getFlatContact() == false) {
			//calculate angle for this region
		    double startAngle = ((myexperiment.getCell(sphere).getAngle() / (double)myexperiment.getRegions()) * reg);
		    // reg + 1.0 gives the band's upper edge, so consecutive regions tile the whole angle
		    // with no gap or overlap.
		    double endAngle = ((myexperiment.getCell(sphere).getAngle() / (double)myexperiment.getRegions()) * (reg + 1.0));
		    double fraction_surface_area = myexperiment.getCell(sphere).getSurface(startAngle, endAngle) / myexperiment.getCell(sphere).getSurface();
			//use below to determine how many should be in each sector (equalized), truncated to a long
			long ideal = (long)((double)seeded * fraction_surface_area / (double)myexperiment.getSectors());
			return ideal;
		}
		else {
			System.out.println("getExpected: not avilable with flat contact area");
			return 0;
		}
	}

	/**
	 * Does the same calculation as getExpected without truncation, so the example there returns
	 * 12.5 here.
	 */
	double getExpectedDouble(int reg) {
		//will approximate fraction expected based on surface area, if not flat.
		if (myexperiment.getFlatContact() == false) {
			//calculate angle for this region
		    double startAngle = ((myexperiment.getCell(sphere).getAngle() / (double)myexperiment.getRegions()) * reg);
		    double endAngle = ((myexperiment.getCell(sphere).getAngle() / (double)myexperiment.getRegions()) * (reg + 1.0));
		    double fraction_surface_area = myexperiment.getCell(sphere).getSurface(startAngle, endAngle) / myexperiment.getCell(sphere).getSurface();
			//use below to determine how many should be in each sector (equalized)
			double ideal = (double)seeded * fraction_surface_area / (double)myexperiment.getSectors();
			return ideal;
		}
		else {
			System.out.println("getExpectedDouble: not avilable with flat contact area");
			return 0;
		}
	}

	/**
	 * Returns 4 * diffusion * time. For example, a diffusion of 0.5 over 2.0 seconds gives 4.0.
	 */
	double getFreeDiffusionDistance(double time) {
		/*
		 * Returns the distance a molecule will move by diffusion alone.
		 */	
		return (4.0 * diffusion * time);	
	}

	/**
	 * Applies the same formula using the given group's bound diffusion value.
	 */
	double getBoundDiffusionDistance(double time, int group) {
		/*
		 * Returns the distance a molecule bound will move laterally by diffusion alone.
		 */	
		return (4.0 * diffusionArray[group] * time);	
	}

//data
	long getRegion(int reg, int sphere) {
			// The first index is the region and the second the sector, matching how the grid is
			// allocated.
			return region[reg][sphere];
		}
	long getBound(int reg, int sphere) {
		return bound[reg][sphere];
		
	}
	/**
	 * Overwrites the count, unlike addRegion and removeRegion, which change it by a given amount
	 * or by one.
	 */
	void setRegion(int reg, int sphere, long a) {
		region[reg][sphere] = a;
	}
	void setBound(int reg, int sphere, long a) {
		bound[reg][sphere] = a;
	}
	void addRegion(int reg, int sphere, long a) {
		region[reg][sphere] = region[reg][sphere] + a;
	}
	void addRegion(int reg, int sphere) {
		region[reg][sphere] = region[reg][sphere] + 1;
	}
	void removeRegion(int reg, int sphere) {
			region[reg][sphere] = region[reg][sphere] - 1;
		}
	void addBound(int reg, int sphere, long a) {
		bound[reg][sphere] = bound[reg][sphere] + a;
	}
	void addBound(int reg, int sphere) {
		bound[reg][sphere] = bound[reg][sphere] + 1;
	}
	void removeBound(int reg, int sphere) {
		bound[reg][sphere] = bound[reg][sphere] - 1;
	}

	long getSeeded() {
		return seeded;
	}	
	/**
	 * Raising seeded also raises the cap that setToAdd and addToAdd enforce, and it scales the
	 * counts getExpected returns.
	 */
	void addSeeded(long a) {
		seeded+=a;
	}	
	void addSeeded() {
		seeded++;
	}
	long getAtAngle(int angle) {
		// Angles above 179 fall outside the 180 slots, so reads return 0 and writes are dropped;
		// every histogram accessor uses this guard.
		if (angle > 179) return 0;
		return atAngle[angle];
	}	
	void addAtAngle(int angle, long a) {
		if (angle > 179) return;
		atAngle[angle] = atAngle[angle] + a;
	}	
	void addAtAngle(int angle) {
		if (angle > 179) return;
		atAngle[angle] = atAngle[angle] + 1;
	}
	void removeAtAngle(int angle) {
		if (angle > 179) return;
		atAngle[angle] = atAngle[angle] - 1;
	}
	long getAtBound(int angle) {
		if (angle > 179) return 0;
		return atBound[angle];
	}

	void addAtBound(int angle, long a) {
		if (angle > 179) return;
		atBound[angle] = atBound[angle] + a;
	}	
	void addAtBound(int angle) {
		if (angle > 179) return;
		atBound[angle] = atBound[angle] + 1;
	}
	void removeAtBound(int angle) {
		if (angle > 179) return;
		atBound[angle] = atBound[angle] - 1;
	}
	long getAtActive(int angle) {
		if (angle > 179) return 0;
		return atActive[angle];
	}
		
	void addAtActive(int angle, long a) {
		if (angle > 179) return;
		atActive[angle] = atActive[angle] + a;
	}	
	void addAtActive(int angle) {
		if (angle > 179) return;
		atActive[angle] = atActive[angle] + 1;
	}
	void removeAtActive(int angle) {
		if (angle > 179) return;
		atActive[angle] = atActive[angle] - 1;
	}

	/**
	 * Each total changes by one per call, so callers must pair every add with a remove to keep the
	 * counts matching the molecules present.
	 */
	void addToTotal() {
		tot_mol++;
	}
	void addToBound() {
		tot_bnd++;
	}
	void addToActive() {
		tot_act++;
	}
	void removeFromTotal() {
		tot_mol--;
	}
	void removeFromBound() {
		tot_bnd--;
	}
	void removeFromActive() {
		tot_act--;
	}
	long getTotalMol() {
		return tot_mol;
	}
	long getBoundMol() {
		return tot_bnd;
	}
	long getActiveMol() {
		return tot_act;
	}
}

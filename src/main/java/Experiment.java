import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;
import javax.swing.JFileChooser;

/**
 * class Experiment holds the state of a diffusion experiment: the cells, the molecule
 * groups, the region tables and the thread controllers that coordinate the parser,
 * the diffuser and the renderer.
 *
 */
public class Experiment {

  private Random rand;
  private boolean initialized = false, spheresDefined = false, paramsDefined = false;
  private boolean regionsDefined = false, outputFileActive = false, diffusing = false;
  private boolean reset = true;
  private FileParser fp;
  private ThreadController pauseThread;
  private ThreadController diffuseThread;
  private ThreadController diffusingThread;
  private ThreadController diffuserActive;
  private ThreadController goThread;
  private ThreadController startSequence;
  private ThreadController parseThread;
  private ThreadController parserActive;
  private ThreadController renderThread;
  private DiffusionController diffusionControl;
  private PointList firstmol;
  private PointList lastmol;
  private RegionMonitor boundMonitor;
  private MoleculeParameters[] group;
  private Sphere[] cell;
  private FileWriter outputFile;
  private int cells = 0, params = 0;
  private double sim_time;
  private long sim_iter;
  private Diffuser diffuser;
  private boolean start_diffuser = false;
  private WorldView renderPanel;
  private int regions, sectors;
  private boolean shifted_grid = false, flat_contact = true, brick_grid = false, demo_shading = false;
  private double contact_radius;
  private long[][] region_count, region_molecules_0, region_molecules_1;
  private double[][] region_sum;
  private double[] region_weight;
  private double[] region_height;
  private double runTime;
  private int maxperregion;
  private String configfile;
  private boolean silent = false, autorun = false; // these are for handling commandline options...
  private boolean noOutputFile = false;
  private FileOutputStream distributionStream;
  private boolean open_distributionStream = false;
  private int displayMode;
  private int threads;

  public static final int USING_GUI = 0;
  public static final int USING_TEXT = 1;

  private WindowInterface windowInterface;
  private TextInterface textInterface;

  /**
   * Constructor to be called when using the GUI
   *
   * @param wi WindowInterface
   * @param autorun boolean
   * @param configfile String
   */
  Experiment(WindowInterface wi, boolean autorun, String configfile) {
    super();
    windowInterface = wi;
    displayMode = USING_GUI;
    this.configfile = configfile;
    this.autorun = autorun;
  }

  /**
   * Constructor to be called when not using the GUI
   *
   * @param ti TextInterface
   * @param configfile String
   */
  Experiment(TextInterface ti, String configfile) {
    super();
    textInterface = ti;
    displayMode = USING_TEXT;
    this.configfile = configfile;
    autorun = true;
  }

  /**
   * getWindowInterface
   *
   * Returns a reference to the instance of the interface object for the current
   * Experiment
   *
   * @return WindowInterface
   */
  WindowInterface getWindowInterface() {
    return windowInterface;
  }

  TextInterface getTextInterface() {
    return textInterface;
  }

  int getDisplayMode() {
    return displayMode;
  }

  boolean getSilent() {
    return silent;
  }
  boolean getAutoRun() {
    return autorun;
  }
  boolean getNoOutputFile() {
    return noOutputFile;
  }

  void setNoOutputFile(boolean nof) {
    noOutputFile = nof;
  }
  /**
   * setRunTime
   * Sets the elapsed simulation run time.
   *
   * @param rt double
   */
   void setRunTime(double rt) {
    runTime = rt;
  }

  /**
   * getRunTime
   *
   * @return double
   */
   double getRunTime() {
    return runTime;
  }


  boolean getOutputFileActive() {
    return outputFileActive;
  }

  WorldView getWorldView() {
    return renderPanel;
  }

  PointList getFirstMol() {
    return firstmol;
  }

  PointList getLastMol() {
    return lastmol;
  }

  RegionMonitor getRegionMonitor() {
    return boundMonitor;
  }

  double getSimulationTime() {
    return sim_time;
  }

  long getSimulationIterations() {
    return sim_iter;
  }
  Diffuser getDiffuser() {
    return diffuser;
  }

  ThreadController getPauseController() {
    return pauseThread;
  }

  ThreadController getDiffuseController() {
    return diffuseThread;
  }

  ThreadController getDiffusingController() {
    return diffusingThread;
  }

  ThreadController getDiffuserActiveController() {
    return diffuserActive;
  }
  ThreadController getGoController() {
    return goThread;
  }

  ThreadController getStartController() {
    return startSequence;
  }

  ThreadController getParseController() {
    return parseThread;
  }

  ThreadController getParserActiveController() {
    return parserActive;
  }

  ThreadController getRenderController() {
    return renderThread;
  }

  DiffusionController getDiffusionController() {
    return diffusionControl;
  }


  /**
   * repaint
   *
   */
  void repaint() {
    if(displayMode == USING_GUI) windowInterface.repaint();
  }

  /**
   * initializeExperiment
   *
   */
  void initializeExperiment(boolean usefilechooser) {
    if(!usefilechooser) { // called on GUI or TEXT from disk!
      File f = new File(configfile);
      if(f.exists()) {
        if(!autorun) {
          new ExperimentInitializer(this, f);
        } else {
          // Marked active before the initializer starts. Otherwise waitForState(false) could
          // return before the parser has begun. In autorun this call blocks until parsing
          // finishes. parserActive only exists after initSimulation(int) has run.
          parserActive.setState(true); // the parser is going to be active
          new ExperimentInitializer(this, f);
          parserActive.waitForState(false);
        }
      } else System.out.println("Unable to open " + configfile + " configuration file");
    } else { // this is only available in GUI mode...
      if (displayMode == USING_GUI) {
        windowInterface.getFileChooser().rescanCurrentDirectory(); //ensures that new files/dirs are shown
        int returnVal = windowInterface.getFileChooser().showOpenDialog(windowInterface);

        if (returnVal != JFileChooser.APPROVE_OPTION) return; // No experiment file selected, just quit...

        File f = windowInterface.getFileChooser().getSelectedFile();
        if(f.exists()) {
          new ExperimentInitializer(this, f);
        } else System.out.println("Unable to open " + f.getAbsolutePath());
      }
    }
  }

  class ExperimentInitializer {
    ExperimentInitializer(Experiment e, File f) {
      // A new parser is built only if none exists or the previous one yielded no commands. A file
      // that parsed to at least one command locks out further loads until initSimulation clears
      // fp.
      if ((fp == null) || (fp.getFirstCommand() == null)) {
        fp = new FileParser(e, f);
        if ((fp.getFirstCommand() != null) && (displayMode == USING_GUI)) {
          // The file buttons stay disabled until initSimulation re-enables them.
          windowInterface.getFileSelect(0).setEnabled(false);
          windowInterface.getFileSelect(1).setEnabled(false);
          windowInterface.repaint(); // now that two buttons are disabled...
        }
      } else System.out.println("Already initialized");

    }


  }
  /**
   * setRegions
   *
   * This sets the number of regions that will be analyzed for binding probability/distribution/etc.
   * If flat contact is set to true, only a single region weight and height are kept.
   * With a shifted grid one extra sector is added.
   *
   * @param n int
   * @param m int
   */
  void setRegions(int n, int m) {
    // Regions must be set first: setSpheres and setMolecules refuse to run until regionsDefined,
    // and this refuses once either of them has run.
    if ((!spheresDefined)&&(!paramsDefined)) {
      if (!getFlatContact()) {
        regions = n;
        // A shifted grid gets one extra sector column, e.g. m = 12 gives 13.
        if (!getShiftedGrid()) sectors = m;
        else sectors = m + 1;

        region_count = new long[n][sectors];
        region_molecules_0 = new long[n][sectors];
        region_molecules_1 = new long[n][sectors];
        region_sum = new double[n][sectors];
        region_weight = new double[n];
        region_height = new double[n];

        for (int i = 0; i < n; i++) {
          for (int j = 0; j < sectors; j++) {
            region_molecules_0[i][j] = 0;
            region_molecules_1[i][j] = 0;
            region_count[i][j] = 0;
            region_sum[i][j] = 0.0;
          }
          region_weight[i] = 0.0;
          region_height[i] = 0.0;
        }
      } else {
        regions = n;
        if (!getShiftedGrid()) sectors = m;
        else sectors = m + 1;

        region_count = new long[n][sectors];
        region_molecules_0 = new long[n][sectors];
        region_molecules_1 = new long[n][sectors];
        region_sum = new double[n][sectors];
        // In flat-contact mode the weight and height tables hold a single entry. Only index 0 is
        // valid for getRegionWeight and getRegionHeight, and the setters below write only
        // dList[0].
        region_weight = new double[1];
        region_height = new double[1];

        for (int i = 0; i < n; i++) {
          for (int j = 0; j < sectors; j++) {
            region_molecules_0[i][j] = 0;
            region_molecules_1[i][j] = 0;
            region_count[i][j] = 0;
            region_sum[i][j] = 0.0;
          }
        }
        region_weight[0] = 0.0;
        region_height[0] = 0.0;
      }
      regionsDefined = true;
      return;
    }
    System.out.println("setRegions: already defined spheres or params");
  }

  /**
   * getRegions
   *
   * @return int
   */
  int getRegions() {
    return regions;
  }

  /**
   * getSectors
   *
   * @return int
   */
  int getSectors() {
    return sectors;
  }

  double getContactRadius() {
    return contact_radius;
  }

  boolean setSpheres(int n) {
    if (!regionsDefined) {
      System.out.println("Cannot set spheres until regions are defined");
      return false;
    }
    if (spheresDefined) {
      System.out.println("Spheres are already defined");
      return false;
    }
    cell = new Sphere[n];
    cells = n;
    // Centers the row of cells on the origin with spacing 10. For n = 3 the first centre is -10,
    // giving -10, 0 and 10.
    double startAt = 5.0 + ((double) n * 10.0 / -2.0);
    for (int i = 0; i < n; i++) {
      cell[i] = new Sphere(startAt, 0, 5, 5, this);
      startAt += 10.0;
    }

    spheresDefined = true;
    repaint();
    return true;
  }

  boolean setMolecules(int n) {
    if (!regionsDefined) {
      System.out.println("Cannot set molecules until regions are defined");
      return false;
    }
    if (!spheresDefined) {
      System.out.println("Cannot set molecules until spheres are defined");
      return false;
    }
    if (paramsDefined) {
      System.out.println("Molecules are already defined");
      return false;
    }
    group = new MoleculeParameters[n];
    params = n;
    for (int i = 0; i < n; i++) {
      group[i] = new MoleculeParameters(this);
    }

    paramsDefined = true;
    repaint();
    return true;
  }

  long getMolAt(int group, int with_ang) {
    long value = 0;
    // A group at or past the group count yields 0. The index must not be negative.
    if ((getGroups() > 0) && (group < getGroups())) {
      value = this.group[group].getAtAngle(with_ang);
    }
    return value;
  }

  long getMolBoundAt(int group, int with_ang) {
    long value = 0;
    if ((getGroups() > 0) && (group < getGroups())) {
      value = this.group[group].getAtBound(with_ang);
    }
    return value;
  }

  long getMolActiveAt(int group, int with_ang) {
    long value = 0;
    if ((getGroups() > 0) && (group < getGroups())) {
      value = this.group[group].getAtActive(with_ang);
    }
    return value;
  }

  long getTotMol(int group) {
    long value = 0;
    if ((getGroups() > 0) && (group < getGroups())) {
      value = this.group[group].getTotalMol();
    }
    return value;
  }

  long getTotBnd(int group) {
    long value = 0;
    if ((getGroups() > 0) && (group < getGroups())) {
      value = this.group[group].getBoundMol();
    }
    return value;
  }

  long getTotAct(int group) {
    long value = 0;
    if ((getGroups() > 0) && (group < getGroups())) {
      value = this.group[group].getActiveMol();
    }
    return value;
  }

  public void saveDistrubution(File f, boolean append) {
    if (getGroups()==0) {
      System.out.println("Cannot save molecule distrubtion: there are no molecules");
      return;
    }

    try (FileOutputStream oFile = new FileOutputStream(f.getAbsolutePath(), append)) {
	// Only a fresh file gets the header. With append the rows are added after whatever the file
	// already holds.
	if(!append) {
	    System.out.println("Saving distrubtion to: " + f.getAbsolutePath());
	    String dataString = "Time\tAngle\t";
	    for (int i = 0; i < params; i++) {
		dataString = dataString + group[i].getName() + "\tBound\tActive\t";
	    }
	    dataString = dataString + "Area\r\n";
	    oFile.write(dataString.getBytes());
	    } else System.out.println("Appending distribution to: " + f.getAbsolutePath());

	    // One row per whole-degree angle 0..179, passed to the per-angle getters as with_ang.
	    for (int i = 0; i < 180; i++) {
		String dataString = runTime + "\t" + i;
		for (int j = 0; j < params; j++) {
		    dataString = dataString + "\t" + getMolAt(j, i) + "\t" +
			getMolBoundAt(j, i) + "\t" +
			getMolActiveAt(j, i);
		}

		double dArea;
		if (!getFlatContact()) {
		    // Spherical mode: 2π(1 - cos θ) is the area of a unit-sphere cap, so the difference is
		    // the band between angles i and i+1 degrees. For i = 0 this is about 0.000957.
		    dArea = (2 * Math.PI * (1.0 - Math.cos((i + 1) * Math.PI / 180.0))) -
			(2 * Math.PI * (1.0 - Math.cos(i * Math.PI / 180.0)));
		} else {
		    // Flat mode: the area of the ring between radii i/180 and (i+1)/180 of a unit disk.
		    // For i = 0 this is π/32400, about 0.000097. The 180 rings add up to π.
		    dArea = Math.PI * ((i + 1) / 180.0) * ((i + 1) / 180.0) -
			(Math.PI * (i / 180.0) * (i / 180.0));
		}
		oFile.write((dataString + "\t" + dArea + "\r\n").getBytes());

	    }

	    String dataString = runTime + "\t" + "EXTERNAL";
	    for (int i = 0; i < params; i++) {
		dataString = dataString + "\t" + getTotMol(i) + "\t" +
		    getTotBnd(i) + "\t" +
		    getTotAct(i);
	    }

	    // The EXTERNAL row carries per-group totals, not per-angle counts. An area of -1.0 marks
	    // it apart from the 0..179 angle rows.
	    oFile.write((dataString + "\t" + "-1.0\r\n").getBytes());
	    oFile.flush();

	} catch (IOException ioex) {
	    System.out.println("Unable to save file...");
	}
        return;
    }

    public void openDistrubution(File f) {
	if (getGroups()==0) {
	    System.out.println("Cannot save molecule distrubtion: there are no molecules");
	    return;
	}
	// Only one distribution stream at a time. writeDistrubution and closeDistribution both require
	// it to be open.
	if(open_distributionStream) {
	    System.out.println("Cannot open DistributionStream because a DistributionStream is open");
	    return;
	}

    try {
	distributionStream = new FileOutputStream(f.getAbsolutePath(), false);
	System.out.println("Saving distrubtion to: " + f.getAbsolutePath());
	String dataString = "Time\tAngle\t";
	for (int i = 0; i < params; i++) {
	    dataString = dataString + group[i].getName() + "\tBound\tActive\t";
	    }
	dataString = dataString + "Area\r\n";
	distributionStream.write(dataString.getBytes());
	distributionStream.flush();
	open_distributionStream = true;

	} catch (IOException ioex) {
	    System.out.println("Unable to open DistributionStream");
	    try {
		if (distributionStream != null) distributionStream.close();
	    } catch (IOException closeEx) {}
	}
    }

   public void writeDistrubution() {
	if (getGroups()==0) {
	    System.out.println("Cannot save molecule distrubtion: there are no molecules");
	    return;
	}
	if(!open_distributionStream) {
	    System.out.println("Cannot write DistributionStream because no DistributionStreams are open");
	    return;
	}

	try {
	    for (int i = 0; i < 180; i++) {
		String dataString = runTime + "\t" + i;
		for (int j = 0; j < params; j++) {
		    dataString = dataString + "\t" + getMolAt(j, i) + "\t" +
			getMolBoundAt(j, i) + "\t" +
			getMolActiveAt(j, i);
		}

		double dArea;
		if (!getFlatContact()) {
		    dArea = (2 * Math.PI * (1.0 - Math.cos((i + 1) * Math.PI / 180.0))) -
			(2 * Math.PI * (1.0 - Math.cos(i * Math.PI / 180.0)));
		} else {
		    dArea = Math.PI * ((i + 1) / 180.0) * ((i + 1) / 180.0) -
			(Math.PI * (i / 180.0) * (i / 180.0));
		}
		distributionStream.write((dataString + "\t" + dArea + "\r\n").getBytes());
	    }

	    String dataString = runTime + "\t" + "EXTERNAL";
	    for (int i = 0; i < params; i++) {
		dataString = dataString + "\t" + getTotMol(i) + "\t" +
		    getTotBnd(i) + "\t" +
		    getTotAct(i);
	    }

	    distributionStream.write((dataString + "\t" + "-1.0\r\n").getBytes());
	    distributionStream.flush();

	} catch (IOException ioex) {
	    System.out.println("Error writing to DistributionStream");
	}
    }

    public void closeDistribution() {
	if(!open_distributionStream) {
	    System.out.println("Cannot close DistributionStream because no DistributionStreams are open");
	    return;
	}

    try {
	distributionStream.flush();
	distributionStream.close();
	open_distributionStream = false;
	} catch (IOException ioex) {
	    System.out.println("Unable to close DistributionStream");
	}
    }

    public void closeDistributionSilent() {
	// Called from initSimulation, where having no stream open is normal, so nothing is printed.
	if(!open_distributionStream) return;
    try {
	distributionStream.flush();
	distributionStream.close();
	open_distributionStream = false;
	} catch (IOException ioex) {
	    System.out.println("Unable to close DistributionStream");
	}
    }

  void refreshDistribution() {
      // Updates go only to a trace window that is open, and only in GUI mode.
      if((displayMode == USING_GUI) && (windowInterface.getTraceWindowActive())) {
	  windowInterface.getTraceWindow().updateValues();
      }
  }

  int getCells() {
    return cells;
  }

  int getGroups() {
    return params;
  }

  MoleculeParameters[] getGroup() {
    return group;
  }

  MoleculeParameters getGroup(int g) {
    return group[g];
  }

  Sphere[] getCell() {
    return cell;
  }

  Sphere getCell(int c) {
    return cell[c];
  }

  long getMoleculesInRegion(int region, int sector, int bank) {
    // Bank 0 selects the first table, and any other bank number selects the second.
    if (bank == 0) return region_molecules_0[region][sector];
    else return region_molecules_1[region][sector];
  }

  void addMoleculesInRegion(int region, int sector, int bank) {
    if (bank == 0) region_molecules_0[region][sector]++;
    else region_molecules_1[region][sector]++;
  }

  void removeMoleculesInRegion(int region, int sector, int bank) {
    if (bank == 0) region_molecules_0[region][sector]--;
    else region_molecules_1[region][sector]--;
  }

  long getRegionCount(int region, int sector) {
    return region_count[region][sector];
  }

  void setRegionCount(int region, int sector, long n) {
    region_count[region][sector] = n;
  }

  void addRegionCount(int region, int sector) {
    region_count[region][sector]++;
  }

  void addRegionCount(int region, int sector, long count) {
    region_count[region][sector] += count;
  }

  void removeRegionCount(int region, int sector) {
    region_count[region][sector]--;
  }

  double getRegionSum(int region, int sector) {
    return region_sum[region][sector];
  }

  void setRegionSum(int region, int sector, double sum) {
    region_sum[region][sector] = sum;
  }

  double getRegionWeight(int region) {
    return region_weight[region];
  }

  double getRegionHeight(int region) {
    return region_height[region];
  }

  boolean getFlatContact() {
    return flat_contact;
  }

  void setFlatContact(boolean value) {
    // Locked once regions exist, because setRegions reads this flag to size the weight and height
    // tables.
    if (!regionsDefined) flat_contact = value;
    else System.out.println("setFlatContact: Regions are already defined");
  }

  boolean getShiftedGrid() {
    return shifted_grid;
  }

  void setShiftedGrid(boolean value) {
    // Locked once regions exist, because setRegions reads this flag to size the sector count.
    if (!regionsDefined) shifted_grid = value;
    else System.out.println("setShiftedGrid: Regions are already defined");
  }

  boolean getBrickGrid() {
    return brick_grid;
  }

  void setBrickGrid(boolean value) {
    if (!regionsDefined) brick_grid = value;
    else System.out.println("setBrickGrid: Regions are already defined");
  }

  boolean getDemoShading() {
    return demo_shading;
  }

  void setDemoShading(boolean value) {
    demo_shading = value;
  }

  void setContactRadius(double rad) {
    if (!regionsDefined) {
      // A non-positive radius is ignored and the previous value kept, 4.0 after initSimulation.
      if (rad > 0.0) contact_radius = rad;
    } else System.out.println("setContactRadius: Regions are already defined");
  }

  void setMaxPerRegion(int n) {
    // Non-positive values are ignored, leaving the previous value, 1000 after initSimulation.
    if (n > 0) maxperregion = n;
  }

  int getMaxPerRegion() {
    return maxperregion;
  }

  void renderPoints() {
    if(displayMode == USING_GUI) {
      windowInterface.getWorldView().setUsingWireframe(false);
      windowInterface.getWorldView().getWorldViewPanel().repaint();
    }
  }

  boolean getInitialized() {
   return initialized;
  }

  void setProgressBarLimits(int min, int max) {
    if(displayMode == USING_GUI) {
      windowInterface.getProgressBar().setMinimum(min);
      windowInterface.getProgressBar().setMaximum(max);
    }
  }

  void setProgressBar(int progress) {
    if(displayMode == USING_GUI) windowInterface.getProgressBar().setValue(progress);
  }

  void initSimulation(int t) {
    // At least one thread is always used.
    if(t <= 0) t = 1;
    threads = t;
    rand = new Random();
    if(displayMode == USING_GUI) {
      renderPanel = windowInterface.getWorldView();
    } else {
      renderPanel = textInterface.getWorldView();
    }

    diffuserActive = new ThreadController(false, true, this);
    parserActive = new ThreadController(false, true, this);
    renderThread = new ThreadController(false, true, this);

    pauseThread = new ThreadController(false, false, this);
    diffuseThread = new ThreadController(false, false, this);
    diffusingThread = new ThreadController(false, false, this);
    goThread = new ThreadController(false, false, this);
    startSequence = new ThreadController(false, false, this);
    parseThread = new ThreadController(false, false, this);

    // This monitor is discarded by the initSimulation call just below. boundMonitor stays null
    // until the first seedMolecules call recreates it.
    boundMonitor = new RegionMonitor(this);

    initSimulation();
  }

  void initSimulation() {
    // Output streams are closed before the state they report on is cleared.
    renderPanel.closeStreams();
    closeDistributionSilent(); // make sure the distribution stream is closed!
    noOutputFile = false;
    initialized = false;
    spheresDefined = false;
    paramsDefined = false;
    regionsDefined = false;
    diffusing = false;
    cells = 0;
    params = 0;
    cell = null;
    group = null;
    firstmol = null;
    lastmol = null;
    boundMonitor = null;
    fp = null;

    if(displayMode == USING_GUI) {
      windowInterface.getFileSelect(0).setEnabled(true);
      windowInterface.getFileSelect(1).setEnabled(true);
    }

    sim_iter = 0;
    sim_time = 0.0;

    start_diffuser = false;
    regions = 0;
    sectors = 0;
    region_count = null;
    region_sum = null;
    region_weight = null;
    region_height = null;
    runTime = 0.0;
    shifted_grid = false;
    brick_grid = false;
    flat_contact = true;
    demo_shading = false;
    contact_radius = 4.0;
    maxperregion = 1000;

    // reset stays true from resetSimulation until this point, so getReset is true only while a
    // reset is in progress.
    reset = false;

    // A fresh diffuser and controller per run, using the thread count from the last
    // initSimulation(int).
    diffuser = new Diffuser(this);
    diffusionControl = new DiffusionController(this, threads);
  }

  void resetSimulation() {
    reset = true;
    pauseThread.setState(false);

    if(displayMode == USING_GUI) {
      windowInterface.getPauseButton().setSelected(false);
      if(windowInterface.getTraceWindowActive()) windowInterface.getTraceWindow().shutDown();
    }

    // Wakes the diffuser and waits until it reports inactive before clearing its start state, so
    // it is not stopped mid-step.
    diffuseThread.alert();
    diffuserActive.waitForState(false);
    diffuseThread.setState(false); // not beginning any more, the diffusion has been disabled

    // Releases threads waiting on the go and start controllers so they can see the reset and
    // finish.
    goThread.alert(); // makes the go button thread work...
    startSequence.alert();

    // make sure all of these are finished...
    parserActive.waitForState(false); // wait for the parser to become inactive
    startSequence.setState(false);
    // The renderer is waited for only with the GUI. In text mode this controller is not waited on.
    if(displayMode == USING_GUI) renderThread.waitForState(false);

    // parser, renderer, and diffuser should be finished by now...
    initSimulation();

    if(displayMode == USING_GUI) windowInterface.getWorldView().setTitleText("Simulation Reset");
  }

  boolean getReset() {
    return reset;
  }

  void incrementTime() {
    // Adds one step's duration per call. With sim_time 0.01, 100 calls give 1.0.
    runTime += sim_time;
  }

  void clearTime() {
    runTime = 0.0;
  }

  static final int GO_INACTIVE = 0, GO_READY = 1, GO_DIFFUSING = 2;
  void setGoButton(int status) {
      if(displayMode == USING_GUI) {
	  switch (status) {
	  case GO_INACTIVE:
	      windowInterface.getDiffuseButton().setIcon(windowInterface.getGoInactive());
	      break;
	  case GO_READY:
	      windowInterface.getDiffuseButton().setIcon(windowInterface.getGoReady());
	      break;
	  case GO_DIFFUSING:
	      windowInterface.getDiffuseButton().setIcon(windowInterface.getGoDiffuse());
	      break;
	  default:
	      windowInterface.getDiffuseButton().setIcon(windowInterface.getGoInactive());
	  }
	  windowInterface.repaint();
      }
  }


  void setDiffusing(boolean value) {
    diffusing = value;
  }

  boolean isDiffusing() {
    return diffusing;
  }



  // ================= photobleaching =====================

  /**
   * photobleach
   *
   * bleaches a given molecular group in a cylinder defined by two vectors and a radius
   *
   * @param group int
   * @param x1 double
   * @param y1 double
   * @param z1 double <- first vector
   * @param x2 double
   * @param y2 double
   * @param z2 double <- second vector
   * @param radius double
   */
  public void photobleach(int group, double x1, double y1, double z1, double x2, double y2, double z2, double radius) {
    // define our start point and end point, as well as a vector in between
    MVector vStart = new MVector(x1, y1, z1);
    MVector vEnd = new MVector(x2, y2, z2);
    MVector vPos = new MVector();
    MVector vDiff = new MVector(vEnd);
    vDiff.subtract(vStart); // create our line of intersection

    MLine l = new MLine(vStart, vDiff); // create a line to find a point on a plane where it is intersected

    MVector v1 = new MVector();
    MVector v2 = new MVector();
    vDiff.getNormals(v1, v2); // get the normals of the difference vector, they will be the infinite plane's normals

    MPlane p = new MPlane();
    MVector vPoint = new MVector();

    PointList s = firstmol;

    while(s != null) {
      if(s.thisMolecule.getGroup() == group) {
        s.thisMolecule.putPosition(vPos); // location of the molecule...
        // The plane goes through the molecule, perpendicular to the start-to-end direction. Its
        // intersection with the line is therefore the closest point on the axis. The test does not
        // check where that point lies, so the cylinder is unbounded along the axis, not limited to
        // the segment between the two vectors.
        p.setPlane(vPos, v1, v2); // set a plane at this location with these vectors
        if(p.intersectLine(l, vPoint)) {
            double dDistance = vPos.distanceFromPoint(vPoint);
            if(dDistance < radius) s.thisMolecule.setBleached(true); // close enough, too bad for it, bleached now
        } else System.out.println("photobleach: unable to intersect plane with line");
      }
      s = s.nextEntry; // progress to next point...
    }
  }

  /**
   * photobleachCone
   *
   * bleaches molecular group in a cone along the line from the first vector, with its origin at
   * vector two and half-angle 'angle'
   *
   * @param group int
   * @param x1 double
   * @param y1 double
   * @param z1 double <- first vector, for the cone area
   * @param x2 double
   * @param y2 double
   * @param z2 double <- second vector, for the cone origin
   * @param angle double
   */
  public void photobleachCone(int group, double x1, double y1, double z1, double x2, double y2, double z2, double angle) {
    // define our start point and end point, as well as a vector in between
    MVector vStart = new MVector(x1, y1, z1);
    MVector vEnd = new MVector(x2, y2, z2);
    MVector vPos = new MVector();
    MVector vDiff = new MVector(vEnd);
    vDiff.subtract(vStart); // create our line

    MLine l = new MLine(vStart, vDiff); // create a line to find a point on a plane where it is intersected

    MVector v1 = new MVector();
    MVector v2 = new MVector();
    vDiff.getNormals(v1, v2); // get the normals of the difference vector, they will be the infinite plane's normals

    MPlane p = new MPlane(); // our plane...
    MVector vPoint = new MVector();
    PointList s = firstmol;
    while(s != null) {
      if(s.thisMolecule.getGroup() == group) {
        s.thisMolecule.putPosition(vPos); // location of the molecule...
        p.setPlane(vPos, v1, v2); // set a plane at this location with these vectors... important.
        if(p.intersectLine(l, vPoint)) {
	    // angle at the cone origin between the line and the molecule
	    double avel = Math.acos(vPoint.distanceFromPoint(vEnd) / vPos.distanceFromPoint(vEnd));
	    if (avel < angle) s.thisMolecule.setBleached(true);
        } else System.out.println("photobleach: unable to intersect plane with line");
      }
      s = s.nextEntry; // progress to next point...
    }
  }

  public void unbleach(int group) {
    PointList s = firstmol;
    while(s != null) {
      if(s.thisMolecule.getGroup() == group) s.thisMolecule.setBleached(false);
      s = s.nextEntry;
    }
  }

  public void seedMolecules(int which_group, long num) {
    // The starting cell for the new molecules is the one the group is bound to.
    int which_cell = group[which_group].getFoundOn();
    MVector currentpos = new MVector();
    MVector normal = new MVector();
    MVector normal1 = new MVector();
    MVector normal2 = new MVector();
    MVector axis = new MVector();

    PointList s = firstmol;
    long total = 0;
    // Defaults used when nothing is seeded yet. In that case molecules are appended and these are
    // not read.
    double len_to_v = 1, seedpercent = 1;
    double fraction_internal = group[which_group].getFractionInternal();
    double fraction_degraded = group[which_group].getFractionDegraded();

    if(group != null) { // if there are any groups...
      for(int i = 0; i < params; i++) {
	total += group[i].getSeeded();
      }
    }
	// initSimulation nulls boundMonitor, so the first seeding into an empty list recreates it.
	// This happens before the num check, so it still happens when num is 0.
	if(firstmol == null) {
	    boundMonitor = new RegionMonitor(this);
	}

    if(num <= 0) {
      repaint();
      return;
    }

    if(total > 0) {
      // Ratio of new molecules to already-seeded ones across all groups. total is summed before
      // this call adds anything, so it stays fixed for the whole loop.
      seedpercent = ((double)num) / ((double)total);
      len_to_v = seedpercent;
    }

    for(long i = 0; i < num; i++) {
      if (!flat_contact) {
	      double dTheta = rand.nextDouble() * (2 * Math.PI); // convert the random fraction into an angle between 0 and 2pi
	      // Random sign selects the upper or lower hemisphere, since dRandom alone only covers one
	      // half.
	      double dZ = ((rand.nextDouble() < 0.5) ? -1.0 : 1.0);       // which side of the sphere the spot lies on
	      cell[which_cell].getOrigin(currentpos); // odd, but ok
	      double radius = cell[which_cell].getRadius();

	      double dRandom = rand.nextDouble();
	      // Height uniform in [0,1) with ring radius sqrt(1 - z²) keeps the point on the sphere's
	      // surface. Because the height is uniform, points are spread evenly over the area.
	      double dZAdjust = Math.sqrt(1.0 - (dRandom*dRandom));

          currentpos.x_loc += Math.cos(dTheta) * radius * dZAdjust;
	      currentpos.y_loc += Math.sin(dTheta) * radius * dZAdjust;
	      currentpos.z_loc += dRandom * radius * dZ;
      } else {
          double radius = cell[which_cell].getRadius();
          double height = cell[which_cell].getHeight();

	      // Area of cylinder = 2 * PI * RADIUS * LENGTH
	      // Area of contact area = PI * CAREA * CAREA
	      // Total Area = 2pi * RADIUS * LENGTH + PI * CAREA * CAREA

	      double total_area = (2 * Math.PI * radius * height) + (Math.PI * contact_radius * contact_radius);
	      // Chooses the cylinder wall or the contact disk in proportion to their areas. For radius
	      // 5, height 5 and contact radius 4, the wall is about 157.1 and the disk about 50.3, so
	      // the wall is picked about 76% of the time.
	      if ((rand.nextDouble() * total_area) < (2 * Math.PI * radius * height)) {

		cell[which_cell].getOrigin(currentpos);
		cell[which_cell].getNormal1(normal1); // directions from the center
		cell[which_cell].getNormal2(normal2);
		cell[which_cell].getToAngle(normal);
		cell[which_cell].getToAngle(axis);

		normal.setLength(radius);

		currentpos.subtract(normal); // should find the center of one of the contact areas (like a pill)

		double dLength = rand.nextDouble() * height; // find how far along the cylindrical part we should place the point
		// The offset from the axis depends on how far along the length the point is. For radius 5
		// and dLength 2: 0.6, then dZAdjust 0.8, so the offset is 4. At dLength 0 the offset is 0,
		// and at dLength equal to radius it is the full radius.
		double dRadiusTemp = (radius - dLength) / radius;
		double dZAdjust = Math.sqrt(1.0 - (dRadiusTemp * dRadiusTemp));
		double dTheta = rand.nextDouble() * (2 * Math.PI);

		normal1.setLength(Math.cos(dTheta) * radius * dZAdjust); // find the normal position
		normal2.setLength(Math.sin(dTheta) * radius * dZAdjust);
		axis.setLength(dLength);

		currentpos.add(normal1);
		currentpos.add(normal2);
		currentpos.add(axis);
	      } else {
		// pick 'm' and 'n' between -1.0 and 1.0 until the point lies inside the unit disk
		  double m;
		  double n;
		  // Rejection sampling gives points uniform over the disk. About π/4, roughly 78.5%, of
		  // the draws are accepted.
		  do {
		    m = (2.0 * rand.nextDouble()) - 1.0;
		    n = (2.0 * rand.nextDouble()) - 1.0;
		  } while (!((m*m + n*n) <= 1.0));

		  cell[which_cell].getCenter(currentpos);
		  cell[which_cell].getNormal1(normal1);
		  cell[which_cell].getNormal2(normal2);

		  normal1.setLength(m * contact_radius);
		  normal2.setLength(n * contact_radius);

		  currentpos.add(normal1);
		  currentpos.add(normal2);
	      }
      }
      Molecule mol = new Molecule(currentpos.x_loc, currentpos.y_loc, currentpos.z_loc, which_cell, which_group, this);
      PointList ptlst = new PointList();
      ptlst.thisMolecule = mol;

      // Unregister and register bracket the external and degraded changes, so the region tables
      // are updated for the molecule's final state.
      diffusionControl.unregister(mol); // take the molecule out of the region tables while its state is set

      if(rand.nextDouble() < fraction_internal) mol.setExternal(false);
      else mol.setExternal(true);
      // Degraded wins over the internal draw above: a degraded molecule always ends up internal.
      if(rand.nextDouble() < fraction_degraded) { mol.setDegraded(true); mol.setExternal(false); }
      else mol.setDegraded(false);

      diffusionControl.register(mol); // add molecule to the diffuser, so it can register it in the region tables

      group[which_group].addSeeded();

      // With nothing seeded yet there is nothing to interleave with, so molecules are simply
      // appended at the tail.
      if(total == 0) { // then we're putting them at the end by default...
        if(firstmol == null) {
          firstmol = ptlst;
          lastmol = ptlst;
        } else {
          ptlst.prevEntry = lastmol;
          lastmol.nextEntry = ptlst;
          lastmol = lastmol.nextEntry;
        }
      } else {
        // spread the new molecules evenly among the existing ones
        while(len_to_v < 0.999999999) {
          s = s.nextEntry;
          len_to_v += seedpercent;
          if(s == null) {
            System.out.println("seedMolecules: shot past the end!!!");
            return;
          }
        }
        PointList sPrev = s;
        PointList sNext = s.nextEntry;
        if(sNext != null) sNext.prevEntry = ptlst;
        ptlst.prevEntry = sPrev;
        ptlst.nextEntry = sNext;
        s.nextEntry = ptlst;
        s = ptlst;
        // Keeps the fractional remainder, so the spacing stays even across inserts instead of
        // restarting at each one.
        len_to_v -= 1.0;
      }
    }
    repaint();
  }

  boolean moleculesSeeded() {
    if(firstmol == null) return false;
    return true;
  }


    void setRegionWeights(double[] dList) {
	if (!getFlatContact()) {
	    // dList must hold at least regions entries. Before regions are defined regions is 0, so
	    // nothing is written.
	    for (int i = 0; i < regions; i++) region_weight[i] = dList[i];
	} else if (regionsDefined) region_weight[0] = dList[0];
    }

    void setRegionHeights(double[] dList) {
	if (!getFlatContact()) {
	    for (int i = 0; i < regions; i++) region_height[i] = dList[i];
	} else if (regionsDefined) region_height[0] = dList[0];
    }

  void setIterations(long iterations) {
    sim_iter = iterations;
  }

  void setSimulationTime(double tm) {
    sim_time = tm;
  }

  /**
   * openOutputFile
   *
   * @param filename String
   */
  void openOutputFile(String filename) {
    if (outputFileActive) {
      System.out.println("Unable to open more than one output file");
      return;
    }
    try {
      outputFile = new FileWriter(filename);
      if (outputFile != null) outputFileActive = true;
      else outputFileActive = false;
    } catch (IOException ex) {
      System.out.println("Unable to open output file");
    }
  }

  /**
   * closeOutputFile
   *
   */
  void closeOutputFile() {
    if (outputFileActive) {
      try {
        outputFile.close();
        outputFile = null;
        outputFileActive = false;
        System.out.println("closed output file");
      } catch (IOException ex) {
        System.out.println("Unable to close output file");
      }
    }
  }

  /**
   * writeOutputFile
   *
   * @param string String
   */
  void writeOutputFile(String string) {
    if (outputFileActive) {
      try {
        outputFile.write(string);
        outputFile.flush();
      } catch (IOException ex) {
        System.out.println("Unable to write to output file");
      }
    } else {
        if(!noOutputFile) System.out.print(string);
    }
  }

  /**
   * savePoints
   * Saves all the points currently seeded and on the heap to disk.  This is
   * useful for comparing images to regions...
   *
   * This is the file format:
   * POINT,<group number>,<synapse angle>,<longitude> ("\r\n" on the end...)
   *
   * @param name String
   */
  void savePoints(String name) {
    // The file is only created when there is at least one molecule. Lines follow list order.
    if(firstmol == null) {
      System.out.println("There are no points to save");
      return;
    }

    PointList tempep = firstmol;
    try (FileWriter fw = new FileWriter(name)) {
      if(fw != null) {
        while(tempep != null) {
          fw.write("POINT," +
                   tempep.thisMolecule.getGroup() + "," +
                   tempep.thisMolecule.getSynapseAngle() + "," +
                   tempep.thisMolecule.getLongitude() + "\r\n"
                  );
          tempep = tempep.nextEntry;
        }
        fw.flush();
      }
    } catch(IOException ioex) {
      System.out.println("There was an error saving the points");
    }
  }

}

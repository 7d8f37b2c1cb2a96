/**
 * Diffuser.java
 *
 * Worker thread for diffusion of molecules
 *
 * Detailed documentation of program can be found in the refbook (reference book)
 *
 */
public class Diffuser implements Runnable {
    private Thread thread;
    private Experiment myExperiment;
    private boolean diffuse = false, living = true;
    private MVector normal1, normal2;
    private MVector current_pos, backup_pos, new_pos, ini_pos, move_vector, from_origin, mol_norm1, mol_norm2, syn_norm1, syn_norm2, syn_origin, to_syn, move_to, point1, point2, tosyn;
    private MPlane molplane, synplane, tipplane;
    private MLine tipline, intersect;
    private double distance, angle, move_sideways, move_forwards, normal_angle, halfcap, dist_norm1, dist_norm2, dist1, dist2;
    // stats
    private long[] bound, freed, internalized, externalized, synthesized, degraded, activated, deactivated, still_bound;
    private double[] bound_time;

    /** creates a new instance of Diffuser */
    Diffuser(Experiment experiment) {
        myExperiment = experiment;
        normal1 = new MVector();
        normal2 = new MVector();
        current_pos = new MVector();
        backup_pos = new MVector();
        new_pos = new MVector();
        ini_pos = new MVector();
        move_vector = new MVector();
        from_origin = new MVector();
        mol_norm1 = new MVector();
        mol_norm2 = new MVector();
        syn_norm1 = new MVector();
        syn_norm2 = new MVector();
        syn_origin = new MVector();
        to_syn = new MVector();
        move_to = new MVector();
        point1 = new MVector();
        point2 = new MVector();
        tosyn = new MVector();
        molplane = new MPlane();
        synplane = new MPlane();
        tipplane = new MPlane();
        tipline = new MLine();
        intersect = new MLine();

        // new worker thread
        thread = new Thread(this, "SimCellin diffuser");
        // USING_TEXT raises the worker's priority and USING_GUI lowers it; any other mode keeps the
        // priority inherited from the creating thread.
        if(myExperiment.getDisplayMode() == Experiment.USING_TEXT) {
            thread.setPriority(Thread.NORM_PRIORITY + 2);
        }
        if(myExperiment.getDisplayMode() == Experiment.USING_GUI) {
            thread.setPriority(Thread.NORM_PRIORITY - 1);
        }
        // Started last, so the new thread sees every field assigned above.
        thread.start();
    }

    /** loop the the thread */
    public void run() {
        // Marks the worker alive; this is cleared only when the loop exits on reset.
        myExperiment.getDiffuserActiveController().setState(true);

        while(!myExperiment.getReset()) {

            // waits for the diffuse control
            myExperiment.getDiffuseController().waitForState(true);

            // Reset is checked again after the wait, since it may have been set while this thread
            // was blocked.
            if(!myExperiment.getReset()) {
                myExperiment.getDiffusingController().setState(true);
                diffuseMolecules();
                myExperiment.getDiffusingController().setState(false);
            }
            // Cleared after every pass, so each further run needs the diffuse state set to true
            // again.
            myExperiment.getDiffuseController().setState(false);
        }

        System.out.println("diffuser exiting");
        myExperiment.getDiffuserActiveController().setState(false);
    }

    /** Sets system as non active */
    public void killit() {
        living = false;
    }

    /** Start diffusing experiment */
    public void goDiffuse() {
        diffuse = true;
    }


    /** Cleans the internal statistical variables */
    private void clearStats() {
        // Assumes the arrays were sized for the current group count in diffuseMolecules.
        for(int i = 0; i < myExperiment.getGroups(); i++) {
            bound[i] = 0;
            freed[i] = 0;
            still_bound[i] = 0;
            bound_time[i] = 0;
            externalized[i] = 0;
            internalized[i] = 0;
            degraded[i] = 0;
            synthesized[i] = 0;
            activated[i] = 0;
            deactivated[i] = 0;
        }
    }

    /**
     * change bound variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeBound(long val, int gr) {
        // Synchronized so concurrent callers don't lose increments to the same counter. gr must be
        // below the group count the arrays were sized with.
        bound[gr] += val;
    }

    /**
     * change freed variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeFreed(long val, int gr) {
        freed[gr] += val;
    }

    /**
     * change still bound variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeStillBound(long val, int gr) {
        still_bound[gr] += val;
    }

    /**
     * change bound time variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeBoundTime(double val, int gr) {
        bound_time[gr] += val;
    }

    /**
     * change externalized variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeExternalized(long val, int gr) {
        externalized[gr] += val;
    }

    /**
     * change internalized variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeInternalized(long val, int gr) {
        internalized[gr] += val;
    }

    /**
     * change degraded variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeDegraded(long val, int gr) {
        degraded[gr] += val;
    }

    /**
     * change synthesized variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeSynthesized(long val, int gr) {
        synthesized[gr] += val;
    }

    /**
     * change activated variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeActivated(long val, int gr) {
        activated[gr] += val;
    }

    /**
     * change deactivated variable with given value for the given group
     * @param val value
     * @param gr group
     */
    synchronized void changeDeactivated(long val, int gr) {
        deactivated[gr] += val;
    }

    /** main diffusion loop */
    void diffuseMolecules() {
        // initialize the accounting variables
        bound = new long[myExperiment.getGroups()];
        // Rebuilt on every run so a changed group count is picked up.
        still_bound = new long[myExperiment.getGroups()];
        freed = new long[myExperiment.getGroups()];
        bound_time =new double[myExperiment.getGroups()];
        degraded = new long[myExperiment.getGroups()];
        synthesized = new long[myExperiment.getGroups()];
        internalized = new long[myExperiment.getGroups()];
        externalized = new long[myExperiment.getGroups()];
        activated = new long[myExperiment.getGroups()];
        deactivated = new long[myExperiment.getGroups()];

        // check if there are molecules at all
        if(myExperiment.getFirstMol() != null) {
            // set the progressbar limits
            myExperiment.setProgressBarLimits(0, (int)myExperiment.getSimulationIterations());
            // recalculate the distributions
            myExperiment.refreshDistribution();

            for(long count = 0; count < myExperiment.getSimulationIterations(); count++) {
                // wait for unpause
                myExperiment.getPauseController().waitForState(false);
                // move the progressbar
                myExperiment.setProgressBar((int)count);
                myExperiment.getFirstMol();
                // Counters are per step: zeroed here, filled during startDiffusing, and written
                // out right after it.
                clearStats();

                // region properties output
                String temp;
                // round the run time to five decimals
                double time = Math.round(myExperiment.getRunTime() * 100000.0)/100000.0;

                // time keeps five decimals, e.g. 0.123456789 becomes 0.12346.
                if(!myExperiment.getFlatContact()) {
                    for(int i = 0; i < myExperiment.getRegions(); i++) {
                        temp = "REGIONHEIGHT\t" + time + "\t" + i;

                        // share of the cell surface covered by this region
                        double min = myExperiment.getCell(myExperiment.getGroup(0).getFoundOn()).getAngle() / myExperiment.getRegions() * i;
                        // Regions split the cell's angle evenly: an angle of 90 with 3 regions
                        // gives region 1 the range 30 to 60. Group 0's cell is used for every
                        // region, so at least one group must exist.
                        double max = myExperiment.getCell(myExperiment.getGroup(0).getFoundOn()).getAngle() / myExperiment.getRegions() * (i + 1.0);
                        double amount = (myExperiment.getCell(myExperiment.getGroup(0).getFoundOn()).getSurface(min, max)
                                / myExperiment.getCell(myExperiment.getGroup(0).getFoundOn()).getSurface());
                        // Region weight scaled by the region's share of the cell surface and
                        // spread evenly over the sectors.
                        double wght = (myExperiment.getRegionWeight(i) * amount) / myExperiment.getSectors();

                        for(int j = 0; j < myExperiment.getSectors(); j++) {

                            double cell;

                            // if at least one molecule has fallen into this sector, blend the
                            // weighted region height with the sum recorded for the sector
                            if(myExperiment.getRegionCount(i, j) > 0) {
                                cell = wght * myExperiment.getRegionHeight(i);

                                // add the values of the molecules entering the sector
                                cell += myExperiment.getRegionSum(i, j);
                                // Weighted mean of the prior height and the sector sum: wght 2,
                                // height 1.0, sum 6 and count 3 give (2 + 6) / 5 = 1.6.
                                cell /= (wght + myExperiment.getRegionCount(i, j));
                            } else {
                                // An empty sector writes the region height unchanged.
                                cell = myExperiment.getRegionHeight(i);
                            }

                            temp += "\t" + cell;
                        }

                        // global \r \n at end of line
                        temp += "\r\n";
                        // write output
                        myExperiment.writeOutputFile(temp);
                    }
                }

                // start diffusing the molecules
                myExperiment.getDiffusionController().startDiffusing();

                // group stats output
                temp = "BOUNDFREED\t" + time;
                for(int i = 0; i < myExperiment.getGroups(); i++) {
                    temp += "\t" + bound[i] + "\t" + freed[i];
                }
                temp += "\r\n";
                myExperiment.writeOutputFile(temp);

                // group stats output
                temp = "INTERNALEXTERNALIZED\t" + time;
                for(int i = 0; i < myExperiment.getGroups(); i++) {
                    temp += "\t" + internalized[i] + "\t" + externalized[i];
                }
                temp += "\r\n";
                myExperiment.writeOutputFile(temp);

                // group stats output
                temp = "ACTI/DEACTIVATED\t" + time;
                for(int i = 0; i < myExperiment.getGroups(); i++) {
                    temp += "\t" + activated[i] + "\t" + deactivated[i];
                }
                temp += "\r\n";
                myExperiment.writeOutputFile(temp);

                // group stats output
                temp = "SYNTHDEGRADE\t" + time;
                for(int i = 0; i < myExperiment.getGroups(); i++) {
                    temp += "\t" + synthesized[i] + "\t" + degraded[i];
                }

                // globals
                temp += "\r\n";
                // write to the disk
                myExperiment.writeOutputFile(temp);

                // group stats output - mean bound times
                temp = "BOUNDTIME\t" + time;
                for(int i = 0; i < myExperiment.getGroups(); i++) {
                    // divide by the number of molecules currently bound
                    if(still_bound[i] == 0) {
                        // Substituting 1 writes the raw bound_time for a group with no bound
                        // molecules instead of dividing by zero. Example: 12.0 over 4 still bound
                        // gives 3.0.
                        still_bound[i] = 1;
                    }
                    double val = bound_time[i] / still_bound[i];
                    temp += "\t" + val;
                }

                // globals
                temp += "\r\n";
                // write to the disk
                myExperiment.writeOutputFile(temp);

                if(!myExperiment.getFlatContact()) {
                    for(int i = 0; i < myExperiment.getRegions(); i++) {
                        temp = "REGIONSTATS\t" + time + "\t" + i;

                        // groups
                        for(int j = 0; j < myExperiment.getGroups(); j++) {
                            // count the molecules in and bound for each sector
                            long bound_mols = 0;
                            long region_mols = 0;
                            // sectors
                            for(int k = 0; k < myExperiment.getSectors(); k++) {
                                bound_mols += myExperiment.getGroup(j).getBound(i, k);
                                region_mols += myExperiment.getGroup(j).getRegion(i, k);
                            }

                            // write count to output
                            temp += "\t" + bound_mols + "\t" + region_mols;
                        }

                        // global \r \n at end of line
                        temp += "\r\n";
                        // write output
                        myExperiment.writeOutputFile(temp);
                    }
                }



                // add number of molecules to the ones to add counter
                for(int i = 0; i < myExperiment.getGroups(); i++) {
                    // Adds simulation time times the per-second rate, e.g. 0.01 × 50 = 0.5, passed
                    // on as a double.
                    myExperiment.getGroup(i).addToAdd(myExperiment.getSimulationTime() * myExperiment.getGroup(i).getAddPerSec());
                }

                // Advanced only after every line of this step is written, so they all share one
                // time stamp.
                myExperiment.incrementTime();

                // update the display
                myExperiment.repaint();
                // distribution histogram
                myExperiment.refreshDistribution();


                // if the user pressed the reset button
                // exit the loop
                if(myExperiment.getReset()) {
                    // Setting count to the limit ends the loop after this pass's increment; the
                    // rest of this step has already run.
                    count = myExperiment.getSimulationIterations();
                }
            }
            // re-set the progress bar to 0
            myExperiment.setProgressBar(0);
        }
    }
}

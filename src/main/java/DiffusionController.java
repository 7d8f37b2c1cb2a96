/*
 * Runs the diffusion pass over a shared linked list of molecules using a fixed pool of worker
 * threads. The constructor creates one worker and one start gate per thread index, plus one shared
 * done gate. startDiffusing first has getSeeded split the list into contiguous slices, given by
 * entryPoint and stopPoint, then opens the gate of each active slice and blocks until
 * diffusionDone has been called once per active slice. Molecules are taken through getLock and
 * given back through releaseLock, which take them out of and put them back into the experiment's
 * tallies, so any state change made in between is counted once. release and bind apply the
 * per-step stochastic changes, mostly as probabilities of the form 1 - e^(-rate*time).
 */
import java.util.Random;

public class DiffusionController {
  /**
   * Source of the groups, the molecule list, the region geometry and the shared tallies that every
   * method here reads or updates.
   */
  private Experiment myExperiment; 
  /**
   * entryPoint[i] is the first list node of slice i; it is only meaningful for indices that
   * getSeeded marked active.
   */
  private PointList entryPoint[]; 
  /**
   * stopPoint[i] is the node just after slice i, and is null for the last active slice so that
   * slice runs to the end of the list.
   */
  private PointList stopPoint[]; 
  private DiffusionThread diffusionThread[];
  /**
   * One start gate per thread index; startDiffusing opens only the gates of active slices.
   */
  private ThreadController startDiffusing[];
  /**
   * Done gate that startDiffusing blocks on until diffusionDone sees the last active slice finish.
   */
  private ThreadController threadsDone;
  /**
   * active[i] is true when thread i received a slice in the latest partition.
   */
  private boolean active[];
  /**
   * Seeded total from the previous getSeeded call; the list is renumbered and repartitioned only
   * when the new total differs, and a value of zero makes startDiffusing skip the pass.
   */
  private long last_seeded = 0;
  private int threads;
  /**
   * Number of active slices in the current pass, which diffusionDone compares completions against.
   */
  private int initiated;
  private int completed;
  private long start;
  private long end;
  /**
   * Count of callers blocked in getLock, so releaseLock can skip notifyAll when nobody waits.
   */
  private int waiting;
  long counter = 0;
  

  /**
   * Every slice starts inactive, so no thread has work until getSeeded partitions the list.
   */
  DiffusionController(Experiment parent, int threads) {
    // initialize and create threads
    this.myExperiment = parent;
    this.threads = threads;
    this.entryPoint = new PointList[threads];
    this.stopPoint = new PointList[threads];
    this.active = new boolean[threads];
    diffusionThread = new DiffusionThread[threads];
    startDiffusing = new ThreadController[threads];
    threadsDone = new ThreadController(false, false, parent);
    for (int i = 0; i < threads; i++) {
      active[i] = false;
      startDiffusing[i] = new ThreadController(false, false, parent);
      diffusionThread[i] = new DiffusionThread(parent, this, i);
    }
  }
  
  ThreadController getStartDiffusingThread(int t) {
    return startDiffusing[t];
  }
  
  /**
   * The order matters: the partition is refreshed, then the done gate and counters are reset, and
   * only then are the start gates opened, so an early diffusionDone call can never be checked
   * against a stale initiated count. The printed rate is seeded molecules over elapsed
   * milliseconds, e.g. 10000 molecules in 50 ms prints 200.0.
   */
  void startDiffusing() {
    getSeeded();
    if (last_seeded == 0) {
      System.out.println("no molecules were seeded");
      return;
    }
    threadsDone.setState(false);
    initiated = 0;
    completed = 0;
    waiting = 0;
    // initiated must be complete before any gate opens, because workers may finish and report
    // while the gates are still being opened.
    for (int i = 0; i < threads; i++) {
      if (active[i]) {
        initiated++;
      }
    }
    start = System.currentTimeMillis();
    for (int i = 0; i < threads; i++) {
      if (active[i]) { 
        startDiffusing[i].setState(true);
      }
    }
    // Blocks the caller until diffusionDone opens the done gate.
    threadsDone.waitForState(true);
    end = System.currentTimeMillis();
    System.out.println("Computed "+(((double)(last_seeded))/((double)(end - start)))+" per msec");
  }
  
  /**
   * Synchronized because several workers report concurrently; with 3 active slices, the third call
   * makes completed equal initiated and opens the done gate.
   */
  synchronized void diffusionDone() {
    completed++;
    if (completed == initiated) {
      threadsDone.setState(true);
    }
  }
      
  /**
   * Sums each group's seeded count; when the sum has changed it renumbers every list node and cuts
   * the list into slices of seeded/threads nodes. Example: seeded 10 with 4 threads gives slices
   * of 2 starting at nodes 0, 2, 4 and 6, with stop points at nodes 2, 4, 6 and null, so the last
   * slice also takes the remainder, nodes 6 to 9. Seeded 3 with 4 threads activates threads 0 to 2
   * with one node each.
   */
  private long getSeeded() {
    PointList nextMol;
    long number;
    long seeded = 0;
    long newseeded = 0;
    long end;
    for (int i = 0; i < myExperiment.getGroups(); i++) {
       seeded = seeded + myExperiment.getGroup(i).getSeeded();
    }
    if (seeded != last_seeded) {
      // reset numbering and active
      number = 0;
      nextMol = myExperiment.getFirstMol();
      while (nextMol != null) {
        nextMol.number = number;
        nextMol = nextMol.nextEntry;
        number++;
      }
      if (seeded > 0) {
        newseeded = seeded/threads;
        // Integer division gives 0 when there are fewer molecules than threads; 1 keeps every
        // slice advancing at least one node.
        if (newseeded == 0) {
          newseeded = 1;
        }
        // When seeded is not above threads, each molecule gets its own thread.
        if (seeded > threads) {
          end = threads;
        } else {
          end = seeded;
        }
        for (int i = 0; i < threads; i++) {
          if (i < end) { // distribute between multiple threads
            active[i] = true;
          } else { // end at seeded maybe 0 or 1 molecules
            active[i] = false;
          }
        }
        // Each entry point is found by stepping newseeded nodes from the previous one, and that
        // same node closes the previous slice.
        entryPoint[0] = myExperiment.getFirstMol();
        for (int i = 1; i < (int) end; i++){
          entryPoint[i] = entryPoint[i - 1];
          for (long j = 0; j < newseeded; j++) {
            entryPoint[i] = entryPoint[i].nextEntry;
          }
          stopPoint[i-1] = entryPoint[i];
        }
        // The last active slice stops at the end of the list rather than after newseeded nodes.
        stopPoint[(int)end - 1] = null;
      } // if seeded
    } // if seeded != last_seeded
    // Stored even when unchanged or zero, since startDiffusing reads this field rather than the
    // return value.
    last_seeded = seeded;
    return seeded;
  }

  /**
   * The molecule's inUse flag acts as its lock, and waiting is done on this controller's monitor.
   * The loop rechecks the flag because notifyAll wakes every waiter and another may take the
   * molecule first; an interrupt just resumes waiting. After taking the flag, the molecule is
   * unregistered so its contributions are out of the tallies while its state may change.
   */
  synchronized void getLock(Molecule someMolecule) {
    if (someMolecule.getInUse()) {
      waiting++;
      while (someMolecule.getInUse()) {
        try {wait();} catch (InterruptedException ex) {}
      }
      waiting--;
    }
    // Reentrant call: unregister synchronizes on this same monitor, which the caller already
    // holds.
    someMolecule.setInUse(true);
    unregister(someMolecule);
  }

  /**
   * The molecule is registered again before inUse is cleared, so the tallies reflect its new state
   * before any other thread can take it.
   */
  synchronized void releaseLock(Molecule someMolecule) {
    register(someMolecule);
    someMolecule.setInUse(false);
    if (waiting > 0) {
      notifyAll();
    }
  }

  /**
   * Returns the head of the slice already locked; the caller must pass it to releaseLock. Only
   * valid for a thread index getSeeded marked active.
   */
  synchronized PointList getFirstMolecule(int threadNumber) {
    getLock(entryPoint[threadNumber].thisMolecule);
    return entryPoint[threadNumber];
  }

  /**
   * Not synchronized; it only compares the next node with the slice's stop node, so for the last
   * slice it becomes false at the list tail.
   */
  boolean moreMolecules(PointList item, int threadNumber) {
    if (item.nextEntry == stopPoint[threadNumber]) {
      return false;
    } else {
      return true;
     }
  }

  /**
   * Locks the next node before returning it but does not release the current one, which stays the
   * caller's responsibility; reaching the list tail raises a bare Exception.
   */
  synchronized PointList getNextMolecule(PointList item, int threadNumber)throws Exception {
    if (item.nextEntry == null) {
      throw new Exception();
    }
    getLock(item.nextEntry.thisMolecule);
    return item.nextEntry;
  }
  
  /**
   * Adds a molecule's contributions to the group and experiment tallies; only external,
   * non-degraded molecules count. Region indices at or beyond getRegions are excluded from the
   * per-region tallies. A bound molecule adds its bond distance to the region sum, and a free one
   * is added to the region monitor, the pool that partner searches draw from. A double
   * registration is reported but still proceeds.
   */
  void register(Molecule somMolecule) {
    int location;
    int region;
    int sector;
    int group;
    if (somMolecule.getRegistered()) {
      System.out.println("already registered");
    }
    // The location bucket is the synapse angle in degrees for spherical contact and the distance
    // from center for flat contact.
    if (myExperiment.getFlatContact() == false) {
      location = somMolecule.getSynapseAngleDeg();
    } else {
      location = somMolecule.getFromCenter();
    }
    region = somMolecule.getRegion();
    sector = somMolecule.getSector();
    group = somMolecule.getGroup();
    // The molecule's fields are read outside the monitor; only the shared tally updates are
    // serialized.
    synchronized (this) {
      if ((somMolecule.getDegraded() == false) && (somMolecule.getExternal())) {
        myExperiment.getGroup(group).addAtAngle(location);
        myExperiment.getGroup(group).addToTotal();
        if (somMolecule.getBoundState()) {
          myExperiment.getGroup(group).addAtBound(location);
          myExperiment.getGroup(group).addToBound();
        } 
        if (somMolecule.getActive()) {
          myExperiment.getGroup(group).addAtActive(location);
          myExperiment.getGroup(group).addToActive();
        } 
        if (region < myExperiment.getRegions()) {
          myExperiment.getGroup(group).addRegion(region, sector);
          myExperiment.addMoleculesInRegion(region, sector, myExperiment.getGroup(group).getCell());
          if (somMolecule.getBoundState()) {
            if (region >= myExperiment.getRegions()) {
              region = myExperiment.getRegions() - 1;
            }
            if (sector >= myExperiment.getSectors()) {
              sector = 0;
            }
            myExperiment.getGroup(group).addBound(region, sector);
            // regionSum accumulates bond distances and regionCount counts bonds per place;
            // normalizeKon later blends their ratio into its mean height.
            myExperiment.setRegionSum(region, sector, myExperiment.getRegionSum(region, sector) + myExperiment.getGroup(group).getDistanceArray(somMolecule.getBoundTo()));
            myExperiment.addRegionCount(region, sector);
          } else {
            // Only free molecules are offered to findBindingPartner_sync through the region
            // monitor.
            myExperiment.getRegionMonitor().addNode(somMolecule);
          }
        }
      }
      somMolecule.setRegistered(true);
    }
  }
  
  /**
   * Undoes register by subtracting exactly the same contributions, so it relies on the molecule's
   * state being the same as when it was registered; getLock and releaseLock keep that pairing.
   */
  void unregister(Molecule somMolecule) {
    int location;
    int region;
    int sector;
    int group;
    if (!somMolecule.getRegistered()) {
      System.out.println("already unregistered");
    }
    if (myExperiment.getFlatContact() == false) {
      location = somMolecule.getSynapseAngleDeg();
    } else {
      location = somMolecule.getFromCenter();
    }
    region = somMolecule.getRegion();
    sector = somMolecule.getSector();
    group = somMolecule.getGroup();
    synchronized(this) { 
      if ((somMolecule.getDegraded() == false) && (somMolecule.getExternal())) {
        myExperiment.getGroup(group).removeAtAngle(location);
        myExperiment.getGroup(group).removeFromTotal();
        if (somMolecule.getBoundState()) {
          myExperiment.getGroup(group).removeAtBound(location);
          myExperiment.getGroup(group).removeFromBound();
        } 
        if (somMolecule.getActive()) {
          myExperiment.getGroup(group).removeAtActive(location);
          myExperiment.getGroup(group).removeFromActive();
        } 
        if (region < myExperiment.getRegions()) {
          myExperiment.getGroup(group).removeRegion(region, sector);
          myExperiment.removeMoleculesInRegion(region, sector, myExperiment.getGroup(group).getCell());
          if (somMolecule.getBoundState()) {
            if (region >= myExperiment.getRegions()) {
              region = myExperiment.getRegions() - 1;
            }
            if (sector >= myExperiment.getSectors()) {
              sector = 0;
            }
            myExperiment.getGroup(group).removeBound(region, sector);
            myExperiment.setRegionSum(region, sector, myExperiment.getRegionSum(region, sector) - myExperiment.getGroup(group).getDistanceArray(somMolecule.getBoundTo()));
            myExperiment.removeRegionCount(region, sector);
          } else {
            myExperiment.getRegionMonitor().removeNode(somMolecule);
          }
        }
      }
      somMolecule.setRegistered(false);
    }
  }
  
  /**
   * Applies one step of state changes to a molecule the caller holds; internal or degraded
   * molecules are left alone. A bound molecule may first unbind with attemptRelease's probability.
   * If it is still bound, each side may become active once its bound time exceeds its group's
   * threshold, then internalization is tested for this molecule and separately for its partner. A
   * free molecule may internalize, or, if active, deactivate instead. Each partner change happens
   * under getLock so releaseLock re-registers it in its new state.
   */
  void release(double targetTime, Molecule somMolecule, Random rand) {
    int group;
    if (somMolecule.getExternal() == false) {
      return;
    }
    if (somMolecule.getDegraded()) {
      return; // nothing to do at this time
    }
    group = somMolecule.getGroup();
    // See if we are going to change binding first
    if ((somMolecule.getBoundState()) && (rand.nextDouble() < attemptRelease(targetTime, somMolecule.getGroup(), somMolecule.getBoundTo()))) {
        // kill the other one
        releaseBindingPartner(somMolecule);
     }  
    
    // are we still bound after a possible release?
    if (somMolecule.getBoundState()) {
      // Taken after the possible unbinding, so these refer to a bond that still exists.
      int newBound = somMolecule.getBoundTo();
      Molecule partner = somMolecule.getPartner();
      // check for activation & inactivating
      if ((somMolecule.getActive() == false) && (myExperiment.getGroup(group).getExternalActivate(newBound) >= 0)) {
        // A negative threshold disables activation; otherwise activation happens once bound time
        // strictly exceeds it.
        if (somMolecule.getBoundTime() > myExperiment.getGroup(group).getExternalActivate(newBound)) {
          somMolecule.setActive(true);
          myExperiment.getDiffuser().changeActivated(1, group);
        }
      } // does not become active
      // The partner's threshold is looked up in the partner's group, indexed by this molecule's
      // group.
      if ((partner.getActive() == false) && (myExperiment.getGroup(newBound).getExternalActivate(group) >= 0)) {
        if (partner.getBoundTime() > myExperiment.getGroup(newBound).getExternalActivate(group)) {
          getLock(partner);
          partner.setActive(true);
          myExperiment.getDiffuser().changeActivated(1, newBound);
          releaseLock(partner);
        }
      } // does not become active
      // The internalization rate depends on whether this molecule is active. If it internalizes,
      // the pair is broken, the partner gets its own test with its own active or resting rate, and
      // this molecule is marked internal and counted.
      if (somMolecule.getActive()) {
        // check for internalization from this cell
        if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(group).getBoundActiveInternalize(newBound))) {
          // kill this molecule's pair - its partner
          getLock(partner);
          // The partner is unbound whether or not it internalizes, so on releaseLock it is
          // re-registered as free unless marked internal.
          partner.setBoundState(false);
          partner.setPartner(false);
          partner.setPartner(null);
          if (partner.getActive()) {
            // check for internalization tests for partner
            if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundActiveInternalize(group))) {
              partner.setExternal(false);
              myExperiment.getDiffuser().changeInternalized(1, newBound);
            }
          } else if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundRestingInternalize(group))) {
              partner.setExternal(false);
              myExperiment.getDiffuser().changeInternalized(1, newBound);
          }
          releaseLock(partner);
          // This molecule is changed only after the partner is released; it is still held by the
          // caller, whose releaseLock registers it.
          somMolecule.setBoundState(false);
          somMolecule.setPartner(false);
          somMolecule.setPartner(null);
          somMolecule.setExternal(false);
          myExperiment.getDiffuser().changeInternalized(1, group);
        } else { // did not internalize this molecule
          // This molecule stays external; if the partner internalizes, both sides are unbound and
          // this molecule becomes free.
          getLock(partner);
          if (partner.getActive()) {
            // check for internalization tests for partner
            if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundActiveInternalize(group))) {
              partner.setBoundState(false);
              partner.setPartner(false);
              partner.setPartner(null);
              partner.setExternal(false);
              myExperiment.getDiffuser().changeInternalized(1, newBound);
              somMolecule.setBoundState(false);
              somMolecule.setPartner(false);
              somMolecule.setPartner(null);
            }
          } else if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundRestingInternalize(group))) {
            partner.setBoundState(false);
            partner.setPartner(false);
            partner.setPartner(null);
            partner.setExternal(false);
            myExperiment.getDiffuser().changeInternalized(1, newBound);
            somMolecule.setBoundState(false);
            somMolecule.setPartner(false);
            somMolecule.setPartner(null);
          }
          releaseLock(partner);
        }
      } else { // somMolecule is inactive, but partner may be active
        // check for internalization from somMolecule
        if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(group).getBoundRestingInternalize(newBound))) {
          // kill this molecule's pair - its partner
          getLock(partner);
          // Same as the active branch above, except this molecule's test uses the bound resting
          // rate.
          partner.setBoundState(false);
          partner.setPartner(false);
          partner.setPartner(null);
          if (partner.getActive()) {
            // check for internalization tests for partner
            if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundActiveInternalize(group))) {
              partner.setExternal(false);
              myExperiment.getDiffuser().changeInternalized(1, newBound);
            } 
          } else if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundRestingInternalize(group))) {
              partner.setExternal(false);
              myExperiment.getDiffuser().changeInternalized(1, newBound);
          }
          releaseLock(partner);
          somMolecule.setBoundState(false);
          somMolecule.setPartner(false);
          somMolecule.setPartner(null);
          somMolecule.setExternal(false);
          myExperiment.getDiffuser().changeInternalized(1, group);
        } else { // did not internalize somMolecule
          getLock(partner);
          if (partner.getActive()) {
            // check for internalization tests for partner
            if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundActiveInternalize(group))) {
              // internalized partner
              partner.setBoundState(false);
              partner.setPartner(false);
              partner.setPartner(null);
              partner.setExternal(false);
              myExperiment.getDiffuser().changeInternalized(1, newBound);
              somMolecule.setBoundState(false);
              somMolecule.setPartner(false);
              somMolecule.setPartner(null);
            }
          } else if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(newBound).getBoundRestingInternalize(group))) {
            // internalized partner
            partner.setBoundState(false);
            partner.setPartner(false);
            partner.setPartner(null);
            partner.setExternal(false);
            myExperiment.getDiffuser().changeInternalized(1, newBound);
            somMolecule.setBoundState(false);
            somMolecule.setPartner(false);
            somMolecule.setPartner(null);
          }
          releaseLock(partner);
        }
      }
    } else { // finally just free molecules
        // check for internalization
        if (somMolecule.getActive()) {
          // An active free molecule that does not internalize may deactivate in the same step, but
          // not both; a resting free molecule can only internalize.
          if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(group).getFreeActiveInternalize())) {
            somMolecule.setExternal(false);
            myExperiment.getDiffuser().changeInternalized(1, group);
          } else if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(group).getExternalDeactivate())) {
            somMolecule.setActive(false);
            myExperiment.getDiffuser().changeDeactivated(1, group);
          }
        } else if (rand.nextDouble() < 1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(group).getFreeRestingInternalize())) {
          somMolecule.setExternal(false);
          myExperiment.getDiffuser().changeInternalized(1, group);
        }
      }
  }
  
  /**
   * Probability of at least one off event in targetTime at the group pair's off rate, e.g. rate
   * 0.5 over 0.2 gives 1 - e^-0.1, about 0.095.
   */
  double  attemptRelease(double targetTime, int group, int bound) {
    return (1 - Math.pow(Math.E, (-1) * targetTime * myExperiment.getGroup(group).getKoffArray(bound)));
  }
  
  /**
   * The partner is locked while unbound, so releaseLock re-registers it as free; without a partner
   * only the bound flag is cleared.
   */
  void releaseBindingPartner(Molecule somMolecule) {
    Molecule partner;
    partner = somMolecule.getPartner();
    if (partner != null) {
      getLock(partner);
      partner.setBoundState(false);
      partner.setPartner(false);
      partner.setPartner(null);
      releaseLock(partner);
      somMolecule.setPartner(null);
      somMolecule.setBoundState(false);
    } else {
      somMolecule.setBoundState(false);
      System.out.println("releaseBindingPartner: never had a partner!");
    }
  }
  
  
  /**
   * Decides whether a free molecule in a region below the cap binds this step, and to which group.
   * Concentrations come from the counts of unbound molecules over the place's surface and
   * Avogadro's number. Each group's term is scaled by its on rate and by normalizeKon and stored
   * in chances, which must have one slot per group. A combined probability is turned into a
   * per-pair chance, and a weighted draw picks the partner group.
   */
  void bind(double targetTime, Molecule somMolecule, 
                MVector mvaxis, MVector mvcross, MVector mvstart, MVector mvend,
                Random rand, double chances[]) {
    int group;
    int outOf;
    int cell;
    int region;
    int sector;
    double surface;
    double dice;
    double resident;
    double num, denom;
    double chance = 0.0;
    double bindchance;
    double degrade = 0.0;
    double probKon;
    double sumProbKon;
    double sumProbKonSquared;
    double sumPairKon;
    region = somMolecule.getRegion();
    sector = somMolecule.getSector();
    group = somMolecule.getGroup();
    outOf = myExperiment.getGroups();
    
    if (somMolecule.getBoundState()) {
      return; // we are already bound
    }
    
     if (region >= myExperiment.getRegions()) {
         return; // we can't be in (region, sector) - that's a cap
     }
     // The surface is that of the cell the group is found on, split across sectors, scaled down by
     // 1e12 and multiplied by the group's adjustment.
     cell = myExperiment.getGroup(group).getFoundOn();
     surface = myExperiment.getCell(cell).getRegionSurface(region, myExperiment.getRegions());
     surface = surface / myExperiment.getSectors() / 1000000 / 1000000;
     surface = surface * myExperiment.getGroup(group).getAdjustment();
     // Also rejects a NaN surface, since any comparison with NaN is false.
     if (!(surface > 0)) {
       return; // avoid divide by zero errors
     }
     
     // The +1 counts this molecule itself, which was removed from the tallies when its caller
     // locked it.
     resident = (myExperiment.getGroup(group).getRegion(region, sector) + 1.0 - myExperiment.getGroup(group).getBound(region, sector)) / 6.022045E23 / surface / 1000;
     sumProbKon = 0;
     sumProbKonSquared = 0;
     sumPairKon = 0;
     for (int index=0; index<outOf; index++) {
       // The small 1e-5 keeps a group with no free copies from contributing exactly zero
       // concentration.
       probKon = (myExperiment.getGroup(index).getRegion(region, sector) - myExperiment.getGroup(index).getBound(region, sector) + 1e-5) / 6.022045E23 / surface / 1000;
       probKon = probKon * myExperiment.getGroup(group).getKonArray(index);
       probKon = probKon * normalizeKon(index, somMolecule);
       sumProbKon = sumProbKon + probKon;
       sumProbKonSquared = sumProbKonSquared + probKon * probKon;
       chances[index] = probKon;
       sumPairKon = sumPairKon + chances[index];
     } // for index
     // The decay factor, num and denom combine the resident concentration with the sum and sum of
     // squares of the weighted partner terms.
     degrade = Math.pow(Math.E, targetTime * (resident * sumProbKonSquared - sumProbKon * sumProbKon) / sumProbKon);
     num = sumProbKon * sumProbKon * (1 - degrade);
     denom = sumProbKon * sumProbKon - resident * degrade * sumProbKonSquared;
     // A zero denominator is treated as no chance of binding.
     if (denom == 0) {
       System.out.println("unable to compute chance of binding");
       chance = 0;
     } else {
       chance = num/denom;
     }
     // now for every pair, there is a chance of bind
     bindchance = 1- Math.sqrt(1-chance);
     // roll die to see if binding occurs for any pair
     if (rand.nextDouble() < bindchance) { // binding occurs
       // decide which group "wins"
         dice = rand.nextDouble() * sumPairKon;
         // Groups are visited from last to first, and group k owns the interval from the total of
         // chances for groups below k up to that total plus chances[k]. Example: chances {1, 2, 3}
         // give a total of 6; a dice of 2.5 misses group 2's interval [3, 6), the upper bound
         // drops to 3, and group 1's interval [1, 3) matches.
         for (int index=0; index < outOf; index++) {
           if ((dice < sumPairKon) && (dice >= (sumPairKon - chances[outOf - index - 1]))) {
             // found the pair for molecule
             synchronized(this) {    
               // The count check and the partner search run under the monitor, so the free
               // molecule counted is still there when findBindingPartner_sync takes it; a group
               // with no free copy in this place yields no bond.
               if (myExperiment.getRegionMonitor().getCount(somMolecule, outOf - index - 1) > 0) {
                 findBindingPartner(somMolecule, outOf-index-1, mvaxis, mvcross, mvstart, mvend);
               }
             }
           }
           // After each check the upper bound drops by that group's share, giving the next lower
           // group's interval.
           sumPairKon = sumPairKon - chances[outOf - index - 1];
         } // for
      } //if bindchance
  }
  
  
  /**
   * Returns a Gaussian weight exp(-0.5*((mean - d)/sd)^2), where d and sd are the group pair's
   * distance and spread; a zero spread returns 1. The mean starts from the region's height,
   * weighted by the place's share of the surface times the region weight, blended with the bond
   * distances already recorded there. Example: mean equal to d gives 1, and mean one sd away gives
   * about 0.61.
   */
  double normalizeKon(int toGroup, Molecule somMolecule) {
    int region;
    int sector;
    int cell;
    int group;
    double probKon;
    double surfaceCell;
    double surfaceRegion;
    double overlaps;
    double mean;
    double sumheights;
    double numregions;
    region = somMolecule.getRegion();
    sector = somMolecule.getSector();
    cell = somMolecule.getCell();
    group = somMolecule.getGroup();
    if (myExperiment.getGroup(group).getStdevArray(toGroup) == 0) {
      return 1;
    }
    if (myExperiment.getFlatContact() == false) {
      // Region r covers an equal angular share of the cell's angle, e.g. angle 90 with 3 regions
      // puts region 1 between 30 and 60.
      double startAngle = myExperiment.getCell(cell).getAngle()/myExperiment.getRegions()*region;
      double stopAngle = myExperiment.getCell(cell).getAngle()/myExperiment.getRegions()*(region+1);
      surfaceCell = myExperiment.getCell(cell).getSurface(startAngle, stopAngle);
      surfaceCell = surfaceCell / myExperiment.getSectors();
      surfaceRegion = myExperiment.getCell(cell).getSurface();
      overlaps = surfaceCell / surfaceRegion;
      sumheights = overlaps * myExperiment.getRegionWeight(region);
      numregions = sumheights;
      mean = myExperiment.getRegionHeight(region);
      sumheights = sumheights * myExperiment.getRegionHeight(region);
      // Weighted average of the prior height and the recorded bond distances: (prior weight *
      // height + regionSum) / (prior weight + regionCount).
      if (myExperiment.getRegionCount(region, sector) > 0) {
        mean = (sumheights + myExperiment.getRegionSum(region, sector)) / (numregions + myExperiment.getRegionCount(region, sector));
      }

      probKon = Math.pow(Math.E, -0.5 * Math.pow(((mean - myExperiment.getGroup(group).getDistanceArray(toGroup)) / myExperiment.getGroup(group).getStdevArray(toGroup)), 2));
    } else {
      // Flat contact uses a square of side 2R/regions over the contact disc of area pi*R^2, with
      // the area doubled for a brick grid.
      surfaceCell = 4 * myExperiment.getContactRadius() * myExperiment.getContactRadius() / (myExperiment.getRegions() * myExperiment.getRegions());
      if (myExperiment.getBrickGrid()) {
        surfaceCell = surfaceCell * 2;
      }
      surfaceRegion = Math.PI * myExperiment.getContactRadius() * myExperiment.getContactRadius();
      overlaps = surfaceCell / surfaceRegion;
      sumheights = overlaps * myExperiment.getRegionWeight(0);
      numregions = sumheights;
      mean = myExperiment.getRegionHeight(0);
      sumheights = sumheights * myExperiment.getRegionHeight(0);
      if (myExperiment.getRegionCount(region, sector) > 0) {
        mean = (sumheights + myExperiment.getRegionSum(region, sector)) / (numregions + myExperiment.getRegionCount(region, sector));
      }
      probKon = Math.pow(Math.E, -0.5 * Math.pow(((mean - myExperiment.getGroup(group).getDistanceArray(toGroup)) / myExperiment.getGroup(group).getStdevArray(toGroup)), 2));
    }
    return probKon;
  }
  
   /**
    * Returns a free molecule of the given group and place already locked, or null; locking
    * unregisters it, which takes it out of the region monitor so no other thread can pick it. The
    * caller must release it.
    */
   synchronized Molecule findBindingPartner_sync(int region, int sector, int group) {
    Molecule foundMolecule = null;
    // when you get the molecule back it is locked
      if (myExperiment.getRegionMonitor().getCount(region, sector, group) > 0) {
        foundMolecule = myExperiment.getRegionMonitor().getMolecule(region, sector, group);
        if (foundMolecule != null) {
          getLock(foundMolecule);
        }
      }
     return foundMolecule;
   } 
   
   void findBindingPartner(Molecule somMolecule, int group, 
                        MVector mvaxis, MVector mvcross, MVector mvstart, MVector mvend) {
    int region;
    int sector;
    int mygroup;
    Molecule partner;
    region = somMolecule.getRegion();
    sector = somMolecule.getSector();
    mygroup = somMolecule.getGroup();
      partner = findBindingPartner_sync(region, sector, group);
      if (partner != null) { // has to be a partner
        // Safe to change without getLock because the caller already holds this molecule.
        somMolecule.setBoundState(true);
        somMolecule.setPartner(false);
        somMolecule.setPartner(partner);
        somMolecule.setBoundTo(group);
        //partner is already locked
        // find out who diffuses slower - move partner or molecule
        
        if (myExperiment.getGroup(mygroup).getDiffusion() < myExperiment.getGroup(group).getDiffusion()) {
          // the molecule found the partner
          if (myExperiment.getFlatContact() == false) {
            // adjust partner for spherical coordinates
            double ratio = myExperiment.getCell(somMolecule.getCell()).getAngle() / myExperiment.getCell(partner.getCell()).getAngle();
            // Positions are scaled by the ratio of the two cells' angles, e.g. angles 60 and 30
            // give a ratio of 2, so a synapse angle of 40 becomes 20 on the partner's cell.
            double angle = somMolecule.getSynapseAngle() / ratio;
            double longitude = somMolecule.getLongitude();
            // set coordinates of partner
            partner.setBoundState(true);
            partner.setBoundTo(mygroup);
            partner.setPartner(true);
            partner.setSynapseAngle(angle, longitude, mvaxis, mvcross, mvstart, mvend);
          } else { // flat cell to cell contact
            double xvalue = somMolecule.getContactAreaXValue();
            double yvalue = somMolecule.getContactAreaYValue();
            partner.setBoundState(true);
            partner.setBoundTo(mygroup);
            partner.setPartner(true);
            partner.setContactAreaValues(xvalue, yvalue);
          }
        } else {
          if (myExperiment.getFlatContact() == false) {
            // move somMolecule to the partner's position
            double ratio = myExperiment.getCell(partner.getCell()).getAngle() / myExperiment.getCell(somMolecule.getCell()).getAngle();
            // When this molecule diffuses no slower, including a tie, it is moved onto the
            // partner's position instead.
            somMolecule.setSynapseAngle(partner.getSynapseAngle() / ratio, partner.getLongitude(), mvaxis, mvcross, mvstart, mvend);

            partner.setBoundState(true);
            partner.setBoundTo(mygroup);
            partner.setPartner(true);
          } else { // flat spheres
            somMolecule.setContactAreaValues(partner.getContactAreaXValue(), partner.getContactAreaYValue());
            partner.setBoundState(true);
            partner.setBoundTo(mygroup);
            partner.setPartner(true);
          }
        }
      // Releasing re-registers the partner as bound, adding it to the bound tallies and the region
      // sum; this molecule stays locked by its caller.
      releaseLock(partner);
    } else {
      System.out.println("findBindingPartner: expected to find one but could not");
    }
  }
  
}

import java.util.Random;

/**
 * One instance drives one thread index. Every MVector, MPlane and MLine field is scratch space
 * that is reused on every step, so no method here may run for two molecules at once. curloc,
 * newloc and in_contact_area also carry state between planarDiffuse and its helper methods.
 */
public class DiffusionThread implements Runnable {
    private Experiment myExperiment;
    private Thread thisThread;
    private DiffusionController diffuser;
    private PointList currentPoint;
    private Molecule molecule;
    private int thread;
    private MVector normal1, normal2, current_pos, backup_pos, new_pos, 
                    ini_pos, move_vector, from_origin, mol_norm1, mol_norm2,
                    toAngle, origin, center, syn_norm1, syn_norm2, syn_origin, to_syn, 
                    move_to, point1, point2, tosyn, fwd_move_to, point_Q, x_vector, 
                    y_vector, fixed_move, temp1, temp2, temp3, temp4, 
                    tempPos, curloc, newloc, vector1, vector2, to_target, to_center,
                    closest_point, movement_vector, shadow, iCA_shadow, iCA_bottom,
                    iCA_subtract;
    private MPlane molplane, synplane, tipplane, target_plane, movement_plane, 
                    molecule_plane, center_plane, c_area_plane, iCA_plane, diffPlane;
    private MLine tipline, intersect, target_line, movement_line, intersect_line, iCA_line, diffLine;
    private Random r;
    private double distance, angle, move_sideways, move_forwards, normal_angle,
                    halfcap, dist_norm1, dist_norm2, dist1, dist2;
    static final int tooMany=20;
    boolean in_contact_area;

	DiffusionThread(Experiment myExperiment, DiffusionController diffuser, int thread) {
		// Constructor for diffusion thread
		
		this.in_contact_area=false;
		this.myExperiment=myExperiment;
		this.thread=thread;
		this.diffuser=diffuser;
		
		//instantiate all necessary things
		normal1=new MVector();
		normal2=new MVector();
		current_pos=new MVector();
		backup_pos=new MVector();
		new_pos=new MVector();
		ini_pos=new MVector();
		move_vector=new MVector();
		from_origin=new MVector();
		mol_norm1=new MVector();
		mol_norm2=new MVector();
		toAngle=new MVector();
		origin=new MVector();
		center=new MVector();
		syn_norm1=new MVector();
		syn_norm2=new MVector();
		syn_origin=new MVector();
		to_syn=new MVector();
		move_to=new MVector();
		point1=new MVector();
		point2=new MVector();
		tosyn=new MVector();
		fwd_move_to=new MVector();
		point_Q=new MVector();
		x_vector=new MVector();
		y_vector=new MVector();
		fixed_move=new MVector();
		molplane=new MPlane();
		synplane=new MPlane();
		tipplane=new MPlane();
		tipline=new MLine();
		intersect=new MLine();
		temp1=new MVector();
		temp2=new MVector();
		temp3=new MVector();
		temp4=new MVector();
		tempPos=new MVector();
		curloc=new MVector();
		newloc=new MVector();
		vector1=new MVector();
		vector2=new MVector();
		to_target=new MVector();
		to_center=new MVector();
		closest_point=new MVector();
		target_plane=new MPlane();
		target_line=new MLine();
		movement_plane=new MPlane();
		molecule_plane=new MPlane();
		movement_line=new MLine();
		movement_vector=new MVector();
		center_plane=new MPlane();
		c_area_plane=new MPlane();
		intersect_line=new MLine();
		shadow=new MVector();
		iCA_shadow=new MVector();
		iCA_bottom=new MVector();
		iCA_subtract=new MVector();
		iCA_plane=new MPlane();
		iCA_line=new MLine();
		diffPlane=new MPlane();
		diffLine=new MLine();
		
		// Seeding with the thread index makes each thread's random sequence repeatable from run to
		// run, and different from the other threads'.
		r=new Random(thread);  // initialize the random number generator 
		
        String threadname="Diffusion Thread "+thread;
        // The thread is started last, so every scratch field is assigned before run() uses it.
        thisThread=new Thread(this, threadname);
        // USING_TEXT raises the priority above normal and USING_GUI lowers it to MIN_PRIORITY+2.
        // Any other mode keeps the inherited priority.
        if(myExperiment.getDisplayMode() == Experiment.USING_TEXT) thisThread.setPriority(Thread.NORM_PRIORITY+1);
        if(myExperiment.getDisplayMode() == Experiment.USING_GUI) thisThread.setPriority(Thread.MIN_PRIORITY+2);
        thisThread.start();
	}
	
	public void run()	{
		// Method to diffuse molecules
		
		long still_diffusing;
		int done;
		double[] groupCheck;
		
		// done is used to determine when we are finished with the list
		done=0;
        still_diffusing=0;
		// keep on diffusing until forced to stop by myExperiment
		while(!myExperiment.getReset())	{
            still_diffusing=0;
             // Blocks until the controller signals this thread for the next step. Reset is checked
             // again after waking, so a reset during the wait skips the list.
             diffuser.getStartDiffusingThread(thread).waitForState(true);
	
			if(!myExperiment.getReset())	{   
				// per-group array handed to bind()
				groupCheck = new double[myExperiment.getGroups()];
				done=0;
				
				// initialize currentPoint to the first molecule on the list
				currentPoint = diffuser.getFirstMolecule(thread);
				
				do {	
					// get a pointer to one molecule
					molecule = currentPoint.thisMolecule;
					int group = molecule.getGroup();

					// diffuse the molecule if it is not a partner of another molecule (the partner will be diffused instead)
					if( !molecule.isPartner() ) {
						// diffuse the molecule if it is in the external medium and not degraded
						if ( !molecule.getDegraded() && molecule.getExternal() ) {
						    boolean different;
						    boolean afterRelease;
							
							// The bound state before and after release tells whether this step
							// freed the molecule, which is counted once, or whether it stays
							// bound, in which case its bound time keeps growing.
							different=molecule.getBoundState();

							// let go of the partner, if it has one
						    diffuser.release(myExperiment.getSimulationTime(),molecule,r);
						    
						    Thread.yield();
						    
						    afterRelease=molecule.getBoundState();
						    if(different != afterRelease)   {
						        myExperiment.getDiffuser().changeFreed(1, molecule.getGroup());
						    } else if(different)    {
						        molecule.addBoundTime(myExperiment.getSimulationTime());
						        myExperiment.getDiffuser().changeBoundTime(molecule.getBoundTime(), molecule.getGroup());
                                myExperiment.getDiffuser().changeStillBound(1, molecule.getGroup());
						    }
							
							// diffuse the molecule if the molecule wasn't degraded during a bond
							if ( !molecule.getDegraded() && molecule.getExternal() ) {
								
								if (!myExperiment.getFlatContact()) {
								    diffuse( molecule, myExperiment.getSimulationTime() );
								} else {
								    planarDiffuse( molecule, myExperiment.getSimulationTime() );
								}

								Thread.yield();

								// attempt to bind
								diffuser.bind(myExperiment.getSimulationTime(), molecule, temp1, temp2, temp3, temp4, 
                                        r, groupCheck );
								
								Thread.yield();
		
								// reset the bound time if the molecule changed its bond state
								if( afterRelease != molecule.getBoundState() ) {
                                    molecule.setBoundTime(0);
                                    myExperiment.getDiffuser().changeBoundTime(molecule.getBoundTime(), molecule.getGroup());
                                    myExperiment.getDiffuser().changeStillBound(1, molecule.getGroup());
                                    myExperiment.getDiffuser().changeBound(1, molecule.getGroup());
                                    
                                    diffuser.getLock(molecule.getPartner());
                                    molecule.getPartner().setBoundTime(0);
                                    diffuser.releaseLock(molecule.getPartner());
								}
							}
						} else if(!molecule.getDegraded() )	{    // this molecule is internal, so deactivate or externalize
							// an active molecule may be deactivated or degraded,
							// an inactive one may be externalized or degraded
							if( !molecule.getExternal() )	{   
								// A rate k over a step dt gives the event probability 1 -
								// e^(-k*dt). Example: k 2 and dt 0.1 give about 0.18.
								if(molecule.getActive() && r.nextDouble() < ( 1 - Math.pow(Math.E, -1*myExperiment.getSimulationTime() * myExperiment.getGroup( group ).getInternalDeactivate() ) ) )	{
									molecule.setActive(false);
                                    myExperiment.getDiffuser().changeDeactivated(1, group);
								}
								// A molecule deactivated a moment ago can be externalized or
								// degraded in the same step.
								if(molecule.getActive() != true)	{
									if(r.nextDouble() < ( 1 - Math.pow(Math.E,-1*myExperiment.getSimulationTime() * myExperiment.getGroup( group ).getExternalize() ) ) )	{
										molecule.endTransit(r);
										molecule.setExternal( true );
                                        myExperiment.getDiffuser().changeExternalized(1, group);
									} else if(r.nextDouble() < ( 1 - Math.pow(Math.E,-1*myExperiment.getSimulationTime() * myExperiment.getGroup( group ).getRestingDegrade() ) ) )	{
										molecule.setDegraded(true);
                                        myExperiment.getDiffuser().changeDegraded(1, group);
									}
								} else if(r.nextDouble() < ( 1 - Math.pow(Math.E,-1*myExperiment.getSimulationTime() * myExperiment.getGroup( group ).getActiveDegrade() ) ) )	{
									// immediately deactivated upon degradation
									molecule.setActive(false);
									molecule.setDegraded(true);
                                    myExperiment.getDiffuser().changeDegraded(1, group);
								}
							}
						} else	{   // degraded molecule
							// determine if the molecule should be re-synthesized;
							// shouldAddOne() and addedOne() share a counter in the group, so they are synchronized on it
							synchronized (myExperiment.getGroup( group )) {
							    if(myExperiment.getGroup( group ).shouldAddOne()) {
                                    molecule.setDegraded(false);
                                    // A re-synthesized molecule starts internal and goes through
                                    // the internal path on later steps.
                                    molecule.setExternal(false);
                                    // restore fluorescence
                                    molecule.setBleached(false);
                                    myExperiment.getGroup( group ).addedOne();
                                    myExperiment.getDiffuser().changeSynthesized(1, group);
								}
                            }
						}
					} else {    // molecule is a partner
                        // Partners are not moved, but their bound time still grows so both sides
                        // of a bond are counted.
                        if(molecule.getBoundState())   {
                            molecule.addBoundTime(myExperiment.getSimulationTime());
                            myExperiment.getDiffuser().changeBoundTime(molecule.getBoundTime(), molecule.getGroup());
                            myExperiment.getDiffuser().changeStillBound(1, molecule.getGroup());
                        }
                    }

					// point to the next molecule
                    diffuser.releaseLock(molecule);
				
					still_diffusing++;
					if(diffuser.moreMolecules(currentPoint,thread))    {
					    try {
					        currentPoint = diffuser.getNextMolecule(currentPoint,thread);
					    } catch(Exception e)    {
					        System.out.println("Diffuser overshot the pointlist");
					    }
					} else	{
						done=1;
					}
				}	while (done==0);
			}

            // The start flag is cleared before reporting completion, so the next wait blocks until
            // the controller sets it again. This also happens after a reset.
            diffuser.getStartDiffusingThread(thread).setState(false);
            diffuser.diffusionDone();
		}			
	}

	void diffuse(Molecule molecule, double time) {
		// Method to diffuse a molecule
		
		double theta;
		int region, sector, cell, boundTo, group, ipass, placed;
		boolean done;
		
		// done is a flag which is true if the diffusion is complete
		// placed is a flag used in the loop which attempts a valid placement
		done = false;
		
		// derive variables from molecule
		region = molecule.getRegion();
		sector = molecule.getSector();
		int region_check = region;
		int sector_check = sector;
		boundTo = molecule.getBoundTo();
		cell = molecule.getCell();
		group = molecule.getGroup();

		// set up variables
		ipass = 0;
		
		// compute halfcap from the radius and the angle of the cell
		halfcap = myExperiment.getCell( cell ).getRadius() * myExperiment.getCell( cell ).getAngle();
		
		// extract the origin and direction to the tip angle into origin & toAngle.
		myExperiment.getCell(cell).getOrigin(origin);
		myExperiment.getCell(cell).getToAngle(toAngle);
		
		molecule.putPosition(current_pos);
		// backup_pos holds the starting point. A refused region entry restores it, so after
		// tooMany refusals the molecule ends where it began.
		molecule.putPosition(backup_pos);
		molecule.setLastPosition(current_pos);
		
		// ipass counts the number of attempts to diffuse after entering disallowed regions;
		// give up after tooMany attempts
		while(!done && ipass < tooMany) {
			ipass++;
			placed = 0; // reset the "placed" flag
			while(placed == 0) {
				// get the deviated direction of the directed movement
				move_to.setVector(myExperiment.getCell(cell).getDeviatedToAngle(molecule, temp1, temp2, temp3, temp4, r));
				
				molecule.setBounced(false);
				molecule.putPosition(current_pos);
				
                new_pos.setVector(origin);
                
                // set from_origin to contain a vector from the origin to the position of the molecule:
                molecule.putPosition(from_origin);
                from_origin.subtract(origin);
                
                // get the directed (shift) distance moved during the time step
                distance = molecule.getShiftDistance(time, r);
                
                if(distance != 0) {
                    fwd_move_to.setVector(move_to);
                    
                    // compute the angle between the position and move_to
                    double t = fwd_move_to.getAngle( from_origin );
                    // The directed shift is applied only when the angle between move_to and the
                    // position is strictly between 0 and pi. Otherwise the shift is skipped and
                    // only the random step follows.
                    if(!(t > 0 && t < Math.PI)) {
                        System.out.println("distance is too far");
                    } else {
                        // 1. Get the length of a vector parallel to move_to
                        fwd_move_to.setLength( myExperiment.getCell( cell ).getRadius() * Math.cos(t) );
                        // 2. Add the vector to the origin to get point Q
                        point_Q.setVector(origin);
                        point_Q.add(fwd_move_to);
                        // 3. Combine the vector from Q to the position with move_to into the
                        // direction of the sideways movement
                        x_vector.setVector(current_pos);
                        x_vector.subtract(point_Q);
                        y_vector.setVector(move_to);
                        double t2 = t - (Math.PI/2);
                        x_vector.setLength(Math.sin(t2));
                        y_vector.setLength(Math.cos(t2));
                        fixed_move.setVector(x_vector);
                        fixed_move.add(y_vector);
                        
                        // rotate the position along the surface of the sphere
                        fwd_move_to.setVector(from_origin);
                        
                        // The shift distance is scaled by 1,000,000 before use. Example: 2e-7
                        // becomes 0.2.
                        distance = 1000000 * distance;  // convert to microns
                        // A surface distance becomes a rotation angle. Example: 0.5 on radius 5
                        // gives 0.1 rad, so forward is 5*cos(0.1), about 4.975, and sideways is
                        // 5*sin(0.1), about 0.499. These keep the point on the sphere.
                        theta = distance/myExperiment.getCell( cell ).getRadius();
                        
                        move_forwards = myExperiment.getCell( cell ).getRadius() * Math.cos( theta );
                        move_sideways = myExperiment.getCell( cell ).getRadius() * Math.sin( theta );
                        
                        fwd_move_to.setLength(move_forwards);
                        fixed_move.setLength(move_sideways);
                        
                        current_pos.setVector(origin);
                        current_pos.add(fwd_move_to);
                        current_pos.add(fixed_move);
                        // 4. Set from_origin equal to current_position and subtract origin
                        from_origin.setVector(current_pos);
                        from_origin.subtract(origin);
                    }        
                }

                distance = molecule.getDiffusionDistance(time, r);
                distance = 1000000 * distance;  // convert to microns
                // compute the theta angle for rotation by dividing the distance by the radius
                theta = distance/myExperiment.getCell( cell ).getRadius();
                
                // calculate the motion vector lengths as cos(theta)*radius and sin(theta)*radius
                move_forwards = myExperiment.getCell( cell ).getRadius() * Math.cos( theta );
                move_sideways = myExperiment.getCell( cell ).getRadius() * Math.sin( theta );
                		
				// get two perpendicular directions to the from_origin vector
				if( !from_origin.getNormals(normal1, normal2) ) {
					System.out.println("getNormals failed during diffusion");
					return;
				}
				
				// forward component along the from_origin vector
				from_origin.setLength(Math.abs(move_forwards));
				if(move_forwards < 0)   from_origin.negVector();
				new_pos.add(from_origin);
				ini_pos.setVector(new_pos);
				
				// random direction for the sideways component
				normal_angle = r.nextDouble() * 2. * Math.PI;
				dist_norm1 = Math.sin(normal_angle) * move_sideways;
				dist_norm2 = Math.cos(normal_angle) * move_sideways;
				normal1.setLength( Math.abs(dist_norm1) );
				normal2.setLength( Math.abs(dist_norm2) );
				if(dist_norm1 < 0)   normal1.negVector();
				if(dist_norm2 < 0)   normal2.negVector();
				
				// Add the perpendicular motion vectors to the line of motion
				new_pos.add(normal1);
				new_pos.add(normal2);
				
				molecule.setPosition(new_pos);
				
				// a bound molecule may not move into a disallowed region; bounce it back
				if(!molecule.getBoundState())	{
					placed = 1;
				} else	{	// molecule is currently bound
					if( molecule.getRegion() < myExperiment.getRegions() ) {
						placed = 1;
					} else	{	// molecule is attempting to diffuse into disallowed region
						// distance from backup_pos to new_pos
						distance = myExperiment.getCell( cell ).getPointDistance( backup_pos, new_pos, temp1, temp2 );
						// find the bounce location where the movement plane crosses the edge of the cap
						mol_norm1.setVector(new_pos);
						mol_norm2.setVector(backup_pos);
						mol_norm1.subtract(origin);
						mol_norm2.subtract(origin);
						molplane.setPlane( origin, mol_norm1, mol_norm2 );
						syn_origin.setVector( origin );
						to_syn.setVector(toAngle);
						toAngle.getNormals( syn_norm1, syn_norm2 );
						// The cap edge lies in the plane radius*cos(angle) from the origin along
						// toAngle. Example: radius 5 and angle 0.5 give about 4.39. Meeting that
						// plane with the plane of the move gives a line that crosses the sphere at
						// the edge.
						to_syn.setLength( myExperiment.getCell( cell ).getRadius() * Math.cos( myExperiment.getCell( cell ).getAngle() ) );
						syn_origin.add( to_syn );
						synplane.setPlane( syn_origin, syn_norm1, syn_norm2 );
						if( synplane.intersectPlane( molplane, intersect ) ) {
							if( intersect.intersectSphere( origin, myExperiment.getCell( cell ).getRadius(),
										point1, point2 ) ) {
								// Choose the closer of the points to be the point of bounce
								dist1 = backup_pos.distanceFromPoint(point1);
								dist2 = backup_pos.distanceFromPoint(point2);
								if(dist1 < dist2) {
									molecule.setPosition(point1);
									molecule.setBouncePosition(point1);
								} else {
									molecule.setPosition(point2);
									molecule.setBouncePosition(point2);
								}
								molecule.setBounced(true);
								molecule.putPosition( tempPos );
								
								// remaining distance after the bounce
								distance -= myExperiment.getCell( cell ).getPointDistance( backup_pos, tempPos, temp1, temp2 );
								if(distance <= 0) {
									System.out.println("Bouncing: negative or zero bounce distance ("+
											distance+")");
									// Forces a small positive remainder so the re-diffusion below
									// still moves the molecule.
									distance = .00001;
								}
								// A remainder longer than halfcap is replaced by a uniform
								// fraction of halfcap.
								if( distance > halfcap ) 
									distance = halfcap * r.nextDouble();
								theta				= distance / myExperiment.getCell( cell ).getRadius();
								move_forwards	= myExperiment.getCell( cell ).getRadius() * Math.cos( theta );
								move_sideways	= myExperiment.getCell( cell ).getRadius() * Math.sin( theta );
								
								// get the bounce position of the molecule as a vector from the origin
								molecule.putPosition( tempPos );
								from_origin.setVector(tempPos);
								from_origin.subtract( origin );
								
								// get two perpendicular directions to the from_origin vector
								if(	!from_origin.getNormals(normal1, normal2) ) {
									System.out.println("getNormals failed during diffusion");
									return;
								}
								
								from_origin.setLength(Math.abs(move_forwards));
								if(move_forwards < 0)   from_origin.negVector();
								
								// re-diffuse from the bounce position until the molecule is in an allowed region
								do	{
									new_pos.setVector(origin);
									new_pos.add(from_origin);
									
									normal_angle = r.nextDouble() * 2 * Math.PI;
									dist_norm1 = Math.sin(normal_angle) * move_sideways;
									dist_norm2 = Math.cos(normal_angle) * move_sideways;
									normal1.setLength(Math.abs(dist_norm1));
									normal2.setLength(Math.abs(dist_norm2));
									if(dist_norm1 < 0)   normal1.negVector();
									if(dist_norm2 < 0)   normal2.negVector();
									
									new_pos.add(normal1);
									new_pos.add(normal2);
									
									molecule.setPosition(new_pos);
								} while( molecule.getRegion() >= myExperiment.getRegions() );
								placed = 1;
							} else {
								System.out.println("diffuse: unable to intesect sphere");
							}
						} else {
							System.out.println("diffuse: unable to interesect planes");
						}
					}
				}
			}
			// check to see what sector/region the molecule is now in
			int temp_region = molecule.getRegion();
			int temp_sector = molecule.getSector();
			// Staying in the same region and sector needs no entry test. A move outside the grid
			// (region at or above getRegions()) is accepted without one as well.
			if ((temp_region==region) && (temp_sector==sector)) {
			// the molecule stayed in the same region/sector; therefore we are done
				done=true;
			} else if(temp_region < myExperiment.getRegions()) {
				if (molecule.getBoundState()) {
                    done=attemptBoundEntry(molecule, cell, group, boundTo, temp_region, temp_sector, 
                            getBoundEntryFactor(molecule,cell,group,boundTo,region,sector));
				} else  {
					done=attemptFreeEntry(molecule, cell, group, temp_region, temp_sector, 
                                getFreeEntryFactor(molecule,cell,group,region,sector));
				}
			} else {
				done=true;
			}
			
			// if the entry failed, place the molecule back in place and try again
			if(!done) {
				molecule.setPosition(backup_pos);
			}
		}

		// A bound partner is never diffused itself, so its synapse angle follows the molecule's.
		// The update is made under the partner's lock.
		if (molecule.getBoundState()) {
				Molecule partner = molecule.getPartner();
                diffuser.getLock(partner);
                double partnerFactor = myExperiment.getCell( molecule.getCell() ).getAngle() / myExperiment.getCell( partner.getCell() ).getAngle();
                // The partner sits on a cell that may have a different cap angle, so the synapse
                // angle is scaled by the ratio of the two cap angles. This keeps the relative
                // position in the cap. Example: angles 0.6 and 0.3 give a factor of 2, so 0.4 maps
                // to 0.2. The longitude is copied unchanged.
                partner.setSynapseAngle( molecule.getSynapseAngle() / partnerFactor, molecule.getLongitude(), temp1, temp2, temp3, temp4 );
                diffuser.releaseLock(partner);
		}
	}


	void planarDiffuse(Molecule molecule, double time) {
		// Method to diffuse a molecule when the contact area is flat
		
		int region, sector, cell, boundTo, group, ipass, placed;
		boolean done;
		
		// done is a flag which is true if the diffusion is complete
		done = false;
		
		// derive variables from molecule
		region = molecule.getRegion();
		sector = molecule.getSector();
		int region_check = region;
		int sector_check = sector;
		boundTo = molecule.getBoundTo();
		cell = molecule.getCell();
		group = molecule.getGroup();

		// set up variables
		ipass = 0;
		
		// extract the origin and direction to the tip angle into origin & toAngle.
		myExperiment.getCell(cell).getOrigin(origin);
		myExperiment.getCell(cell).getToAngle(toAngle);
		
		molecule.putPosition(current_pos);
		molecule.putPosition(backup_pos);
		molecule.setLastPosition(current_pos);
		
		// The partner's previous contact coordinates are saved before the molecule moves. The new
		// ones are copied to it at the end.
		if(molecule.getBoundState()) {
		    Molecule partner = molecule.getPartner();
		    diffuser.getLock(partner);
		    partner.setLastContactAreaValues(molecule.getContactAreaXValue(),
                molecule.getContactAreaYValue());
            diffuser.releaseLock(partner);
		}
			
		// ipass counts the number of attempts to diffuse after entering disallowed regions;
		// give up after tooMany attempts
		while(!done && ipass < tooMany) {
			ipass++;
			
			// record state of membership in contact area at start
			in_contact_area=molecule.isInContactArea();
			double contactPlanePoint=myExperiment.getCell(cell).getContactPlanePoint(current_pos, move_to, temp2, temp3, r);
			
			molecule.setBounced(false);
			molecule.putPosition(current_pos);
            // All moves below work on curloc. The molecule's position is written only once, after
            // both displacements are used up.
            molecule.putPosition(curloc);
                
            // get the directed displacement
            do {
                distance = molecule.getShiftDistance(time, r);
                distance = 1000000 * distance;  // convert to microns
            } while (distance > myExperiment.getContactRadius());
            
            // attempt to move until the displacement is used up
            while(distance > 0) {
                if(molecule.getBoundState())	{    
                    if(in_contact_area)   {
                        distance = directedPlanarMovement(molecule,move_to,
                            contactPlanePoint, distance,true);
                    } else {
                        // bound molecule should never leave contact area
                        System.out.println("molecule was bound but was not in contact area");
                        distance=0.0d;
                    }
                } else {
                    if(in_contact_area) {
                        // move across the plane of the membrane
                        distance = directedPlanarMovement(molecule,move_to,
                            contactPlanePoint,
                            distance,false);
                    } else {
                        // move along the curved side of the cell
                        distance = directedCurvedMovement(molecule,move_to,distance);
                    }
                }
            }
            
            // get the random displacement
            do {
                distance = molecule.getDiffusionDistance(time, r);
                distance = 1000000 * distance;  // convert to microns
            } while (distance > myExperiment.getContactRadius());

            // attempt to move until the displacement is used up
            while(distance > 0) {
                if( molecule.getBoundState() ) {
                    distance = planarDiffusion(molecule,distance,true);
                    if(distance != 0) {
                        // this shouldn't really occur:
                        System.out.println("pD-true resulted in a non zero distance");
                        distance = 0.0d;
                    }
                } else {
                    if(in_contact_area) {
                        distance = planarDiffusion(molecule,distance,false);
                        if(distance > 0) {
                            // remaining distance means the molecule left the contact area
                            if(!in_contact_area)    {
                                distance = curvedDiffusion(molecule,distance,true);
                                if(distance != 0) {
                                    System.out.println("cD-true resulted in a non zero distance");
                                    distance = 0.0d;
                                }
                            } else {
                                System.out.println("in contact area, but should not be");
                                distance=0.0d;
                            }
                        }
                    } else {
                        distance = curvedDiffusion(molecule,distance,false);
                        if(distance > 0) {
                            // remaining distance means the molecule entered the contact area
                            if(in_contact_area)    {
                                distance = planarDiffusion(molecule,distance,true);
                                if(distance != 0) {
                                    System.out.println("pD-true resulted in a non zero distance");
                                    distance = 0.0d;
                                }
                            } else {
                                System.out.println("outside contact area, but should not be");
                                distance=0;
                            }
                        }
                    }
                }
            }

            placed = 1;
            
            molecule.setPosition(curloc);
				
			// check to see what sector/region the molecule is now in
			int temp_region = molecule.getRegion();
			int temp_sector = molecule.getSector();
			if ((temp_region==region) && (temp_sector==sector)) {
			// the molecule stayed in the same region/sector; therefore we are done
				done=true;
			} else if(temp_region < myExperiment.getRegions()) {
				if (molecule.getBoundState()) {
                    done=attemptBoundEntry(molecule, cell, group, boundTo, temp_region, temp_sector, 
                            getBoundEntryFactor(molecule,cell,group,boundTo,region,sector));
				} else  {
					done=attemptFreeEntry(molecule, cell, group, temp_region, temp_sector, 
                                    getFreeEntryFactor(molecule,cell,group,region,sector));
				}
				// entry fails if the region is crowded
				if (myExperiment.getMoleculesInRegion(temp_region, temp_sector,
				                myExperiment.getGroup(group).getCell()) >= myExperiment.getMaxPerRegion()) {
					done=false;
				}
			} else {
				done=true;
			}

			// if the entry failed, place the molecule back in place and try again
			if(!done) {
				molecule.setPosition(backup_pos);
			}
			
		}
		
		if (molecule.getBoundState()) {
                Molecule partner=molecule.getPartner();
                diffuser.getLock(partner);
                // use same contact area values for the partner
                partner.setContactAreaValues(molecule.getContactAreaXValue(), 
                            molecule.getContactAreaYValue());
                diffuser.releaseLock(partner);
		}
	}

    private double directedCurvedMovement(Molecule molecule, MVector target, double distance)  {
        /*
            Moves curloc along the curved surface towards target.
            If the move ends in the contact area, curloc is set to the edge of the
            contact area, in_contact_area is set and the remaining distance is returned.
            Otherwise curloc is set to the end point and 0 is returned.
        */

        if(in_contact_area) {
            // if in contact area, this is a planar diffusion event
            return(0.0d);
        }

        if(distance <= 0) {
            return(0.0d);
        }

        // extract the origin, center and direction to the tip angle into origin & toAngle.
        int cell=molecule.getCell();
        myExperiment.getCell( cell ).getOrigin( origin );
        myExperiment.getCell( cell ).getCenter( center );
        myExperiment.getCell( cell ).getToAngle( toAngle );
        myExperiment.getCell( cell ).getNormal1( normal1 );
        myExperiment.getCell( cell ).getNormal2( normal2 );
        // fix radius and height for readability:
        double radius=myExperiment.getCell( cell ).getRadius();
        double height=myExperiment.getCell( cell ).getHeight();

        // compute a vector pointing toward the origin from the current location
        to_center.setVector(origin);
        to_center.subtract(curloc);

        // put the angle between this vector and the to_Angle vector into a double
        double rad1 = toAngle.getAngle( to_center );

        target_plane.setPlane(center,normal1,normal2);
        target_line.setLine(curloc,toAngle);
        closest_point.setVector(target);

        to_target.setVector(target);
        to_target.subtract(origin);

        if (rad1 > 0 && rad1 < Math.PI)  {
            movement_plane.setPlane(origin, to_target, to_center);
            to_center.getNormals(normal1,normal2);
            // This plane is tangent to the sphere at curloc. Its intersection with the movement
            // plane gives the tangent direction of the great circle toward the target.
            molecule_plane.setPlane(curloc,normal1,normal2);

            if (molecule_plane.intersectPlane(movement_plane, movement_line)) {
                // put the motion vector into the movement_vector vector 
                movement_line.getDirection(movement_vector);
                // Both signs of the tangent are tried at full distance, and the one ending nearer
                // the target is kept.
                vector1.setVector(movement_vector);
                vector2.setVector(movement_vector);
                vector1.setLength(distance);
                vector2.setLength(-distance);
                vector1.add(curloc);
                vector2.add(curloc);
                double distance1=vector1.distanceFromPoint(closest_point);
                double distance2=vector2.distanceFromPoint(closest_point);

                // point the movement towards the target
                if(distance2 < distance1)   movement_vector.negVector();

                // convert distance to angle by dividing by radius
                double halfangle = distance / radius;

                vector1.setVector(curloc);
                vector1.subtract(origin);
                vector2.setVector(movement_vector);
                vector1.setLength(radius * Math.cos(halfangle));
                vector2.setLength(radius * Math.sin(halfangle));
                newloc.setVector(origin);
                newloc.add(vector1);
                newloc.add(vector2);

                // newloc now contains the destination point of the (curved) movement line
                // now test to see if it lies in the contact area
                myExperiment.getCell( cell ).getNormal1( normal1 );
                myExperiment.getCell( cell ).getNormal2( normal2 );

                if(inContactArea(newloc,origin,toAngle,normal1,normal2,radius,height))  {
                    // 1- compute a plane using origin, curloc and newloc
                    // 2- compute a plane using the center, normal1, normal2
                    // 3- compute the intersection of the two planes
                    // 4- compute the sphere intersection points
                    // 5- select the closer point as the contact area entry point

                    vector1.setVector(newloc);
                    vector2.setVector(curloc);
                    vector1.subtract(origin);
                    vector2.subtract(origin);

                    center_plane.setPlane(origin,vector1,vector2);
                    c_area_plane.setPlane(center,normal1,normal2);
                    if(center_plane.intersectPlane(c_area_plane,intersect_line) )  {
                        if(intersect_line.intersectSphere(origin, radius, vector1, vector2))    {
                            // determine which vector to use by taking the closest point to curloc
                            double diff1=curloc.distanceFromPoint(vector1);
                            double diff2=curloc.distanceFromPoint(vector2);
                            if (diff1 < diff2)  newloc.setVector(vector1);
                            else newloc.setVector(vector2);

                            // calculate the remaining movement:
                            distance-=myExperiment.getCell(cell).getPointDistance(newloc,curloc,temp1,temp2);
                            curloc.setVector(newloc);
                            in_contact_area=true;
                        } else {
                            // sphere intersection failed
                            System.out.println("Unable to intersect sphere: dCM");
                            distance=0;
                        }
                    } else {
                        // planar intersection failed
                        System.out.println("Unable to intersect planes: dCM2");
                        distance=0;
                    }
                } else {
                    // the whole movement stays on the curved surface
                    curloc.setVector(newloc);
                    distance=0;
                }
            } else {
                System.out.println("Unable to intersect planes: dCM1");
                distance=0;
            }
        } else {
            // rad1 was not in the open range 0 < rad1 < Math.PI
            System.out.println("Unable to pull through center: dCM");
            distance=0;
        }
        return(distance);
    }

    private double directedPlanarMovement(Molecule molecule, MVector target,
                        double contactPlanePoint, double distance, boolean stayInContact)  {
        /*
            Moves curloc across the contact plane towards target.
            If the move leaves the contact area, curloc is set to the edge; a molecule
            that must stay in contact is then moved randomly inside the contact area,
            otherwise in_contact_area is cleared and the remaining distance is returned.
        */

        int ipass = 0;

        // first of all, pre-checks:
        if(!in_contact_area) {
            // if not in contact area, do not attempt planar_diffusion
            return(0.0d);
        }

        if(distance <= 0) {
            return(0.0d);
        }

        // make sure the location does not equal the target
        if (curloc.identical(target)) {
            return(0.0d);
        }

        // extract the origin, center and direction to the tip angle into origin & toAngle.
        int cell=molecule.getCell();
        // create a fill copy of curloc into newloc
        newloc.setVector(curloc);
        myExperiment.getCell( cell ).getOrigin( origin );
        myExperiment.getCell( cell ).getCenter( center );
        myExperiment.getCell( cell ).getToAngle( toAngle );
        myExperiment.getCell( cell ).getNormal1( normal1 );
        myExperiment.getCell( cell ).getNormal2( normal2 );
        // fix radius for readability:
        double radius=myExperiment.getCell( cell ).getRadius();

        // extract contact radius to temp_area
        double temp_area=myExperiment.getContactRadius();

        // plane of the contact area, centered at center
        c_area_plane.setPlane(center,normal1,normal2);

        // The target is projected along toAngle onto the contact plane.
        intersect_line.setLine(target,toAngle);

        if (c_area_plane.intersectLine(intersect_line, shadow)) {

            // shadow is the projection of the target onto the contact plane;
            // place it contactPlanePoint away from the center
            shadow.subtract(center);

            // The projection is moved to contactPlanePoint from the center. A projection that
            // falls exactly on the center is left there, since a zero vector has no direction.
            if(shadow.getLength() > 0)  shadow.setLength(contactPlanePoint);

            // add center back in for the shadow
            shadow.add(center);

            // movement_vector points from curloc to the shadow
            movement_vector.setVector(shadow);
            movement_vector.subtract(curloc);

            // is it a non-trivial line?
            if(movement_vector.getLength() > 0 ) {

                // scale the length of the movement vector:
                movement_vector.setLength(distance);

                newloc.add(movement_vector);

                if(newloc.distanceFromPoint(center) > temp_area) {
                    // the movement leaves the contact area, so find the exit point on the sphere

                        // set the move line as such:
                        movement_line.setLine(curloc,movement_vector);

                        // get the intersection points on the sphere
                        if(movement_line.intersectSphere(origin, radius, vector1, vector2)) {
                            // take the intersection point closer to newloc
                            if(newloc.distanceFromPoint(vector1) < newloc.distanceFromPoint(vector2))   {
                                newloc.setVector(vector1);
                            } else {
                                newloc.setVector(vector2);
                            }

                            // calculate the remaining movement:
                            distance-=newloc.distanceFromPoint(curloc);
                            curloc.setVector(newloc);
                            // A move that just reaches the edge leaves nothing to redistribute, so
                            // the molecule stays at the edge.
                            if(distance <= 0)    {
                                distance = 0.0d;   // correct for a really close call
                                stayInContact = false;
                            }

                            // determine how to re-assign the remaining distance:
                            if(stayInContact)   {
                                // redistribute the remaining distance in a random direction
                                // within the contact plane until it lands in the contact area
                                ipass = 0;
                                // A molecule that must stay in contact spends the leftover in a
                                // random in-plane direction. This is tried up to 4*tooMany (80)
                                // times, after which it stays at the edge point.
                                do  {
                                    ipass++;
                                    newloc.setVector(curloc);
                                    double redist_angle = r.nextDouble() * 2 * Math.PI;
                                    vector1.setVector(normal1);
                                    vector2.setVector(normal2);
                                    vector1.setLength(distance * Math.cos(redist_angle)); // vector1 is normal1
                                    vector2.setLength(distance * Math.sin(redist_angle)); // vector2 is normal2
                                    vector1.add(vector2);               // vector 1 is the new movement vector
                                    newloc.add(vector1);
                                } while(newloc.distanceFromPoint( center ) > temp_area && ipass < (4*tooMany));
                                if(ipass == 4* tooMany)  newloc.setVector(curloc);    // no more attempts

                                distance = 0;
                                in_contact_area=true;
                            } else {
                                in_contact_area=false;
                            }

                            // copy newloc to curloc
                            curloc.setVector(newloc);
                    } else {
                        System.out.println("Unable to intersect sphere: dPM");
                        distance = 0.0d;
                    }
                } else {
                    // the location is not past the edge, so just copy to curloc
                    distance = 0.0d;
                    curloc.setVector(newloc);
                }
            } else {
                // the line was a single point: no movement
                distance=0.0d;
            }
        } else {
            System.out.println("Unable to compute shadow: dPM");
            distance = 0.0d;
        }
        return(distance);
    }

    private double curvedDiffusion(Molecule molecule, double distance, boolean stayInside) {
        /* Method for diffusing across the curved side of the cell.
            curloc is current location
            distance is remaining movement
            If stayInside is set, the step is repeated until it lands outside the contact area.
            Otherwise a step that lands in the contact area is cut at the edge of the contact
            area and the remaining distance is returned.
        */

        if(distance <= 0) {
            return(0.0d);
        }

        int ipass = 0;
        int cell=molecule.getCell();

        // create a fill copy of curloc into newloc
        newloc.setVector(curloc);

        // extract the origin, center and direction to the tip angle into origin & toAngle.
        myExperiment.getCell( cell ).getOrigin( origin );
        myExperiment.getCell( cell ).getCenter( center );
        myExperiment.getCell( cell ).getToAngle( toAngle );
        myExperiment.getCell( cell ).getNormal1( normal1 );
        myExperiment.getCell( cell ).getNormal2( normal2 );
        double radius=myExperiment.getCell( cell ).getRadius();
        double height=myExperiment.getCell( cell ).getHeight();

        // Only acts off the contact area. A molecule on the contact area is not moved.
        if (!in_contact_area) {

            do {
                ipass++;
                // from_origin is the current position
                from_origin.setVector(curloc);
                from_origin.subtract(origin);

                // get two perpendicular directions to the from_origin vector
                from_origin.getNormals(vector1, vector2);

                // Get motion distance components
                double angle = distance / radius;
                double conv_z = radius * Math.cos( angle );
                double conv_xz = radius * Math.sin( angle );
                double leftRight = r.nextDouble() * 2 * Math.PI;
                double x = conv_xz * Math.cos( leftRight );
                double y = conv_xz * Math.sin( leftRight );

                from_origin.setLength(conv_z);
                vector1.setLength(x);
                vector2.setLength(y);
                newloc.setVector(origin);
                newloc.add(from_origin);
                newloc.add(vector1);
                newloc.add(vector2);

                // now newloc contains the new point, so compare it to the rule
                if(stayInside) {
                    if(!inContactArea(newloc, origin, toAngle, normal1, normal2,
                            radius, height))     {
                        stayInside = false;
                        distance = 0;       // stop trying to diffuse
                    } else {
                        stayInside = true;  // try again
                    }
                } else {
                    if(inContactArea(newloc, origin, toAngle, normal1, normal2,
                            radius, height))  {
                        // 1- compute a plane using origin, curloc and newloc
                        // 2- compute a plane using the center, normal1, normal2
                        // 3- compute the intersection of the two planes
                        // 4- compute the sphere intersection points
                        // 5- select the closer point as the contact area entry point

                        vector1.setVector(newloc);
                        vector2.setVector(curloc);
                        vector1.subtract(origin);
                        vector2.subtract(origin);

                        center_plane.setPlane(origin,vector1,vector2);
                        c_area_plane.setPlane(center,normal1,normal2);
                        if(center_plane.intersectPlane(c_area_plane,intersect_line) )  {
                            if(intersect_line.intersectSphere(origin, radius, vector1, vector2))    {
                                // determine which vector to use by taking the closest point to curloc
                                double diff1=curloc.distanceFromPoint(vector1);
                                double diff2=curloc.distanceFromPoint(vector2);
                                if (diff1 < diff2)  newloc.setVector(vector1);
                                else newloc.setVector(vector2);

                                // calculate the remaining movement:
                                distance -= myExperiment.getCell(cell).getPointDistance(newloc,curloc,temp1,temp2);
                                in_contact_area=true;
                            } else {
                                // sphere intersection failed
                                System.out.println("Unable to intersect sphere: cD");
                                distance=0;
                            }
                        } else {
                            // planar intersection failed
                            System.out.println("Unable to intersect planes: cD");
                            distance=0;
                        }
                    } else {
                        // the whole movement stays on the curved surface
                        distance=0;
                    }
                }

            } while (stayInside && ipass < (4*tooMany));
            // out of attempts: do not move the molecule
            if (ipass == (4*tooMany)) {
                distance = 0;
                newloc.setVector(curloc);
            }
            curloc.setVector(newloc);
        } else {
            System.out.println("Wrong diffusion method in use: cD");
            distance=0;
        }
        return(distance);
    }

    private double planarDiffusion(Molecule molecule, double distance, boolean stayInside) {
        /* Method for diffusing on the plane of the contact area
            curloc is current position
            distance is remaining motion
            If the step leaves the contact area, curloc is set to the edge; with stayInside
            the remaining distance is redistributed inside the contact area, otherwise
            in_contact_area is cleared and the remaining distance is returned.
        */

        if(distance <= 0) {
            return(0.0d);
        }

        int cell=molecule.getCell();
        int ipass=0;
        // create a fill copy of curloc into newloc
        newloc.setVector(curloc);

        // extract the origin, center and direction to the tip angle into origin & toAngle.
        myExperiment.getCell( cell ).getOrigin( origin );
        myExperiment.getCell( cell ).getCenter( center );
        myExperiment.getCell( cell ).getToAngle( toAngle );
        myExperiment.getCell( cell ).getNormal1( normal1 );
        myExperiment.getCell( cell ).getNormal2( normal2 );
        double radius=myExperiment.getCell( cell ).getRadius();

        // Off the contact area nothing moves, and the distance is returned unchanged.
        if (in_contact_area) {

            newloc.setVector(curloc);

            double angle1 = r.nextDouble() * 2 * Math.PI;
            vector1.setVector(normal1);
            vector2.setVector(normal2);
            vector1.setLength(distance * Math.cos(angle1));
            vector2.setLength(distance * Math.sin(angle1));
            vector1.add(vector2);
            newloc.add(vector1);
            // vector1 now contains the movement vector

            if(newloc.distanceFromPoint( center ) > myExperiment.getContactRadius()) {
                // the step leaves the contact area, so find the exit point on the sphere

                        // set the move line as such:
                        movement_line.setLine(curloc,vector1);

                        // get the intersection points on the sphere
                        if(movement_line.intersectSphere(origin, radius, vector1, vector2)) {
                            // take the intersection point closer to newloc
                            if(newloc.distanceFromPoint(vector1) < newloc.distanceFromPoint(vector2))   {
                                newloc.setVector(vector1);
                            } else {
                                newloc.setVector(vector2);
                            }

                            // calculate the remaining movement:
                            distance-=newloc.distanceFromPoint(curloc);
                            curloc.setVector(newloc);
                            // The leftover is clamped only when it is negative. A leftover of
                            // exactly 0 still enters the redistribution loop with a zero-length
                            // step.
                            if(distance < 0)    {
                                distance = 0;   // correct for a really close call
                                stayInside = false;
                            }

                            // determine how to re-assign the remaining distance:
                            if(stayInside)   {
                                // redistribute the remaining distance in a random direction
                                // until it lands in the contact area
                                ipass = 0;
                                // Up to 4*tooMany (80) random in-plane directions are tried. If
                                // none stays within the contact radius, the molecule keeps the
                                // edge point.
                                do  {
                                    ipass++;
                                    newloc.setVector(curloc);
                                    double angle2 = r.nextDouble() * 2 * Math.PI;
                                    vector1.setVector(normal1);
                                    vector2.setVector(normal2);
                                    vector1.setLength(distance * Math.cos(angle2)); // vector1 is normal1
                                    vector2.setLength(distance * Math.sin(angle2)); // vector2 is normal2
                                    vector1.add(vector2);               // vector 1 is the new movement vector
                                    newloc.add(vector1);
                                } while(newloc.distanceFromPoint( center ) > myExperiment.getContactRadius() && ipass < (4*tooMany));
                                if(ipass == 4*tooMany)  newloc.setVector(curloc);    // no more attempts
                                distance = 0;
                                in_contact_area=true;
                            } else {
                                in_contact_area=false;
                            }

                            // copy newloc to curloc
                            curloc.setVector(newloc);
                    } else {
                        // this should never be hit, so print an error statement!
                        System.out.println("Unable to intersect sphere: pM");
                        // debug statements
                        System.out.println("dist from center: "+curloc.distanceFromPoint( center ));
                        System.out.println("new dist: "+newloc.distanceFromPoint( center ));
                        System.out.println(movement_line.toString());
                        distance=0;
                    }
            } else {
                // location is not past the edge, so just copy to curloc
                curloc.setVector(newloc);
                distance=0;
            }
        }
        return(distance);
    }

	private double getFreeEntryFactor( Molecule molecule, int cell, int group, int region, int sector ) {
		// factor of 1 unless the region's mean height is below the group's entry height
		double factor = 1;
		
		if(!myExperiment.getFlatContact()) {
		    if( region < myExperiment.getRegions() ) {
                // fraction of the cell surface covered by one sector of the region
                double partner_angle1 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region);
                double partner_angle2 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region+1);
                double partner_area = myExperiment.getCell( cell ).getSurface( partner_angle1, partner_angle2 ) / myExperiment.getSectors();
                partner_area = partner_area / myExperiment.getCell( cell ).getSurface();
                double partner_scaled_area = partner_area * myExperiment.getRegionWeight( region );
                double partner_scaled_area_heights = partner_scaled_area * myExperiment.getRegionHeight( region );
                double partner_region_mean;
                if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
                    // The mean blends the region's preset height, weighted by its scaled area,
                    // with the heights summed from its current members. Example: weight 0.5 and
                    // height 20 against a sum of 30 from 2 members gives (10 + 30) / 2.5 = 16. An
                    // empty region falls back to the preset height.
                    partner_region_mean = ( partner_scaled_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_scaled_area + (double)myExperiment.getRegionCount( region, sector ) );
                }
                else    
                    partner_region_mean = myExperiment.getRegionHeight( region );

                double partner_offset = partner_region_mean - myExperiment.getGroup( group ).getEntryHeight();

                if(partner_offset < 0) {
                    // Gaussian falloff exp(-0.5*(offset/stdev)^2). Example: offset -10 with stdev
                    // 10 gives e^-0.5, about 0.61. A region at or above the entry height keeps
                    // factor 1.
                    factor = Math.pow( Math.E, -0.5 * Math.pow( ( partner_offset / myExperiment.getGroup( group ).getEntryStdev() ), 2 ) );
                }
            }
		} else if( region < myExperiment.getRegions() && sector < myExperiment.getSectors() ) {
            // fraction of the contact area covered by one grid cell
            double membrane = 4 * myExperiment.getContactRadius() *
                    myExperiment.getContactRadius() / ( myExperiment.getRegions() *
                    myExperiment.getRegions() );
            if(myExperiment.getBrickGrid()) membrane *=2;
            membrane /= (Math.PI *
                    myExperiment.getContactRadius() * myExperiment.getContactRadius());
            double partner_area_in_membrane = membrane * myExperiment.getRegionWeight( 0 );

            double partner_area_heights = partner_area_in_membrane * myExperiment.getRegionHeight( 0 );
            double partner_region_mean;
            if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
                partner_region_mean = ( partner_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_area_in_membrane + (double)myExperiment.getRegionCount( region, sector ) );
            }
            else
                partner_region_mean = myExperiment.getRegionHeight( 0 );

            double partner_offset = partner_region_mean - myExperiment.getGroup( group ).getEntryHeight();

            if(partner_offset < 0) {
                factor = Math.pow( Math.E, -0.5 * Math.pow( ( partner_offset / myExperiment.getGroup( group ).getEntryStdev() ), 2 ) );
            }
		}
		
		return factor;	
	}
		
	// get a signed factor for bound entry; negative when the region's mean height is below the bond distance
	private double getBoundEntryFactor( Molecule molecule, int cell, int group, int boundTo, int region, int sector ) {
		
		double factor = 1.0;
		
		if(!myExperiment.getFlatContact()) {
		if ( region < myExperiment.getRegions() ) {
    		// determine the relative fraction of the membrane area contained within the indicated region
			double partner_angle1 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region);
			double partner_angle2 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region+1);
			double partner_area = myExperiment.getCell( cell ).getSurface( partner_angle1, partner_angle2 ) / myExperiment.getSectors();
			partner_area = partner_area / myExperiment.getCell( cell ).getSurface();
			double partner_scaled_area = partner_area * myExperiment.getRegionWeight( region );
			double partner_scaled_area_heights = partner_scaled_area * myExperiment.getRegionHeight( region );
			double partner_region_mean;
			if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
				partner_region_mean = ( partner_scaled_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_scaled_area + myExperiment.getRegionCount( region, sector ) );
			}
			else	
				partner_region_mean = myExperiment.getRegionHeight( region );

			double partner_offset = partner_region_mean - myExperiment.getGroup( group ).getDistanceArray( boundTo );

			// Unlike the free factor, the gaussian is computed for both signs of the offset. The
			// sign is carried by the factor itself, and attemptBoundEntry reads it.
			factor = Math.pow( Math.E, -0.5 * Math.pow( ( partner_offset / myExperiment.getGroup( group ).getBoundEntryArray( boundTo ) ), 2 ) );

			if ( partner_offset < 0 )
				factor = -1 * factor;
		}
		} else if( region < myExperiment.getRegions() && sector < myExperiment.getSectors() ) {
			// fraction of the contact area covered by one grid cell
            double membrane = 4 * myExperiment.getContactRadius() *
                    myExperiment.getContactRadius() / ( myExperiment.getRegions() *
                    myExperiment.getRegions() );
            if(myExperiment.getBrickGrid()) membrane *=2;
			membrane /= (Math.PI *
                    myExperiment.getContactRadius() * myExperiment.getContactRadius());
            double partner_area_in_membrane = membrane * myExperiment.getRegionWeight( 0 );

			double partner_area_heights = partner_area_in_membrane * myExperiment.getRegionHeight( 0 );
			double partner_region_mean;
			if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
				partner_region_mean = ( partner_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_area_in_membrane + myExperiment.getRegionCount( region, sector ) );
			}
			else	
				partner_region_mean = myExperiment.getRegionHeight( 0 );

			double partner_offset = partner_region_mean - myExperiment.getGroup( group ).getDistanceArray( boundTo );

			factor = Math.pow( Math.E, -0.5 * Math.pow( ( partner_offset / myExperiment.getGroup( group ).getBoundEntryArray( boundTo ) ), 2 ) );

			if ( partner_offset < 0 )
				factor = -1 * factor;
		}

		return factor;
	}

	private boolean attemptFreeEntry(Molecule molecule, int cell, int group, int region, int sector, double factor) {
		// decide whether a free molecule may enter the given region; factor is the
		// entry factor of the region it came from
		if(region >= myExperiment.getRegions()) {
			System.out.println("attemptFreeEntry: region too large="+region);
		}
		if(sector >= myExperiment.getSectors()) {
			System.out.println("attemptFreeEntry: sector too large="+sector);
		}
		
		// An entry stdev of exactly 0 disables the height rule: every entry is accepted, and the
		// factor is never divided by.
		if(myExperiment.getGroup(group).getEntryStdev() == 0.0)	return true;
		
		double partner_region_mean;
		
		if(!myExperiment.getFlatContact()) {
			// fraction of the cell surface covered by one sector of the region
			double partner_angle1 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region);
			double partner_angle2 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region+1);
			double partner_area = myExperiment.getCell( cell ).getSurface( partner_angle1, partner_angle2 ) / myExperiment.getSectors();
			partner_area = partner_area / myExperiment.getCell( cell ).getSurface();
			double partner_scaled_area = partner_area * myExperiment.getRegionWeight( region );
			double partner_scaled_area_heights = partner_scaled_area * myExperiment.getRegionHeight( region );
			if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
				partner_region_mean = ( partner_scaled_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_scaled_area + ((double) myExperiment.getRegionCount( region, sector )) );
			} else	
				partner_region_mean = myExperiment.getRegionHeight( region );
		} else  {
			// the molecule should already be in the contact area; if not
			// just return false
			if(!molecule.isInContactArea()) {
		        System.out.println("attemptFreeEntry: molecule was not in contact area");
				return false;
			}

			// fraction of the contact area covered by one grid cell
			double membrane = 4 * myExperiment.getContactRadius() * myExperiment.getContactRadius() /
							( myExperiment.getRegions() * myExperiment.getRegions() );
            if(myExperiment.getBrickGrid()) membrane *= 2;
			membrane /= (Math.PI * myExperiment.getContactRadius() * myExperiment.getContactRadius());
			double partner_area_in_membrane = membrane * myExperiment.getRegionWeight( 0 );
			double partner_area_heights = partner_area_in_membrane * myExperiment.getRegionHeight( 0 );
			if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
				partner_region_mean = ( partner_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_area_in_membrane + myExperiment.getRegionCount( region, sector ) );
			} else	
				partner_region_mean = myExperiment.getRegionHeight( 0 );
		}
		double partner_offset = partner_region_mean - myExperiment.getGroup( group ).getEntryHeight();
		// a non-negative offset is always accepted; otherwise accept with a gaussian probability
		if(partner_offset < 0) {
			// The acceptance is the new region's gaussian divided by the factor of the region
			// being left. Example: new 0.3, old 0.6 gives 0.5. A result above 1 always accepts.
			double probability = Math.pow( Math.E, -0.5 * Math.pow( ( partner_offset / myExperiment.getGroup( group ).getEntryStdev() ), 2 ) ) / factor;
			if ( r.nextDouble() < probability )
				return true;
			else
				return false;
		} else {
			return true;
		}
	}
	
	private boolean attemptBoundEntry(Molecule molecule, int cell, int group, int boundTo, int region, int sector, double factor) {
		// decide whether a bound molecule may enter the given region; factor is the
		// signed entry factor of the region it came from
		if(region >= myExperiment.getRegions()) {
			System.out.println("attemptBoundEntry: region too large="+region);
		}
		if(sector >= myExperiment.getSectors()) {
			System.out.println("attemptBoundEntry: sector too large="+sector);
		}
		
		// A bound entry width of exactly 0 accepts every entry and avoids dividing by zero below.
		if(myExperiment.getGroup(group).getBoundEntryArray(boundTo) == 0.0)	return true;
		
		double partner_region_mean;
		
		if(!myExperiment.getFlatContact()) {
			// fraction of the cell surface covered by one sector of the region
			double partner_angle1 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region);
			double partner_angle2 = (myExperiment.getCell(cell).getAngle() / myExperiment.getRegions()) * (region+1);
			double partner_area = myExperiment.getCell( cell ).getSurface( partner_angle1, partner_angle2 ) / myExperiment.getSectors();
			partner_area = partner_area / myExperiment.getCell( cell ).getSurface();
			double partner_scaled_area = partner_area * myExperiment.getRegionWeight( region );
			double partner_scaled_area_heights = partner_scaled_area * myExperiment.getRegionHeight( region );
			if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
				partner_region_mean = ( partner_scaled_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_scaled_area + ((double) myExperiment.getRegionCount( region, sector )) );
			} else	
				partner_region_mean = myExperiment.getRegionHeight( region );
		} else  {
			// the molecule should already be in the contact area; if not
			// just return false
			if(!molecule.isInContactArea()) {
		        System.out.println("attemptBoundEntry: molecule was not in contact area");
				return false;
			}

			// fraction of the contact area covered by one grid cell
			double membrane = 4 * myExperiment.getContactRadius() * myExperiment.getContactRadius() /
							( myExperiment.getRegions() * myExperiment.getRegions() );
            if(myExperiment.getBrickGrid()) membrane *= 2;
			membrane /= (Math.PI * myExperiment.getContactRadius() * myExperiment.getContactRadius());
			double partner_area_in_membrane = membrane * myExperiment.getRegionWeight( 0 );
			double partner_area_heights = partner_area_in_membrane * myExperiment.getRegionHeight( 0 );
			if ( myExperiment.getRegionCount( region, sector ) > 0 ) {
				partner_region_mean = ( partner_area_heights + myExperiment.getRegionSum( region, sector ) ) / ( partner_area_in_membrane + myExperiment.getRegionCount( region, sector ) );
			} else	
				partner_region_mean = myExperiment.getRegionHeight( 0 );
		}
		double partner_offset = partner_region_mean - myExperiment.getGroup( group ).getDistanceArray( boundTo );
			// Bound entry is always a random draw, even above the bond distance. The draw is
			// divided by the old region's factor only when both regions lie on the same side of
			// the bond distance. The -1 cancels the negative sign. Example: new gaussian 0.4, old
			// factor -0.8, both below, gives 0.4 / 0.8 = 0.5.
			double probability = Math.pow( Math.E, -0.5 * Math.pow( ( partner_offset / myExperiment.getGroup( group ).getBoundEntryArray( boundTo ) ), 2 ) );
			// scale the probability by the factor of the region the molecule came from
			if ( factor > 0.0 && partner_offset >= 0 )
				probability = probability / factor;
			if ( factor < 0.0 && partner_offset <= 0 )
				probability = -1 *  probability / factor;
			if ( r.nextDouble() < probability )
				return true;
			else
				return false;
    }

    /**
     * The reference plane lies radius behind the origin, against toAngle, so it touches the sphere
     * at the pole opposite the tip. A point counts as inside when its distance from that plane
     * along toAngle is at least height. The tip is 2*radius from the plane, so with radius 5 and
     * height 9.5 the contact area is the top cap, 0.5 deep.
     */
    boolean inContactArea(MVector point, MVector origin, MVector toAngle, MVector normal1,
                                   MVector normal2, double radius, double height) {
        // returns true if point is in contact area, otherwise false
        //
        // the reference plane passes through the point radius away from the origin
        // against toAngle, spanned by normal1 and normal2

        iCA_bottom.setVector(origin);
        iCA_subtract.setVector(toAngle);
        iCA_subtract.setLength(radius);
        iCA_bottom.subtract(iCA_subtract);

        iCA_plane.setPlane(iCA_bottom,normal1,normal2);

        iCA_line.setLine(point,toAngle);

        if(iCA_plane.intersectLine(iCA_line,iCA_shadow)) {
            // the point is in the contact area if its distance from the plane
            // along toAngle is at least height (within a small tolerance)
            double shadow_len=iCA_shadow.distanceFromPoint(point);
            // The 1e-8 tolerance keeps a point placed exactly on the contact edge by an
            // intersection from being rounded out of the area.
            if(shadow_len < (height - 1.0e-08)) {
                return false;
            }
            return true;
        }

        System.out.println("Unable to intersect line and plane: DTiCA");
        return false;

    }
}

import java.util.Random;

/**
 * A molecule inside one cell. Position-derived values (region, sector, longitude, angle) are
 * cached and invalidated by setPosition. Every method is synchronized because the scratch vectors
 * are shared fields reused by most methods.
 */
public class Molecule {
	private Experiment       myExperiment;

	private MVector          position;
	private MVector          lastpos;
	private MVector          bounce;
	/**
	 *  toMolecule and newPoint are temporary vectors that can be used by any method.
	 *  They are always re-initialized.
	 */
	private MVector          toMolecule, newPoint;
	/**
	 * origin, toAngle, normal1, normal2, center, radius and height are copied from the cell once
	 * in the constructor; nothing here refreshes them.
	 */
	private MVector          origin, toAngle, normal1, normal2, shadow, center, temp1, temp2;
	private MPlane           plane;
	private MLine            line;
	private int              cell;
	private int              group;
	private int              boundTo;
	private int              region;
	private RegionNode       regionNode; // the node this molecule is in
	private Molecule         partner;
	private MVector          onAngle; // temporary vector used by getLongitude
	private boolean          valid_region;
	private boolean          valid_longitude;
	private boolean          valid_angle;
	private boolean          is_registered;
	private boolean          m_isbound;
	private boolean          is_partner;
	private boolean          is_active;
	private boolean          is_in_use;
	private boolean          is_degraded;
	private boolean          is_external;
	private boolean          is_in_c_area;
	private boolean          is_bleached;
	private double           longitude;
	private double           sphere_angle;
	private double           bound_time;
	private double           transit_time;
	private double           radius, height; // the dimensions of the cell this molecule lives in
	private int              sector;
	private boolean          bounced;
	private int              waiting;

	Molecule (double x, double y, double z, int c, int grp, Experiment exp) {
		myExperiment = exp;
		lastpos = new MVector();
		myExperiment.getCell(c).getOrigin(lastpos);
		bounce = new MVector();
		origin = new MVector();
		toAngle = new MVector();
		normal1 = new MVector();
		normal2 = new MVector();
		shadow = new MVector();
		center = new MVector();
		temp1 = new MVector();
		temp2 = new MVector();
		line = new MLine();
		plane = new MPlane();
		bounced = false;
		m_isbound = false;
		is_partner = false;
		is_registered = false;
		cell = c;
		group = grp;
		toMolecule = new MVector();
		onAngle = new MVector();
		newPoint = new MVector();
		transit_time = 0.0;
		valid_region = false;
		valid_longitude = false;
		valid_angle = false;
		is_active = false;
		is_degraded = false;
		is_external = true;
		is_bleached = false;
		is_in_c_area = false;
		waiting = 0;
		regionNode = new RegionNode(this);
		position = new MVector(x, y, z);
		// Cell geometry must be cached before setPosition below, which reads origin, toAngle,
		// center, radius and height.
		myExperiment.getCell(cell).getOrigin(origin);
		myExperiment.getCell(cell).getCenter(center);
		myExperiment.getCell(cell).getToAngle(toAngle);
		myExperiment.getCell(cell).getNormal1(normal1);
		myExperiment.getCell(cell).getNormal2(normal2);
		radius = myExperiment.getCell(cell).getRadius();
		height = myExperiment.getCell(cell).getHeight();
		lastpos.setVector(position);
		setPosition(lastpos);
		// Registration comes last, so the controller only sees a fully set up molecule.
		myExperiment.getDiffusionController().register(this);
	}


	Molecule (int c, int grp, Experiment exp) {
		this(0.0, 0.0, 0.0, c, grp, exp);
	}


	/**
	 * Copies into the caller's vector so the internal one is never handed out.
	 */
	synchronized void putPosition (MVector tmp) {
		tmp.setVector(position);
	}


	synchronized void putLastPosition (MVector tmp) {
		tmp.setVector(lastpos);
	}


	synchronized void putBouncePosition (MVector tmp) {
		tmp.setVector(bounce);
	}


	synchronized void setLastPosition (MVector pos) {
		lastpos.setVector(pos);
	}


	/**
	 *  Sets the position; with a flat contact the molecule is projected onto the contact area
	 *  when it is close enough to it.
	 */
	synchronized void setPosition (MVector pos) {
		// Caches are cleared before any early exit so no stale region, longitude or angle survives
		// a move.
		valid_region = false;
		valid_longitude = false;
		valid_angle = false;
		position.setVector(pos);
		if (myExperiment.getFlatContact()) {
			// temp1 is origin moved radius against toAngle, i.e. the base point of the plane
			// spanned by normal1 and normal2.
			temp1.setVector(origin);
			temp2.setVector(toAngle);
			temp2.setLength(radius);
			temp1.subtract(temp2);
			plane.setPlane(temp1, normal1, normal2);
			line.setLine(position, toAngle);
			if (plane.intersectLine(line, shadow)) {
				// Closer than height (less 1e-8 so points at exactly height still count) to the
				// base plane means the molecule is off the contact face.
				if (shadow.distanceFromPoint(position) < height - 1e-8) {
					is_in_c_area = false;
					if (m_isbound) {
						System.out.println("molecule is bound but is not in contact area");
					}
				} else {
					plane.setPlane(center, normal1, normal2);
					line.setLine(position, toAngle);
					if (plane.intersectLine(line, shadow)) {
						shadow.subtract(center);
						// Clamp to the contact disk keeping the direction; e.g. contact radius 5
						// and offset 7 gives offset 5.
						if (shadow.getLength() > myExperiment.getContactRadius()) {
							shadow.setLength(myExperiment.getContactRadius());
						}
						shadow.add(center);
						is_in_c_area = true;
						position.setVector(shadow);
					} else {
						System.out.println("Unable to intersect line and plane: iCA");
					}
				}
			} else {
				System.out.println("Unable to intersect line and plane: iCA");
			}
		}
	}


	synchronized void setBouncePosition (MVector pos) {
		bounce.setVector(pos);
	}


	synchronized  int getGroup () {
		return group;
	}


	/**
	 *  Returns the cell id that this molecule is in
	 */
	synchronized int getCell () {
		return cell;
	}


	/**
	 *  Returns a value based on whether this molecule is bound or not to another molecule.
	 */
	synchronized boolean getBoundState () {
		return m_isbound;
	}


	/**
	 *  Sets the bound state of this molecule to be as specified. Set to true if the protein is bound to something.
	 */
	synchronized void setBoundState (boolean bound) {
		m_isbound = bound;
		return;
	}


	synchronized double getTransitTime () {
		return transit_time;
	}


	synchronized void setTransitTime (double t) {
		transit_time = t;
	}


	synchronized void reduceTransitTime (double time, Random rand) {
		transit_time -= time;
		// Clamped at 0; any call while transit_time is 0 ends transit again.
		if (transit_time <= 0.0) {
			transit_time = 0.0;
			endTransit(rand);
		}
	}


	synchronized void increaseTransitTime (double time) {
		transit_time += time;
	}


	synchronized  Molecule getPartner () {
		return partner;
	}


	synchronized  void setNode (RegionNode n) {
		regionNode = n;
	}


	synchronized boolean getBounced () {
		return bounced;
	}


	synchronized void setBounced (boolean flag) {
		bounced = flag;
	}


	synchronized  RegionNode getNode () {
		return regionNode;
	}


	synchronized  void setPartner (Molecule p) {
		partner = p;
	}


	synchronized void setPartner (boolean flag) {
		is_partner = flag;
	}


	synchronized boolean isPartner () {
		return is_partner;
	}


	synchronized boolean isInContactArea () {
		return is_in_c_area;
	}


	synchronized void setInContactArea (boolean flag) {
		is_in_c_area = flag;
	}


	synchronized void setInUse (boolean flag) {
		is_in_use = flag;
	}


	synchronized boolean getInUse () {
		return is_in_use;
	}


	synchronized void setRegistered (boolean flag) {
		is_registered = flag;
	}


	synchronized boolean getRegistered () {
		return is_registered;
	}


	/**
	 *  Returns a variable depending upon if this molecule is bound to something else
	 */
	synchronized int getBoundTo () {
		return boundTo;
	}


	/**
	 *  Sets the type of molecule that this molecule is bound to
	 */
	synchronized void setBoundTo (int bound) {
		boundTo = bound;
	}


	synchronized void addBoundTime (double binding_time) {
		bound_time += binding_time;
	}


	synchronized double getBoundTime () {
		return bound_time;
	}


	synchronized void setBoundTime (double binding_time) {
		bound_time = binding_time;
		return;
	}


	synchronized void setActive (boolean flag) {
		is_active = flag;
	}


	synchronized boolean getActive () {
		return is_active;
	}


	synchronized void setDegraded (boolean flag) {
		is_degraded = flag;
	}


	synchronized boolean getDegraded () {
		return is_degraded;
	}


	synchronized void setExternal (boolean flag) {
		is_external = flag;
	}


	synchronized boolean getExternal () {
		return is_external;
	}


	synchronized void setBleached (boolean flag) {
		is_bleached = flag;
	}


	synchronized boolean getBleached () {
		return is_bleached;
	}


	synchronized double getDiffusionDistance (double deltaT, Random rand) {
		// Scale the squared diffusion distance by a random factor built from two gaussians
		double gauss1 = rand.nextGaussian();
		double gauss2 = rand.nextGaussian();
		// (g1^2+g2^2)/2 has mean 1, so the squared result averages the group's distance value;
		// e.g. g1=1, g2=0, value 4 gives sqrt(2).
		double temp = (gauss1 * gauss1 + gauss2 * gauss2) / 2.0;
		if ( !getBoundState()) {
			temp *= myExperiment.getGroup(group).getFreeDiffusionDistance(deltaT);
		} else {
			temp *= myExperiment.getGroup(group).getBoundDiffusionDistance(deltaT, getBoundTo());
		}
		return Math.sqrt(temp);
	}


	synchronized double getShiftDistance (double distance, Random rand) {
		double moveBias;
		if ( !getBoundState()) {
			// The *2.0 and /2.0 cancel: the result is uniform in [0, distance*bias); e.g. distance
			// 2, bias 0.5, draw 0.6 gives 0.6.
			moveBias = ((distance * myExperiment.getGroup(group).getMoveBias()) * (rand.nextDouble() * 2.0)) / 2.0;
		} else {
			moveBias = ((distance * myExperiment.getGroup(group).getMoveBiasArray(getBoundTo())) * (rand.nextDouble() * 2.0)) / 2.0;
		}
		return moveBias;
	}


	synchronized int currentRegion () {
		return region;
	}


	synchronized int currentSector () {
		return sector;
	}


	/**
	 *  This method calculates which region in the cell this molecule is currently in and sets that value to be region.
	 *  Region=0 means at the bottom of the cell
	 */
	synchronized int getRegion () {
		int result;
		if ( !valid_region) {
			if ( !myExperiment.getFlatContact()) {
				// getRegion for a sphere
				// First find where it is relative to the bottom of the sphere
				toMolecule.setVector(position);
				toMolecule.subtract(origin);
				// Polar angle as a fraction of the cell angle, scaled to regions; e.g. 10 regions,
				// cell angle PI, molecule at PI/2 gives region 5. An angle equal to the cell angle
				// gives getRegions().
				result = (int) ((toMolecule.getAngle(toAngle) / myExperiment.getCell(cell).getAngle()) * myExperiment.getRegions());
				region = result;
				valid_region = true;
			} else {
				// getRegion for a flat contact
				if ( !is_in_c_area) {
					// Outside the contact area region and sector hold getRegions() and
					// getSectors(), one past the last grid index.
					region = myExperiment.getRegions();
					sector = myExperiment.getSectors();
					valid_region = true;
					return myExperiment.getRegions();
				} else {
					toMolecule.setVector(position);
					toMolecule.subtract(center);
					double phi = 0.0;
					if (toMolecule.getLength() > 0.0) {
						double angle1, angle2;
						angle1 = toMolecule.getAngle(normal1);
						angle2 = toMolecule.getAngle(normal2);
						// A positive normal1 component puts phi in [0, PI]; otherwise it is
						// mirrored into (PI, 2*PI). Holds when normal1 and normal2 are
						// perpendicular.
						if (angle1 < Math.PI / 2.0) {
							phi = angle2;
						} else {
							phi = 2.0 * Math.PI - angle2;
						}
					}
					double rho = toMolecule.getLength() / myExperiment.getContactRadius();
					// Maps rho*sin(phi) from [-1, 1] to [0, regions]; sectors use the same count,
					// giving a square grid. E.g. 10 regions, rho 0.5, phi PI/2 gives d_regions 7.5
					// and d_sectors 5.
					double d_regions = ((1.0 + (rho * Math.sin(phi))) / 2.0) * myExperiment.getRegions();
					double d_sectors = ((1.0 + (rho * Math.cos(phi))) / 2.0) * myExperiment.getRegions();
					// Only exactly at the rim does the value reach getRegions(); stepping down
					// keeps the index in 0..regions-1.
					if (d_regions == (double) myExperiment.getRegions()) {
						System.out.println("d_regions too big");
						d_regions--;
					}
					region = (int) d_regions;
					if (myExperiment.getBrickGrid()) {
						// A brick grid has half as many columns.
						d_sectors /= 2.0;
					}
					// Odd rows are shifted half a column.
					if (myExperiment.getShiftedGrid() && ( ((int) d_regions) % 2 == 1)) {
						d_sectors += 0.5;
					}
					if (d_sectors == (double) myExperiment.getRegions()) {
						System.out.println("d_sectors too big");
						d_sectors--;
					}
					sector = (int) d_sectors;
					valid_region = true;
					result = region;
				}
			}
		} else {
			result = region;
		}
		return result;
	}


	/**
	 *  Returns the longitude angle in radians
	 */
	synchronized double getLongitude () {
		double result;
		if ( !valid_longitude) {
			// First find where it is relative to the bottom of the sphere
			double absAngle1, normAngle1;
			toMolecule.setVector(position);
			toMolecule.subtract(origin);
			// Find the top point on the sphere which is along the shortest distance from the molecule to the toAngle vector
			normAngle1 = toMolecule.getAngle(toAngle);
			// Axis point at the molecule's height, assuming the molecule lies on the sphere of the
			// cell radius.
			absAngle1 = myExperiment.getCell(cell).getRadius() * Math.cos(normAngle1);
			newPoint.setVector(origin);
			onAngle.setVector(toAngle);
			if (absAngle1 > 0) {
				onAngle.setLength(absAngle1);
				newPoint.add(onAngle);
			} else {
				onAngle.setLength(Math.abs(absAngle1));
				newPoint.subtract(onAngle);
			}
			// Now use the top point to find point on sphere perpendicular to current position
			toMolecule.setVector(position);
			toMolecule.subtract(newPoint);
			if (toMolecule.getLength() == 0.0) {
				// If molecule lies on the toAngle axis, the longitude is 0.
				return 0.0;
			}
			double angle1, angle2;
			angle1 = toMolecule.getAngle(normal1);
			angle2 = toMolecule.getAngle(normal2);
			// Longitude is measured from normal1; a negative normal2 component mirrors it into
			// (PI, 2*PI).
			if (angle2 <= Math.PI / 2.0) {
				result = angle1;
			} else {
				result = (2.0 * Math.PI) - angle1;
			}
			// Reset the longitude if it is out of range
			if (result < 0.0 || result >= 2 * Math.PI) {
				result = 0.0;
			}
			longitude = result;
			valid_longitude = true;
		} else {
			result = longitude;
		}
		return result;
	}


	synchronized double getLongitudeDeg () {
		double longitudeDeg;
		// E.g. PI/2 gives 90.
		longitudeDeg = 180.0 * (getLongitude() / Math.PI);
		return longitudeDeg;
	}


	synchronized double getContactAreaXValue () {
		double phi, result = 0.0;
		if (myExperiment.getFlatContact()) {
			if (is_in_c_area) {
				toMolecule.setVector(position);
				toMolecule.subtract(center);
				double angle1 = toMolecule.getAngle(normal1);
				double angle2 = toMolecule.getAngle(normal2);
				if (angle1 < Math.PI / 2.0) {
					phi = angle2;
				} else {
					phi = 2.0 * Math.PI - angle2;
				}
				// X is the component along normal2 and Y along normal1, matching
				// setContactAreaValues.
				result = toMolecule.getLength() * Math.cos(phi);
			} else {
				System.out.println("getContactAreaXValue: molecule not in contact area");
			}
		} else {
			System.out.println("getContactAreaXValue: can only be used for a flat contact area");
		}
		return result;
	}


	synchronized double getContactAreaYValue () {
		double phi, result = 0.0;
		if (myExperiment.getFlatContact()) {
			if (is_in_c_area) {
				toMolecule.setVector(position);
				toMolecule.subtract(center);
				double angle1 = toMolecule.getAngle(normal1);
				double angle2 = toMolecule.getAngle(normal2);
				if (angle1 < Math.PI / 2.0) {
					phi = angle2;
				} else {
					phi = 2.0 * Math.PI - angle2;
				}
				result = toMolecule.getLength() * Math.sin(phi);
			} else {
				System.out.println("getContactAreaXValue: molecule not in contact area");
			}
		} else {
			System.out.println("getContactAreaXValue: can only be used for a flat contact area");
		}
		return result;
	}


	synchronized void setContactAreaValues (double xval, double yval) {
		if (myExperiment.getFlatContact()) {
			toMolecule.setVector(center);
			temp1.setVector(normal1);
			temp2.setVector(normal2);
			temp1.setLength(yval);
			// yval goes along normal1 and xval along normal2.
			temp2.setLength(xval);
			toMolecule.add(temp1);
			toMolecule.add(temp2);
			if (toMolecule.distanceFromPoint(center) > myExperiment.getContactRadius()) {
				System.out.println("setContactAreaValues: values were too large");
				// Scales both values so the point lands on the rim in the same direction; e.g.
				// contact radius 5, x 6, y 8 gives ratio 2 and (3, 4).
				double ratio = toMolecule.distanceFromPoint(center) / myExperiment.getContactRadius();
				temp1.setLength(yval / ratio);
				temp2.setLength(xval / ratio);
				toMolecule.setVector(center);
				toMolecule.add(temp1);
				toMolecule.add(temp2);
			}
			// setPosition projects again and clears the caches.
			setPosition(toMolecule);
		} else {
			System.out.println("setContactAreaValues: can only be used for a flat contact area");
		}
	}


	synchronized void setLastContactAreaValues (double xval, double yval) {
		if (myExperiment.getFlatContact()) {
			toMolecule.setVector(center);
			temp1.setVector(normal1);
			temp2.setVector(normal2);
			temp1.setLength(yval);
			temp2.setLength(xval);
			toMolecule.add(temp1);
			toMolecule.add(temp2);
			if (toMolecule.distanceFromPoint(center) > myExperiment.getContactRadius()) {
				System.out.println("setContactAreaValues: values were too large");
				double ratio = toMolecule.distanceFromPoint(center) / myExperiment.getContactRadius();
				temp1.setLength(yval / ratio);
				temp2.setLength(xval / ratio);
				toMolecule.setVector(center);
				toMolecule.add(temp1);
				toMolecule.add(temp2);
			}
			// Unlike setContactAreaValues, this neither projects nor clears the caches.
			setLastPosition(toMolecule);
		} else {
			System.out.println("setContactAreaValues: can only be used for a flat contact area");
		}
	}


	synchronized int getSector () {
		int result;
		double angle, d_sectors;
		int tempregion;
		if ( !myExperiment.getFlatContact()) {
			angle = getLongitude();
			// E.g. 8 sectors, longitude 1.9*PI gives 7.6; shifted on an odd region gives 8.1.
			d_sectors = ( (double) myExperiment.getSectors()) * (angle / (2.0 * Math.PI));
			tempregion = getRegion();
			if (myExperiment.getShiftedGrid() && (tempregion % 2 == 1)) {
				d_sectors += 0.5;
			}
			// The field keeps the unshifted-wrap value (e.g. 8) while the returned value wraps to
			// 0.
			sector = (int) d_sectors;
			result = (int) d_sectors;
			if (result >= myExperiment.getSectors()) {
				result = 0;
			}
		} else {
			if ( !valid_region) {
				if ( !is_in_c_area) {
					sector = myExperiment.getSectors();
					region = myExperiment.getRegions();
					valid_region = true;
					return myExperiment.getSectors();
				} else {
					// Same computation as getRegion, so region and sector stay consistent under
					// one valid_region flag.
					toMolecule.setVector(position);
					toMolecule.subtract(center);
					double angle1 = toMolecule.getAngle(normal1);
					double angle2 = toMolecule.getAngle(normal2);
					double phi = 0.0;
					if (angle1 < Math.PI / 2.0) {
						phi = angle2;
					} else {
						phi = 2.0 * Math.PI - angle2;
					}
					double rho = toMolecule.getLength() / myExperiment.getContactRadius();
					double d_regions = ((1.0 + (rho * Math.sin(phi))) / 2.0) * myExperiment.getRegions();
					d_sectors = ((1.0 + (rho * Math.cos(phi))) / 2.0) * myExperiment.getRegions();
					if (d_regions == (double) myExperiment.getRegions()) {
						d_regions--;
					}
					region = (int) d_regions;
					if (myExperiment.getBrickGrid()) {
						d_sectors /= 2.0;
					}
					if (myExperiment.getShiftedGrid() && ( ((int) d_regions) % 2 == 1)) {
						d_sectors += 0.5;
					}
					if (d_sectors == (double) myExperiment.getRegions()) {
						d_sectors--;
					}
					sector = (int) d_sectors;
					valid_region = true;
				}
			}
			result = sector;
		}
		return result;
	}


	synchronized int getSynapseAngleDeg () {
		double angle;
		if ( !valid_angle) {
			toMolecule.setVector(position);
			toMolecule.subtract(origin);
			// Shares the sphere_angle cache with getSynapseAngle.
			angle = toMolecule.getAngle(toAngle);
			sphere_angle = angle;
			valid_angle = true;
		} else {
			angle = sphere_angle;
		}
		// Clamped to 0..179, so an angle of PI reports 179; e.g. PI/2 gives 90.
		int degrees = (int) (1.0 * 180.0 * (angle / Math.PI));
		if (degrees > 179) {
			degrees = 179;
		}
		if (degrees < 0) {
			degrees = 0;
		}
		return degrees;
	}


	synchronized int getFromCenter () {
		double result = 0.0;
		if (myExperiment.getFlatContact()) {
			if (is_in_c_area) {
				// Radial distance as a fraction of the contact radius, scaled to 0..179; e.g.
				// radius 5, distance 2.5 gives 90. 180 means not in the contact area.
				result = (position.distanceFromPoint(center) / myExperiment.getContactRadius()) * 180.0;
				if (result > 179) {
					result = 179.0;
				}
			} else {
				return 180;
			}
		} else {
			return 180;
		}
		return ((int) result);
	}


	/**
	 *  Returns the angle that the molecule in pointing towards from the top of the curvature and the position of the
	 *  molecule.
	 */
	synchronized double getSynapseAngle () {
		double angle;
		if ( !valid_angle) {
			toMolecule.setVector(position);
			toMolecule.subtract(origin);
			angle = toMolecule.getAngle(toAngle);
			sphere_angle = angle;
			valid_angle = true;
		} else {
			angle = sphere_angle;
		}
		return angle;
	}


	/**
	 *  Moves this molecule to the position specified by pitch and yaw on its cell.
	 */
	synchronized void setSynapseAngle (double pitch, double yaw, MVector toPitch, MVector toYaw, MVector vtemp1, MVector vtemp2) {
		// The caller supplies the scratch vectors; the cell moves this molecule.
		myExperiment.getCell(getCell()).moveToAngle(pitch, yaw, this, toPitch, toYaw, vtemp1, vtemp2);
	}


	synchronized void initTransitTime (Random rand) {
		// A non-positive group mean gives 0 without drawing a random number, which leaves the
		// random sequence unchanged.
		if (myExperiment.getGroup(group).getTransitTime() > 0.0) {
			transit_time = myExperiment.getGroup(group).getTransitTime() + ( (rand.nextGaussian() * myExperiment.getGroup(group).getTransitStdev()));
			if (transit_time < 0.0) {
				transit_time = 0.0;
			}
		} else {
			transit_time = 0.0;
		}
	}


	/**
	 *  This method is called to end the transit of a molecule when it becomes external to it's parent cell
	 */
	synchronized void endTransit (Random rand) {
		if ( !myExperiment.getFlatContact()) {
			// Work for a spherical cell
			double sphi, rho, theta;
			// check if we are going to center it or randomize angle
			if ( (myExperiment.getGroup(group).getReleaseAngle() == 0) && (myExperiment.getGroup(group).getReleaseStdev() == 0)) {
				// With no release angle or spread, cos(theta) is uniform in [-1, 1], which spreads
				// releases evenly over the sphere surface.
				theta = Math.acos(rand.nextDouble() * 2.0 - 1.0);
			} else {
				// Grab a normal distribution to get the distance the molecule should be in the cell
				do {
					theta = myExperiment.getGroup(group).getReleaseAngle() + ( (rand.nextGaussian() * myExperiment.getGroup(group).getReleaseStdev()));
					// Check if theta is outside radius.  If yes, grab another
				}
				while ( (theta < 0.0) | (theta > Math.PI));
			}
			// Determines where along the line we should place the molecule from the origin.
			rho = Math.cos(theta) * myExperiment.getCell(cell).getRadius();
			temp1.setVector(toAngle);
			temp1.setLength(rho);
			temp2.setVector(origin);
			temp2.add(temp1);
			// Determines the distance from the toAngle vector the molecule should be placed in the cell.
			rho = Math.sin(theta) * (myExperiment.getCell(cell).getRadius());
			sphi = rand.nextDouble() * 2.0 * Math.PI;
			double d = Math.cos(sphi) * rho;
			double d2 = Math.sin(sphi) * rho;
			temp1.setVector(normal1);
			temp1.setLength(d);
			temp2.add(temp1);
			temp1.setVector(normal2);
			temp1.setLength(d2);
			temp2.add(temp1);
			lastpos.setVector(origin);
			setPosition(temp2);
		} else { // Release the molecule in a flat contact
			double xval, yval, theta;
			double rho = myExperiment.getContactRadius();
			// Lateral term 2*PI*radius*height is the area of the sphere zone of height `height`,
			// and the disk term is the contact cap, so the side-or-cap choice below is
			// proportional to area.
			double area = 2.0 * Math.PI * radius * height + Math.PI * rho * rho;
			if (myExperiment.getGroup(group).getReleaseAngle() == 0.0 && myExperiment.getGroup(group).getReleaseStdev() == 0.0) {
				if (rand.nextDouble() * area < 2.0 * Math.PI * radius * height) {
					// It wishes to be placed on the side of the cylinder.
					// Choose a random height between the top and bottom of the cylinder
					temp1.setVector(toAngle);
					temp1.setLength(radius);
					temp2.setVector(origin);
					temp2.subtract(temp1);
					// temp2 is now the center of the bottom of the cylinder
					// Determines how far up the height to place the molecule from the bottom
					double hval = rand.nextDouble() * height;
					// radius*rho is the circle radius of the sphere around origin at hval above
					// its bottom, so the point lands on the sphere surface; e.g. radius 5, hval 2
					// gives rho sqrt(1-0.36)=0.8, circle radius 4.
					rho = Math.sqrt(1 - ( (radius - hval) / radius) * ( (radius - hval) / radius));
					// rho is a value between 0 and 1 for the width that ought to be the newly placed molecules
					theta = rand.nextDouble() * 2.0 * Math.PI;
					temp1.setVector(normal1);
					temp1.setLength(Math.cos(theta) * (radius * rho));
					temp2.add(temp1);
					temp1.setVector(normal2);
					temp1.setLength(Math.sin(theta) * (radius * rho));
					temp2.add(temp1);
					temp1.setVector(toAngle);
					temp1.setLength(hval);
					temp2.add(temp1);
					lastpos.setVector(origin);
					setPosition(temp2);
				} else {
					// It wishes to be placed on the end cap so choose a random position
					// Always remember that rand.nextDouble returns a number between 0.0 and 1.0
					do {
						xval = (rand.nextDouble() * 2.0) - 1.0;
						yval = (rand.nextDouble() * 2.0) - 1.0;
					}
					while (xval * xval + yval * yval > 1) ;
					xval *= rho;
					yval *= rho;
					temp2.setVector(center);
					temp1.setVector(normal1);
					temp1.setLength(xval);
					temp2.add(temp1);
					temp1.setVector(normal2);
					temp1.setLength(yval);
					temp2.add(temp1);
					lastpos.setVector(origin);
					setPosition(temp2);
				}
			} else {
				/*                       1st method will always chooce a random angle from 0 to 2 PI
                It will then check if the molecule should be place inside or outside the contact radius.
                 If inside, the molecule will be chosen and then randomly translated based on the release angle and STDEV.

                If the molecule is outside, the only variant will be the normal distribution based on the release angle.
                If the molecule is on the semisphere, then the molecule will be translated along the axis whereas if the molecule is on the backside of the semisphere, the molecule will be translated along the curvature of the cell.
                 */
				theta = rand.nextDouble() * 2.0 * Math.PI;
				double backside = myExperiment.getCell(cell).getAngle();
				// Largest release distance: contact radius plus the arc from the contact edge
				// (angle backside) to the far pole (angle PI).
				double maxRad = radius * (Math.PI - backside) + rho;
				double distance;
				// Redraws until the distance is in [0, maxRad].
				do {
					distance = myExperiment.getGroup(group).getReleaseAngle() + (rand.nextGaussian() * myExperiment.getGroup(group).getReleaseStdev());
				}
				// check if molecule is outside the bounds of the maxRadius.  If out, choose another set.
				while ( (distance < 0) || (distance > maxRad));
				if (distance > 5 * Math.PI) {
					System.out.println("panic");
				}
				if (distance < rho) {
					// It wishes to be placed on the end cap
					temp2.setVector(center);
					temp1.setVector(normal1);
					temp1.setLength(Math.cos(theta) * distance);
					temp2.add(temp1);
					temp1.setVector(normal2);
					temp1.setLength(Math.sin(theta) * distance);
					temp2.add(temp1);
					// Here lastpos is the release point itself; the uniform branches set it to
					// origin instead.
					lastpos.setVector(temp2);
					setPosition(temp2);
				} else {
					// Angle from the toAngle axis: distance == rho gives phi = backside, the
					// contact edge, and distance == maxRad gives PI; e.g. radius 5, backside PI/2,
					// distance rho + 5*PI/4 gives phi 3*PI/4.
					double phi = ((radius * backside) + distance - rho) / radius;
					double originX = Math.cos(phi) * radius;
					double radiusOfCylinder = Math.sin(phi) * radius;
					temp2.setVector(origin);
					temp1.setVector(toAngle);
					temp1.setLength(originX);
					temp2.add(temp1);
					temp1.setVector(normal1);
					temp1.setLength(Math.cos(theta) * radiusOfCylinder);
					temp2.add(temp1);
					temp1.setVector(normal2);
					temp1.setLength(Math.sin(theta) * radiusOfCylinder);
					temp2.add(temp1);
					lastpos.setVector(temp2);
					setPosition(temp2);
				}
			}
		}
	}
}

/*
 * Plots, for each molecule group, how its count is spread over 180 layers as a line graph in a
 * fixed-size panel, with menus to print the window, hide or show groups and pick normalized,
 * standard or logarithmic scaling. The constructor builds the menus first, then the panel, then
 * registers the window with the experiment's window interface and fills the per-layer area table.
 * A caller drives the display through updateValues, which copies the experiment's counts into
 * molAt and repaints. paintComponent then reads molAt, drawMolecule, displayMode and adjust.
 * Closing the window runs shutDown, which undoes the registration.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class MoleculeTrace extends JFrame {

	/**
	 * Frame reference used inside the print listener to reach the toolkit and to print the whole
	 * window.
	 */
	private MoleculeTrace me = this;
	private TracePanel linePanel;
	private JPanel content;
	private JMenu fileMenu;
	private JMenu moleculeMenu;
	private JMenu viewMenu;
	private JCheckBoxMenuItem normalizedMenu;
	private JCheckBoxMenuItem standardMenu;
	private JCheckBoxMenuItem logarithmicMenu;
	private JCheckBoxMenuItem[] molSelect;
	/**
	 * Read by paintComponent on every repaint to choose which of the three plots to draw.
	 */
	private int displayMode = 0;
	private int molecules;
	/**
	 * Per-group visibility flag, kept equal to the matching check item's state by toggleMolecule;
	 * it has one false entry when no groups exist.
	 */
	private boolean[] drawMolecule;
	private Experiment myExperiment;
	/**
	 * Snapshot of counts indexed [group][layer], written only by updateValues; it stays null when
	 * there are no groups, and every reader checks molecules > 0 first.
	 */
	private long[][] molAt;
	private double[] adjust;

	MoleculeTrace(Experiment myExperiment) {
		super("SimCellin - Molecule Distribution");

		this.myExperiment = myExperiment;

		// The plot uses fixed pixel coordinates (a box from 4 to 364 across and 4 to 106 down), so
		// a larger window would not enlarge the graph.
		setResizable(false);

		setJMenuBar(createMenuBar());

		content = (JPanel) getContentPane();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		linePanel = new TracePanel();
		linePanel.setBackground(Color.white);
		// Sized just to hold the 360 by 102 frame drawn at offset 4.
		Dimension dimension = new Dimension(370, 110);
		linePanel.setPreferredSize(dimension);
		content.add(linePanel);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				shutDown();
			}
		});

		pack();
		setVisible(true);
		// Disables the first view selector while this window is open; shutDown re-enables it and
		// clears the active flag.
		myExperiment.getWindowInterface().setTraceWindowActive(true);
		myExperiment.getWindowInterface().getViewSelect(0).setEnabled(false);

		// area of each of the 180 layers, used to normalize the counts
		adjust = new double[180];
		for (int i = 0; i < 180; i++) {
			// Curved contact: the band between i and i+1 degrees on a unit sphere, 2π(cos i° −
			// cos(i+1)°); for example i = 0 gives about 9.57e-4.
			if (!myExperiment.getFlatContact())
				adjust[i] = 2.0 * Math.PI * (1.0 - Math.cos((double) (i + 1) * Math.PI / 180.0)) - 2.0 * Math.PI
						* (1.0 - Math.cos(((double) i * Math.PI / 180.0)));
			else {
				// Flat contact: a ring of a unit disk split into 180 equal radius steps, π((i+1)²
				// − i²)/180²; for example i = 0 gives about 9.70e-5, and outer rings grow linearly
				// with i.
				double a = 0;
				a = Math.PI * ((double) (i + 1) / 180.0) * ((double) (i + 1) / 180.0);
				a = a - Math.PI * ((double) i / 180.0) * ((double) i / 180.0);
				adjust[i] = a;
			}
		}
	}

	public void shutDown() {
		setVisible(false);
		dispose();
		myExperiment.getWindowInterface().setTraceWindowActive(false);
		myExperiment.getWindowInterface().getViewSelect(0).setEnabled(true);
	}

	protected JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();

		fileMenu = new JMenu("File");
		fileMenu.setMnemonic('f');

		JMenuItem item;

		item = new JMenuItem("Print");
		item.setMnemonic('p');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// getPrintJob returns null when the print dialog is cancelled, so nothing is
				// printed in that case.
				PrintJob printJob = me.getToolkit().getPrintJob(me, "SimCellin - Trace Output", null);
				if (printJob != null) {
					Graphics graphics = printJob.getGraphics();
					if (graphics != null) {
						me.printAll(graphics);
						graphics.dispose();
					}
					printJob.end();
				}
			}
		});
		fileMenu.add(item);
		bar.add(fileMenu);

		moleculeMenu = new JMenu("Molecule");
		moleculeMenu.setMnemonic('m');
		MTToggleListener listener;

		// Every per-group array is sized from this count. With zero groups, one disabled
		// placeholder item is shown instead and molAt is never allocated.
		molecules = myExperiment.getGroups();

		if (molecules > 0) {

			molSelect = new JCheckBoxMenuItem[molecules];
			drawMolecule = new boolean[molecules];
			molAt = new long[molecules][180];

			for (int i = 0; i < molecules; i++) {

				String name;

				// A group with an empty name is labelled by its zero-based index, for example
				// "Molecule 0".
				if (myExperiment.getGroup(i).getName().length() == 0) {
					name = new String("Molecule " + i);
				} else {
					name = new String(myExperiment.getGroup(i).getName());
				}

				molSelect[i] = new JCheckBoxMenuItem(name, true);
				drawMolecule[i] = true;
				// Each listener holds its own group index, so a single listener class can serve
				// every check item.
				listener = new MTToggleListener(i);
				molSelect[i].addActionListener(listener);
				molSelect[i].setEnabled(true);
				moleculeMenu.add(molSelect[i]);
			}
		} else {

			molSelect = new JCheckBoxMenuItem[1];
			drawMolecule = new boolean[1];

			molSelect[0] = new JCheckBoxMenuItem("No Molecules Defined", false);
			molSelect[0].setEnabled(false);
			drawMolecule[0] = false;
			moleculeMenu.add(molSelect[0]);
		}

		bar.add(moleculeMenu);

		viewMenu = new JMenu("View");
		viewMenu.setMnemonic('v');

		ActionListener listener_;

		normalizedMenu = new JCheckBoxMenuItem("Normalized");
		normalizedMenu.setMnemonic('n');
		listener_ = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setDisplayMode(0);
				repaint();
			}
		};
		normalizedMenu.addActionListener(listener_);
		viewMenu.add(normalizedMenu);

		standardMenu = new JCheckBoxMenuItem("Standard");
		standardMenu.setMnemonic('s');
		listener_ = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setDisplayMode(1);
				repaint();
			}
		};
		standardMenu.addActionListener(listener_);
		viewMenu.add(standardMenu);

		logarithmicMenu = new JCheckBoxMenuItem("Logarithmic");
		logarithmicMenu.setMnemonic('l');
		listener_ = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setDisplayMode(2);
				repaint();
			}
		};
		logarithmicMenu.addActionListener(listener_);
		viewMenu.add(logarithmicMenu);

		bar.add(viewMenu);

		// This must run after all three view items exist, since setDisplayMode selects and
		// deselects each of them; normalized is the starting mode.
		setDisplayMode(0);

		return bar;
	}

	// 0 = normalized, 1 = standard, 2 = logarithmic
	private void setDisplayMode(int mode) {

		// Keeps the three view items acting as a single choice. Any mode other than 0, 1 or 2
		// changes neither the mode nor the items.
		switch (mode) {
			case 0 :
				displayMode = 0;
				normalizedMenu.setSelected(true);
				standardMenu.setSelected(false);
				logarithmicMenu.setSelected(false);
				break;

			case 1 :
				displayMode = 1;
				normalizedMenu.setSelected(false);
				standardMenu.setSelected(true);
				logarithmicMenu.setSelected(false);
				break;

			case 2 :
				displayMode = 2;
				normalizedMenu.setSelected(false);
				standardMenu.setSelected(false);
				logarithmicMenu.setSelected(true);
				break;
		}
	}

	private void toggleMolecule(int i) {

		// Swing has already flipped the check item when the action fires, so its current state is
		// the new visibility.
		drawMolecule[i] = molSelect[i].getState();
	}

	public void updateValues() {

		linePanel.updateValues();
		linePanel.repaint();
	}

	private class TracePanel extends JPanel {

		TracePanel() {

		}

		/**
		 * This method and paintComponent lock the same panel, so a paint never sees a half-copied
		 * snapshot.
		 */
		public synchronized void updateValues() {

			if (molecules > 0) {
				for (int i = 0; i < molecules; i++) {
					for (int j = 0; j < 180; j++) {
						molAt[i][j] = myExperiment.getMolAt(i, j);
					}
				}
			}
		}

		public synchronized void paintComponent(Graphics g) {

			super.paintComponent(g);

			double totalEntry;
			double total;
			double min, max;
			double average;
			double last;
			double rate;

			// Each visible group redraws the frame and draws its curve in black on top of earlier
			// groups.
			if (molecules > 0) {
				if (displayMode == 0) {

					for (int i = 0; i < molecules; i++) {

						if (drawMolecule[i] == true) {

							// Normalized mode divides each count by its layer area to get a
							// density, then finds that density's min, max and mean over the 180
							// layers.
							min = (double) molAt[i][0] / adjust[0];
							max = (double) molAt[i][0] / adjust[0];

							total = 0;
							for (int j = 0; j < 180; j++) {
								if ((double) molAt[i][j] / adjust[j] > max)
									max = (double) molAt[i][j] / adjust[j];
								if ((double) molAt[i][j] / adjust[j] < min)
									min = (double) molAt[i][j] / adjust[j];
								total = total + (double) molAt[i][j] / adjust[j];
							}
							average = total / 180.0;

							g.setColor(Color.gray);
							g.drawRect(4, 4, 360, 102);

							g.setColor(Color.black);
							if (min != max) {
								// Whichever deviation from the mean is larger is scaled to 50
								// pixels about the baseline at y = 55. For example, a mean of 10,
								// max of 14 and min of 8 give rate 12.5, so the max plots at y = 5
								// and the min at y = 80.
								if (max - average >= average - min)
									rate = 50.0 / (max - average);
								else
									rate = 50.0 / (average - min);

								last = ((double) molAt[i][0] / adjust[0] - average) * rate;

								for (int j = 1; j < 180; j++) {
									totalEntry = ((double) molAt[i][j] / adjust[j] - average) * rate;
									// Layer j is drawn at x = 5 + 2j, so the 180 layers span x
									// from 5 to 363, with one segment joining each layer to the
									// one before it.
									g.drawLine(5 + ((j - 1) * 2), 55 - (int) last, 5 + (j * 2), 55 - (int) totalEntry);
									last = totalEntry;
								}
							} else {
								// When all layers are equal, a flat line is drawn at y = 50.
								g.drawLine(5, 50, 363, 50);
							}
						}
					}
				}

				if (displayMode == 1) {

					for (int i = 0; i < molecules; i++) {

						if (drawMolecule[i] == true) {
							min = (double) molAt[i][0];
							max = (double) molAt[i][0];

							for (int j = 0; j < 180; j++) {
								if ((double) molAt[i][j] > max)
									max = (double) molAt[i][j];
								if ((double) molAt[i][j] < min)
									min = (double) molAt[i][j];
							}

							g.setColor(Color.gray);
							g.drawRect(4, 4, 360, 102);

							g.setColor(Color.black);
							if (min != max) {
								// Standard mode maps min to y = 105 and max to y = 5. For example,
								// min 20 and max 70 give rate 2, so a count of 45 sits 50 pixels
								// up, at y = 55.
								rate = 100. / (max - min);

								last = ((double) molAt[i][0] - min) * rate;

								for (int j = 1; j < 180; j++) {
									totalEntry = ((double) molAt[i][j] - min) * rate;
									g.drawLine(5 + ((j - 1) * 2), 105 - (int) last, 5 + (j * 2), 105 - (int) totalEntry);
									last = totalEntry;
								}
							} else {
								g.drawLine(5, 50, 363, 50);
							}
						}
					}
				}

				if (displayMode == 2) {

					for (int i = 0; i < molecules; i++) {

						if (drawMolecule[i] == true) {
							min = (double) molAt[i][0];
							max = (double) molAt[i][0];

							for (int j = 0; j < 180; j++) {
								if ((double) molAt[i][j] > max)
									max = (double) molAt[i][j];
								if ((double) molAt[i][j] < min)
									min = (double) molAt[i][j];
							}

							g.setColor(Color.gray);
							g.drawRect(4, 4, 360, 102);

							g.setColor(Color.black);
							if (min != max) {
								// The log is taken only when min is positive, so a min of zero
								// stays 0 and acts as log(1). Zero counts are drawn at 0 rather
								// than taking log(0), which is negative infinity.
								if (min > 0) {
									min = Math.log(min);
								}
								// For example, min 10 and max 1000 give rate of about 100/4.6 ≈
								// 21.7, so a count of 100 plots about 50 pixels up.
								rate = 100. / (Math.log(max) - min);

								if (molAt[i][0] == 0) {
									last = 0.0;
								} else {
									last = (Math.log(molAt[i][0]) - min) * rate;
								}

								for (int j = 1; j < 180; j++) {
									if (molAt[i][j] == 0) {
										totalEntry = 0.0;
									} else {
										totalEntry = (Math.log(molAt[i][j]) - min) * rate;
									}
									g.drawLine(5 + ((j - 1) * 2), 105 - (int) last, 5 + (j * 2), 105 - (int) totalEntry);
									last = totalEntry;
								}
							} else {
								g.drawLine(5, 50, 363, 50);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ties one molecule check item to its group index and repaints only the plot panel after a
	 * toggle.
	 */
	private class MTToggleListener implements ActionListener {

		int myMolecule;

		MTToggleListener(int a) {

			myMolecule = a;
		}

		public void actionPerformed(ActionEvent ev) {
			toggleMolecule(myMolecule);
			linePanel.repaint();
		}
	}
}

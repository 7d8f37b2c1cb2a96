/*
 * Builds the main application window and connects its controls to the simulation. The layout is a
 * 640x480 render view with a column of toggle buttons on its right, a status row below it holding
 * the seeded count, a points-shown field and a start button, and a progress bar at the bottom.
 * Almost every listener forwards to either the Experiment created first in the constructor or the
 * WorldView built around it. The frame keeps little state of its own: two window flags and
 * references to the controls, which its accessor methods hand out to other classes.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;

/**
 *
 * This class contains all of the controls for the main window.
 */
public class WindowInterface extends JFrame {
    /**
     * A reference to the frame that the anonymous listeners can use, because inside them `this`
     * names the listener; the print listener uses it.
     */
    private WindowInterface me = this;
   
    /**
     * Created before anything else in the constructor; the listeners forward to it, so it must be
     * set before any event fires.
     */
    private Experiment myExperiment;
    /**
     * Changed only through the setters below; openTraceView reads this flag to decide whether to
     * create a trace window, while sliderWindowActive is only stored and returned here.
     */
    private boolean traceWindowActive = false;
    private boolean sliderWindowActive = false;
    private MoleculeTrace moleculeTrace;
    private ExperimentSliders sliderWindow;
    private AboutBox aboutBox;
      
    private JMenu fileMenu, viewMenu, helpMenu; 
    /**
     * Menu items in menu order: fileSelect has six entries, viewSelect two and helpSelect one; the
     * index getters do no range check, so a bad index throws.
     */
    private JMenuItem[] viewSelect;
    private JMenuItem[] fileSelect;
    private JMenuItem[] helpSelect;
    
    private JFileChooser fileChooser;
    private FileWriter outputFile;
    
    private WorldView renderPanel;
    private Insets renderInsets;
    
    private JPanel content;
    private JToggleButton showGrid, showSpheres, showLabels, showPoints, pauseButton;
    private JButton renderButton;
    private JTextField showField;
    private JCheckBox interactionsBox;
    private JLabel seededLabel;
    
    private JButton go_diffuse;
    private JProgressBar progressbar;
    /**
     * The three looks of the start button; it starts with go_inactive, and the getters let other
     * classes swap the icon as the simulation changes state.
     */
    private ImageIcon go_inactive, go_ready, go_diffusing;
    
    private String configfile;
     
    
    /**
     * Constructor for WindowInterface, the main frame of the SimCellin GUI.
     */
    WindowInterface(int seed, boolean workB, String configfile) 
    { 
        // initial setup stuff
        super (SimCellin.getVersion());
	// The Experiment gets this frame while most of its fields, controls included, are still null.
	myExperiment = new Experiment(this, workB, configfile);
        // Must be stored before createMenuBar runs, because the first File item's label is built
        // from this field.
        this.configfile = configfile;
	fileChooser = new JFileChooser();
	setResizable(false);
	GridBagConstraints gridbag_constraints = new GridBagConstraints();
	// One constraints object is reused for every cell; GridBagLayout copies it on each add, so
	// later edits leave earlier cells alone, but any field not reset carries over to the next
	// cell.
	gridbag_constraints.insets = new Insets(0,0,0,0);
	
	setJMenuBar(createMenuBar());
	EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.RAISED);
	
	// make the main content container and all
	content = (JPanel) getContentPane();
	content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
	
	JPanel mainPanel = new JPanel();
	mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
	content.add(mainPanel);

	renderPanel = new WorldView(myExperiment);
	// Key events on the render panel go to a KeyMover built with both the view and the experiment.
	renderPanel.getWorldViewPanel().addKeyListener(new KeyMover(renderPanel, myExperiment)); 
	// this adds the keylistener for the renderPanel component
		
	renderPanel.getWorldViewPanel().setBorder(etchedBorder);
	// Border insets measured against the content pane and kept in renderInsets.
	renderInsets = etchedBorder.getBorderInsets(content);
	
	// Setting both preferred and maximum size stops the horizontal BoxLayout from stretching the
	// view; since the frame is not resizable, pack() fixes the window size around it.
	Dimension renderDim = new Dimension(640, 480); // initial window size
	renderPanel.getWorldViewPanel().setPreferredSize(renderDim);
	renderPanel.getWorldViewPanel().setMaximumSize(renderDim);
	
	mainPanel.add(renderPanel.getWorldViewPanel());
	
	JPanel rightPanel = new JPanel();
	rightPanel.setLayout(new GridBagLayout());
	
	URL worldgridURL = Experiment.class.getResource("images/worldgrid.gif");
        ImageIcon worldGridIcon = new ImageIcon(worldgridURL);
	// Created selected, so the first click deselects it and its listener passes false to the view.
	showGrid = new JToggleButton(worldGridIcon,true)
	{
	    // Every icon button overrides getInsets the same way, leaving a 2-pixel margin around its
	    // icon.
	    public Insets getInsets() { return new Insets(2,2,2,2); }
	};
	showGrid.addActionListener(new ShowGridListener());
	showGrid.setToolTipText("Toggles the world grid");
	
	URL spheregridURL = Experiment.class.getResource("images/spheregrid.gif");
        ImageIcon sphereGridIcon = new ImageIcon(spheregridURL);
	showSpheres = new JToggleButton(sphereGridIcon,true)
	{
	    public Insets getInsets() { return new Insets(2,2,2,2); }
	};
	showSpheres.addActionListener(new ShowSpheresListener());
	showSpheres.setToolTipText("Toggles the wireframe spheres");
	
	URL labelsURL = Experiment.class.getResource("images/labels.gif");
        ImageIcon labelsIcon = new ImageIcon(labelsURL);
	showLabels = new JToggleButton(labelsIcon, true)
	{
	    public Insets getInsets() { return new Insets(2,2,2,2); }
	};
	showLabels.addActionListener(new ShowLabelsListener());
	showLabels.setToolTipText("Toggles the object labels");
	
	URL moleculesURL = Experiment.class.getResource("images/molecules.gif");
        ImageIcon moleculesIcon = new ImageIcon(moleculesURL);
	showPoints = new JToggleButton(moleculesIcon, true)
	{
	    public Insets getInsets() { return new Insets(2,2,2,2); }
	};
	showPoints.addActionListener(new ShowPointsListener());
	showPoints.setToolTipText("Toggles the individual points");
        
	URL renderURL = Experiment.class.getResource("images/render.gif");
	ImageIcon renderIcon = new ImageIcon(renderURL);
	renderButton = new JButton(renderIcon)
	{
	    public Insets getInsets() { return new Insets(2,2,2,2); }
	};
	renderButton.addActionListener(new RenderButtonListener());
	renderButton.setToolTipText("Renders the points in color");

	URL pauseURL = Experiment.class.getResource("images/pause.gif");
	ImageIcon pauseIcon = new ImageIcon(pauseURL);
	URL pause_selectedURL = Experiment.class.getResource("images/pause_selected.gif");
	ImageIcon pause_selectedIcon = new ImageIcon(pause_selectedURL);
	// Starts unselected; the selected icon shows while the pause state is on.
	pauseButton = new JToggleButton(pauseIcon)
	{
	    public Insets getInsets() { return new Insets(2,2,2,2); }
	};
	pauseButton.setSelectedIcon(pause_selectedIcon);
	pauseButton.addActionListener(new PauseButtonListener());
	pauseButton.setToolTipText("Pauses the simulation");
	
	// Right column: the six buttons go in rows 0 to 5 of column 0 with horizontal fill; the glue
	// in row 6 gets weighty 1, so it takes all spare height and the buttons stay at the top.
	gridbag_constraints.weightx=1.0; gridbag_constraints.weighty=0.0;
	gridbag_constraints.gridx=0; gridbag_constraints.gridy=0;
	gridbag_constraints.anchor = GridBagConstraints.NORTH;
	gridbag_constraints.fill=GridBagConstraints.HORIZONTAL;
	rightPanel.add(showGrid, gridbag_constraints);
	gridbag_constraints.gridy=1;
	rightPanel.add(showSpheres, gridbag_constraints);
	gridbag_constraints.gridy=2;
	rightPanel.add(showLabels, gridbag_constraints);
	gridbag_constraints.gridy=3;
	rightPanel.add(showPoints, gridbag_constraints);
	gridbag_constraints.gridy=4;
	rightPanel.add(renderButton, gridbag_constraints);
	gridbag_constraints.gridy=5;
	rightPanel.add(pauseButton, gridbag_constraints);
	gridbag_constraints.gridy=6;
	gridbag_constraints.weighty=1.0;
	rightPanel.add(Box.createVerticalGlue(), gridbag_constraints);
	
	mainPanel.add(rightPanel);
	
	JPanel bottomPanel = new JPanel();
	bottomPanel.setLayout(new GridBagLayout());
	bottomPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
	
	// Bottom row cells: "Points Seeded:" at x=0, the seeded count at x=1, x=2 left empty, "Points
	// Shown:" at x=3, the text field at x=4 and the start button at x=5. Anchor, fill and weight
	// are reset before each cell because the shared object keeps the last values.
	gridbag_constraints.weightx=0.0; gridbag_constraints.weighty=0.0;
	gridbag_constraints.gridx=0; gridbag_constraints.gridy=0;
	gridbag_constraints.anchor = GridBagConstraints.EAST;
	gridbag_constraints.fill=GridBagConstraints.NONE;
	bottomPanel.add(new JLabel("Points Seeded:"), gridbag_constraints);
	gridbag_constraints.weightx=1.0;
	gridbag_constraints.gridx=1;
	gridbag_constraints.anchor = GridBagConstraints.WEST;

	seededLabel = new JLabel();
	bottomPanel.add(seededLabel,gridbag_constraints);
	
	gridbag_constraints.weightx=0.0;
	gridbag_constraints.gridx=3;
	gridbag_constraints.anchor = GridBagConstraints.EAST;
	bottomPanel.add(new JLabel("Points Shown:"),gridbag_constraints);

	gridbag_constraints.gridx=4;
	gridbag_constraints.weightx=1.0;
	gridbag_constraints.anchor = GridBagConstraints.WEST;
	gridbag_constraints.fill=GridBagConstraints.HORIZONTAL;
	showField = new JTextField();
	showField.addActionListener(new shownFieldListener());
	bottomPanel.add(showField,gridbag_constraints);
	
	// The start button's cell fills in both directions, so the button takes the full height of the
	// row.
	gridbag_constraints.weightx=1.0;
	gridbag_constraints.gridx=5;
	gridbag_constraints.gridwidth=1; gridbag_constraints.gridheight = 1;
	gridbag_constraints.anchor = GridBagConstraints.CENTER;
	gridbag_constraints.fill=GridBagConstraints.BOTH;
	
	URL go_diffusingURL = Experiment.class.getResource("images/go_diffusing.gif");
        go_diffusing = new ImageIcon(go_diffusingURL);
	URL go_inactiveURL = Experiment.class.getResource("images/go_inactive.gif");
        go_inactive = new ImageIcon(go_inactiveURL);
	URL go_readyURL = Experiment.class.getResource("images/go_ready.gif");
        go_ready = new ImageIcon(go_readyURL);
	go_diffuse = new JButton(go_inactive);
	go_diffuse.addActionListener(new startDiffusingListener());
	bottomPanel.add(go_diffuse,gridbag_constraints);
	
	content.add(bottomPanel);
	
	progressbar = new JProgressBar();
	progressbar.setStringPainted(true);
	content.add(progressbar);
	// Closing the window resets the simulation before the JVM exits.
	addWindowListener(new WindowAdapter()
	  {
	      public void windowClosing(WindowEvent e)
	      {
		  myExperiment.resetSimulation();
		  System.exit(0);
	      }		  
	  });
	// Fills the seeded label before pack() so the label has text when it is sized.
	updateFields();
	
	// The slider and about windows receive this frame, so they are made after pack();
	// initSimulation runs only after all controls exist.
	pack();
	sliderWindow = new ExperimentSliders(this);
	aboutBox = new AboutBox(this);
	myExperiment.initSimulation(seed);
        this.setVisible(true);
        // With workB set, the configured experiment is loaded without the menu and the JVM exits,
        // so the constructor never returns in that mode.
        if (workB) {
            myExperiment.initializeExperiment(false);
            System.exit(0);
        }
    }
    
    /**
     * Because paint refreshes the seeded label, every repaint() in the listeners also updates the
     * count.
     */
    public void paint(Graphics g) {
	super.paint(g);
	updateFields();   
    }
    
    /**
     * Sums getSeeded over group indexes 0 to getGroups()-1 and skips null groups. For example,
     * groups seeded 100, null and 250 show "350", a total of 0 shows "none", and a null getGroup()
     * shows "not defined".
     */
    public void updateFields() {
	if(myExperiment.getGroup() != null)
	  {
	      long seeded = 0;
	      for(int i = 0; i < myExperiment.getGroups(); i++)
		{
		    if(myExperiment.getGroup(i) != null)
		      seeded += myExperiment.getGroup(i).getSeeded();
		}
	      if(seeded > 0)
		seededLabel.setText(""+seeded);
	      else
		seededLabel.setText("none");
	  }
	  else
	    seededLabel.setText("not defined");	    
	
    }
        
    /**
     * A new trace window is made only while the flag is false; the flag is not set here and
     * changes only through setTraceWindowActive.
     */
    void openTraceView()
    {
	if (!traceWindowActive) moleculeTrace = new MoleculeTrace(myExperiment);       
    }
          
    boolean getTraceWindowActive()
    {
	return traceWindowActive;
    }
    
    void setTraceWindowActive(boolean active)
    {
	traceWindowActive = active;
    }
    
    boolean getSliderWindowActive()
    {
	return sliderWindowActive;
    }
    
    void setSliderWindowActive(boolean active)
    {
	sliderWindowActive = active;
    }
    
    MoleculeTrace getTraceWindow()
    {
	return moleculeTrace;
    }
    
    ExperimentSliders getSliderWindow()
    {
	return sliderWindow;
    }
    
    JFileChooser getFileChooser()
    {
	return fileChooser;
    }
    
    WorldView getWorldView()
    {
	return renderPanel;
    }
    
    JProgressBar getProgressBar()
    {
	return progressbar;
    }
    
    JMenuItem getViewSelect(int i)
    {
	return viewSelect[i];
    }
    
    JMenuItem getFileSelect(int i)
    {
	return fileSelect[i];
    }
    
    JButton getDiffuseButton()
    {
	return go_diffuse;
    }
        
    ImageIcon getGoInactive()
    {
	return go_inactive;
    }
    
    ImageIcon getGoReady()
    {
	return go_ready;
    }
 
    ImageIcon getGoDiffuse()
    {
	return go_diffusing;
    }
        
    JToggleButton getPauseButton()
    {
	return pauseButton;
    }
 
    /**
     * Called from the constructor after configfile is set. The listeners read renderPanel,
     * sliderWindow and aboutBox when they are clicked, not when they are built, so those fields
     * are assigned by then.
     */
    protected JMenuBar createMenuBar() {
	
        JMenuBar menuBar = new JMenuBar();
	
	fileMenu = new JMenu("File");
	fileMenu.setMnemonic('f');
	fileSelect = new JMenuItem[6];
	
	String config = "Open " + configfile;
	fileSelect[0] = new JMenuItem(config);
	fileSelect[0].setMnemonic('e');
	ActionListener openConfigListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		// The two Open items differ only in the flag passed to initializeExperiment: false for the
		// item named after the config file, true for "Open...".
		myExperiment.initializeExperiment(false);
            }
        };
	fileSelect[0].addActionListener(openConfigListener);
	fileMenu.add(fileSelect[0]);
	   
	fileSelect[1] = new JMenuItem("Open...");
	fileSelect[1].setMnemonic('o');
	ActionListener openDialogListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		myExperiment.initializeExperiment(true);
            }
        };
	fileSelect[1].addActionListener(openDialogListener);
	fileMenu.add(fileSelect[1]);
		
	fileSelect[2] = new JMenuItem("Reset Simulation");
	fileSelect[2].setMnemonic('r');
	ActionListener resetListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		myExperiment.resetSimulation();
            }
        };
	fileSelect[2].addActionListener(resetListener);
	fileMenu.add(fileSelect[2]);
			
	fileMenu.addSeparator();
		
	fileSelect[3] = new JMenuItem("Save Rendered Image...");
	fileSelect[3].setMnemonic('s');
	ActionListener saveImageListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		renderPanel.saveImage();
            }
        };
	fileSelect[3].addActionListener(saveImageListener);
	fileMenu.add(fileSelect[3]);
		
	fileMenu.addSeparator();
		
	fileSelect[4] = new JMenuItem("Print View");
	fileSelect[4].setMnemonic('p');
	ActionListener printListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		// getPrintJob returns null when the print dialog is cancelled, and then nothing is
		// printed; otherwise printAll draws the frame and its children onto the page graphics,
		// which are disposed before the job ends.
		PrintJob print_job = me.getToolkit().getPrintJob(me, "SimCellin - Current View",null);
		if( print_job != null)
		  {
		      Graphics pg = print_job.getGraphics();
		      if(pg != null)
			{
			    me.printAll(pg);
			    pg.dispose();
			}
		    print_job.end();
		  }
	    }
        };
	fileSelect[4].addActionListener(printListener);
	fileMenu.add(fileSelect[4]);
	
	fileMenu.addSeparator();
	
	fileSelect[5] = new JMenuItem("Exit");
	fileSelect[5].setMnemonic('x');
	ActionListener exitListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		System.exit(0);
            }
        };
	fileSelect[5].addActionListener(exitListener);
	fileMenu.add(fileSelect[5]);
	
	menuBar.add(fileMenu);
	
	 viewMenu = new JMenu("View");
	 viewMenu.setMnemonic('v');
	 viewSelect = new JMenuItem[2];
	 
	 viewSelect[0] = new JMenuItem("Open Trace View");
	  viewSelect[0].setMnemonic('t');
	  ActionListener traceListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		// Opens the trace window, which may already exist, and then asks the experiment to refresh
		// its distribution.
		openTraceView();
		myExperiment.refreshDistribution();
	    }
        };
	  viewSelect[0].addActionListener(traceListener);
	  viewMenu.add(viewSelect[0]);
	  viewSelect[0].setEnabled(true);
	  
	  viewSelect[1] = new JMenuItem("Adjust Sliders");
	  viewSelect[1].setMnemonic('s');
	  ActionListener slidersListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		sliderWindow.setVisible(true);
	    }
        };
	  viewSelect[1].addActionListener(slidersListener);
	  viewMenu.add(viewSelect[1]);
	  viewSelect[1].setEnabled(true);
	  
	  menuBar.add(viewMenu);
	  
	  helpMenu = new JMenu("Help");
	  helpMenu.setMnemonic('h');
	  helpSelect = new JMenuItem[1];
	  
	  helpSelect[0] =new JMenuItem("About");
	  helpSelect[0].setMnemonic('a');
	  ActionListener aboutListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
		aboutBox.setVisible(true);
	    } 
        };
	  helpSelect[0].addActionListener(aboutListener);
	  helpMenu.add(helpSelect[0]);
	  
	  menuBar.add(helpMenu);
	  
	return menuBar;
    }
  
    /**
     * The first click, while the start controller's state is false, sets it to true; each later
     * click sets the go controller's state instead.
     */
    class startDiffusingListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{   
	    if(myExperiment.getStartController().getState() == false)
	      myExperiment.getStartController().setState(true);
	    else
	      myExperiment.getGoController().setState(true);
	}
    }
        
    /**
     * Parses the field with Long.valueOf. "200" sets 200 points shown, "-5" is ignored without a
     * message, and "abc" prints "Not a number!" to standard output. The frame repaints in every
     * case.
     */
    class shownFieldListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    String num_string = showField.getText();
	    try
	      {
	    long number = Long.valueOf(num_string).longValue();
	    if(number >= 0)
	      renderPanel.setPointsShown(number);
	      }
	    catch(NumberFormatException ex)
	      {
		System.out.println("Not a number!");
	      }
	    repaint();
	}
    }
    
    /**
     * Keeps the pause controller's state equal to the toggle's selection.
     */
    class PauseButtonListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    if (pauseButton.isSelected()) 
		myExperiment.getPauseController().setState(true);
	    else myExperiment.getPauseController().setState(false);
	}
    }
    
    /**
     * Sends the render request straight to the experiment; this frame keeps no render state of its
     * own.
     */
    class RenderButtonListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    myExperiment.renderPoints();
	}
    }
	
    /**
     * Each of the four show listeners works the same way: it passes the toggle's selection to the
     * matching WorldView setter and then repaints the frame.
     */
    class ShowGridListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    if(showGrid.isSelected()) {
		renderPanel.setShowingGrid(true);
		repaint();
	    }
	    else {
		renderPanel.setShowingGrid(false);
		repaint();
	    }
	}
    }
    
    /**
     * Sets the view's sphere flag from this toggle.
     */
    class ShowSpheresListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    if(showSpheres.isSelected()) {
		renderPanel.setShowingSpheres(true);
		repaint();
	    }
	    else {
		renderPanel.setShowingSpheres(false);
		repaint();
	    }
	}
    }
    
    /**
     * Sets the view's label flag from this toggle.
     */
    class ShowLabelsListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    if(showLabels.isSelected()) {
		renderPanel.setShowingLabels(true);
		repaint();
	    }
	    else {
		renderPanel.setShowingLabels(false);
		repaint();
	    }
	}
    }
    
    /**
     * Sets the view's molecule flag from this toggle, which is labelled as points.
     */
    class ShowPointsListener implements ActionListener
    {
	public void actionPerformed(ActionEvent e)
	{
	    if(showPoints.isSelected()) {
		renderPanel.setShowingMolecules(true);
		repaint();
	    }
	    else {
		renderPanel.setShowingMolecules(false);
		repaint();
	    }
	}
    }


}

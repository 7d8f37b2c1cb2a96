/*
 * Builds a small fixed-size window with three labeled horizontal sliders that edit the world
 * view's move distance, rotate angle and view angle. The constructor reads each current value from
 * the world view through the window interface to set the slider's start position. Each slider's
 * change listener converts the integer position back and writes it into the world view. The move
 * slider holds tenths of a unit and switches its maximum between 10 and 100, while both angle
 * sliders show degrees and the world view stores radians. Closing the window hides it.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExperimentSliders extends JFrame {

  private WindowInterface windowInterface;
  private JPanel content;

  private JSlider angleSlider;
  private JSlider rotateSlider;
  private JSlider moveSlider;

  /**
   * Create the sliders for move distance, rotate angle and view angle
   */
  ExperimentSliders (WindowInterface ifx) {

    super("SimCellin - View Controls");

    windowInterface = ifx;
    setResizable(false);

    // create window      
    content = (JPanel)getContentPane ();
    content.setLayout (new BoxLayout (content,BoxLayout.Y_AXIS));

    JPanel panel = new JPanel ();
    panel.setLayout (new GridBagLayout ());
    GridBagConstraints c = new GridBagConstraints ();
    c.gridheight = 1;
    c.gridwidth = 1;
    c.weightx = 0;
    c.weighty = 1; 
    c.gridx=0; c.gridy=0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
  
    // create move slider
    panel.add(new JLabel("Move Distance:",JLabel.RIGHT),c);
    c.weightx=1;
    c.gridx=1; 
    c.anchor = GridBagConstraints.CENTER; c.fill=GridBagConstraints.BOTH;
    moveSlider = new JSlider(JSlider.HORIZONTAL,0,100,0);
    moveSlider.setToolTipText("The distance to move (in um) [up/down/left/right/A/B]");
    moveSlider.setPaintLabels(true);
    moveSlider.setPaintTicks(true);
    moveSlider.setMajorTickSpacing(10);
    // The slider holds tenths of a unit, so a distance of 0.5 becomes 5 and 2.3 becomes 23; the
    // maximum is still 100 here, so the value fits before the range is narrowed below.
    moveSlider.setValue((int)(10*windowInterface.getWorldView().getMoveDistance()));

    // set correct range of slider
    if (windowInterface.getWorldView().getMoveDistance()<1) {
      moveSlider.setMaximum(10);
      moveSlider.setMinorTickSpacing(1);
    } else {
      moveSlider.setMaximum(100);
      moveSlider.setMinorTickSpacing(0);
    }

    moveSlider.addChangeListener(new MoveSliderListener());
    panel.add(moveSlider,c);

    // create rotate sliders
    c.weightx=0; c.gridx=0; c.gridy=1;
    c.anchor = GridBagConstraints.EAST; c.fill = GridBagConstraints.NONE;
    panel.add(new JLabel("Rotate Angle:",JLabel.RIGHT),c);
    c.weightx=1;
    c.gridx=1; 
    c.anchor = GridBagConstraints.CENTER; c.fill=GridBagConstraints.BOTH;
    rotateSlider = new JSlider(JSlider.HORIZONTAL,0,45,0);
    rotateSlider.setToolTipText("The angle to rotate (in degrees) [up/down/left/right/A/B]");
    rotateSlider.setPaintLabels(true);
    rotateSlider.setPaintTicks(true);
    rotateSlider.setMinorTickSpacing(1);
    rotateSlider.setMajorTickSpacing(15);
    // Radians become whole degrees by truncation, e.g. PI/12 gives 15; anything above 45 degrees
    // is clamped by the slider's range.
    rotateSlider.setValue(
      (int)(180*windowInterface.getWorldView().getRotateAngle()/Math.PI));
    rotateSlider.addChangeListener(new RotateSliderListener());
    panel.add(rotateSlider,c);

    // create view angle slider
    c.weightx=0; c.gridx=0; c.gridy=2;
    c.anchor = GridBagConstraints.EAST; c.fill = GridBagConstraints.NONE;
    panel.add(new JLabel("View Angle:",JLabel.RIGHT),c);
    c.weightx=1;
    c.gridx=1; 
    c.anchor = GridBagConstraints.CENTER; c.fill=GridBagConstraints.BOTH;
    // The start value is the view angle in degrees, clamped by the slider to 0 to 90.
    angleSlider = new JSlider(JSlider.HORIZONTAL,0,90,
      (int)(180*windowInterface.getWorldView().getViewAngle()/Math.PI));
    angleSlider.setToolTipText("The viewing angle from the middle to the top of the window");
    angleSlider.setPaintLabels(true);
    angleSlider.setPaintTicks(true);
    angleSlider.setMajorTickSpacing(10);
    angleSlider.addChangeListener(new AngleSliderListener());
    panel.add(angleSlider,c);

    content.add(panel);

    // hide the slider window when it is closed
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        setVisible(false);  //Hides the frame
      }});

    // set the preffered width to at least 640
    Dimension dim = panel.getPreferredSize();
    // Widens the panel to at least 640 pixels before pack so the sliders have room for their
    // labels.
    if (dim.width<640) {
      dim.width = 640;
      panel.setPreferredSize(dim);
    }

    pack();
		windowInterface.setSliderWindowActive(true);
  }
  
  // rotate angle change listener
  class RotateSliderListener implements ChangeListener {

    public void stateChanged(ChangeEvent e) {

      windowInterface.getWorldView().setRotateAngle(
        rotateSlider.getValue()*Math.PI/180);
      repaint();
    }
  }

  // Move distance change listener
  class MoveSliderListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {

      // check if value outside _new_ range
      if (moveSlider.getValue()<10) {
        moveSlider.setMaximum(10);
        moveSlider.setMinorTickSpacing(1);
      } else {
        moveSlider.setMaximum(100);
        moveSlider.setMinorTickSpacing(0);
      }

      // Converts tenths back to the distance, e.g. slider value 5 sets 0.5.
      windowInterface.getWorldView().setMoveDistance(moveSlider.getValue()*0.1);

      repaint();
    }      
  }

  // view angle change listener
  class AngleSliderListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {

      // Keeps the angle strictly between 0 and 90 degrees; setValue fires a nested change that
      // stores the corrected angle before this call stores it again.
      if (angleSlider.getValue()==90)
        angleSlider.setValue(89);
      if (angleSlider.getValue()==0)
        angleSlider.setValue(1);
      windowInterface.getWorldView().setViewAngle(angleSlider.getValue()*Math.PI/180);
      // Repaints through the window interface, whereas the other two listeners repaint this slider
      // frame.
      windowInterface.repaint();
    }      
  }

}

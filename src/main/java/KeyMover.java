/*
 * Turns key presses into moves and rotations of a world view, then asks that view's panel to
 * repaint so the new position is drawn. Arrow keys and A/B move the view unless Shift is held, in
 * which case they rotate it. Period/comma and the numeric keypad give the same moves and rotations
 * with no Shift check. E calls display on the up, right and forward vectors, reached through the
 * experiment rather than the stored world view, and triggers no repaint. Any other key falls
 * through the switch and does nothing.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

 /**
 * A class for handling key presses to move and rotate the view.
 */

public class KeyMover extends KeyAdapter {
  
  //--------------
  // Attributes
  //--------------

  private WorldView myWorld;
  /**
   * Used only by the E key, to reach the world view whose vectors are shown.
   */
  private Experiment myExperiment;

  /////////////////////////////////////////////////////////////
  // Construction //
  /////////////////////////////////////////////////////////////

  KeyMover(WorldView world, Experiment experiment) {
    super();
    myExperiment = experiment;
    myWorld = world;
  }


   /////////////////////////////////////////////////////////////
   // Public Methods //
   /////////////////////////////////////////////////////////////

   /**
    * Keyboard control
    * "UP", "DOWN", "LEFT" and "RIGHT" arrows move up/down/left/right in the view
    * Hold down "SHIFT" to rotate instead
    * "A" and "B" move forward/backward in the view
    * Hold down "SHIFT" to rotate clockwise/counterclockwise instead
    * "PERIOD" and "COMMA" move forward/backward in the view
    * The numeric keypad moves and rotates, "+" and "-" rotate clockwise/counterclockwise
    * "E" displays the up, right and forward vectors of the view
    */

  public void keyPressed(KeyEvent e) {

    // Only key-pressed events are handled; each case changes the view first and then repaints, so
    // the panel draws the updated state.
    switch (e.getKeyCode()) {      
      case KeyEvent.VK_UP:
        // Without Shift the arrows move in the view's plane; with Shift they rotate the view
        // instead: up/down tilt forward/backward, left/right turn left/right.
        if (!e.isShiftDown()) {
          myWorld.moveUp();
        } else {
          myWorld.rotateForward();
        }
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_DOWN:
        if (!e.isShiftDown()) {
          myWorld.moveDown();
        } else {
          myWorld.rotateBackward();
        }
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_LEFT:
        if (!e.isShiftDown()) {
          myWorld.moveLeft();
        } else {
          myWorld.rotateLeft();
        }
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_RIGHT:
        if (!e.isShiftDown()) {
          myWorld.moveRight();
        } else {
          myWorld.rotateRight();
        }
        myWorld.getWorldViewPanel().repaint();
        break;
      // With Shift, A rotates clockwise and B counterclockwise; without it they move forward and
      // backward like period and comma.
      case KeyEvent.VK_A:
        if (!e.isShiftDown()) {
        myWorld.moveForward();
        } else {
          myWorld.rotateClockwise();
        }
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_B:
        if (!e.isShiftDown()) {
          myWorld.moveBackward();
        } else {
          myWorld.rotateCounterClockwise();
        }
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_PERIOD:
        myWorld.moveForward();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_COMMA:
        myWorld.moveBackward();
        myWorld.getWorldViewPanel().repaint();
        break;

      // lateral movement
      case KeyEvent.VK_NUMPAD8:
        // Keypad 8, 5, 4 and 6 mirror the up, down, left and right arrows; 9 and 7 move forward
        // and backward.
        myWorld.moveUp();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD5:
        myWorld.moveDown();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD4:
        myWorld.moveLeft();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD6:
        myWorld.moveRight();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD9:
        myWorld.moveForward();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD7:
        myWorld.moveBackward();
        myWorld.getWorldViewPanel().repaint();
        break;
      // rotating movement
      case KeyEvent.VK_NUMPAD1:
        // Keypad 1 and 3 turn left and right, 2 and 0 tilt forward and backward, and keypad plus
        // and minus roll clockwise and counterclockwise, matching the Shift variants of the arrows
        // and A/B.
        myWorld.rotateLeft();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD2:
        myWorld.rotateForward();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD0:
        myWorld.rotateBackward();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_NUMPAD3:
        myWorld.rotateRight();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_ADD:
        myWorld.rotateClockwise();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_SUBTRACT:
        myWorld.rotateCounterClockwise();
        myWorld.getWorldViewPanel().repaint();
        break;
      case KeyEvent.VK_E:
        // Showing the vectors leaves the view unchanged, so no repaint follows.
        myExperiment.getWorldView().getUpVector().display();
        myExperiment.getWorldView().getRightVector().display();
        myExperiment.getWorldView().getForwardVector().display();
        break;
    }
  }
  
  
}

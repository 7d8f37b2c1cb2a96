import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/**
 * AbotBox infos
 *
 * UserFrame for all about simcellin
 *
 * Detailed documentation of program can be found in the refbook (reference book)
 *
 *
 */
public class AboutBox extends JFrame {

    /**
     * Parent window that setVisible centers this frame on, so it must be assigned before the first
     * setVisible call.
     */
    private WindowInterface windowInterface;
    private JLabel SimCellinLogo;
    private ImageIcon logo;

    private java.awt.Font textFont, smallFont;

    private FontMetrics textMetrics;

    /** constructor
     * @param frame WindowInterface
     */
    AboutBox(WindowInterface frame) {
        super("All About SimCellin");
        // Assigned first because the setVisible(false) at the end of this constructor reads it to
        // center the frame.
        windowInterface = frame;
        // Don't allow the window to be resized
        setResizable(false);
        JPanel panel = (JPanel)getContentPane();
        panel.setBackground(Color.white);
        // Create a GridBagLayout and set it to this panel
        panel.setLayout(new GridBagLayout());
        // Create some GridBagConstraints
        GridBagConstraints gbc = new GridBagConstraints();
        // Set the constraints that are common to all components
        // They will all be in the first column
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;

        // Choose some suitable fonts
        textFont = new java.awt.Font ("SansSerif", java.awt.Font.PLAIN, 14);
        smallFont = new java.awt.Font ("SansSerif", java.awt.Font.PLAIN, 12);

        // Get the app icon as an ImageIcon object
        URL iconURL = AboutBox.class.getResource("images/simcellin.jpg");
        logo = new ImageIcon (iconURL);
        // Add simcellin logo
        SimCellinLogo = new JLabel (logo);
        // Add an etched border
        EtchedBorder eb = new EtchedBorder (EtchedBorder.RAISED);
        SimCellinLogo.setBorder (eb);
        // Make the logo image be centralled in its row
        SimCellinLogo.setAlignmentX(Component.CENTER_ALIGNMENT);
        // GridBagLayout copies the constraints on add, so one gbc object is reused and only gridy
        // and anchor change per row.
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(SimCellinLogo,gbc);

        // Create the title label and add simcellin version
        JLabel appName = new JLabel (SimCellin.getVersion());
        appName.setForeground(Color.blue);
        // Make the label be centralled in its row
        appName.setAlignmentX (Component.CENTER_ALIGNMENT);
        appName.setFont (textFont);
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(appName, gbc);

        // Add a label to describe the app copyright
        JLabel description = new JLabel ("Copyright \251 2002-2006 Alex Sample");
        description.setForeground(Color.black);
        description.setAlignmentX(Component.CENTER_ALIGNMENT);
        description.setFont(textFont);
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(description, gbc);

        // Add some vertical space between that label and the next one
        gbc.gridy = 3;
        panel.add (Box.createVerticalStrut (20), gbc);

        // Add a label to describe the app credits
        JTextArea credits = new JTextArea ();
        credits.setFont (smallFont);
        credits.setWrapStyleWord (true);
        credits.setLineWrap (true);
        // Get the preferred size of the logo image so that the
        // text area can have the same width as it
        java.awt.Dimension d = SimCellinLogo.getPreferredSize ();
        // Metrics come from smallFont, the font the text area uses, so the row height matches the
        // text.
        textMetrics = credits.getFontMetrics (smallFont);

        // Make the text area 9 lines of text high
        d.height = textMetrics.getHeight() * 9;
        // Nine rows: one blank, five licence lines, one blank and two credit lines. Width stays
        // the logo's preferred width, so text appended below must fit nine rows at that width,
        // counting wrapped lines.
        credits.setPreferredSize (d);

        // Add the text to the description

        credits.append ("\r\n");
        credits.append ("SimCellin comes with ABSOLUTELY NO WARRANTY\r\n");
        credits.append ("This is free software, and you are welcome to redistribute it\r\n");
        credits.append ("under certain conditions; please refer to the GNU General\r\n");
        credits.append ("Public License by starting this program with the argument\r\n");
        credits.append ("-gpl or by reading the included file COPYING.txt\r\n");
        credits.append ("\r\n");
        credits.append ("Programmed by Alex Sample\r\n");
        credits.append ("For more information, please contact author@mail.example");

        // Set after the appends; this only blocks typing by the user, and append still works on a
        // non-editable area.
        credits.setEditable (false);

        // Add the text area to its row in the GridBagLayout
        gbc.gridy = 4;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add (credits, gbc);

        // Now that all the components have been added to
        // the content pane, use the layout to calculate a suitable size
        // for the window
        pack();

        // pack() above must run before the setVisible(false) call below, because centering reads
        // this frame's packed size.
        addWindowListener (
                new WindowAdapter()
                {
                    // Goes through the overridden setVisible; the frame is visible here, so
                    // closing does not re-center it.
                    public void windowClosing (WindowEvent e)
                    {
                        // Hide the window if it is closed
                        setVisible (false);
                    }
                }
        );
        // The frame is still hidden, so this call computes its centered position from the packed
        // size without showing it.
        setVisible(false);
    }

    /** sets the visibility of the frame
     * @param s visibility/true or false
     */
    public void setVisible(boolean s) {
        // Position the window in the centre of its parent
        if (!this.isVisible()) {
            // Repositions only while hidden, so a visible frame is never moved, even by
            // setVisible(true). Example: parent at (100, 50) sized 800x600 and this frame 400x300
            // gives (300, 200). A frame larger than its parent gets a position left of or above
            // the parent's.
            java.awt.Point p = windowInterface.getLocation();
            java.awt.Dimension size = windowInterface.getSize();
            java.awt.Dimension window = this.getSize();
            p.x += (size.width - window.width)/2;
            p.y += (size.height - window.height)/2;
            this.setLocation(p);
        }

        super.setVisible(s);
    }
}

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * One camera, one image buffer and, in GUI mode, one panel per Experiment. The Experiment supplies
 * the molecule list (a PointList chain starting at getFirstMol), the cells, the groups, the
 * display mode and the shading and contact flags read while drawing.
 */
public class WorldView {

   private Experiment myExperiment;
   private WorldViewPanel worldPanel;

   /**
    * Pixel column and row that a projected coordinate of 0 lands on. x is added and y is
    * subtracted because screen rows grow downward. For example, a projection of (10, 5) lands on
    * pixel (329, 234).
    */
   private static final int   MIDDLE_X = 319;
   private static final int   MIDDLE_Y = 239;

   /**
    * Radians, used only by the no-argument rotate methods. The one-argument versions take a
    * parameter of the same name that shadows this field.
    */
   private double rot_angle =  0.08726646259971647;   // by default, rotate by 5 degrees
   /**
    * World units, used only by the no-argument move methods. Because the camera vectors are kept
    * at unit length, the eye moves exactly this far.
    */
   private double move_dist =  0.5;                   // by default, move by half a unit

   // Two different parameters describing the camera:

   // "viewangle" is the angle between the vertical and a ray that extends
   // from the center of the camera in the direction of forward_vector

   private double viewangle = 0.17453292519943295;    // 10 degrees
   /**
    * Chooses how getIntersect scales its result. When true, the plane sits at distance 1 and the
    * scale is 240/tan(viewangle); when false, the plane sits at fwdrend_distance and the scale is
    * 480/screen_height. setViewAngle sets it to true and setViewDistance sets it to false;
    * setViewangle leaves it unchanged.
    */
   private boolean using_viewangle = true;

   // Alternatively: "fwdrend_distance" is the distance between the
   // camera and a plane that is parallel to screen (the worldpanel).
   // which will be used to represent the rendered image.
   // "screen_height" is the height of a rectangle on this plane that is to
   // be rendered.

   private double fwdrend_distance = 30.0;
   /**
    * Only read when using_viewangle is false. With the default of 10, one unit on the rendering
    * plane becomes 480/10 = 48 pixels.
    */
   private double screen_height = 10.0;

   /**
    * World position of the camera. The move methods and moveTo change it in place; getIntersect
    * measures every view line from it.
    */
   private MVector eye;
   /**
    * up, right and fwd form the camera basis and are expected to stay unit length and mutually
    * perpendicular. fwdrend_vector is scratch that getIntersect rebuilds from fwd on every call.
    */
   private MVector up_vector, right_vector, fwd_vector, fwdrend_vector;

   /**
    * Setting this to false asks for one rendered frame: paintComponent renders the image and then
    * sets it back to true.
    */
   private boolean usingWireframe = true;   // When true, the image is drawn using wires, otherwise draw with points.
   private boolean showingGrid = true;
   private boolean showingSpheres = true;
   private boolean showingLabels = true;
   private boolean showingMolecules = true;

   /**
    * Set right after renderImage, so the next paint draws the wireframe and schedules one more
    * repaint.
    */
   private boolean justRendered = false;

   // Number of molecules drawn in the wireframe view.
   private long pointsShown = 0;
   private long maxMolecules = 0;

   /**
    * timeFont and sphereFont are created only in USING_GUI mode and stay null otherwise. Only the
    * panel's painting code reads them.
    */
   private Font timeFont;
   private Font sphereFont;
   private String titleText = "SimCellin";
   /**
    * Built in every display mode, so the save methods also work without a GUI. addColor
    * accumulates colour per pixel, and every reader clamps each channel to 255.
    */
   private ImageBuffer imageBuffer;
   private JFileChooser filechooser;

   // Some variables to reuse:

   private ImagePoint p1, p2;
   /**
    * Scratch objects that are allocated once and overwritten on each use, so per-point drawing
    * allocates nothing. Because they are shared, a caller must not expect one to keep its value
    * across a call to another method that writes it. For example, getIntersect overwrites
    * viewLine, the column vectors and fwdrend_vector; plotLine fills p1 and p2; paintSphere reuses
    * start, end and v1 to v5.
    */
   private MVector start, end, viewLine;
   private MVector column_1, column_2, column_3, column_4;
   private MVector temp, temp1, temp2, thisPos, lastPos, bounce, tempIntersect;
   private MVector origin, normal1, normal2, toAngle;
   private MVector v1, v2, v3, v4, v5, v6;

   /**
    * Each flag is set only after its FileOutputStream was created successfully and is cleared only
    * after a successful close. The saveInto methods check these flags before writing.
    */
   private boolean open_fileStream = false;
   private boolean open_contactStream = false;
   private boolean open_boundStream = false;
   private boolean open_activeStream = false;
   private FileOutputStream fileStream;
   private FileOutputStream contactStream;
   private FileOutputStream boundStream;
   private FileOutputStream activeStream;


/*----------------------------------------------------------------------------------
 * Constructor
 *----------------------------------------------------------------------------------*/

   WorldView( Experiment myExperiment ) {

      // Camera starts at (0, -50, 0) looking along +y.
      this.myExperiment = myExperiment;
      eye = new MVector( 0.0, -50.0, 0.0 );
      // Default basis: up +z, right +x, forward +y, so up equals right × forward. lookAt resets to
      // this same basis before it turns the camera.
      up_vector = new MVector( 0.0, 0.0, 1.0 );
      right_vector = new MVector( 1.0, 0.0, 0.0 );
      fwd_vector = new MVector( 0.0, 1.0, 0.0 );

      // myExperiment must be assigned before this call because initCommon reads the display mode
      // and the title setter prints in text mode.
      initCommon();
   }

   /**
    * Only the eye and basis are copied; nothing normalizes them here. The caller must pass unit,
    * perpendicular vectors, because nothing corrects them before the first rotation calls
    * fixVectors.
    */
   WorldView(MVector eyep, MVector upp, MVector rightp, MVector fwdp, Experiment myExperiment) {

      // Copy the vectors so later changes to the arguments don't move the camera.
      this.myExperiment = myExperiment;
      eye = new MVector( eyep.x_loc, eyep.y_loc, eyep.z_loc );
      up_vector = new MVector( upp.x_loc, upp.y_loc, upp.z_loc );
      right_vector = new MVector( rightp.x_loc, rightp.y_loc, rightp.z_loc );
      fwd_vector = new MVector( fwdp.x_loc, fwdp.y_loc, fwdp.z_loc );

      initCommon();
   }

   /**
    * Builds the GUI objects for USING_GUI, and in every mode the image buffer, the scratch vectors
    * and the initial title.
    */
   private synchronized void initCommon() {

      // Only USING_GUI builds the panel, the file chooser and the fonts. In other modes they
      // stay null, so painting and saveImage apply to USING_GUI only.
      if( myExperiment.getDisplayMode() == Experiment.USING_GUI ) {
         worldPanel = new WorldViewPanel();
         // The adapter only takes focus and repaints; a click changes no camera state.
         worldPanel.addMouseListener( new WorldViewMouseAdapter( this ) );
         worldPanel.setBackground( Color.white );
         filechooser = new JFileChooser();
         timeFont = new Font( "SansSerif", Font.PLAIN, 24 );
         sphereFont = new Font( "Monospaced", Font.BOLD, 16 );
      }
      imageBuffer = new ImageBuffer( 640, 480 );

      // Create the reusable objects:

      p1 = new ImagePoint();
      p2 = new ImagePoint();
      start = new MVector();
      end = new MVector();
      viewLine = new MVector();
      column_1 = new MVector();
      column_2 = new MVector();
      column_3 = new MVector();
      column_4 = new MVector();
      origin = new MVector();
      normal1 = new MVector();
      normal2 = new MVector();
      toAngle = new MVector();

      v1 = new MVector();
      v2 = new MVector();
      v3 = new MVector();
      v4 = new MVector();
      v5 = new MVector();
      v6 = new MVector();
      temp = new MVector();
      temp1 = new MVector();
      temp2 = new MVector();
      thisPos = new MVector();
      lastPos = new MVector();
      bounce = new MVector();
      tempIntersect = new MVector();

      fwdrend_vector = new MVector();

      // Runs last so the version string replaces the field's default title; in USING_TEXT mode
      // this also prints it.
      setTitleText( SimCellin.getVersion() );
   }

/*-------------------------------------------------------------------------------------------------
 * Getters and setters
 *-------------------------------------------------------------------------------------------------*/

   synchronized long getPointsShown() {
      // paintWireframe draws at most this many molecules per frame, so 0 shows no molecule lines
      // at all.
      return pointsShown;
   }

   synchronized void setPointsShown(long pointsShown) {
      this.pointsShown = pointsShown;
   }

   synchronized boolean getUsingWireframe() {
      return this.usingWireframe;
   }

   synchronized void setUsingWireframe(boolean wireframe) {
      this.usingWireframe = wireframe;
   }

   synchronized boolean getShowingGrid() {
      return showingGrid;
   }

   synchronized void setShowingGrid(boolean showingGrid) {
      this.showingGrid = showingGrid;
   }

   synchronized boolean getShowingSpheres() {
      return showingSpheres;
   }

   synchronized void setShowingSpheres(boolean showingSpheres) {
      this.showingSpheres = showingSpheres;
   }

   synchronized boolean getShowingLabels() {
      return showingLabels;
   }

   synchronized void setShowingLabels(boolean showingLabels) {
      this.showingLabels = showingLabels;
   }

   synchronized boolean getShowingMolecules() {
      return showingMolecules;
   }

   synchronized void setShowingMolecules(boolean showingMolecules) {
      this.showingMolecules = showingMolecules;
   }

   synchronized MVector getUpVector() {
      // Returns the camera's own vector object, not a copy, so a caller that mutates it changes
      // the view directly. The same holds for getRightVector and getForwardVector.
      return up_vector;
   }

   synchronized MVector getRightVector() {
      return right_vector;
   }

   synchronized MVector getForwardVector() {
      return fwd_vector;
   }

   synchronized double getMoveDistance() {
      return this.move_dist;
   }

   synchronized void setMoveDistance(double moveDistance) {
      this.move_dist = moveDistance;
   }

   synchronized double getRotateAngle() {
      return this.rot_angle;
   }

   synchronized void setRotateAngle(double rotateAngle) {
      this.rot_angle = rotateAngle;
   }

   synchronized double getViewAngle() {
      return this.viewangle;
   }

   /**
    * No range check here, unlike setViewangle, which accepts only values strictly between 0 and
    * π/2 but does not switch the projection mode.
    */
   synchronized void setViewAngle(double viewAngle) {
      this.viewangle = viewAngle;
      using_viewangle = true;
   }

   /**
    * Both values must be positive. Otherwise the call is ignored completely and the projection
    * mode stays as it was.
    */
   synchronized void setViewDistance(double viewDistance, double screenHeight) {
      if( viewDistance > 0 && screenHeight > 0 ) {
         this.fwdrend_distance = viewDistance;
         this.screen_height = screenHeight;
         using_viewangle = false;
      }
   }

   synchronized WorldViewPanel getWorldViewPanel() {
      return this.worldPanel;
   }

   /**
    * The mode check is needed because filechooser exists only in USING_GUI. Cancelling or closing
    * the dialog writes nothing.
    */
   public synchronized void saveImage() {
      if( myExperiment.getDisplayMode() == Experiment.USING_GUI ) {
         filechooser.rescanCurrentDirectory();
         // Blocks until the user closes the dialog, which is parented on the Experiment's window
         // interface.
         int result = filechooser.showSaveDialog( myExperiment.getWindowInterface() );
         if (result != JFileChooser.APPROVE_OPTION) {
            return;
         }
         // false: the chosen file is truncated and then holds exactly one frame.
         saveFile(filechooser.getSelectedFile(), false);
      }
   }

   /**
    * Writes one frame as 640*480 pixels, row by row from the top, with 3 bytes (R, G, B) per
    * pixel: 921,600 bytes. With append true, frames are concatenated. Only molecules that are not
    * degraded, are external and are not bleached are drawn, using renderPoint's colours.
    */
   public synchronized void saveFile(File theFile, boolean append) {

      PointList plist = myExperiment.getFirstMol();
      // try-with-resources closes the file even if a write fails; the IOException is only reported
      // on the console, never rethrown.
      try (FileOutputStream stream = new FileOutputStream(theFile.getAbsolutePath(), append)) {
         if( !append ) {
            System.out.println( "Saving image to: " + theFile.getAbsolutePath() );
         } else {
            System.out.println( "Appending image to: " + theFile.getAbsolutePath() );
         }

         // Required because addColor accumulates: without the clear, this frame would be added on
         // top of whatever was rendered last.
         imageBuffer.clearBuffer();

         while(  plist != null ) {
            if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getBleached() == false  ) {
               renderPoint( plist.thisMolecule );
            }
            plist = plist.nextEntry;
         }

         long r, g, b;
         // y is the outer loop so bytes come out in row-major order, matching the 640-wide row
         // layout described above.
         for( int y = 0; y < 480; y++ ) {
            for( int x = 0; x < 640; x++ ) {
               // Make sure values don't exceed 255.
               r = imageBuffer.redBuffer[x][y];
               g = imageBuffer.greenBuffer[x][y];
               b = imageBuffer.blueBuffer[x][y];
               // OutputStream.write keeps only the low eight bits, so clamping matters. Two
               // molecules each adding 200 red on one pixel give 400, which is written as 255 here
               // instead of 400 & 255 = 144.
               if( r > 255 ) r = 255;
               if( g > 255 ) g = 255;
               if( b > 255 ) b = 255;
               stream.write((int)r);
               stream.write((int)g);
               stream.write((int)b);
            }
         }
         stream.flush();
      }
      catch (IOException e) {
         System.out.println( "Unable to save file..." );
      }
   }

   /**
    * Same frame format as saveFile, with one extra condition: the molecule must also report
    * isInContactArea.
    */
   public synchronized void saveContactArea( File theFile, boolean append ) {

      PointList plist = myExperiment.getFirstMol();
      try (FileOutputStream stream = new FileOutputStream( theFile.getAbsolutePath(), append )) {
         if( !append ) {
            System.out.println( "Saving contact area image to: " + theFile.getAbsolutePath() );
         } else {
            System.out.println( "Appending contact area image to: " + theFile.getAbsolutePath() );
         }

         imageBuffer.clearBuffer();

         while( plist != null ) {
            if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getBleached() == false && plist.thisMolecule.isInContactArea() == true ) {
               renderPoint( plist.thisMolecule );
            }
            plist = plist.nextEntry;
         }

         long r, g, b;
         for( int y = 0; y < 480; y++ ) {
            for( int x = 0; x < 640; x++ ) {
               // Make sure values don't exceed 255.
               r = imageBuffer.redBuffer[x][y];
               g = imageBuffer.greenBuffer[x][y];
               b = imageBuffer.blueBuffer[x][y];
               if( r > 255 ) r = 255;
               if( g > 255 ) g = 255;
               if( b > 255 ) b = 255;
               stream.write(( int )r );
               stream.write(( int )g );
               stream.write(( int )b );
            }
         }
         stream.flush();
      }
      catch( IOException e ) {
         System.out.println( "Unable to save file..." );
      }
   }

   /**
    * Selects bound molecules (bleaching is not checked) and draws them with the group's bound
    * colour through renderBoundPoint; the frame format is the same as saveFile.
    */
   public synchronized void saveBoundFile( File theFile, boolean append ) {

      PointList plist = myExperiment.getFirstMol();
      try (FileOutputStream stream = new FileOutputStream( theFile.getAbsolutePath(), append )) {
         if( !append ) {
            System.out.println( "Saving bound image to: " + theFile.getAbsolutePath() );
         } else {
            System.out.println( "Appending bound image to: " + theFile.getAbsolutePath() );
         }

         imageBuffer.clearBuffer();

         while( plist != null ) {
            if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getBoundState() == true ) {
               renderBoundPoint( plist.thisMolecule );
            }
            plist = plist.nextEntry;
         }

         long r, g, b;
         for( int y = 0; y < 480; y++ ) {
            for( int x = 0; x < 640; x++ ) {
               // Make sure values don't exceed 255.
               r = imageBuffer.redBuffer[x][y];
               g = imageBuffer.greenBuffer[x][y];
               b = imageBuffer.blueBuffer[x][y];
               if( r > 255 ) r = 255;
               if( g > 255 ) g = 255;
               if( b > 255 ) b = 255;
               stream.write(( int )r );
               stream.write(( int )g );
               stream.write(( int )b );
            }
         }
         stream.flush();
      } catch (IOException e) {
         System.out.println( "Unable to save file..." );
      }
   }

   /**
    * Selects active molecules (bleaching is not checked) and draws them with the group's active
    * colour through renderActivePoint; the frame format is the same as saveFile.
    */
   public synchronized void saveActiveFile( File theFile, boolean append ) {

      PointList plist = myExperiment.getFirstMol();
      try (FileOutputStream stream = new FileOutputStream( theFile.getAbsolutePath(), append )) {
         if( !append ) {
            System.out.println( "Saving active image to: " + theFile.getAbsolutePath() );
         } else {
            System.out.println( "Appending active image to: " + theFile.getAbsolutePath() );
         }

         imageBuffer.clearBuffer();

         while( plist != null ) {
            if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getActive() == true ) {
               renderActivePoint( plist.thisMolecule );
            }
            plist = plist.nextEntry;
         }

         long r, g, b;
         for( int y = 0; y < 480; y++ ) {
            for( int x = 0; x < 640; x++ ) {
               // Make sure values don't exceed 255.
               r = imageBuffer.redBuffer[x][y];
               g = imageBuffer.greenBuffer[x][y];
               b = imageBuffer.blueBuffer[x][y];
               if( r > 255 ) r = 255;
               if( g > 255 ) g = 255;
               if( b > 255 ) b = 255;
               stream.write(( int )r );
               stream.write(( int )g );
               stream.write(( int )b );
            }
         }
         stream.flush();
      } catch (IOException e) {
         System.out.println( "Unable to save file..." );
      }
   }
   
   /**
    * Closes whichever of the four long-lived streams are open. Each stream has its own try, so a
    * failure on one still lets the others close. A stream whose flush or close throws keeps its
    * open flag true.
    */
   public synchronized void closeStreams() {      
      // Close FileStream
      try {
         if( open_fileStream ) {            
            fileStream.flush();
            fileStream.close();
            open_fileStream = false;
         }
      } catch( IOException e ) {
         System.out.println( "Unable to close FileStream" );
      }
      
      // Close ContactStream
      try {
         if( open_contactStream ) {            
            contactStream.flush();
            contactStream.close();
            open_contactStream = false;
         }
      } catch( IOException e ) {
         System.out.println( "Unable to close ContactStream" );
      }
      
      // Close BoundStream
      try {
         if( open_boundStream ) {            
            boundStream.flush();
            boundStream.close();
            open_boundStream = false;
         }
      } catch( IOException e ) {
         System.out.println( "Unable to close BoundStream" );
      }
      
      // Close ActiveStream
      try {
         if( open_activeStream ) {            
            activeStream.flush();
            activeStream.close();
            open_activeStream = false;
         }
      } catch( IOException e ) {
         System.out.println( "Unable to close ActiveStream" );
      }
   }

   public synchronized void setFileStream( File theFile ) {

      // Refuses to open a second file while one is open, so the earlier stream is never orphaned.
      // The caller must closeFileStream first.
      if( open_fileStream ) {
         System.out.println( "Cannot open FileStream because a FileStream is already open" );
         return;
      }

      try {
         // append is false, so an existing file is truncated. Frames then accumulate through
         // repeated saveIntoFile calls until the stream is closed.
         fileStream = new FileOutputStream( theFile.getAbsolutePath(), false );
         open_fileStream = true;
      } catch( IOException e ) {
         System.out.println( "Unable to open FileStream" );
         open_fileStream = false;
      }
   }

   /**
    * Calling this when nothing is open only prints a message; it does not throw.
    */
   public synchronized void closeFileStream() {
      if( open_fileStream ) {
         try {
            fileStream.flush();
            fileStream.close();
            open_fileStream = false;
         }
         catch ( IOException e ) {
            System.out.println( "Unable to close FileStream" );
         }
      } else {
         System.out.println( "Cannot close FileStream because a FileStream was not open" );
      }
   }

   /**
    * Same open protocol as setFileStream, for the stream that saveIntoContactArea writes.
    */
   public synchronized void setContactStream( File theFile ) {

      if( open_contactStream ) {
         System.out.println( "Cannot open ContactStream because a ContactStream is already open" );
         return;
      }

      try {
         contactStream = new FileOutputStream( theFile.getAbsolutePath(), false );
         open_contactStream = true;
      } catch( IOException e ) {
         System.out.println( "Unable to open ContactStream" );
         open_contactStream = false;
      }
   }

   public synchronized void closeContactStream() {
      if( open_contactStream ) {
         try {
            contactStream.flush();
            contactStream.close();
            open_contactStream = false;
         }
         catch ( IOException e ) {
            System.out.println( "Unable to close ContactStream" );
         }
      } else {
         System.out.println( "Cannot close ContactStream because a ContactStream was not open" );
      }
   }

   /**
    * Same open protocol as setFileStream, for the stream that saveIntoBoundFile writes.
    */
   public synchronized void setBoundStream( File theFile ) {

      if( open_boundStream ) {
         System.out.println( "Cannot open BoundStream because a BoundStream is already open" );
         return;
      }

      try {
         boundStream = new FileOutputStream( theFile.getAbsolutePath(), false );
         open_boundStream = true;
      } catch( IOException e ) {
         System.out.println( "Unable to open BoundStream" );
         open_boundStream = false;
      }
   }

   public synchronized void closeBoundStream() {
      if( open_boundStream ) {
            try {
                boundStream.flush();
                boundStream.close();
                open_boundStream = false;
            }
            catch ( IOException e ) {
                System.out.println( "Unable to close BoundStream" );
            }
      } else {
         System.out.println( "Cannot close BoundStream because a BoundStream was not open" );
      }
   }

   /**
    * Same open protocol as setFileStream, for the stream that saveIntoActiveFile writes.
    */
   public synchronized void setActiveStream( File theFile ) {

      if( open_activeStream ) {
         System.out.println( "Cannot open ActiveStream because an ActiveStream is already open" );
         return;
      }

      try {
         activeStream = new FileOutputStream( theFile.getAbsolutePath(), false );
         open_activeStream = true;
      } catch( IOException e ) {
         System.out.println( "Unable to open ActiveStream" );
         open_activeStream = false;
      }
   }

   public synchronized void closeActiveStream() {
      if( open_activeStream ) {
         try {
            activeStream.flush();
            activeStream.close();
            open_activeStream = false;
         }
         catch ( IOException e ) {
            System.out.println( "Unable to close activeStream" );
         }
      } else {
         System.out.println( "Cannot close ActiveStream because an ActiveStream was not open" );
      }
   }

   /**
    * Same selection and byte format as saveFile, but it writes to the stream opened by
    * setFileStream and leaves it open. Each call therefore appends one 921,600-byte frame. It only
    * flushes; closing is left to closeFileStream or closeStreams.
    */
   public synchronized void saveIntoFile() {

      PointList plist = myExperiment.getFirstMol();
      if( !open_fileStream ) {
         System.out.println( "Cannot write into a closed FileStream" );
      } else {
         try {
            imageBuffer.clearBuffer();

            while( plist != null ) {
               if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getBleached() == false ) {
                  renderPoint( plist.thisMolecule );
               }
               plist = plist.nextEntry;
            }

            long r, g, b;
            for( int y = 0; y < 480; y++ ) {
               for( int x = 0; x < 640; x++ ) {
                  // Make sure values don't exceed 255.
                  r = imageBuffer.redBuffer[x][y];
                  g = imageBuffer.greenBuffer[x][y];
                  b = imageBuffer.blueBuffer[x][y];
                  if( r > 255 ) r = 255;
                  if( g > 255 ) g = 255;
                  if( b > 255 ) b = 255;
                  fileStream.write((int)r);
                  fileStream.write((int)g);
                  fileStream.write((int)b);
               }
            }
            fileStream.flush();
         }
         catch ( IOException e ) {
            System.out.println( "Error writing to FileStream" );
         }
      }
   }

   /**
    * Contact-area counterpart of saveIntoFile; it needs setContactStream to have been called
    * first.
    */
   public synchronized void saveIntoContactArea() {

      PointList plist = myExperiment.getFirstMol();
      if( !open_contactStream ) {
         System.out.println( "Cannot write to a closed ContactStream" );
      } else {
         try {
            imageBuffer.clearBuffer();

            while( plist != null ) {
               if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getBleached() == false && plist.thisMolecule.isInContactArea() == true ) {
                  renderPoint( plist.thisMolecule );
               }
               plist = plist.nextEntry;
            }

            long r, g, b;
            for( int y = 0; y < 480; y++ ) {
               for( int x = 0; x < 640; x++ ) {
                  // Make sure values don't exceed 255.
                  r = imageBuffer.redBuffer[x][y];
                  g = imageBuffer.greenBuffer[x][y];
                  b = imageBuffer.blueBuffer[x][y];
                  if( r > 255 ) r = 255;
                  if( g > 255 ) g = 255;
                  if( b > 255 ) b = 255;
                  contactStream.write((int)r);
                  contactStream.write((int)g);
                  contactStream.write((int)b);
               }
            }
            contactStream.flush();
         }
         catch ( IOException e ) {
            System.out.println( "Error writing to ContactStream" );
         }
      }
   }

   /**
    * Bound-molecule counterpart of saveIntoFile; it needs setBoundStream first and draws with
    * bound colours.
    */
   public synchronized void saveIntoBoundFile() {
      PointList plist = myExperiment.getFirstMol();

      if( !open_boundStream ) {
         System.out.println( "Cannot write to a closed BoundStream" );
      } else {
         try {
            imageBuffer.clearBuffer();

            while( plist != null ) {
               if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getBoundState() == true ) {
                  renderBoundPoint( plist.thisMolecule );
               }
               plist = plist.nextEntry;
            }

            long r, g, b;
            for( int y = 0; y < 480; y++ ) {
               for( int x = 0; x < 640; x++ ) {
                  // Make sure values don't exceed 255.
                  r = imageBuffer.redBuffer[x][y];
                  g = imageBuffer.greenBuffer[x][y];
                  b = imageBuffer.blueBuffer[x][y];
                  if( r > 255 ) r = 255;
                  if( g > 255 ) g = 255;
                  if( b > 255 ) b = 255;
                  boundStream.write(( int )r );
                  boundStream.write(( int )g );
                  boundStream.write(( int )b );
               }
            }
            boundStream.flush();
         }
         catch ( IOException e ) {
            System.out.println( "Error writing to BoundStream" );
         }
      }
   }

   /**
    * Active-molecule counterpart of saveIntoFile; it needs setActiveStream first and draws with
    * active colours.
    */
   public synchronized void saveIntoActiveFile() {
      PointList plist = myExperiment.getFirstMol();

      if( !open_activeStream ) {
         System.out.println( "Cannot write to a closed ActiveStream" );
      } else {
         try {
            imageBuffer.clearBuffer();

            while( plist != null ) {
               if( plist.thisMolecule.getDegraded() == false && plist.thisMolecule.getExternal() == true && plist.thisMolecule.getActive() == true ) {
                  renderActivePoint( plist.thisMolecule );
               }
               plist = plist.nextEntry;
            }

            long r, g, b;
            for( int y = 0; y < 480; y++ ) {
               for( int x = 0; x < 640; x++ ) {
                  // Make sure values don't exceed 255.
                  r = imageBuffer.redBuffer[x][y];
                  g = imageBuffer.greenBuffer[x][y];
                  b = imageBuffer.blueBuffer[x][y];
                  if( r > 255 ) r = 255;
                  if( g > 255 ) g = 255;
                  if( b > 255 ) b = 255;
                  activeStream.write(( int )r );
                  activeStream.write(( int )g );
                  activeStream.write(( int )b );
               }
            }
            activeStream.flush();
         }
         catch ( IOException e ) {
            System.out.println( "Error writing to ActiveStream" );
         }
      }
   }

   // Adds the molecule's color to the image buffer at the pixel it projects to.
   private synchronized void renderPoint( Molecule m ) {
      // The molecule's position is copied into the shared tempIntersect, and the projection lands
      // in the shared p1, so nothing is allocated per molecule.
      m.putPosition( tempIntersect );
      if( getIntersect( tempIntersect, p1 ) ) { // p1 is the intersection point's ImagePoint coordinates
         // Points more than 2000 projected units from the centre are dropped before conversion to
         // pixels. The pixel range check below then removes anything that is still off the 640x480
         // image.
         if( Math.abs( p1.x_val ) < 2000 && Math.abs( p1.y_val ) < 2000 ) {
            // Rounds to the nearest pixel. Example: p1 = (-319.4, 239.2) gives x = 319 - 319 = 0
            // and y = 239 - 239 = 0, the top-left pixel.
            int x = MIDDLE_X + (int)Math.round( p1.x_val );
            int y = MIDDLE_Y - (int)Math.round( p1.y_val );
            if( x >= 0 && x < 640 && y >= 0 && y < 480 ) {

               if( myExperiment.getDemoShading() == false ) {
                  imageBuffer.addColor( x, y, myExperiment.getGroup( m.getGroup() ).getRed(), myExperiment.getGroup( m.getGroup() ).getGreen(), myExperiment.getGroup( m.getGroup() ).getBlue() );
               } else {
                  // Alternate green shading by region and sector
                  if( m.getRegion() < myExperiment.getRegions() && m.getSector() < myExperiment.getSectors() ) {
                     // The parity of region + sector picks full green or (0,0,0). Region 1, sector
                     // 2 gives 3 % 2 = 1, so green 255 is added; region 1, sector 1 gives 0, so
                     // black is added.
                     imageBuffer.addColor( x, y, 0, 255 * ((m.getRegion() + m.getSector() ) % 2 ), 0 );
                  } else {
                     imageBuffer.addColor( x, y, 10, 0, 0 ); // Not in controlled region
                  }
               }
            }
         }
      }
   }

   /**
    * Same projection and bounds checks as renderPoint, but it always uses the group's bound colour
    * and ignores demo shading.
    */
   private synchronized void renderBoundPoint(Molecule m) {
      m.putPosition( tempIntersect );
      if( getIntersect( tempIntersect, p1 ) ) {
         if( Math.abs( p1.x_val ) < 2000 && Math.abs( p1.y_val ) < 2000 ) {
            int x = MIDDLE_X + (int)Math.round(p1.x_val);
            int y = MIDDLE_Y - (int)Math.round(p1.y_val);
            if( x >= 0 && x < 640 && y >= 0 && y < 480 ) {
               imageBuffer.addColor( x, y,myExperiment.getGroup( m.getGroup() ).getBoundRed(),myExperiment.getGroup( m.getGroup() ).getBoundGreen(),myExperiment.getGroup( m.getGroup() ).getBoundBlue());
            }
         }
      }
   }

   /**
    * Same projection and bounds checks as renderPoint, but it always uses the group's active
    * colour and ignores demo shading.
    */
   private synchronized void renderActivePoint(Molecule m) {
      m.putPosition( tempIntersect );
      if( getIntersect( tempIntersect, p1 ) ) {
         if( Math.abs( p1.x_val ) < 2000 && Math.abs( p1.y_val ) < 2000 ) {
            int x = MIDDLE_X + (int)Math.round(p1.x_val);
            int y = MIDDLE_Y - (int)Math.round(p1.y_val);
            if( x >= 0 && x < 640 && y >= 0 && y < 480 ) {
               imageBuffer.addColor( x, y,myExperiment.getGroup( m.getGroup() ).getActiveRed(),myExperiment.getGroup( m.getGroup() ).getActiveGreen(),myExperiment.getGroup( m.getGroup() ).getActiveBlue());
            }
         }
      }
   }

   public synchronized void setTitleText(String titleText) {
      // In USING_TEXT there is no panel, so the title goes to the console instead.
      if( myExperiment.getDisplayMode() == Experiment.USING_TEXT ) {
         System.out.println( titleText );
      }
      // plotTitleText reads this field and draws it centred at the top of every wireframe paint.
      this.titleText = titleText;
   }

   // Makes the three camera vectors unit length, keeps up and right within
   // 1 degree of perpendicular, and rebuilds the forward vector if it has
   // drifted. Reduces numerical errors that build up from repeatedly
   // changing the view direction.

   private synchronized void fixVectors() {

      double acos1, acos2, a, b, c, d;
      int upZeros, rightZeros;

      // temp holds the corrected vector in both parts below; zeroing it first keeps values from
      // earlier calls out.
      temp.setVector(0,0,0);

      // The comparison is exact, so any rounding drift triggers oneLength. The acos calls below
      // rely on unit vectors, because then the dot product is the cosine of the angle.
      if( up_vector.getLength() != 1 ) {
         up_vector.oneLength();
      }
      if( right_vector.getLength() != 1 ) {
         right_vector.oneLength();
      }
      if( fwd_vector.getLength() != 1 ) {
         fwd_vector.oneLength();
      }

      up_vector.cleanVector();
      right_vector.cleanVector();
      fwd_vector.cleanVector();

      // First, make sure up and right vectors are within 1 degree of perpendicular to each other:

      acos1 = Math.acos(up_vector.x_loc*right_vector.x_loc + up_vector.y_loc*right_vector.y_loc + up_vector.z_loc*right_vector.z_loc);
      // Example: up and right 92 degrees apart give |92 - 90| = 2 > 1, so right is rebuilt.
      if( Math.abs(acos1 - Math.PI/2) * (180/Math.PI) > 1 ) {
         System.out.println("Fixing vectors part 1");
         // temp = up + (-|up|²/(up·right))·right, so temp·up = |up|² - |up|² = 0. temp therefore
         // lies in the plane of up and right and is perpendicular to up. b cannot be 0 here,
         // because this branch runs only when the angle is more than 1 degree from 90.
         a = -1 * (up_vector.x_loc*up_vector.x_loc +up_vector.y_loc*up_vector.y_loc + up_vector.z_loc*up_vector.z_loc);
         b = up_vector.x_loc*right_vector.x_loc + up_vector.y_loc*right_vector.y_loc + up_vector.z_loc*right_vector.z_loc;
         c = a / b;
         temp.x_loc = up_vector.x_loc + c * right_vector.x_loc;
         temp.y_loc = up_vector.y_loc + c * right_vector.y_loc;
         temp.z_loc = up_vector.z_loc + c * right_vector.z_loc;
         a = temp.getLength();
         // When the old right was less than 90 degrees from up, temp points away from it, so it is
         // negated to keep right on the same side. Example: up (0,0,1), right (0.6,0,0.8): c =
         // -1.25, temp = (-0.75,0,0), new right = (1,0,0).
         if( acos1 < Math.PI/2 ) {
            right_vector.x_loc = -1 * temp.x_loc / a;
            right_vector.y_loc = -1 * temp.y_loc / a;
            right_vector.z_loc = -1 * temp.z_loc / a;
         } else {
            right_vector.x_loc = temp.x_loc / a;
            right_vector.y_loc = temp.y_loc / a;
            right_vector.z_loc = temp.z_loc / a;
         }
         right_vector.cleanVector();
      }

      // Second, recheck the assumptions:
      acos1 = Math.acos(up_vector.x_loc*fwd_vector.x_loc + up_vector.y_loc*fwd_vector.y_loc + up_vector.z_loc*fwd_vector.z_loc);
      acos2 = Math.acos(right_vector.x_loc*fwd_vector.x_loc + right_vector.y_loc*fwd_vector.y_loc + right_vector.z_loc*fwd_vector.z_loc);
      // The two angles' distances from 90 degrees are added together. When the sum passes one
      // degree, forward is rebuilt from up and right, and those two are left as they are.
      if((Math.abs(acos1 - Math.PI/2) + Math.abs(acos2 - Math.PI/2) ) * (180/Math.PI) > 1) {
         System.out.println("Fixing vectors part 2");

         // Find the "next vector" in the right hand system,
         // depending on how many components of up and right are zero.

         upZeros = 0;
         rightZeros = 0;
         if (up_vector.x_loc == 0) {
            upZeros++;
         }
         if (up_vector.y_loc == 0) {
            upZeros++;
         }
         if (up_vector.z_loc == 0) {
            upZeros++;
         }
         if (right_vector.x_loc == 0) {
            rightZeros++;
         }
         if (right_vector.y_loc == 0) {
            rightZeros++;
         }
         if (right_vector.z_loc == 0) {
            rightZeros++;
         }

         switch (upZeros) {

            case 0: // up has no zero

                    switch (rightZeros) {

                       case 0: // (none zero) and (none zero)

                               temp.z_loc = 1;
                               // With temp.z fixed at 1, this y and the x below solve temp·up = 0
                               // and temp·right = 0. Subtracting rx times the up equation from ux
                               // times the right equation removes x and gives y; subtracting the
                               // two equations then gives x.
                               temp.y_loc = (up_vector.x_loc*right_vector.z_loc - right_vector.x_loc*up_vector.z_loc)
                                            / (right_vector.x_loc*up_vector.y_loc - up_vector.x_loc*right_vector.y_loc);

                               temp.x_loc = (temp.y_loc*(right_vector.y_loc - up_vector.y_loc) + right_vector.z_loc - up_vector.z_loc)
                                            / (up_vector.x_loc - right_vector.x_loc);

                               break;

                       case 1: // (none zero) and (one zero)
                               if (right_vector.x_loc == 0) {
                                  // temp·up = -(uy² + uz²) + uy² + uz² = 0. Because right.x is 0,
                                  // temp·right equals up·right, which part 1 already brought to
                                  // about 0. The other two branches do the same for y and z.
                                  temp.x_loc = (-1 * (up_vector.y_loc*up_vector.y_loc + up_vector.z_loc*up_vector.z_loc) / up_vector.x_loc);
                                  temp.y_loc = up_vector.y_loc;
                                  temp.z_loc = up_vector.z_loc;
                               } else if (right_vector.y_loc == 0) {
                                  temp.x_loc = up_vector.x_loc;
                                  temp.y_loc = (-1 * (up_vector.x_loc*up_vector.x_loc + up_vector.z_loc*up_vector.z_loc) / up_vector.y_loc );
                                  temp.z_loc = up_vector.z_loc;
                               } else {
                                  temp.x_loc = up_vector.x_loc;
                                  temp.y_loc = up_vector.y_loc;
                                  temp.z_loc = (-1 * (up_vector.x_loc*up_vector.x_loc + up_vector.y_loc*up_vector.y_loc) / up_vector.z_loc);
                               }
                               break;

                       default:
                               break;
                    }
                    break;

          case 1: // up has one zero
                  switch (rightZeros) {
                     case 0: // (one zero) and (none zero)
                             if (up_vector.x_loc == 0) {
                                // Mirror of the case above with up and right swapped: temp is
                                // perpendicular to right by construction and perpendicular to up
                                // because up has a 0 in the chosen component.
                                temp.x_loc = (-1 * (right_vector.y_loc*right_vector.y_loc + right_vector.z_loc*right_vector.z_loc)/right_vector.x_loc);
                                temp.y_loc = (right_vector.y_loc);
                                temp.z_loc = (right_vector.z_loc);
                             } else if (up_vector.y_loc == 0) {
                                temp.x_loc = (right_vector.x_loc);
                                temp.y_loc = (-1 * (right_vector.x_loc*right_vector.x_loc + right_vector.z_loc*right_vector.z_loc)/right_vector.y_loc);
                                temp.z_loc = (right_vector.z_loc);
                             } else {
                                temp.x_loc = (right_vector.x_loc);
                                temp.y_loc = (right_vector.y_loc);
                                temp.z_loc = (-1 * (right_vector.x_loc*right_vector.x_loc + right_vector.y_loc*right_vector.y_loc)/right_vector.z_loc);
                             }
                             break;


                     case 1: // (one zero) and (one zero)
                             if (up_vector.x_loc == 0) {
                                // Each branch uses the unit axis on which up is zero.
                                temp.x_loc = 1;
                                temp.y_loc = 0;
                                temp.z_loc = 0;
                             } else if (up_vector.y_loc == 0) {
                                temp.x_loc = 0;
                                temp.y_loc = 1;
                                temp.z_loc = 0;
                             } else {
                                temp.x_loc = 0;
                                temp.y_loc = 0;
                                temp.z_loc = 1;
                             }
                             break;

                     case 2: // (one zero) and (two zero)

                             // right lies on a single axis. temp takes 0 on that axis and swaps
                             // up's other two components with one negated, which makes temp·up = 0
                             // and temp·right = 0. Example: right on x, up (0.6,0,0.8) → temp
                             // (0,0.8,0).
                             if (right_vector.x_loc != 0) {
                                temp.x_loc = 0;
                                temp.y_loc = up_vector.z_loc;
                                temp.z_loc = -1 * up_vector.y_loc;
                             } else if (right_vector.y_loc != 0) {
                                temp.x_loc = up_vector.z_loc;
                                temp.y_loc = 0;
                                temp.z_loc = -1 * up_vector.x_loc;
                             } else {
                                temp.x_loc = up_vector.y_loc;
                                temp.y_loc = -1 * up_vector.x_loc;
                                temp.z_loc = 0;
                             }
                             break;

                     default:
                             break;
                 }
                 break;


            case 2: // up has two zeros

               switch (rightZeros) {

                  case 1: // two zero and (one zero)

                          // Mirror of the case above, with up lying on a single axis.
                          if (up_vector.x_loc != 0) {
                             temp.x_loc = 0;
                             temp.y_loc = right_vector.z_loc;
                             temp.z_loc = -1 * right_vector.y_loc;
                          }else if (up_vector.y_loc != 0) {
                             temp.x_loc = right_vector.z_loc;
                             temp.y_loc = 0;
                             temp.z_loc = -1 * right_vector.x_loc;
                          } else {
                             temp.x_loc = right_vector.y_loc;
                             temp.y_loc = -1 * right_vector.x_loc;
                             temp.z_loc = 0;
                          }
                          break;

                  case 2: // two zero and (two zero)
                          // Both vectors lie on axes, so temp is the remaining third axis.
                          // Example: up on x and right on y → temp (0,0,1).
                          if (up_vector.x_loc != 0) {
                             temp.x_loc = 0;
                             if (right_vector.y_loc != 0) {
                                temp.y_loc = 0;
                                temp.z_loc = 1;
                             } else {
                                temp.y_loc = 1;
                                temp.z_loc = 0;
                             }
                          }else if (up_vector.y_loc != 0) {
                             temp.y_loc = 0;
                             if (right_vector.x_loc != 0) {
                                temp.x_loc = 0;
                                temp.z_loc = 1;
                             } else {
                                temp.x_loc = 1;
                                temp.z_loc = 0;
                             }
                          } else {
                             temp.z_loc = 0;
                             if (right_vector.x_loc != 0) {
                                temp.x_loc = 0;
                                temp.y_loc = 1;
                             } else {
                                temp.x_loc = 1;
                                temp.y_loc = 0;
                             }
                          }
                          break;

                  default:
                          break;
            }
            break;

            default:
               break;
         }

         // Check if should be negative or positive:
         d = (temp.x_loc*fwd_vector.x_loc + temp.y_loc*fwd_vector.y_loc + temp.z_loc*fwd_vector.z_loc);
         a = temp.getLength();
         if( d >= 0 ) {
            fwd_vector.x_loc = temp.x_loc / a;
            fwd_vector.y_loc = temp.y_loc / a;
            fwd_vector.z_loc = temp.z_loc / a;
         } else {
            fwd_vector.x_loc = -1 * temp.x_loc / a;
            fwd_vector.y_loc = -1 * temp.y_loc / a;
            fwd_vector.z_loc = -1 * temp.z_loc / a;
         }
         fwd_vector.cleanVector();
      }
   }

   // Moves the camera to point x,y,z.
   public synchronized void moveTo(double x, double y, double z) {
      eye.setVector(x, y, z);
   }

   // This points the camera so that it is perfectly vertical,
   // and is looking directly at point x,y,z. Use with care.
   public synchronized void lookAt(double x, double y, double z) {

      double a, b, c;

      // Any earlier orientation, including roll, is discarded. The two sweeps below are measured
      // from the default +y view, and the final orientation has no roll.
      up_vector.setVector(0,0,1);
      right_vector.setVector(1,0,0);
      fwd_vector.setVector(0,1,0);

      // a, b, c form the offset from the eye to the target.
      a = x - eye.x_loc;
      b = y - eye.y_loc;
      c = z - eye.z_loc;

      // First, sweep an angle around the up vector to match
      // the x and y pieces. Essentially, we turn our eye
      // across in the x-y plane until we are facing the thing.
      // Since we are staying in the x-y plane here, the z
      // entry is 0:

      MVector direction = new MVector(a,b,0);
      // MVector is allocated here on every call, unlike the drawing paths, which reuse scratch
      // fields.
      if (direction.getLength() != 0) { // otherwise, stick with looking forward!
         // More than 90 degrees from right means the target lies on the -x side. Example: eye
         // (0,-50,0) and target (10,-40,0) give direction (10,10,0), which is 45 degrees from
         // right, so the camera turns right by the 45 degrees between forward and direction.
         if (right_vector.getAngle(direction) > Math.PI/2) {
            rotateLeft(fwd_vector.getAngle(direction));
         } else {
            rotateRight(fwd_vector.getAngle(direction));
         }
      }

      // Now, sweep an angle around the right vector
      // to match z.

      direction.setVector(a,b,c);
      if (direction.getLength() != 0) { // otherwise, stick with looking forward!
         // More than 90 degrees from up means the target is below. rotateForward tips forward
         // toward -up, and the angle is measured from the forward vector left by the first sweep.
         if (up_vector.getAngle(direction) > Math.PI/2) {
            rotateForward(fwd_vector.getAngle(direction));
         } else {
            rotateBackward(fwd_vector.getAngle(direction));
         }
      }
   }

   public synchronized void setViewangle(double newviewangle) {
      if( newviewangle > 0 && newviewangle < Math.PI/2 ) {
         viewangle = newviewangle;
      }
   }

   public synchronized void rotateForward() {
      rotateForward( rot_angle );
   }

   public synchronized void rotateForward( double rot_angle ) {

      // Rotation about the right vector (pitch): up' = fwd·sinθ + up·cosθ and fwd' = fwd·cosθ −
      // up·sinθ; right is unchanged. Both results read both old vectors, so they go through temp1
      // and temp2 before either is written. At θ = 90°, up becomes the old forward and forward
      // becomes −old up, so the camera looks down.
      temp1.x_loc = fwd_vector.x_loc*Math.sin(rot_angle) + up_vector.x_loc*Math.cos(rot_angle);
      temp1.y_loc = fwd_vector.y_loc*Math.sin(rot_angle) + up_vector.y_loc*Math.cos(rot_angle);
      temp1.z_loc = fwd_vector.z_loc*Math.sin(rot_angle) + up_vector.z_loc*Math.cos(rot_angle);

      temp2.x_loc = fwd_vector.x_loc*Math.cos(rot_angle) - up_vector.x_loc*Math.sin(rot_angle);
      temp2.y_loc = fwd_vector.y_loc*Math.cos(rot_angle) - up_vector.y_loc*Math.sin(rot_angle);
      temp2.z_loc = fwd_vector.z_loc*Math.cos(rot_angle) - up_vector.z_loc*Math.sin(rot_angle);

      up_vector.x_loc = temp1.x_loc;
      up_vector.y_loc = temp1.y_loc;
      up_vector.z_loc = temp1.z_loc;

      fwd_vector.x_loc = temp2.x_loc;
      fwd_vector.y_loc = temp2.y_loc;
      fwd_vector.z_loc = temp2.z_loc;

      // Keep the three vectors unit length and perpendicular.

      fixVectors();
   }

   public synchronized void rotateBackward() {
      rotateBackward( rot_angle );
   }

   public synchronized void rotateBackward(double rot_angle) {

     // Inverse pitch: at θ = 90°, forward becomes the old up and up becomes −old forward, so the
     // camera looks up.
     temp1.x_loc = -1*fwd_vector.x_loc*Math.sin(rot_angle) + up_vector.x_loc*Math.cos(rot_angle);
     temp1.y_loc = -1*fwd_vector.y_loc*Math.sin(rot_angle) + up_vector.y_loc*Math.cos(rot_angle);
     temp1.z_loc = -1*fwd_vector.z_loc*Math.sin(rot_angle) + up_vector.z_loc*Math.cos(rot_angle);

     temp2.x_loc = fwd_vector.x_loc*Math.cos(rot_angle) + up_vector.x_loc*Math.sin(rot_angle);
     temp2.y_loc = fwd_vector.y_loc*Math.cos(rot_angle) + up_vector.y_loc*Math.sin(rot_angle);
     temp2.z_loc = fwd_vector.z_loc*Math.cos(rot_angle) + up_vector.z_loc*Math.sin(rot_angle);

     up_vector.x_loc = temp1.x_loc;
     up_vector.y_loc = temp1.y_loc;
     up_vector.z_loc = temp1.z_loc;

     fwd_vector.x_loc = temp2.x_loc;
     fwd_vector.y_loc = temp2.y_loc;
     fwd_vector.z_loc = temp2.z_loc;

     // Keep the three vectors unit length and perpendicular.

     fixVectors();
   }

   public synchronized void rotateRight() {
     rotateRight( rot_angle );
   }

   public synchronized void rotateRight( double rot_angle ) {

     // Rotation about up (yaw): fwd' = right·sinθ + fwd·cosθ and right' = right·cosθ − fwd·sinθ.
     // At θ = 90°, forward becomes the old right.
     temp1.x_loc = right_vector.x_loc*Math.sin(rot_angle) + fwd_vector.x_loc*Math.cos(rot_angle);
     temp1.y_loc = right_vector.y_loc*Math.sin(rot_angle) + fwd_vector.y_loc*Math.cos(rot_angle);
     temp1.z_loc = right_vector.z_loc*Math.sin(rot_angle) + fwd_vector.z_loc*Math.cos(rot_angle);

     temp2.x_loc = right_vector.x_loc*Math.cos(rot_angle) - fwd_vector.x_loc*Math.sin(rot_angle);
     temp2.y_loc = right_vector.y_loc*Math.cos(rot_angle) - fwd_vector.y_loc*Math.sin(rot_angle);
     temp2.z_loc = right_vector.z_loc*Math.cos(rot_angle) - fwd_vector.z_loc*Math.sin(rot_angle);

     fwd_vector.x_loc = temp1.x_loc;
     fwd_vector.y_loc = temp1.y_loc;
     fwd_vector.z_loc = temp1.z_loc;

     right_vector.x_loc = temp2.x_loc;
     right_vector.y_loc = temp2.y_loc;
     right_vector.z_loc = temp2.z_loc;

     // Keep the three vectors unit length and perpendicular.

     fixVectors();
   }

   public synchronized void rotateLeft() {
     rotateLeft( rot_angle );
   }

   public synchronized void rotateLeft(double rot_angle) {

     // Inverse yaw: at θ = 90°, forward becomes −old right and right becomes the old forward.
     temp1.x_loc = -1*right_vector.x_loc*Math.sin(rot_angle) + fwd_vector.x_loc*Math.cos(rot_angle);
     temp1.y_loc = -1*right_vector.y_loc*Math.sin(rot_angle) + fwd_vector.y_loc*Math.cos(rot_angle);
     temp1.z_loc = -1*right_vector.z_loc*Math.sin(rot_angle) + fwd_vector.z_loc*Math.cos(rot_angle);

     temp2.x_loc = right_vector.x_loc*Math.cos(rot_angle) + fwd_vector.x_loc*Math.sin(rot_angle);
     temp2.y_loc = right_vector.y_loc*Math.cos(rot_angle) + fwd_vector.y_loc*Math.sin(rot_angle);
     temp2.z_loc = right_vector.z_loc*Math.cos(rot_angle) + fwd_vector.z_loc*Math.sin(rot_angle);

     fwd_vector.x_loc = temp1.x_loc;
     fwd_vector.y_loc = temp1.y_loc;
     fwd_vector.z_loc = temp1.z_loc;

     right_vector.x_loc = temp2.x_loc;
     right_vector.y_loc = temp2.y_loc;
     right_vector.z_loc = temp2.z_loc;

     // Keep the three vectors unit length and perpendicular.

     fixVectors();
   }

   public synchronized void rotateClockwise() {
      rotateClockwise( rot_angle );
   }

   public synchronized void rotateClockwise( double rot_angle ) {

      // Rotation about forward (roll): up' = right·sinθ + up·cosθ and right' = right·cosθ −
      // up·sinθ. At θ = 90°, up becomes the old right.
      temp1.x_loc = right_vector.x_loc*Math.sin(rot_angle) + up_vector.x_loc*Math.cos(rot_angle);
      temp1.y_loc = right_vector.y_loc*Math.sin(rot_angle) + up_vector.y_loc*Math.cos(rot_angle);
      temp1.z_loc = right_vector.z_loc*Math.sin(rot_angle) + up_vector.z_loc*Math.cos(rot_angle);

      temp2.x_loc = right_vector.x_loc*Math.cos(rot_angle) - up_vector.x_loc*Math.sin(rot_angle);
      temp2.y_loc = right_vector.y_loc*Math.cos(rot_angle) - up_vector.y_loc*Math.sin(rot_angle);
      temp2.z_loc = right_vector.z_loc*Math.cos(rot_angle) - up_vector.z_loc*Math.sin(rot_angle);

      up_vector.x_loc = temp1.x_loc;
      up_vector.y_loc = temp1.y_loc;
      up_vector.z_loc = temp1.z_loc;

      right_vector.x_loc = temp2.x_loc;
      right_vector.y_loc = temp2.y_loc;
      right_vector.z_loc = temp2.z_loc;


      // Keep the three vectors unit length and perpendicular.

      fixVectors();
   }

   public synchronized void rotateCounterClockwise() {
     rotateCounterClockwise( rot_angle );
   }

   public synchronized void rotateCounterClockwise(double rot_angle) {

      // Inverse roll: at θ = 90°, up becomes −old right and right becomes the old up.
      temp1.x_loc = -1*right_vector.x_loc*Math.sin(rot_angle) + up_vector.x_loc*Math.cos(rot_angle);
      temp1.y_loc = -1*right_vector.y_loc*Math.sin(rot_angle) + up_vector.y_loc*Math.cos(rot_angle);
      temp1.z_loc = -1*right_vector.z_loc*Math.sin(rot_angle) + up_vector.z_loc*Math.cos(rot_angle);

      temp2.x_loc = right_vector.x_loc*Math.cos(rot_angle) + up_vector.x_loc*Math.sin(rot_angle);
      temp2.y_loc = right_vector.y_loc*Math.cos(rot_angle) + up_vector.y_loc*Math.sin(rot_angle);
      temp2.z_loc = right_vector.z_loc*Math.cos(rot_angle) + up_vector.z_loc*Math.sin(rot_angle);

      up_vector.x_loc = temp1.x_loc;
      up_vector.y_loc = temp1.y_loc;
      up_vector.z_loc = temp1.z_loc;

      right_vector.x_loc = temp2.x_loc;
      right_vector.y_loc = temp2.y_loc;
      right_vector.z_loc = temp2.z_loc;

     // Keep the three vectors unit length and perpendicular.

     fixVectors();
   }

   public synchronized void moveForward() {
     moveForward( move_dist );
   }

   public synchronized void moveForward( double move_dist ) {
      // With unit forward, the eye moves exactly move_dist; a negative distance moves it backward.
      // The basis does not change, so fixVectors is not needed.
      eye.x_loc = eye.x_loc + fwd_vector.x_loc*move_dist;
      eye.y_loc = eye.y_loc + fwd_vector.y_loc*move_dist;
      eye.z_loc = eye.z_loc + fwd_vector.z_loc*move_dist;
   }

   public synchronized void moveBackward() {
     moveBackward( move_dist );
   }

   public synchronized void moveBackward( double move_dist ) {
      // Mirror of moveForward, subtracting along forward.
      eye.x_loc = eye.x_loc - fwd_vector.x_loc*move_dist;
      eye.y_loc = eye.y_loc - fwd_vector.y_loc*move_dist;
      eye.z_loc = eye.z_loc - fwd_vector.z_loc*move_dist;
   }

   public synchronized void moveRight() {
     moveRight( move_dist );
   }

   public synchronized void moveRight( double move_dist ) {
      // Moves the eye along right. The same pattern along right and up is used by moveLeft, moveUp
      // and moveDown.
      eye.x_loc = eye.x_loc + right_vector.x_loc*move_dist;
      eye.y_loc = eye.y_loc + right_vector.y_loc*move_dist;
      eye.z_loc = eye.z_loc + right_vector.z_loc*move_dist;
   }

   public synchronized void moveLeft() {
     moveLeft( move_dist );
   }

   public synchronized void moveLeft( double move_dist ) {
      eye.x_loc = eye.x_loc - right_vector.x_loc*move_dist;
      eye.y_loc = eye.y_loc - right_vector.y_loc*move_dist;
      eye.z_loc = eye.z_loc - right_vector.z_loc*move_dist;
   }

   public synchronized void moveUp() {
     moveUp( move_dist );
   }

   public synchronized void moveUp( double move_dist ) {
      eye.x_loc = eye.x_loc + up_vector.x_loc*move_dist;
      eye.y_loc = eye.y_loc + up_vector.y_loc*move_dist;
      eye.z_loc = eye.z_loc + up_vector.z_loc*move_dist;
   }

   public synchronized void moveDown() {
     moveDown( move_dist );
   }

   public synchronized void moveDown( double move_dist ) {
      eye.x_loc = eye.x_loc - up_vector.x_loc*move_dist;
      eye.y_loc = eye.y_loc - up_vector.y_loc*move_dist;
      eye.z_loc = eye.z_loc - up_vector.z_loc*move_dist;
   }

   // Given a point in 3D, getIntersect finds where on the viewing field
   // to display the 3D point.
   //
   // The results tell how far along the right vector and how far along the
   // up vector the point appears on the rendering plane, which lies in
   // front of the camera perpendicular to the fwd vector. The right-vector
   // coordinate is stored as x_val, the up-vector coordinate as y_val.
   //
   // Returns true if it found the point, returns false otherwise.

   public synchronized boolean getIntersect(MVector theP, ImagePoint theIntersect) {

      double a, b, c, d;

      // A zero up or right vector cannot span the rendering plane, so no coordinates exist.
      if( up_vector.x_loc == 0 && up_vector.y_loc == 0 && up_vector.z_loc == 0 ) return false;
      if( right_vector.x_loc == 0 && right_vector.y_loc == 0 && right_vector.z_loc == 0 ) return false;

      viewLine.setVector( theP.x_loc - eye.x_loc, theP.y_loc - eye.y_loc, theP.z_loc - eye.z_loc );
      // A point at the eye has no view direction.
      if( viewLine.x_loc == 0 && viewLine.y_loc == 0 && viewLine.z_loc == 0 ) return false;

      // The plane that we'll project to is perpendicular to fwd_vector,
      // offset from the eye by fwdrend_vector.

      fwdrend_vector.setVector( fwd_vector );
      if( !using_viewangle ) {
         fwdrend_vector.setLength( fwdrend_distance );
      } else {
         // In view-angle mode the plane sits at distance 1, and the field of view enters later
         // through tan(viewangle).
         fwdrend_vector.setLength( 1.0 );
      }

      // Find the intersection of the view line with that plane by solving
      //
      //   up_vector*s + right_vector*t - viewLine*u = -fwdrend_vector
      //
      // for s, t and u. Each column_N holds one vector of this system.

      column_1.setVector( up_vector.x_loc, up_vector.y_loc, up_vector.z_loc );
      column_2.setVector( right_vector.x_loc, right_vector.y_loc, right_vector.z_loc );
      column_3.setVector( 0.0 - viewLine.x_loc, 0.0 - viewLine.y_loc, 0.0 - viewLine.z_loc );
      // This equals −fwdrend_vector and is the system's right-hand side. It comes from eye +
      // fwdrend + s·up + t·right = eye + u·viewLine, which states that a point on the plane is
      // also a point on the ray.
      column_4.setVector( eye.x_loc - ( eye.x_loc + fwdrend_vector.x_loc ), eye.y_loc - ( eye.y_loc + fwdrend_vector.y_loc ), eye.z_loc - ( eye.z_loc + fwdrend_vector.z_loc ) );

      // Only a near-zero fwdrend_vector makes the right-hand side vanish, which happens when
      // forward has no length.
      if( Math.abs( column_4.x_loc ) <= 0.00001 && Math.abs( column_4.y_loc ) <= 0.00001 && Math.abs( column_4.z_loc ) <= 0.00001 ) {

         // Impossible to solve...
         return false;
      }

      // Point is beside or behind the camera... just don't draw it
      if( fwd_vector.getAngle( viewLine ) >= Math.PI/2 ) {
         return false;
      }

      // Solve by Gaussian elimination. First make sure the x row has a
      // non-zero entry in the 1st column, swapping rows (the x, y and z
      // components of every column) if needed.

      if( Math.abs( column_1.x_loc ) <= 0.00001 ) { // if A_x == 0, then A_y or A_z must not be zero...
         if( Math.abs( column_1.y_loc ) <= 0.00001 ) { // A_x and A_y are both 0, swap the x and z rows
            a = column_1.x_loc;
            column_1.x_loc = column_1.z_loc;
            column_1.z_loc = a;

            b = column_2.x_loc;
            column_2.x_loc = column_2.z_loc;
            column_2.z_loc = b;

            c = column_3.x_loc;
            column_3.x_loc = column_3.z_loc;
            column_3.z_loc = c;

            d = column_4.x_loc;
            column_4.x_loc = column_4.z_loc;
            column_4.z_loc = d;
         } else { // A_x == 0, A_y <> 0: swap the x and y rows
            a = column_1.x_loc;
            column_1.x_loc = column_1.y_loc;
            column_1.y_loc = a;

            b = column_2.x_loc;
            column_2.x_loc = column_2.y_loc;
            column_2.y_loc = b;

            c = column_3.x_loc;
            column_3.x_loc = column_3.y_loc;
            column_3.y_loc = c;

            d = column_4.x_loc;
            column_4.x_loc = column_4.y_loc;
            column_4.y_loc = d;
         }
      }

      // If A_y is zero but A_z isn't, swap the y and z rows.

      if( Math.abs( column_1.y_loc ) <= 0.00001 && Math.abs( column_1.z_loc ) > 0.00001 ) {
         a = column_1.y_loc;
         column_1.y_loc = column_1.z_loc;
         column_1.z_loc = a;

         b = column_2.y_loc;
         column_2.y_loc = column_2.z_loc;
         column_2.z_loc = b;

         c = column_3.y_loc;
         column_3.y_loc = column_3.z_loc;
         column_3.z_loc = c;

         d = column_4.y_loc;
         column_4.y_loc = column_4.z_loc;
         column_4.z_loc = d;
      }

      // Eliminate A_y and A_z using the x row.

      if( Math.abs( column_1.y_loc ) > 0.00001 ) {
         a = column_1.y_loc;

         column_1.y_loc = column_1.y_loc * column_1.x_loc - column_1.x_loc * a; // sets second term to 0
         column_2.y_loc = column_2.y_loc * column_1.x_loc - column_2.x_loc * a;
         column_3.y_loc = column_3.y_loc * column_1.x_loc - column_3.x_loc * a;
         column_4.y_loc = column_4.y_loc * column_1.x_loc - column_4.x_loc * a;
      }
      if( Math.abs( column_1.z_loc ) > 0.00001 ) {
         a = column_1.z_loc;

         column_1.z_loc = column_1.z_loc * column_1.x_loc - column_1.x_loc * a; // sets third term to 0
         column_2.z_loc = column_2.z_loc * column_1.x_loc - column_2.x_loc * a;
         column_3.z_loc = column_3.z_loc * column_1.x_loc - column_3.x_loc * a;
         column_4.z_loc = column_4.z_loc * column_1.x_loc - column_4.x_loc * a;
      }

      // Now check B_y. If it's 0, swap the y and z rows:
      if( Math.abs( column_2.y_loc ) <= 0.00001 ) { // B_y is 0, is B_z?
         if( Math.abs( column_2.z_loc ) > 0.00001 ) { // B_z is a number!

            a = column_2.y_loc;
            column_2.y_loc = column_2.z_loc;
            column_2.z_loc = a;

            b = column_3.y_loc;
            column_3.y_loc = column_3.z_loc;
            column_3.z_loc = b;

            c = column_4.y_loc;
            column_4.y_loc = column_4.z_loc;
            column_4.z_loc = c;
         } else {        // Everything else is 0 in this row... impossible to solve...

            return false;
         }
      }

      // Now, we have a good B_y. need to get a zero at B_z
      if( Math.abs( column_2.z_loc ) > 0.00001 ) {
         a = column_2.z_loc;

         column_2.z_loc = column_2.z_loc * column_2.y_loc - column_2.y_loc * a; // sets third term to 0
         column_3.z_loc = column_3.z_loc * column_2.y_loc - column_3.y_loc * a;
         column_4.z_loc = column_4.z_loc * column_2.y_loc - column_4.y_loc * a;
      }

      // Insignificant C value. Can't solve it...
      if( Math.abs( column_3.z_loc ) <= 0.00001 ) {

         return false;
      }

      // Back substitution. "u" (c) scales the view line; the ray must
      // travel forward to intersect with the rendering plane.
      c = column_4.z_loc / column_3.z_loc;
      if( c <= 0 ) {

         return false;
      }

      // "t" (b) is the right-vector coordinate
      b = ( column_4.y_loc - column_3.y_loc * c ) / column_2.y_loc;

      // "s" (a) is the up-vector coordinate
      a = ( column_4.x_loc - column_3.x_loc * c - column_2.x_loc * b ) / column_1.x_loc;

      // Scale to screen pixels (the screen is 480 pixels high).
      if( using_viewangle ) {
         // A plane coordinate of tan(viewangle) maps to 240 pixels, half the 480-pixel height.
         // Worked example with the default camera, point (5,0,0) and viewangle 10°: viewLine is
         // (5,50,0), u = 0.02, t = 0.1, s = 0, so x_val ≈ 0.1·240/0.1763 ≈ 136, which is pixel
         // column 455.
         theIntersect.setPoint( b * 240.0 / Math.tan( viewangle ), a * 240.0 / Math.tan( viewangle ) );
      } else {
         theIntersect.setPoint( b * ( 480.0 / screen_height ), a * ( 480.0 / screen_height ) );
      }

      return true;
   }

   /*----------------------------------------------------------------------------------
    * Mouse handler for the world view panel
    *----------------------------------------------------------------------------------*/

   class WorldViewMouseAdapter extends MouseAdapter {

      WorldViewMouseAdapter( WorldView view ) {
      }

      /**
       * requestFocus lets the panel receive key events after a click, and repaint schedules a full
       * redraw.
       */
      public void mouseClicked( MouseEvent e ) {

         // Grab keyboard focus if not already:

         worldPanel.requestFocus();

         // Re-draw whole thing just in case.

         worldPanel.repaint();
      }
   }

   /**
    * Panel that draws the world view, either as a wireframe or as a rendered image.
    **/

   class WorldViewPanel extends JPanel {

      public void paintComponent( Graphics g ) {

         super.paintComponent( g );
         // setState(true) and setState(false) bracket everything this paint draws.
         myExperiment.getRenderController().setState( true );

         // While the experiment reports a reset, only the background cleared by
         // super.paintComponent is shown.
         if( myExperiment.getReset() == false ) {

            // See if image rendering is requested:

            if( usingWireframe ) {
               // After a rendered frame, the wireframe is drawn and one extra repaint is queued,
               // so a rendered image stays on screen only until the next paint.
               if( justRendered ) {
                  paintWireframe( g );
                  justRendered = false;

                  // Repaint once more after a rendered image.

                  this.repaint();
               } else {
                  paintWireframe( g );
               }
            } else {
               renderImage( g );
               usingWireframe = true;
               justRendered = true;
            }
         }
         myExperiment.getRenderController().setState( false );
      }

      /**
       * Draws in order: grid, spheres, molecule paths and sphere labels (these three only when
       * getCell() is non-null), then the run time and the title. The later items are drawn over
       * the earlier ones.
       */
      private synchronized void paintWireframe( Graphics g ) {

         Molecule thisM;
         PointList thisPl;
         long seededCount;
         long plottedCount;
         double runTime;
         String ptxt;

         if( showingGrid ) {
            paintGrid( g );
         }

         if( myExperiment.getCell() != null ) {

           if( showingSpheres ) {
             for( int s = 0; s < myExperiment.getCells(); s++ ) {
               if( myExperiment.getCell(s) != null ) {
                  myExperiment.getCell( s ).getOrigin( origin );
                  myExperiment.getCell( s ).getToAngle( toAngle );
                  myExperiment.getCell( s ).getNormal1( normal1 );
                  myExperiment.getCell( s ).getNormal2( normal2 );

                  // Each sphere is drawn with 20 segments per circle, using the cell's cap angle
                  // for the cap outline.
                  paintSphere( g, origin, toAngle, normal1, normal2, myExperiment.getCell( s ).getRadius(), myExperiment.getCell(s).getAngle(), 20 );
               }
             }
           }

           if( showingMolecules ) {
              if(myExperiment.getFirstMol() != null) {

                 // Calculate total number seeded

                 seededCount = 0;

                 if(myExperiment.getGroup() != null) {

                    for (int i = 0; i<myExperiment.getGroups(); i++) {
                       if(myExperiment.getGroup(i) != null) {
                          // Sums getSeeded over every non-null group into seededCount.
                          seededCount = seededCount + myExperiment.getGroup(i).getSeeded();
                       }
                    }
                 }

                 // Draw the molecules on the world view panel
                 thisPl = myExperiment.getFirstMol();
                 plottedCount = 0;
                 // Stops after pointsShown molecules have been drawn or at the end of the list.
                 // Only molecules that are not degraded and are external are counted, so skipped
                 // entries do not use up the limit.
                 while( plottedCount < pointsShown && thisPl != null ) {
                     if( plottedCount < pointsShown ) {
                        if( thisPl.thisMolecule != null ) {

                           thisM = thisPl.thisMolecule;
                           if( !thisM.getDegraded() && thisM.getExternal() ) {
                              int thisCell = thisM.getCell();
                              int thisGroup = thisM.getGroup();

                              // Outside the flat-contact model, each molecule is drawn as a
                              // four-sided path: the direct segment between its current and last
                              // position, plus a detour through two points pushed out from the
                              // cell centre.
                              if( !myExperiment.getFlatContact() ) {

                                 // mechanism for plotting line colors
                                 // blue = regular
                                 // orange = bounce -> last position
                                 // red = position -> bounce of a bounced bound molecule
                                 // yellow = bound -> emission

                                 if( thisM.getBoundState() ) {
                                    int boundTo = thisM.getBoundTo();
                                    if( thisM.getBounced() ) {

                                       if( !myExperiment.getFlatContact() ) {
                                          thisM.putPosition( thisPos );
                                          thisM.putLastPosition( lastPos );
                                          thisM.putBouncePosition( bounce );

                                          // plot line from position to bounce
                                          v1.setVector( thisPos );
                                          v2.setVector( bounce );
                                          myExperiment.getCell( thisCell ).getOrigin( origin );
                                          v1.subtract( origin );
                                          v2.subtract( origin );
                                          // v1 and v2 are the two ends of the segment, placed
                                          // radially from the cell origin. v1 sits at radius +
                                          // d·1e7 and v2 at radius + d·5e6, so with a positive d
                                          // the v1 end lies further out.
                                          v1.setLength( myExperiment.getCell( thisCell ).getRadius() + myExperiment.getGroup( thisGroup ).getDistanceArray( boundTo ) * 1e7 );
                                          v2.setLength( myExperiment.getCell( thisCell ).getRadius() + myExperiment.getGroup( thisGroup ).getDistanceArray( boundTo ) * 5e6 );
                                          v1.add( origin );
                                          v2.add( origin );
                                          plotLine( g, thisPos, bounce, Color.red );
                                          plotLine( g, thisPos, v1, Color.red );
                                          plotLine( g, v1, v2, Color.red );
                                          plotLine( g, v2, bounce, Color.red );

                                          // plot line from bounce to lastPos
                                          v1.setVector( bounce );
                                          v2.setVector( lastPos );
                                          v1.subtract( origin );
                                          v2.subtract( origin );
                                          v1.setLength( myExperiment.getCell( thisCell ).getRadius() + myExperiment.getGroup( thisGroup ).getDistanceArray( boundTo ) * 5e6 );
                                          // Skipped when lastPos equals the cell origin, because a
                                          // zero vector has no direction to stretch; v2 then stays
                                          // at the origin.
                                          if( v2.getLength() != 0 ) {
                                             v2.setLength( myExperiment.getCell( thisCell ).getRadius() + myExperiment.getGroup( thisGroup ).getDistanceArray( boundTo ) * 2e6 );
                                          }
                                          v1.add( origin );
                                          v2.add( origin );
                                          plotLine( g, bounce, lastPos, Color.orange );
                                          plotLine( g, bounce, v1, Color.orange );
                                          plotLine( g, v1, v2, Color.orange );
                                          plotLine( g, v2, lastPos, Color.orange );
                                       }
                                    } else {
                                       // non bounced bound case
                                       // plot lines from position to sphere to lastPos
                                       thisM.putPosition( thisPos );
                                       thisM.putLastPosition( lastPos );

                                       v1.setVector( thisPos );
                                       v2.setVector( lastPos );
                                       myExperiment.getCell( thisCell ).getOrigin( origin );
                                       v1.subtract( origin );
                                       v2.subtract( origin );
                                       v1.setLength( myExperiment.getCell( thisCell ).getRadius() + myExperiment.getGroup( thisGroup ).getDistanceArray( boundTo ) * 1e7 );
                                       if( v2.getLength() != 0 ) {
                                          v2.setLength( myExperiment.getCell( thisCell ).getRadius() + myExperiment.getGroup( thisGroup ).getDistanceArray( boundTo ) * 2e6 );
                                       }
                                       v1.add( origin );
                                       v2.add( origin );
                                       plotLine( g, thisPos, lastPos, Color.yellow );
                                       plotLine( g, thisPos, v1, Color.yellow );
                                       plotLine( g, v1, v2, Color.yellow );
                                       plotLine( g, v2, lastPos, Color.yellow );
                                    }
                                 } else {
                                    // Regular molecule case
                                    // plot lines from position to sphere to lastPos

                                    thisM.putPosition( thisPos );
                                    thisM.putLastPosition( lastPos );

                                    v1.setVector( thisPos );
                                    v2.setVector( lastPos );
                                    myExperiment.getCell( thisM.getCell() ).getOrigin( origin );
                                    v1.subtract( origin );
                                    v2.subtract( origin );
                                    // A regular molecule uses its group's entry height instead of
                                    // the bound distance. v1 sits at radius + h·1e7 and v2 at
                                    // radius + h·2e6 from the cell origin.
                                    v1.setLength( myExperiment.getCell( thisM.getCell() ).getRadius() + myExperiment.getGroup( thisM.getGroup() ).getEntryHeight() * 1e7 );
                                    if( v2.getLength() != 0 ) {
                                       v2.setLength( myExperiment.getCell( thisM.getCell() ).getRadius() + myExperiment.getGroup( thisM.getGroup() ).getEntryHeight() * 2e6 );
                                    }
                                    v1.add( origin );
                                    v2.add( origin );
                                    plotLine( g, thisPos, lastPos, Color.blue );
                                    plotLine(g, thisPos, v1, Color.blue);
                                    plotLine(g, v1, v2, Color.blue);
                                    plotLine(g, v2, lastPos, Color.blue);
                                 }

                                 plottedCount++;
                              } else {
                                 // case where flat contact model is on
                                 thisM.putPosition( thisPos );
                                 thisM.putLastPosition( lastPos );

                                 myExperiment.getCell( thisCell ).getOrigin( origin );
                                 myExperiment.getCell( thisCell ).getToAngle( toAngle );

                                 if( thisM.isInContactArea() ) {
                                    // Inside the contact area, the offset point is the current
                                    // position moved along the cell's toAngle direction instead of
                                    // radially. The bound version draws its leg to that point in
                                    // orange.
                                    v1.setVector( toAngle );
                                    if( !thisM.getBoundState() ) {
                                       // traveling molecule inside contact area, plot a triangle in blue
                                       v1.setLength( myExperiment.getGroup( thisM.getGroup() ).getEntryHeight() * 1e7 );
                                       v1.add( thisPos );
                                       plotLine( g, thisPos, lastPos, Color.blue );
                                       plotLine( g, thisPos, v1, Color.blue );
                                       plotLine( g, v1, lastPos, Color.blue );
                                    } else {
                                       // bound molecule inside contact area, plot a triangle in yellow and orange
                                       v1.setLength( myExperiment.getGroup( thisM.getGroup() ).getDistanceArray( thisM.getBoundTo() ) * 1e7 );
                                       v1.add( thisPos );
                                       plotLine( g, thisPos, lastPos, Color.yellow );
                                       plotLine( g, thisPos, v1, Color.orange );
                                       plotLine( g, v1, lastPos, Color.yellow );
                                    }
                                 } else {
                                    // bound or travelling molecule in open space, plot a triangle in blue
                                    v1.setVector( thisPos );
                                    v1.subtract( origin );
                                    v1.setLength( myExperiment.getCell( thisM.getCell() ).getRadius() + myExperiment.getGroup( thisM.getGroup() ).getEntryHeight() * 1e7 );
                                    v1.add( origin );
                                    plotLine( g, thisPos, lastPos, Color.blue );
                                    plotLine( g, thisPos, v1, Color.blue );
                                    plotLine( g, v1, lastPos, Color.blue );
                                 }

                                 plottedCount++;
                              }
                           }
                        }
                     }
                     thisPl = thisPl.nextEntry;
                 }

              }
           }

           if( showingLabels ) {
             for( int s = 0; s < myExperiment.getCells(); s++ ) {
               if( myExperiment.getCell( s ) != null ) {
                  myExperiment.getCell( s ).getOrigin( origin );
                  paintSphereLabels( g, origin, s );
               }
             }
           }

         }

         runTime = myExperiment.getRunTime();
         // Rounds to 4 decimals and caps the text at 12 characters. Example: 123.45678 → "Time:
         // 123.4568" (14 characters) → "Time: 123.45".
         ptxt = Double.toString( Math.round( runTime * 10000 ) / 10000. );
         ptxt = "Time: " + ptxt;
         if( ptxt.length() > 12 ) {
            ptxt = ptxt.substring( 0, 12 );
         }
         g.setFont( timeFont );
         g.setColor( java.awt.Color.red );
         g.drawString( ptxt, 10, 460 );
         plotTitleText(g);
      }

      /**
       * Same molecule selection and clamping as saveFile, but each pixel is painted as a one-pixel
       * line, giving 640·480 setColor and drawLine calls and a new Color per pixel.
       */
      private synchronized void renderImage(Graphics g) {
         Molecule thisM;
         PointList thisPl;
         long r, b, gr;

         thisPl = myExperiment.getFirstMol();

         imageBuffer.clearBuffer();

         while( thisPl != null ) {
            thisM = thisPl.thisMolecule;
            if( thisM.getDegraded() == false && thisM.getExternal() == true && thisM.getBleached() == false ) {
               renderPoint( thisM );
            }
            thisPl = thisPl.nextEntry;
         }

         for( int y = 0; y < 480; y++ ) {
            for( int x = 0; x < 640; x++ ) {
               // Make sure values don't exceed 255.
               r = imageBuffer.redBuffer[x][y];
               gr = imageBuffer.greenBuffer[x][y];
               b = imageBuffer.blueBuffer[x][y];

               if( r > 255 ) {
                  r = 255;
               }
               if( gr > 255 ) {
                  gr = 255;
               }
               if( b > 255 ) {
                  b = 255;
               }

               g.setColor( new java.awt.Color( (int)r, (int)gr, (int)b ) );
               g.drawLine( x, y, x, y );
            }
         }
      }

      private synchronized void plotLine(Graphics g, MVector v1, MVector v2, Color theColor) {
         g.setColor( theColor );

         // Both endpoints must project, or the whole segment is dropped. Each call overwrites the
         // shared p1 and p2.
         if( getIntersect( v1, p1 ) && getIntersect( v2, p2 ) ) {

            // Skip lines that project far offscreen.

            if( Math.abs( p1.x_val ) < 2000 && Math.abs( p1.y_val ) < 2000 && Math.abs( p2.x_val ) < 2000 && Math.abs( p2.y_val ) < 2000 ) {
               // The int casts truncate toward zero, unlike renderPoint's rounding. For example,
               // x_val −0.7 gives column 319 here but 318 in renderPoint.
               g.drawLine( MIDDLE_X + (int)p1.x_val, MIDDLE_Y - (int)p1.y_val,
                  MIDDLE_X + (int)p2.x_val, MIDDLE_Y - (int)p2.y_val );
            }
         }
      }

      private synchronized void plotLine(Graphics g, MVector v1, MVector v2) {
            plotLine(g, v1, v2, Color.black);
      }

      private synchronized void plotPoint(Graphics g, MVector point, Color theColor) {
         // A point is drawn as a zero-length line, so it uses the same projection and 2000-unit
         // limit as plotLine.
         plotLine(g, point, point, theColor);
      }

      private synchronized void plotPoint(Graphics g, MVector point) {
         plotLine(g, point, point, Color.blue );
      }

      private synchronized void plotText(Graphics g, MVector v, String theText, Color theColor) {

         g.setColor( theColor );

         if( getIntersect( v, p1 ) ) {
            if( Math.abs( p1.x_val ) < 2000 && Math.abs( p1.y_val ) < 2000 ) {
               g.setFont( sphereFont );
               // The projected point becomes the text's left baseline position, not its centre.
               g.drawString( theText, MIDDLE_X + (int)p1.x_val, MIDDLE_Y - (int)p1.y_val );
            }
         }
      }

      private synchronized void plotText(Graphics g, MVector v, String theText) {
         plotText(g, v, theText, Color.red);
      }

      private synchronized void plotTitleText(Graphics g) {

         g.setFont( timeFont );
         g.setColor( java.awt.Color.red );
         FontMetrics metrics = g.getFontMetrics();
         int textWidth = 0;
         textWidth = metrics.stringWidth(titleText);
         int textHeight = metrics.getHeight();
         // The title is centred on column 320 using the font's measured width, with its baseline
         // one font height below row 10.
         g.drawString( titleText, 320 - (textWidth/2), 10 + textHeight );

      }

      private synchronized void paintGrid(Graphics g) {
         // Draw a small cross at every grid intersection.

         int x, y;

         g.setColor( java.awt.Color.black );

         // Crosses at every 10 units from −100 to 100 on both axes in the z = 0 plane, 21 × 21 of
         // them. This first pass draws the 4-unit arms along x, and the next pass draws the arms
         // along y.
         for( x = -100; x < 110; x = x + 10 ) {
            for( y = -100; y < 110; y = y + 10 ) {

               start.setVector( x - 2, y, 0 );
               end.setVector( x + 2, y, 0 );
               plotLine( g, start, end, Color.black );

            }
         }

         for( x = -100; x < 110; x = x + 10 ) {
            for( y = -100; y < 110; y = y + 10 ) {
               start.setVector( x, y - 2, 0 );
               end.setVector( x, y + 2, 0 );
               plotLine( g, start, end, Color.black );
            }
         }
      }

      private synchronized void paintSphereLabels(Graphics g, MVector center, int n) {
         // The label is "S" followed by the cell's index in the experiment.
         String s = "S" + n;
         plotText(g, center, s, Color.red);
      }

      private synchronized void paintPoint(Graphics g, MVector center) {
         plotPoint(g, center, Color.blue);
      }


      // Draws a wireframe of a sphere, an arrow along toAngle and the
      // outline of the cap around it.

      private synchronized void paintSphere(Graphics g, MVector center, MVector toAngle, MVector normal1, MVector normal2, double radius, double cap_angle, int numplot) {

         double theta, phi, a, b;
         double theta_max, phi_max, theta_step, phi_step;

         theta_max = 2 * Math.PI;
         phi_max = Math.PI;

         // Both steps are 2π/numplot; with numplot 20 that is 18 degrees. In each sphere point,
         // theta is measured from the +z axis and phi is the azimuth around z.
         theta_step = 2 * Math.PI / numplot;
         phi_step = 2 * Math.PI / numplot;

         // Meridians:
         for( phi = 0; phi < phi_max; phi = phi + phi_step ) {
            // Each meridian runs theta over a full turn, so one pass draws a great circle through
            // both poles at azimuths phi and phi + π. This is why phi only needs to cover half a
            // turn.
            for( theta = 0; theta < theta_max; theta = theta + theta_step ) {

               a = center.z_loc + radius * Math.cos(theta);
               b = radius * Math.sin(theta);
               start.setVector( center.x_loc + b * Math.cos(phi), center.y_loc + b * Math.sin(phi), a );

               a = center.z_loc + radius * Math.cos(theta + theta_step);
               b = radius * Math.sin(theta + theta_step);
               end.setVector( center.x_loc + b * Math.cos(phi), center.y_loc + b * Math.sin(phi), a );

               plotLine(g, start, end, Color.green );
            }
         }

         // Parallels:
         for( theta = theta_step; theta < Math.PI; theta = theta + theta_step ) {
            // Parallels start one step away from each pole, so the poles themselves get no
            // zero-radius circle.
            for( phi = 0; phi < 2 * Math.PI; phi = phi + phi_step ) {

               a = center.z_loc + radius * Math.cos(theta);
               b = radius * Math.sin(theta);
               start.setVector( center.x_loc + b * Math.cos(phi), center.y_loc + b * Math.sin(phi), a );

               a = center.z_loc + radius * Math.cos(theta);
               b = radius * Math.sin(theta);
               end.setVector( center.x_loc + b * Math.cos(phi + phi_step), center.y_loc + b * Math.sin(phi + phi_step), a );

               plotLine(g, start, end, Color.green );
            }
         }

         // Draw an arrow (pink) from the center along toAngle:

         v1.setVector(toAngle);
         // v1 is the arrow tip at 1.5·radius along toAngle. The arrowhead's base point v4 is at
         // 1.3·radius, and v2 and v3 are offset 0.2·radius from it along normal1 and normal2 to
         // form two barbs.
         v1.setLength( radius * 1.5 );
         v1.add(center);

         plotLine(g, v1, center, Color.magenta);

         v4.setVector( toAngle );
         v4.setLength( radius * 1.3 );
         v4.add( center );
         v2.setVector( normal1 );
         v3.setVector( normal2 );
         v2.setLength( radius * 0.2 );
         v3.setLength( radius * 0.2 );
         v2.add( v4 );
         v3.add( v4 );
         plotLine( g, v2, v4, Color.magenta );
         plotLine( g, v3, v4, Color.magenta );
         plotLine( g, v2, v1, Color.magenta );
         plotLine( g, v3, v1, Color.magenta );

         // Outline the cap: a ring at the cap's edge joined to a larger ring outside the sphere.

         v1.setVector( toAngle );
         // v1 is the centre of the cap circle at radius·cos(cap_angle) along toAngle, and
         // capRadius = radius·sin(cap_angle) is the circle's radius. With cap_angle π/2, the
         // centre is the sphere centre and the ring radius is the full radius.
         v1.setLength( radius * Math.cos( cap_angle ) );
         v1.add( center );
         double capRadius = radius * Math.sin( cap_angle );
         for( int j = 0; j < numplot; j++ ) {
            v2.setVector( normal1 );
            v3.setVector( normal1 );
            v4.setVector( normal2 );
            v5.setVector( normal2 );
            double cos1 = Math.cos( (double) j / numplot * 2.0 * Math.PI ) * capRadius;
            double cos2 = Math.cos( (double) (j + 1) / numplot * 2.0 * Math.PI ) * capRadius;
            double sin1 = Math.sin( (double) j / numplot * 2.0 * Math.PI ) * capRadius;
            double sin2 = Math.sin( (double) (j + 1) / numplot * 2.0 * Math.PI ) * capRadius;
            // Each lengths is set from an absolute value, and negVector restores the sign, so v2 +
            // v4 equals normal1·cos + normal2·sin scaled by capRadius for angle j/numplot of a
            // turn.
            v2.setLength( Math.abs( cos1 ) );
            v4.setLength( Math.abs( sin1 ) );
            v3.setLength( Math.abs( cos2 ) );
            v5.setLength( Math.abs( sin2 ) );
            if( cos1 < 0 ) {
               v2.negVector();
            }
            if( sin1 < 0 ) {
               v4.negVector();
            }
            if( cos2 < 0 ) {
               v3.negVector();
            }
            if( sin2 < 0 ) {
               v5.negVector();
            }
            v2.add( v4 );
            v3.add( v5 );
            v2.add( v1 );
            v3.add( v1 );
            // v4 and v5 copy the two ring points and push them radially out to 1.2·radius. The
            // four lines below join each inner segment to its outer copy as one quadrilateral per
            // step.
            v4.setVector( v2 );
            v5.setVector( v3 );
            v4.subtract( center );
            v5.subtract( center );
            v4.setLength( radius * 1.2 );
            v5.setLength( radius * 1.2 );
            v4.add( center );
            v5.add( center );
            plotLine( g, v2, v3, Color.magenta );
            plotLine( g, v3, v5, Color.magenta );
            plotLine( g, v5, v4, Color.magenta );
            plotLine( g, v4, v2, Color.magenta );
         }
      }
   }
}

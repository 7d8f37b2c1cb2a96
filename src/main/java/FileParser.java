/*
 * Reads a simulation script line by line, turns each recognised command word into a ConfigCommand
 * subclass and links them behind an InitCommand into a chain, then starts a thread that calls doIt
 * on each link in file order. Commands are built from their whole line; their arguments are
 * checked and applied to the Experiment only when doIt runs, so values such as getGroups() or
 * getFlatContact() are read after earlier commands have run. The sequencer and the commands
 * coordinate with the interface through the go button mode and the start, go, pause and diffusion
 * controllers. Bad arguments are printed and skipped; an unknown word can abort the whole load.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/** Load and parse simulation files
@see Experiment
@see ConfigCommand
*/
public class FileParser implements Runnable {

   /** Experiment that the results pertain to */
   private Experiment my_Experiment;

   /** Thread for running the simulation */
   private Thread thread;

   /** holds pointer to first command created in the linked list */
   private ConfigCommand firstCommand;

   /** holds pointer to current command created,
       used to chain them together */
   private ConfigCommand thisCommand;

   /** true while the file is being parsed, false once parsing was aborted */
   private boolean parsing;

   /** Constructor for loading a simulation
       @param my_Experiment Experiment to apply changes to
       @param file Simulation file to be loaded */
   FileParser(Experiment my_Experiment, File file) {

      // All parsing happens in this constructor before it returns. The sequencer thread is started
      // only as the last step, so the chain is complete and firstCommand and thisCommand are
      // settled before run reads them.
      this.my_Experiment = my_Experiment;

      String lineString; // Line from file
      BufferedReader input; // Open file for reading
      FileReader inputFile;

      try {

          // If the path cannot be opened, FileNotFoundException jumps straight to the outer catch.
          // No chain is built, the go button is never changed and no thread is started.
          inputFile = new FileReader(file);
          input = new BufferedReader(inputFile);

          // This inner try covers only reading and parsing. A read error therefore still reaches
          // the button reset, the close and the abort check that follow.
          try {

             // Add init command to chain
             firstCommand = new InitCommand(my_Experiment);
             // During parsing thisCommand marks the tail of the chain, and every recognised line
             // is appended after it, so commands keep file order. A file with no commands at all
             // still yields a one-link chain holding only the InitCommand, which run reports as
             // "Simulation Loaded" rather than empty.
             thisCommand = firstCommand;
             // The flag is cleared by a read error or by a negative answer to an unknown command.
             // The loop condition calls readLine before it tests this flag, so once it turns false
             // one more line is read but not processed.
             parsing = true;

             // Place buttons into parsing mode
             my_Experiment.setGoButton(Experiment.GO_DIFFUSING);

             // Parse all commands in file
             while ( (lineString = input.readLine()) != null && parsing) {
                // Trimming lets indented lines be handled like any other. A line that is empty
                // after trimming, or whose first non-space character is ';', is skipped. A ';'
                // later in the line is not stripped; it stays in the text handed to the command,
                // where it can end a name or title or upset an exact argument count.
                lineString = lineString.trim();

                // Check for empty or comment line
                if ((lineString.length() > 0) && (lineString.charAt(0) != ';'))
                   processTokens(lineString);
             }

          } catch (IOException e) {
             // This is reached only when readLine throws. The file was not read to its end, so
             // the parse counts as aborted and the commands linked so far are discarded below.
             System.out.println("unable to read file");
             parsing = false;
          }

          // Remove parsing mode from buttons
          my_Experiment.setGoButton(Experiment.GO_INACTIVE);

          // Closing runs after a complete read and after a read error alike. A failure to close is
          // only printed and does not abort the load.
          try {
             input.close(); // Close opened file
             inputFile.close();
          } catch (IOException e) {
             System.out.println("unable to close file");
          }

          // Parsing of file was aborted half way
          if (!parsing) {
             // Dropping both references makes run take its empty-simulation branch, so none of the
             // commands parsed before the abort is executed.
             firstCommand = null;
             thisCommand = null;
          }

          // Startup simulation as a thread
          thread = new Thread( this, "SimCellin sequencer" );
          // The thread is started as the constructor's last statement. The caller therefore
          // receives a FileParser whose sequencer may already be waiting for start or running
          // commands.
          thread.start();

      } catch (FileNotFoundException e) {
          // No thread is started here and firstCommand keeps its default of null, so
          // getFirstCommand returns null and runIt does nothing for this parser.
          System.out.println("unable to open file");
      }
   }

   /** Execute loaded file as a "thread" */
   public void run() {

      // Empty simulation was loaded
      if (firstCommand == null) {
         // firstCommand is null here only after an aborted parse, because a parse that completes
         // always starts the chain with an InitCommand. The parser-active flag is lowered and the
         // thread ends without ever showing the start button.
         my_Experiment.getWorldView().setTitleText("Simulation Empty");
         my_Experiment.getParserActiveController().setState(false);
         return;
      }

      // Set data display mode
      my_Experiment.getWorldView().setTitleText("Simulation Loaded");
      // The parser-active flag is raised before GO_READY is offered and stays up for the whole
      // run. It is lowered again as the last step of run.
      my_Experiment.getParserActiveController().setState(true);
      my_Experiment.setGoButton(Experiment.GO_READY);

      // Outside auto-run the sequencer blocks until the start controller becomes true. Setting it
      // false first means a start press made before this point does not count. With auto-run the
      // chain begins at once.
      if (!my_Experiment.getAutoRun()) {
         my_Experiment.getStartController().setState(false);
         my_Experiment.getStartController().waitForState(true);
      }

      // Remove start button
      my_Experiment.setGoButton(Experiment.GO_INACTIVE);

      // thisCommand, which was the tail of the chain while parsing, is reused here as the
      // execution cursor and restarts at the head.
      thisCommand = firstCommand;

      // Process each command
      while ( (thisCommand != null) && (!my_Experiment.getReset()) ) {
         // Reset is tested only between commands, so a command already inside doIt, such as a GO
         // waiting for diffusion to end, finishes before the loop stops. Before each command the
         // thread also blocks for as long as the pause controller is true.
         my_Experiment.getPauseController().waitForState(false);
         // doIt reads this command's own line and applies it to the Experiment. Argument errors
         // are printed inside doIt and do not stop the loop.
         thisCommand.doIt();
         // Following the links in order means each command sees the Experiment as left by every
         // earlier command, which is why the position of a line in the script matters.
         thisCommand = thisCommand.getNextCommand();

      }

      // Close the output file
      if (my_Experiment.getOutputFileActive()) my_Experiment.closeOutputFile();

      // Clearing the chain after the run means getFirstCommand then returns null and runIt does
      // nothing, so a loaded script goes through this sequencer once.
      firstCommand = null;
      thisCommand = null;
      // The start latch is left false, so a later load waits for a fresh press instead of starting
      // at once.
      my_Experiment.getStartController().setState(false);

      System.out.println("File parser exiting!");

      // Return to free mode
      my_Experiment.getParserActiveController().setState(false);
   }

   /** Execute loaded file within a method */
   public void runIt() {
     // Runs the chain through autoSequence on the head, on the caller's thread rather than on the
     // sequencer thread. It has an effect only while firstCommand is set, which excludes an
     // unopened or aborted file and the time after run has finished.
     try {
        if (firstCommand!=null) firstCommand.autoSequence();
     } catch (java.lang.InterruptedException e) {
       // An interruption is only reported; runIt then returns normally to its caller.
       System.out.println("auto-sequencer has been interrupted");
     }
  }

   /** Returns pointer to the first command in the chain */
   public ConfigCommand getFirstCommand() { return firstCommand; }

   /** Process a line from the simulation file
       Decode the tokens into the commands to perform and link them into a chain
       @param lineText Simulation line
       @see ConfigCommand
   */
   private void processTokens(String lineText) {
      // Maps the first whitespace-separated word of a line, upper-cased so the script is
      // case-insensitive, onto one command class and appends an instance to the chain. Only the
      // command word is looked at here; the whole line goes to the command, which checks its own
      // arguments when it runs. For example "molecules 200" and "MOLECULES 200" both create a
      // MoleculesCommand holding the full line.
      StringTokenizer tokenized;
      String commandWord;

      tokenized = new StringTokenizer(lineText);

      // For lines from the constructor, which are trimmed and non-empty, this is always true; it
      // guards other callers against a blank line.
      if (tokenized.countTokens() > 0) {

         // Extract command
         commandWord = tokenized.nextToken();
         commandWord = commandWord.toUpperCase();

         // Decode command string into an object
         if (commandWord.equals("SPHERES")) {
           // Every branch follows the same three steps: build the command from the whole line,
           // link it after the current tail, then move the tail onto it so the next line is
           // appended behind this one. Adding a command word means adding a branch of this form
           // and an inner class with a doIt.
           SpheresCommand my_ConfigCommand = new SpheresCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULES")) {
           MoleculesCommand my_ConfigCommand = new MoleculesCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("USEFLATCONTACT")) {
           // USEFLATCONTACT and USECURVEDCONTACT only flip a flag when they run. REGIONS,
           // REGIONHEIGHTS and REGIONWEIGHTS read that flag in their own doIt, so the contact line
           // has to come before them in the script to select the argument form they expect.
           FlatContactCommand my_ConfigCommand = new FlatContactCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("USESHIFTEDGRID")) {
           UseShiftedGridCommand my_ConfigCommand = new UseShiftedGridCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("USEBRICKGRID")) {
           UseBrickGridCommand my_ConfigCommand = new UseBrickGridCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("USEDEMOSHADING")) {
           UseDemoShadingCommand my_ConfigCommand = new UseDemoShadingCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("USECURVEDCONTACT")) {
            CurvedContactCommand my_ConfigCommand = new CurvedContactCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("CONTACTRADIUS")) {
           ContactRadiusCommand my_ConfigCommand = new ContactRadiusCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("REGIONS")) {
           RegionsCommand my_ConfigCommand = new RegionsCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MAXPERREGION")) {
           MaxPerRegionCommand my_ConfigCommand = new MaxPerRegionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHERELOCATION")) {
           // The SPHERE... branches from here through SPHEREANGLEDEG build classes that each check
           // their sphere number against getCells() when they run, so they depend on the count set
           // by an earlier SPHERES line.
           SphereLocationCommand my_ConfigCommand = new SphereLocationCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHERESHORT")) {
           SphereShortCommand my_ConfigCommand = new SphereShortCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHERETALL")) {
           SphereTallCommand my_ConfigCommand = new SphereTallCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHEREVECTOR")) {
           SphereVectorCommand my_ConfigCommand = new SphereVectorCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHEREVECTORSTDEV")) {
           SphereVectorStdevCommand my_ConfigCommand = new SphereVectorStdevCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHEREVECTORSHIFT")) {
           SphereVectorShiftCommand my_ConfigCommand = new SphereVectorShiftCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHERERADIUS")) {
           SphereRadiusCommand my_ConfigCommand = new SphereRadiusCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHEREANGLE")) {
           SphereAngleCommand my_ConfigCommand = new SphereAngleCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHERE3DTARGET")) {
           Sphere3DTargetCommand my_ConfigCommand = new Sphere3DTargetCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHERE2DTARGET")) {
           Sphere2DTargetCommand my_ConfigCommand = new Sphere2DTargetCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SPHEREANGLEDEG")) {
           SphereAngleDegCommand my_ConfigCommand = new SphereAngleDegCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEFOUNDON")) {
           // The MOLECULE... branches from here through MOLECULEADDPERSECOND build classes that
           // each check their species number against getGroups() when they run; some also size
           // their list of values by getGroups().
           MoleculeFoundOnCommand my_ConfigCommand = new MoleculeFoundOnCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULECOLOR")) {
           MoleculeColorCommand my_ConfigCommand = new MoleculeColorCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBOUNDCOLOR")) {
           MoleculeBoundColorCommand my_ConfigCommand = new MoleculeBoundColorCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEACTIVECOLOR")) {
           MoleculeActiveColorCommand my_ConfigCommand = new MoleculeActiveColorCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULENAME")) {
           MoleculeNameCommand my_ConfigCommand = new MoleculeNameCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULECELL")) {
           MoleculeCellCommand my_ConfigCommand = new MoleculeCellCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULESEED")) {
           MoleculeSeedCommand my_ConfigCommand = new MoleculeSeedCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEFREEDIFFUSION")) {
           MoleculeFreeDiffusionCommand my_ConfigCommand = new MoleculeFreeDiffusionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULERANDOMIZEDIFFUSION")) {
           MoleculeRandomizeDiffusionCommand my_ConfigCommand = new MoleculeRandomizeDiffusionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEPRERANDOMIZE")) {
           MoleculePrerandomizeCommand my_ConfigCommand = new MoleculePrerandomizeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEENTRYHEIGHT")) {
           MoleculeEntryHeightCommand my_ConfigCommand = new MoleculeEntryHeightCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEENTRYSTDEV")) {
           MoleculeEntryStdevCommand my_ConfigCommand = new MoleculeEntryStdevCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBOUNDENTRY")) {
           MoleculeBoundEntryCommand my_ConfigCommand = new MoleculeBoundEntryCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBOUNDDIFFUSION")) {
           MoleculeBoundDiffusionCommand my_ConfigCommand = new MoleculeBoundDiffusionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEKON")) {
           MoleculeKonCommand my_ConfigCommand = new MoleculeKonCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEKOFF")) {
           MoleculeKoffCommand my_ConfigCommand = new MoleculeKoffCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBINDDISTANCE")) {
           MoleculeBindDistanceCommand my_ConfigCommand = new MoleculeBindDistanceCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBINDSTDEV")) {
           MoleculeBindStdevCommand my_ConfigCommand = new MoleculeBindStdevCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEVOLUMEHEIGHT")) {
           MoleculeVolumeHeightCommand my_ConfigCommand = new MoleculeVolumeHeightCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEFREEMOVEBIAS")) {
           MoleculeFreeMoveBiasCommand my_ConfigCommand = new MoleculeFreeMoveBiasCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBOUNDMOVEBIAS")) {
           MoleculeBoundMoveBiasCommand my_ConfigCommand = new MoleculeBoundMoveBiasCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEREMOVEAFTER")) {
           MoleculeRemoveAfterCommand my_ConfigCommand = new MoleculeRemoveAfterCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULERELEASEANGLE")) {
           MoleculeReleaseAngleCommand my_ConfigCommand = new MoleculeReleaseAngleCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULERELEASESTDEV")) {
           MoleculeReleaseStdevCommand my_ConfigCommand = new MoleculeReleaseStdevCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULETRANSITTIME")) {
           MoleculeTransitTimeCommand my_ConfigCommand = new MoleculeTransitTimeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
        } else if (commandWord.equals("MOLECULETRANSITSTDEV")) {
           MoleculeTransitStdevCommand my_ConfigCommand = new MoleculeTransitStdevCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEFRACTIONINTERNAL")) {
           MoleculeFractionInternalCommand my_ConfigCommand = new MoleculeFractionInternalCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEFRACTIONDEGRADED")) {
           MoleculeFractionDegradedCommand my_ConfigCommand = new MoleculeFractionDegradedCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEEXTERNALACTIVATE")) {
            MoleculeExternalActivateCommand my_ConfigCommand = new MoleculeExternalActivateCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBOUNDACTIVEINTERNALIZE")) {
           MoleculeBoundActiveInternalizeCommand my_ConfigCommand = new MoleculeBoundActiveInternalizeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEBOUNDRESTINGINTERNALIZE")) {
           MoleculeBoundRestingInternalizeCommand my_ConfigCommand = new MoleculeBoundRestingInternalizeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEEXTERNALDEACTIVATE")) {
            MoleculeExternalDeactivateCommand my_ConfigCommand = new MoleculeExternalDeactivateCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEFREEACTIVEINTERNALIZE")) {
           MoleculeFreeActiveInternalizeCommand my_ConfigCommand = new MoleculeFreeActiveInternalizeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEFREERESTINGINTERNALIZE")) {
           MoleculeFreeRestingInternalizeCommand my_ConfigCommand = new MoleculeFreeRestingInternalizeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEINTERNALDEACTIVATE")) {
            MoleculeInternalDeactivateCommand my_ConfigCommand = new MoleculeInternalDeactivateCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEACTIVEDEGRADE")) {
           MoleculeActiveDegradeCommand my_ConfigCommand = new MoleculeActiveDegradeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEEXTERNALIZE")) {
           MoleculeExternalizeCommand my_ConfigCommand = new MoleculeExternalizeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULERESTINGDEGRADE")) {
           MoleculeRestingDegradeCommand my_ConfigCommand = new MoleculeRestingDegradeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOLECULEADDPERSECOND")) {
           MoleculeAddPerSecondCommand my_ConfigCommand = new MoleculeAddPerSecondCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("REGIONWEIGHTS")) {
           RegionWeightsCommand my_ConfigCommand = new RegionWeightsCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("REGIONHEIGHTS")) {
           RegionHeightsCommand my_ConfigCommand = new RegionHeightsCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("TIMEINTERVAL")) {
           TimeIntervalCommand my_ConfigCommand = new TimeIntervalCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("RESETTIME")) {
           ResetTimeCommand my_ConfigCommand = new ResetTimeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ITERATIONS")) {
           IterationsCommand my_ConfigCommand = new IterationsCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOVETO")) {
           // MOVETO, VIEWANGLE, VIEWDISTANCE, the LOOK... words and the MOVE... and ROTATE...
           // words act only on the world view's position, orientation or view settings and then
           // repaint.
           MoveToCommand my_ConfigCommand = new MoveToCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("VIEWANGLE")) {
           ViewangleCommand my_ConfigCommand = new ViewangleCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("VIEWDISTANCE")) {
           ViewDistanceCommand my_ConfigCommand = new ViewDistanceCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("LOOKNORTH")) {
           LookNorthCommand my_ConfigCommand = new LookNorthCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("LOOKSOUTH")) {
           LookSouthCommand my_ConfigCommand = new LookSouthCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("LOOKEAST")) {
           LookEastCommand my_ConfigCommand = new LookEastCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("LOOKWEST")) {
           LookWestCommand my_ConfigCommand = new LookWestCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("LOOKAT")) {
           LookAtCommand my_ConfigCommand = new LookAtCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOVEFORWARD")) {
           MoveForwardCommand my_ConfigCommand = new MoveForwardCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOVEBACKWARD")) {
           MoveBackwardCommand my_ConfigCommand = new MoveBackwardCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOVERIGHT")) {
           MoveRightCommand my_ConfigCommand = new MoveRightCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOVELEFT")) {
           MoveLeftCommand my_ConfigCommand = new MoveLeftCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOVEUP")) {
           MoveUpCommand my_ConfigCommand = new MoveUpCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("MOVEDOWN")) {
           MoveDownCommand my_ConfigCommand = new MoveDownCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ROTATEFORWARD")) {
           RotateForwardCommand my_ConfigCommand = new RotateForwardCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ROTATEBACKWARD")) {
           RotateBackwardCommand my_ConfigCommand = new RotateBackwardCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ROTATERIGHT")) {
           RotateRightCommand my_ConfigCommand = new RotateRightCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ROTATELEFT")) {
           RotateLeftCommand my_ConfigCommand = new RotateLeftCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ROTATECLOCKWISE")) {
           RotateClockwiseCommand my_ConfigCommand = new RotateClockwiseCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ROTATECOUNTERCLOCKWISE")) {
           RotateCounterClockwiseCommand my_ConfigCommand = new RotateCounterClockwiseCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("PHOTOBLEACH")) {
           // PHOTOBLEACH, PHOTOBLEACHCONE and UNBLEACH take a species number first and change that
           // species through the Experiment.
           PhotobleachCommand my_ConfigCommand = new PhotobleachCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("PHOTOBLEACHCONE")) {
           PhotobleachConeCommand my_ConfigCommand = new PhotobleachConeCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("UNBLEACH")) {
            UnbleachCommand my_ConfigCommand = new UnbleachCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("OPENIMAGEFILE")) {
           // The OPEN..., WRITE... and CLOSE... words for images, contact areas, bound and active
           // data work as triplets on one world-view stream each; only the OPEN word of a triplet
           // reads a file name.
           OpenImageFileCommand my_ConfigCommand = new OpenImageFileCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("CLOSEIMAGEFILE")) {
           CloseImageFileCommand my_ConfigCommand = new CloseImageFileCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("WRITEIMAGEFILE")) {
           WriteImageFileCommand my_ConfigCommand = new WriteImageFileCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("OPENCONTACTAREAFILE")) {
            OpenContactFileCommand my_ConfigCommand = new OpenContactFileCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("CLOSECONTACTAREAFILE")) {
           CloseContactFileCommand my_ConfigCommand = new CloseContactFileCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("WRITECONTACTAREAFILE")) {
           WriteContactFileCommand my_ConfigCommand = new WriteContactFileCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("OPENBOUNDFILE")) {
            OpenBoundFileCommand my_ConfigCommand = new OpenBoundFileCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("CLOSEBOUNDFILE")) {
            CloseBoundFileCommand my_ConfigCommand = new CloseBoundFileCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("WRITEBOUNDFILE")) {
            WriteBoundFileCommand my_ConfigCommand = new WriteBoundFileCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("OPENACTIVEFILE")) {
            OpenActiveFileCommand my_ConfigCommand = new OpenActiveFileCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("CLOSEACTIVEFILE")) {
            CloseActiveFileCommand my_ConfigCommand = new CloseActiveFileCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("WRITEACTIVEFILE")) {
            WriteActiveFileCommand my_ConfigCommand = new WriteActiveFileCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("CLOSEFILES")) {
           CloseFilesCommand my_ConfigCommand = new CloseFilesCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SAVEIMAGE")) {
           SaveImageCommand my_ConfigCommand = new SaveImageCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SAVEBOUNDIMAGE")) {
            SaveBoundImageCommand my_ConfigCommand = new SaveBoundImageCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SAVEACTIVEIMAGE")) {
            SaveActiveImageCommand my_ConfigCommand = new SaveActiveImageCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SAVECONTACTAREAIMAGE")) {
           SaveContactAreaImageCommand my_ConfigCommand = new SaveContactAreaImageCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("APPENDIMAGE")) {
           AppendImageCommand my_ConfigCommand = new AppendImageCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("APPENDBOUNDIMAGE")) {
            AppendBoundImageCommand my_ConfigCommand = new AppendBoundImageCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("APPENDACTIVEIMAGE")) {
            AppendActiveImageCommand my_ConfigCommand = new AppendActiveImageCommand(lineText, my_Experiment);
            thisCommand.linkTo(my_ConfigCommand);
            thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("APPENDCONTACTAREAIMAGE")) {
           AppendContactAreaImageCommand my_ConfigCommand = new AppendContactAreaImageCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SAVEDISTRIBUTION")) {
           SaveDistributionCommand my_ConfigCommand = new SaveDistributionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("APPENDDISTRIBUTION")) {
           AppendDistributionCommand my_ConfigCommand = new AppendDistributionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("OPENDISTRIBUTION")) {
           OpenDistributionCommand my_ConfigCommand = new OpenDistributionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("CLOSEDISTRIBUTION")) {
           CloseDistributionCommand my_ConfigCommand = new CloseDistributionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("WRITEDISTRIBUTION")) {
           WriteDistributionCommand my_ConfigCommand = new WriteDistributionCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("OUTPUTFILE")) {
           OutputFileCommand my_ConfigCommand = new OutputFileCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("SAVEPOINTS")) {
           SavePointsCommand my_ConfigCommand = new SavePointsCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("TITLETEXT")) {
           TitleTextCommand my_ConfigCommand = new TitleTextCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ASK")) {
           AskCommand my_ConfigCommand = new AskCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("GO")) {
           // GO, ASK and ASKGO are the commands that block the sequencer thread inside doIt, until
           // a go press, the end of a diffusion run, or both.
           GoCommand my_ConfigCommand = new GoCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else if (commandWord.equals("ASKGO")) {
           AskGoCommand my_ConfigCommand = new AskGoCommand(lineText, my_Experiment);
           thisCommand.linkTo(my_ConfigCommand);
           thisCommand = thisCommand.getNextCommand();
         } else {
           // Unknown command: ask whether parsing should continue
           UnknownCommand my_ConfigCommand = new UnknownCommand(my_Experiment, lineText);
           // Unknown words are never linked into the chain. The answer becomes the parsing flag:
           // true skips this line and reading continues, false ends the read loop and makes the
           // constructor discard every command parsed so far. Note the argument order here is
           // experiment first, line second, the reverse of the linked commands.
           parsing = my_ConfigCommand.getAnswer();
         }
      }
   }

   /**
    * ASK pauses the script until the go controller becomes true, showing GO_READY meanwhile; with
    * auto-run it does nothing. Extra words on the line are ignored. tokenized and myExperiment,
    * used by every command below, are inherited from ConfigCommand.
    */
   class AskCommand extends ConfigCommand {

      AskCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (!myExperiment.getAutoRun()) {
          // The latch is cleared first so a go press left over from an earlier prompt does not
          // release this wait at once.
          myExperiment.getGoController().setState(false);
          myExperiment.setGoButton(Experiment.GO_READY);
          myExperiment.getGoController().waitForState(true);
          // The latch is cleared after the press as well, so the next ASK or ASKGO needs a press
          // of its own.
          myExperiment.getGoController().setState(false);
          myExperiment.setGoButton(Experiment.GO_INACTIVE);
        }
      }
   }

   /**
    * ASKGO refreshes the distribution and, outside auto-run, waits for go the way ASK does. It
    * then starts one diffusion run and blocks until that run ends. Both branches finish with the
    * button back at GO_INACTIVE.
    */
   class AskGoCommand extends ConfigCommand {

      AskGoCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {

        // Update distribution over surface
        myExperiment.refreshDistribution();

        if (!myExperiment.getAutoRun()) {

          // Same latch handling as ASK: cleared before the prompt is shown and again after the
          // press, so each prompt needs its own press.
          myExperiment.getGoController().setState(false);

          // Change to display to start button
          myExperiment.setGoButton(Experiment.GO_READY);

          // Wait for user to press start
          myExperiment.getGoController().waitForState(true);

          // Reset latch
          myExperiment.getGoController().setState(false);

          // Remove start button
          myExperiment.setGoButton(Experiment.GO_DIFFUSING);

          // Begin diffusion
          myExperiment.getDiffusingController().setState(true);
          // Diffusing is raised before diffuse, and the waits below need both to fall again. This
          // command only raises the flags and waits; it does no diffusion work itself.
          myExperiment.getDiffuseController().setState(true);

          // Wait for diffusion to finish
          myExperiment.getDiffusingController().waitForState(false);
          myExperiment.getDiffuseController().waitForState(false);

          // Restore start button
          myExperiment.setGoButton(Experiment.GO_INACTIVE);

        } else {

          // Auto-run skips the go prompt but still switches the button to GO_DIFFUSING for the
          // length of the run.
          myExperiment.setGoButton(Experiment.GO_DIFFUSING);

          // Begin diffusion
          myExperiment.getDiffusingController().setState(true);
          // Same flags, order and waits as the interactive branch, without the prompt. With
          // auto-run, neither ASK, GO nor ASKGO waits for a press, so the script can run from
          // start to end unattended.
          myExperiment.getDiffuseController().setState(true);

          // Wait for diffusion to finish
          myExperiment.getDiffusingController().waitForState(false);
          myExperiment.getDiffuseController().waitForState(false);

          // Restore start button
          myExperiment.setGoButton(Experiment.GO_INACTIVE);

        }
      }
   }

  /**
   * RESETTIME sets the run time to 0 and repaints; any arguments are ignored. GO reports
   * getRunTime() in its start and end messages, so after this line the next run is reported as
   * starting at 0.
   */
  class ResetTimeCommand extends ConfigCommand {

      ResetTimeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
         myExperiment.setRunTime(0);
         myExperiment.repaint();
      }
  }

  /**
   * GO refreshes the distribution, starts one diffusion run and blocks the sequencer until both
   * diffusion flags are false again. Unlike ASKGO it never prompts, even outside auto-run. Its two
   * progress messages are printed only when getSilent() returns true.
   */
  class GoCommand extends ConfigCommand {

      GoCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
          if (myExperiment.getSilent()) System.out.println("Starting "+myExperiment.getSimulationIterations()+
                                                            " iteration diffusion run at "+myExperiment.getRunTime());

          // Update distribution over surface
          myExperiment.refreshDistribution();

          // Remove start button
          myExperiment.setGoButton(Experiment.GO_DIFFUSING);

          // Begin diffusion
          myExperiment.getDiffusingController().setState(true);
          // Raised in the same order as ASKGO does, diffusing before diffuse. The command does no
          // diffusion work itself and only waits for the flags to fall.
          myExperiment.getDiffuseController().setState(true);

          // Wait for diffusion to finish
          myExperiment.getDiffusingController().waitForState(false);
          // This also waits for the diffuse flag to drop. The next command therefore starts only
          // once both flags are false.
          myExperiment.getDiffuseController().waitForState(false);

          // Restore start button
          myExperiment.setGoButton(Experiment.GO_INACTIVE);

          if (myExperiment.getSilent()) System.out.println("Diffusion run ended at "+myExperiment.getRunTime());
      }
  }

  /**
   * TITLETEXT shows the text after the command word, up to the first ';', as the world view's
   * title. With no text the count is 1 and the title is cleared. Example: "TITLETEXT Run 2; note"
   * shows "Run 2". When getSilent() is true the text is also printed.
   */
  class TitleTextCommand extends ConfigCommand {

      String text;

      TitleTextCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        // The count uses the default whitespace delimiters, so any word after the command word
        // passes; the text itself is then taken with a different delimiter.
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          // nextToken(";") switches the delimiter set to ';' alone and returns the rest of the
          // line up to the next ';', leading space included, which is why the result is trimmed. A
          // line such as "TITLETEXT ; x" therefore gives an empty title.
          text = tokenized.nextToken(";");
          text = text.trim();
          myExperiment.getWorldView().setTitleText(text);
          if (myExperiment.getSilent()) System.out.println(text);
          myExperiment.repaint();
        } else {
          myExperiment.getWorldView().setTitleText("");
          myExperiment.repaint();
        }
      }
   }

   /**
    * SAVEPOINTS passes the rest of the line after the command word, up to the first ';' and
    * trimmed, to savePoints as a file name, so a name may contain spaces. Without a name it only
    * prints a message.
    */
   class SavePointsCommand extends ConfigCommand {

      String filename;

      SavePointsCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          // Same ';'-delimited extraction as TITLETEXT: "SAVEPOINTS my pts.txt ; old" saves to "my
          // pts.txt" and drops everything after the ';'.
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          System.out.println("Saving points to: "+filename);
          myExperiment.savePoints(filename);
        } else {
          System.out.println("SAVEPOINTS: wrong number of arguments");
        }
      }
   }

   /**
    * OUTPUTFILE opens an output file named by the rest of the line up to ';'. When run finishes
    * the chain it calls closeOutputFile if getOutputFileActive() is true, so a script does not
    * need its own close line for this file.
    */
   class OutputFileCommand extends ConfigCommand {

      String filename;

      OutputFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          System.out.println("Setting output file to: "+filename);
          myExperiment.openOutputFile(filename);
        } else {
          // A bare OUTPUTFILE line selects no output file through setNoOutputFile(true) instead of
          // printing an argument error.
          myExperiment.setNoOutputFile(true);
        }
      }
   }

   /**
    * WRITEDISTRIBUTION takes no arguments and calls writeDistrubution; any further words on the
    * line are ignored.
    */
   class WriteDistributionCommand extends ConfigCommand {

      WriteDistributionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        myExperiment.writeDistrubution();
      }
   }

   /**
    * CLOSEDISTRIBUTION calls closeDistribution; CLOSEFILES reaches the distribution through
    * closeDistributionSilent instead.
    */
   class CloseDistributionCommand extends ConfigCommand {

      CloseDistributionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        myExperiment.closeDistribution();
      }
   }

   /**
    * OPENDISTRIBUTION wraps the rest of the line, up to ';' and trimmed, in a File and hands it to
    * openDistrubution. Nothing here checks whether the file exists; that is left to the
    * Experiment.
    */
   class OpenDistributionCommand extends ConfigCommand {

      String filename;

      OpenDistributionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.openDistrubution(file);
        } else {
          System.out.println("OPENDISTRIBUTION: wrong number of arguments");
        }

      }
   }

   /**
    * APPENDDISTRIBUTION parses its name like SAVEDISTRIBUTION and differs from it only in passing
    * true as the second argument of saveDistrubution.
    */
   class AppendDistributionCommand extends ConfigCommand {

      String filename;

      AppendDistributionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.saveDistrubution(file,true);
        } else {
          System.out.println("APPENDDISTRIBUTION: wrong number of arguments");
        }
      }
   }

   /**
    * SAVEDISTRIBUTION passes false as the second argument of saveDistrubution, where
    * APPENDDISTRIBUTION passes true; the file name is read the same way, up to ';'.
    */
   class SaveDistributionCommand extends ConfigCommand {

      String filename;

      SaveDistributionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.saveDistrubution(file,false);
        } else {
          System.out.println("SAVEDISTRIBUTION: wrong number of arguments");
        }
      }
   }

   /**
    * APPENDCONTACTAREAIMAGE calls saveContactArea with true; SAVECONTACTAREAIMAGE is identical
    * except for false. The file name is the rest of the line up to ';', trimmed.
    */
   class AppendContactAreaImageCommand extends ConfigCommand {

      String filename;

      AppendContactAreaImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveContactArea(file, true);
        } else {
          System.out.println("APPENDCONTACTAREAIMAGE: wrong number of arguments");
        }
      }
   }

   /**
    * APPENDACTIVEIMAGE calls saveActiveFile with true; SAVEACTIVEIMAGE is identical except for
    * false. With no name only an error is printed.
    */
   class AppendActiveImageCommand extends ConfigCommand {

      String filename;

      AppendActiveImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveActiveFile(file, true);
        } else {
          System.out.println("APPENDACTIVEIMAGE: wrong number of arguments");
        }
      }
   }

   /**
    * APPENDBOUNDIMAGE calls saveBoundFile with true; SAVEBOUNDIMAGE is identical except for false.
    */
   class AppendBoundImageCommand extends ConfigCommand {

      String filename;

      AppendBoundImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveBoundFile(file, true);
        } else {
          System.out.println("APPENDBOUNDIMAGE: wrong number of arguments");
        }
      }
   }

   /**
    * APPENDIMAGE calls saveFile with true; SAVEIMAGE is identical except for false. These one-shot
    * commands name their file on every line, unlike the OPEN/WRITE/CLOSE triplets.
    */
   class AppendImageCommand extends ConfigCommand {

      String filename;

      AppendImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveFile(file, true);
        } else {
          System.out.println("APPENDIMAGE: wrong number of arguments");
        }
      }
   }

   /**
    * SAVECONTACTAREAIMAGE passes false to saveContactArea, the value that distinguishes it from
    * the append form.
    */
   class SaveContactAreaImageCommand extends ConfigCommand {

      String filename;

      SaveContactAreaImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveContactArea(file, false);
        } else {
          System.out.println("SAVECONTACTAREAIMAGE: wrong number of arguments");
        }
      }
   }

   /**
    * SAVEACTIVEIMAGE passes false to saveActiveFile, the value that distinguishes it from
    * APPENDACTIVEIMAGE.
    */
   class SaveActiveImageCommand extends ConfigCommand {

      String filename;

      SaveActiveImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveActiveFile(file, false);
        } else {
          System.out.println("SAVEACTIVEIMAGE: wrong number of arguments");
        }
      }
   }

   /**
    * SAVEBOUNDIMAGE passes false to saveBoundFile, the value that distinguishes it from
    * APPENDBOUNDIMAGE.
    */
   class SaveBoundImageCommand extends ConfigCommand {

      String filename;

      SaveBoundImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveBoundFile(file, false);
        } else {
          System.out.println("SAVEBOUNDIMAGE: wrong number of arguments");
        }
      }
   }

   /**
    * SAVEIMAGE passes false to saveFile, the value that distinguishes it from APPENDIMAGE.
    */
   class SaveImageCommand extends ConfigCommand {

      String filename;

      SaveImageCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

     public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().saveFile(file, false);
        } else {
          System.out.println("SAVEIMAGE: wrong number of arguments");
        }
    }
   }

   /**
    * CLOSEFILES takes no arguments and closes, in one line, every world-view stream through
    * closeStreams and the distribution through closeDistributionSilent.
    */
   class CloseFilesCommand extends ConfigCommand {

      CloseFilesCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        myExperiment.getWorldView().closeStreams();
        myExperiment.closeDistributionSilent();
      }
   }

   /**
    * WRITEACTIVEFILE has no arguments; it writes into whatever stream the last OPENACTIVEFILE set
    * through setActiveStream.
    */
   class WriteActiveFileCommand extends ConfigCommand {

      WriteActiveFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        myExperiment.getWorldView().saveIntoActiveFile();
      }
   }

   /**
    * CLOSEACTIVEFILE has no arguments and ends the active stream opened by OPENACTIVEFILE.
    */
   class CloseActiveFileCommand extends ConfigCommand {

      CloseActiveFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
         myExperiment.getWorldView().closeActiveStream();
      }
   }

   /**
    * OPENACTIVEFILE is the only command of its triplet that reads a name: the rest of the line up
    * to ';', trimmed, becomes the File for setActiveStream.
    */
   class OpenActiveFileCommand extends ConfigCommand {

      String filename;

      OpenActiveFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().setActiveStream(file);
        } else {
          System.out.println("OPENACTIVEFILE: wrong number of arguments");
        }
      }
   }

   /**
    * WRITEBOUNDFILE has no arguments; it writes into the stream set by the last OPENBOUNDFILE.
    */
   class WriteBoundFileCommand extends ConfigCommand {

      WriteBoundFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        myExperiment.getWorldView().saveIntoBoundFile();
      }
   }

   /**
    * CLOSEBOUNDFILE has no arguments and ends the bound stream opened by OPENBOUNDFILE.
    */
   class CloseBoundFileCommand extends ConfigCommand {

      CloseBoundFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
         myExperiment.getWorldView().closeBoundStream();
      }
   }

   /**
    * OPENBOUNDFILE turns the rest of the line up to ';' into a File for setBoundStream; later
    * WRITEBOUNDFILE lines write into it.
    */
   class OpenBoundFileCommand extends ConfigCommand {

      String filename;

      OpenBoundFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().setBoundStream(file);
        } else {
          System.out.println("OPENBOUNDFILE: wrong number of arguments");
        }
      }
   }

   /**
    * WRITECONTACTAREAFILE has no arguments and calls saveIntoContactArea on the stream opened by
    * OPENCONTACTAREAFILE.
    */
   class WriteContactFileCommand extends ConfigCommand {

      WriteContactFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        myExperiment.getWorldView().saveIntoContactArea();
      }
   }

   /**
    * CLOSECONTACTAREAFILE has no arguments and ends the contact stream.
    */
   class CloseContactFileCommand extends ConfigCommand {

      CloseContactFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
         myExperiment.getWorldView().closeContactStream();
      }
   }

   /**
    * OPENCONTACTAREAFILE reads its name like the other OPEN commands and hands the File to
    * setContactStream.
    */
   class OpenContactFileCommand extends ConfigCommand {

      String filename;

      OpenContactFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().setContactStream(file);
        } else {
          System.out.println("OPENCONTACTFILE: wrong number of arguments");
        }
      }
   }

   /**
    * WRITEIMAGEFILE has no arguments and calls saveIntoFile on the stream opened by OPENIMAGEFILE.
    */
   class WriteImageFileCommand extends ConfigCommand {

      WriteImageFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        myExperiment.getWorldView().saveIntoFile();
      }
   }

   /**
    * CLOSEIMAGEFILE has no arguments and ends the image stream.
    */
   class CloseImageFileCommand extends ConfigCommand {

      CloseImageFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
         myExperiment.getWorldView().closeFileStream();
      }
   }

   /**
    * OPENIMAGEFILE turns the rest of the line up to ';', trimmed, into a File for setFileStream.
    */
   class OpenImageFileCommand extends ConfigCommand {

      String filename;

      OpenImageFileCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() >= 2) {
          tokenized.nextToken();
          filename = tokenized.nextToken(";");
          filename = filename.trim();
          File file = new File(filename);
          myExperiment.getWorldView().setFileStream(file);
        } else {
          System.out.println("OPENIMAGEFILE: wrong number of arguments");
        }
      }
   }

   /**
    * ITERATIONS sets how many iterations the Experiment uses, from one integer argument. GO prints
    * getSimulationIterations() in its start message.
    */
   class IterationsCommand extends ConfigCommand {

      int iterations;

      IterationsCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
         iterations = 0;
      }

      public void doIt() {
        String arg1;

        // The exact count includes the command word. A trailing comment breaks it: "ITERATIONS 10
        // ; note" has three tokens and is rejected as the wrong number of arguments, and
        // "ITERATIONS 10;note" fails to parse as a number.
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get number of iterations
          arg1 = tokenized.nextToken();

          try {

            // Integer.parseInt rejects decimals such as "2.5" and values beyond the int range with
            // NumberFormatException, which is handled below.
            iterations = Integer.parseInt(arg1);
            // A negative count still reaches the Experiment, as 0, before the error is raised.
            // "ITERATIONS -5" leaves the count at 0 and prints the message, while "ITERATIONS abc"
            // leaves the previous count unchanged.
            if (iterations < 0) {
              iterations = 0;
              myExperiment.setIterations(0L);
              throw new NumberFormatException();
            }

            // Place value into object
            myExperiment.setIterations(iterations);

          } catch (NumberFormatException e) {
            System.out.println("ITERATIONS: illegal number");
            iterations = 0;
          }

        } else {
          System.out.println("ITERATIONS: wrong number of arguments");
        }
      }
   }

   /**
    * ROTATECOUNTERCLOCKWISE turns the view by one numeric argument. The value is passed on with no
    * range check; Double.valueOf also accepts forms such as "1e-1".
    */
   class RotateCounterClockwiseCommand extends ConfigCommand {

      double angle;

      RotateCounterClockwiseCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get angle
          arg1 = tokenized.nextToken();

          try {
            angle = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().rotateCounterClockwise(angle);
          } catch (NumberFormatException e) {
            System.out.println("ROTATECOUNTERCLOCKWISE: illegal number");
          }
          // repaint is outside the try, so the view is redrawn even when the angle was rejected;
          // the same holds for the other ROTATE and MOVE commands.
          myExperiment.repaint();
        } else {
          System.out.println("ROTATECOUNTERCLOCKWISE: wrong number of arguments");
        }
      }
   }

   /**
    * ROTATECLOCKWISE takes one number and passes it unchecked to rotateClockwise, then repaints.
    */
   class RotateClockwiseCommand extends ConfigCommand {

      double angle;

      RotateClockwiseCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get angle
          arg1 = tokenized.nextToken();

          try {
            angle = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().rotateClockwise(angle);
          } catch (NumberFormatException e) {
            System.out.println("ROTATECLOCKWISE: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("ROTATECLOCKWISE: wrong number of arguments");
        }
      }
   }

   /**
    * ROTATELEFT takes one number and passes it unchecked to rotateLeft, then repaints.
    */
   class RotateLeftCommand extends ConfigCommand {

      double angle;

      RotateLeftCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get angle
          arg1 = tokenized.nextToken();

          try {
            angle = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().rotateLeft(angle);
          } catch (NumberFormatException e) {
            System.out.println("ROTATELEFT: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("ROTATELEFT: wrong number of arguments");
        }
      }
   }

   /**
    * ROTATERIGHT takes one number and passes it unchecked to rotateRight, then repaints.
    */
   class RotateRightCommand extends ConfigCommand {

      double angle;

      RotateRightCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get angle
          arg1 = tokenized.nextToken();

          try {
            angle = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().rotateRight(angle);
          } catch (NumberFormatException e) {
            System.out.println("ROTATERIGHT: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("ROTATERIGHT: wrong number of arguments");
        }
      }
   }

   /**
    * ROTATEBACKWARD takes one number and passes it unchecked to rotateBackward, then repaints.
    */
   class RotateBackwardCommand extends ConfigCommand {

      double angle;

      RotateBackwardCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get angle
          arg1 = tokenized.nextToken();

          try {
            angle = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().rotateBackward(angle);
          } catch (NumberFormatException e) {
            System.out.println("ROTATEBACKWARD: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("ROTATEBACKWARD: wrong number of arguments");
        }
      }
   }

   /**
    * ROTATEFORWARD takes one number and passes it unchecked to rotateForward, then repaints.
    */
   class RotateForwardCommand extends ConfigCommand {

      double angle;

      RotateForwardCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get angle
          arg1 = tokenized.nextToken();

          try {
            angle = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().rotateForward(angle);
          } catch (NumberFormatException e) {
            System.out.println("ROTATEFORWARD: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("ROTATEFORWARD: wrong number of arguments");
        }
      }
   }

   /**
    * MOVEDOWN takes one distance and passes it unchecked to moveDown; a negative value is handed
    * on as it is.
    */
   class MoveDownCommand extends ConfigCommand {

      double distance;

      MoveDownCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get distance value
          arg1 = tokenized.nextToken();

          try {
            distance = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().moveDown(distance);
          } catch (NumberFormatException e) {
            System.out.println("MOVEDOWN: illegal number");
          }
          // As with the ROTATE commands, the repaint happens whether or not the distance parsed.
          myExperiment.repaint();
        } else {
          System.out.println("MOVEDOWN: wrong number of arguments");
        }
      }
   }

   /**
    * MOVEUP takes one distance and passes it unchecked to moveUp, then repaints.
    */
   class MoveUpCommand extends ConfigCommand {

      double distance;

      MoveUpCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get distance value
          arg1 = tokenized.nextToken();

          try {
            distance = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().moveUp(distance);
          } catch (NumberFormatException e) {
            System.out.println("MOVEUP: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("MOVEUP: wrong number of arguments");
        }
      }
   }

   /**
    * MOVELEFT takes one distance and passes it unchecked to moveLeft, then repaints.
    */
   class MoveLeftCommand extends ConfigCommand {

      double distance;

      MoveLeftCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get distance value
          arg1 = tokenized.nextToken();

          try {
            distance = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().moveLeft(distance);
          } catch (NumberFormatException e) {
            System.out.println("MOVELEFT: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("MOVELEFT: wrong number of arguments");
        }
      }
   }

   /**
    * MOVERIGHT takes one distance and passes it unchecked to moveRight, then repaints.
    */
   class MoveRightCommand extends ConfigCommand {

      double distance;

      MoveRightCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get distance value
          arg1 = tokenized.nextToken();

          try {
            distance = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().moveRight(distance);
          } catch (NumberFormatException e) {
            System.out.println("MOVERIGHT: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("MOVERIGHT: wrong number of arguments");
        }
      }
   }

   /**
    * MOVEBACKWARD takes one distance and passes it unchecked to moveBackward, then repaints.
    */
   class MoveBackwardCommand extends ConfigCommand {

      double distance;

      MoveBackwardCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get distance value
          arg1 = tokenized.nextToken();

          try {
            distance = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().moveBackward(distance);
          } catch (NumberFormatException e) {
            System.out.println("MOVEBACKWARD: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("MOVEBACKWARD: wrong number of arguments");
        }
      }
   }

   /**
    * MOVEFORWARD takes one distance and passes it unchecked to moveForward, then repaints.
    */
   class MoveForwardCommand extends ConfigCommand {

      double distance;

      MoveForwardCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get distance value
          arg1 = tokenized.nextToken();

          try {
            distance = Double.valueOf(arg1).doubleValue();
            myExperiment.getWorldView().moveForward(distance);
          } catch (NumberFormatException e) {
            System.out.println("MOVEFORWARD: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("MOVEFORWARD: wrong number of arguments");
        }
      }
   }

   /**
    * VIEWDISTANCE takes a distance and a height. Both are made positive with Math.abs, so signs
    * are ignored, and a zero in either is rejected. Example: "VIEWDISTANCE -10 3" calls
    * setViewDistance(10, 3); "VIEWDISTANCE 10 0" prints the error and changes nothing.
    */
   class ViewDistanceCommand extends ConfigCommand {

      double distance,height;

      ViewDistanceCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1,arg2;
        if (tokenized.countTokens() == 3) {
          tokenized.nextToken();

          // Get distance value
          arg1 = tokenized.nextToken();

          // Get height value
          arg2 = tokenized.nextToken();

          try {
            // If the second number fails to parse, the first has already been stored in the field
            // but nothing is sent to the world view.
            distance = Math.abs(Double.valueOf(arg1).doubleValue());
            height = Math.abs(Double.valueOf(arg2).doubleValue());
            if ( (distance>0) && (height>0) ) {
              myExperiment.getWorldView().setViewDistance(distance,height);
            } else {
              System.out.println("VIEWDISTANCE: values must be greater than zero");
            }
          } catch (NumberFormatException e) {
            System.out.println("VIEWDISTANCE: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("VIEWDISTANCE: wrong number of arguments");
        }
      }
   }

   /**
    * VIEWANGLE takes one angle that must lie strictly between 0 and Math.PI/2, about 1.5708, so
    * the check treats it as radians: 0.5 is accepted, while 0 and 1.6 are rejected with "illegal
    * angle".
    */
   class ViewangleCommand extends ConfigCommand {

      double angle;

      ViewangleCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get view angle
          arg1 = tokenized.nextToken();

          try {
            angle = Double.valueOf(arg1).doubleValue();
            // Both ends are excluded; an angle of exactly Math.PI/2 is refused like any larger
            // value.
            if ( (angle>0) && (angle<Math.PI/2.0)) {
              myExperiment.getWorldView().setViewAngle(angle);
            } else {
              System.out.println("VIEWANGLE: illegal angle");
            }
          } catch (NumberFormatException e) {
            System.out.println("VIEWANGLE: illegal number");
          }
          myExperiment.repaint();
        } else {
          System.out.println("VIEWANGLE: wrong number of arguments");
        }
      }
   }

   /**
    * LOOKWEST takes no arguments and sets forward (-1,0,0), up (0,0,1) and right (0,1,0). In all
    * four LOOK commands up is (0,0,1) and right equals forward × up; here (-1,0,0) × (0,0,1) =
    * (0,1,0).
    */
   class LookWestCommand extends ConfigCommand {

      double distance;

      LookWestCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        // Any argument makes the count exceed 1, and the command then only prints an error without
        // turning the view.
        if (tokenized.countTokens() == 1) {
           myExperiment.getWorldView().getUpVector().setVector(0,0,1);
           myExperiment.getWorldView().getRightVector().setVector(0,1,0);
           myExperiment.getWorldView().getForwardVector().setVector(-1,0,0);
           myExperiment.repaint();
        } else {
          System.out.println("LOOKWEST: wrong number of arguments");
        }
      }
   }

   /**
    * LOOKEAST sets forward (1,0,0) and right (0,-1,0), which is (1,0,0) × (0,0,1), with up fixed
    * at (0,0,1).
    */
   class LookEastCommand extends ConfigCommand {

      double distance;

      LookEastCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() == 1) {
           myExperiment.getWorldView().getUpVector().setVector(0,0,1);
           myExperiment.getWorldView().getRightVector().setVector(0,-1,0);
           myExperiment.getWorldView().getForwardVector().setVector(1,0,0);
           myExperiment.repaint();
        } else {
          System.out.println("LOOKEAST: wrong number of arguments");
        }
      }
   }

   /**
    * LOOKSOUTH sets forward (0,-1,0) and right (-1,0,0), which is (0,-1,0) × (0,0,1), with up
    * fixed at (0,0,1).
    */
   class LookSouthCommand extends ConfigCommand {

      double distance;

      LookSouthCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() == 1) {
           myExperiment.getWorldView().getUpVector().setVector(0,0,1);
           myExperiment.getWorldView().getRightVector().setVector(-1,0,0);
           myExperiment.getWorldView().getForwardVector().setVector(0,-1,0);
           myExperiment.repaint();
        } else {
          System.out.println("LOOKSOUTH: wrong number of arguments");
        }
      }
   }

   /**
    * LOOKNORTH sets forward (0,1,0) and right (1,0,0), which is (0,1,0) × (0,0,1), with up fixed
    * at (0,0,1).
    */
   class LookNorthCommand extends ConfigCommand {

      double distance;

      LookNorthCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        if (tokenized.countTokens() == 1) {
           myExperiment.getWorldView().getUpVector().setVector(0,0,1);
           myExperiment.getWorldView().getRightVector().setVector(1,0,0);
           myExperiment.getWorldView().getForwardVector().setVector(0,1,0);
           myExperiment.repaint();
        } else {
          System.out.println("LOOKNORTH: wrong number of arguments");
        }
      }
   }

   /**
    * LOOKAT takes an x, y and z point and hands it to lookAt. All three must parse; one bad value
    * leaves the view unchanged.
    */
   class LookAtCommand extends ConfigCommand {

      double x_pos, y_pos, z_pos;

      LookAtCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2, arg3;
        if (tokenized.countTokens() == 4) {
          tokenized.nextToken();

          // Get x_pos value
          arg1 = tokenized.nextToken();

          // Get y_pos value
          arg2 = tokenized.nextToken();

          // Get z_pos value
          arg3 = tokenized.nextToken();

          try {
            x_pos = Double.valueOf(arg1).doubleValue();
            y_pos = Double.valueOf(arg2).doubleValue();
            z_pos = Double.valueOf(arg3).doubleValue();
             // repaint is inside the try, so unlike the ROTATE and MOVE commands nothing is
             // redrawn when a coordinate fails to parse.
             myExperiment.getWorldView().lookAt(x_pos, y_pos, z_pos);
            myExperiment.repaint();
          } catch (NumberFormatException e) {
            System.out.println("LOOKAT: illegal number");
          }
        } else {
          System.out.println("LOOKAT: wrong number of arguments");
        }
      }
   }

   /**
    * MOVETO takes an x, y and z position for moveTo; as with LOOKAT, it repaints only when all
    * three values parse.
    */
   class MoveToCommand extends ConfigCommand {

      double x_pos, y_pos, z_pos;

      MoveToCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2, arg3;
        if (tokenized.countTokens() == 4) {
          tokenized.nextToken();

          // Get x_pos value
          arg1 = tokenized.nextToken();

          // Get y_pos value
          arg2 = tokenized.nextToken();

          // Get z_pos value
          arg3 = tokenized.nextToken();

          try {
            x_pos = Double.valueOf(arg1).doubleValue();
            y_pos = Double.valueOf(arg2).doubleValue();
            z_pos = Double.valueOf(arg3).doubleValue();
             myExperiment.getWorldView().moveTo(x_pos, y_pos, z_pos);
            myExperiment.repaint();
          } catch (NumberFormatException e) {
            System.out.println("MOVETO: illegal number");
          }
        } else {
          System.out.println("MOVETO: wrong number of arguments");
        }
      }
   }

   /**
    * UNBLEACH takes one species number and calls unbleach for it.
    */
   class UnbleachCommand extends ConfigCommand {

      int molecule;

      UnbleachCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            // The valid range is 0 to getGroups()-1: with three groups, 0, 1 and 2 are accepted
            // and 3 or -1 print "illegal number".
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            // Remove photobleaching
            myExperiment.unbleach(molecule);

          } catch (NumberFormatException e) {
            System.out.println("UNBLEACH: illegal number");
          }

        } else {
          System.out.println("UNBLEACH: wrong number of arguments");
        }
      }
   }

   /**
    * PHOTOBLEACHCONE needs exactly nine tokens: the command word, a species number, a start point,
    * an end point and a radius. Example: "PHOTOBLEACHCONE 0 0 0 5 0 0 10 2".
    */
   class PhotobleachConeCommand extends ConfigCommand {

      int molecule;
      double x_start, y_start, z_start;
      double x_end, y_end, z_end;
      double radius;


      PhotobleachConeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;
        String arg3;
        String arg4;
        String arg5;
        String arg6;
        String arg7;
        String arg8;

        // All eight arguments are taken as strings first; numbers are only parsed inside the try,
        // so any bad value skips the photobleach entirely.
        if (tokenized.countTokens() == 9) {
          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get x position
          arg2 = tokenized.nextToken();

          // Get y position
          arg3 = tokenized.nextToken();

          // Get z position
          arg4 = tokenized.nextToken();

          // Get x end position
          arg5 = tokenized.nextToken();

          // Get y end position
          arg6 = tokenized.nextToken();

          // Get z end position
          arg7 = tokenized.nextToken();

          // Get radius
          arg8 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            // The species is checked before any coordinate is parsed. The radius and coordinates
            // have no range check here.
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            x_start = Double.valueOf(arg2).doubleValue();
            y_start = Double.valueOf(arg3).doubleValue();
            z_start = Double.valueOf(arg4).doubleValue();
            x_end = Double.valueOf(arg5).doubleValue();
            y_end = Double.valueOf(arg6).doubleValue();
            z_end = Double.valueOf(arg7).doubleValue();
            radius = Double.valueOf(arg8).doubleValue();

            // Apply photobleaching
            myExperiment.photobleachCone(molecule, x_start, y_start, z_start, x_end, y_end, z_end, radius);

          } catch (NumberFormatException e) {
            System.out.println("PHOTOBLEACHCONE: illegal number");
          }

        } else {
          System.out.println("PHOTOBLEACHCONE: wrong number of arguments");
        }
      }
   }

   /**
    * PHOTOBLEACH has the same nine-token layout and checks as PHOTOBLEACHCONE and differs only in
    * calling photobleach instead of photobleachCone.
    */
   class PhotobleachCommand extends ConfigCommand {

      int molecule;
      double x_start, y_start, z_start;
      double x_end, y_end, z_end;
      double radius;

      PhotobleachCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;
        String arg3;
        String arg4;
        String arg5;
        String arg6;
        String arg7;
        String arg8;

        if (tokenized.countTokens() == 9) {
          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get x position
          arg2 = tokenized.nextToken();

          // Get y position
          arg3 = tokenized.nextToken();

          // Get z position
          arg4 = tokenized.nextToken();

          // Get x end position
          arg5 = tokenized.nextToken();

          // Get y end position
          arg6 = tokenized.nextToken();

          // Get z end position
          arg7 = tokenized.nextToken();

          // Get radius
          arg8 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            x_start = Double.valueOf(arg2).doubleValue();
            y_start = Double.valueOf(arg3).doubleValue();
            z_start = Double.valueOf(arg4).doubleValue();
            x_end = Double.valueOf(arg5).doubleValue();
            y_end = Double.valueOf(arg6).doubleValue();
            z_end = Double.valueOf(arg7).doubleValue();
            radius = Double.valueOf(arg8).doubleValue();

            // Apply photobleaching
            myExperiment.photobleach(molecule, x_start, y_start, z_start, x_end, y_end, z_end, radius);

          } catch (NumberFormatException e) {
            System.out.println("PHOTOBLEACH: illegal number");
          }

        } else {
          System.out.println("PHOTOBLEACH: wrong number of arguments");
        }
      }
   }

   /**
    * TIMEINTERVAL sets the simulation time per step from one number. Zero is accepted; a negative
    * value first sets the Experiment's time to 0 and then reports the error.
    */
   class TimeIntervalCommand extends ConfigCommand {

      double timeinterval;

      TimeIntervalCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
         timeinterval = 1;
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {
          tokenized.nextToken();

          // Get simulation time between readings
          arg1 = tokenized.nextToken();

          try {

            timeinterval = Double.valueOf(arg1).doubleValue();
            // For example "TIMEINTERVAL -0.5" leaves setSimulationTime(0) applied, while
            // "TIMEINTERVAL x" leaves the previous time untouched.
            if (timeinterval < 0) {
              myExperiment.setSimulationTime(0);
              throw new NumberFormatException();
            }

            // Place time into object
            myExperiment.setSimulationTime(timeinterval);

          } catch (NumberFormatException e) {
            System.out.println("TIMEINTERVAL: illegal number");
            // The field falls back to 1 on any error, matching the value set by the constructor.
            timeinterval = 1;
          }

        } else {
          System.out.println("TIMEINTERVAL: wrong number of arguments");
        }
      }
   }

   /**
    * REGIONHEIGHTS sets region heights, with a form chosen by getFlatContact() at run time. With
    * curved contact it takes either one value per region or one value for all regions; with flat
    * contact it takes exactly one value. With getRegions() equal to 4, "REGIONHEIGHTS 1 2 3 4"
    * sets each region and "REGIONHEIGHTS 2" sets all four to 2.
    */
   class RegionHeightsCommand extends ConfigCommand {

      double[] regionHeight;

      RegionHeightsCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {

        // Load value in round contact mode
        if (!myExperiment.getFlatContact()) {

          // Multiple region heights defined
          if (tokenized.countTokens() == (myExperiment.getRegions() + 1)) {

            // When getRegions() is 1, regions+1 equals 2, so a single value takes this branch; the
            // result is the same as the single-value branch.
            tokenized.nextToken();

            // Values are collected as strings first and parsed afterwards. The first unparsable or
            // negative value aborts before setRegionHeights, so no height changes at all.
            regionHeight = new double[myExperiment.getRegions()];
            String[] regionValues = new String[myExperiment.getRegions()];
            for (int i=0; i<myExperiment.getRegions(); i++) regionValues[i] = tokenized.nextToken();

            try {
              for (int i=0; i<myExperiment.getRegions(); i++) {
                 Double region_value = new Double(regionValues[i]);
                 regionHeight[i] = region_value.doubleValue();
                 if (regionHeight[i] < 0.0 ) {
                   throw new NumberFormatException();
                 }
              }
              myExperiment.setRegionHeights(regionHeight);
            } catch (NumberFormatException e) {
               System.out.println("REGIONHEIGHTS: illegal number");
            }

          // Single region height defined
          } else if (tokenized.countTokens() == 2) {

            tokenized.nextToken();

            // The array still has getRegions() entries; the same value is copied into every one,
            // so "REGIONHEIGHTS 2" with three regions sends {2, 2, 2}.
            regionHeight = new double[myExperiment.getRegions()];
            String regionValue = tokenized.nextToken();

            try {
              Double region_value = new Double(regionValue);
              // As in the per-region form, a height of zero is allowed.
              if (region_value.doubleValue() < 0.0 ) {
                throw new NumberFormatException();
              }
              for (int i=0; i<myExperiment.getRegions(); i++) {
                  regionHeight[i] = region_value.doubleValue();
              }
              myExperiment.setRegionHeights(regionHeight);

              } catch (NumberFormatException e) {
                 System.out.println("REGIONHEIGHTS: illegal number");
              }
          } else {
             System.out.println("REGIONHEIGHTS: wrong number of arguments for round contact");
          }

        // Load values in flat mode
        } else {

          // Single region height defined
          if (tokenized.countTokens() == 2) {

            tokenized.nextToken();

            // Flat contact always sends a one-element array, whatever getRegions() returns.
            regionHeight = new double[1];
            String regionValue = tokenized.nextToken();

            try {
              Double region_value = new Double(regionValue);
              regionHeight[0] = region_value.doubleValue();

              if (regionHeight[0] < 0.0 )
                 throw new NumberFormatException();

              myExperiment.setRegionHeights(regionHeight);

            } catch (NumberFormatException e) {
               System.out.println("REGIONHEIGHTS: illegal number");
            }

          } else {
             System.out.println("REGIONHEIGHTS: wrong number of arguments for flat contact");
          }
        }
      }
   }

   /**
    * REGIONWEIGHTS follows the same forms and checks as REGIONHEIGHTS, sending weights through
    * setRegionWeights: one value per region or one for all with curved contact, exactly one with
    * flat contact. Negative weights are rejected; zero is accepted.
    */
   class RegionWeightsCommand extends ConfigCommand {

      double[] regionWeight;

      RegionWeightsCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {

        // Load value in round contact mode
        if (!myExperiment.getFlatContact()) {

          // Multiple region weights defined
          if (tokenized.countTokens() == (myExperiment.getRegions() + 1)) {

            tokenized.nextToken();

            // As with the heights, all strings are parsed before anything is sent, so one bad
            // weight leaves every weight unchanged.
            regionWeight = new double[myExperiment.getRegions()];
            String[] regionValues = new String[myExperiment.getRegions()];
            for (int i=0; i<myExperiment.getRegions(); i++) regionValues[i] = tokenized.nextToken();

            try {
              for (int i=0; i<myExperiment.getRegions(); i++) {
                 Double region_value = new Double(regionValues[i]);
                 regionWeight[i] = region_value.doubleValue();
                 if (regionWeight[i] < 0.0 ) {
                   throw new NumberFormatException();
                 }
              }
              myExperiment.setRegionWeights(regionWeight);
            } catch (NumberFormatException e) {
               System.out.println("REGIONWEIGHTS: illegal number");
            }

          // Single region weight defined
          } else if (tokenized.countTokens() == 2) {

            tokenized.nextToken();

            regionWeight = new double[myExperiment.getRegions()];
            String regionValue = tokenized.nextToken();

            try {
              Double region_value = new Double(regionValue);
              // As with the single height, a single weight of 0 is accepted.
              if (region_value.doubleValue() < 0.0 ) {
                throw new NumberFormatException();
              }
              for (int i=0; i<myExperiment.getRegions(); i++) {
                  regionWeight[i] = region_value.doubleValue();
              }
              myExperiment.setRegionWeights(regionWeight);

              } catch (NumberFormatException e) {
                 System.out.println("REGIONWEIGHTS: illegal number");
              }
          } else {
             System.out.println("REGIONWEIGHTS: wrong number of arguments for round contact");
          }

        // Load values in flat mode
        } else {

          // Single region weight defined
          if (tokenized.countTokens() == 2) {

            tokenized.nextToken();

            regionWeight = new double[1];
            String regionValue = tokenized.nextToken();

            try {
              Double region_value = new Double(regionValue);
              regionWeight[0] = region_value.doubleValue();

              if (regionWeight[0] < 0.0 ) {
                 // The field entry is set back to 1.0, but the exception that follows skips
                 // setRegionWeights, so the Experiment keeps its earlier weights.
                 regionWeight[0] = 1.0;
                 throw new NumberFormatException();
              }

              myExperiment.setRegionWeights(regionWeight);

            } catch (NumberFormatException e) {
               System.out.println("REGIONWEIGHTS: illegal number");
            }

          } else {
             System.out.println("REGIONWEIGHTS: wrong number of arguments for flat contact");
          }
        }
      }
   }

   /**
    * MOLECULEREMOVEAFTER takes a species number followed by one time per group, getGroups() values
    * in all. These times are not checked for sign before setRemoveAfterArray.
    */
   class MoleculeRemoveAfterCommand extends ConfigCommand {

      int molecule;
      double[] time;

      MoleculeRemoveAfterCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] time_value;

        // The token count is 2 + getGroups(): the command word, the species, then the values. With
        // three groups, "MOLECULEREMOVEAFTER 1 10 20 30" has five tokens and is accepted.
        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get removal times for each state
          time = new double[myExperiment.getGroups()];
          time_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             time_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            // Species is checked before the values are parsed; any bad value aborts before the
            // array is handed on.
            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(time_value[i]);
              time[i] = gRate.doubleValue();
            }

            myExperiment.getGroup(molecule).setRemoveAfterArray(time);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEREMOVEAFTER: illegal number");
          }

        } else {
          System.out.println("MOLECULEREMOVEAFTER: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBINDSTDEV takes a species and one standard deviation per group, getGroups() values
    * after the species, and passes them to setStdevArray.
    */
   class MoleculeBindStdevCommand extends ConfigCommand {

      int molecule;
      double[] stdev;

      MoleculeBindStdevCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] stdev_value;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get standard deviations for each state
          stdev = new double[myExperiment.getGroups()];
          stdev_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             stdev_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(stdev_value[i]);
              stdev[i] = gRate.doubleValue();
              // A negative entry aborts the whole command, so either every value is applied or
              // none is.
              if (stdev[i] < 0) {
                 throw new NumberFormatException();
              }
            }

            myExperiment.getGroup(molecule).setStdevArray(stdev);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBINDSTDEV: illegal number");
          }

        } else {
          System.out.println("MOLECULEBINDSTDEV: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBINDDISTANCE takes a species and getGroups() binding distances, rejects any negative
    * one and passes the array to setDistanceArray.
    */
   class MoleculeBindDistanceCommand extends ConfigCommand {

      int molecule;
      double[] distance;

      MoleculeBindDistanceCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] distance_value;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get binding distances for each state
          distance = new double[myExperiment.getGroups()];
          distance_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             distance_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(distance_value[i]);
              distance[i] = gRate.doubleValue();
              if (distance[i] < 0) {
                 throw new NumberFormatException();
              }
            }

            myExperiment.getGroup(molecule).setDistanceArray(distance);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBINDDISTANCE: illegal number");
          }

        } else {
          System.out.println("MOLECULEBINDDISTANCE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEKOFF takes a species and getGroups() koff values; any negative value rejects the
    * whole line before setKoffArray.
    */
   class MoleculeKoffCommand extends ConfigCommand {

      int molecule;
      double[] koff;

      MoleculeKoffCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] koff_value;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get koff values for each state
          koff = new double[myExperiment.getGroups()];
          koff_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             koff_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(koff_value[i]);
              koff[i] = gRate.doubleValue();
              if (koff[i] < 0) {
                 throw new NumberFormatException();
              }
            }

            myExperiment.getGroup(molecule).setKoffArray(koff);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEKOFF: illegal number");
          }

        } else {
          System.out.println("MOLECULEKOFF: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEKON takes a species and getGroups() kon values; any negative value rejects the whole
    * line before setKonArray. Example with two groups: "MOLECULEKON 0 0.5 0" is accepted.
    */
   class MoleculeKonCommand extends ConfigCommand {

      int molecule;
      double[] kon;

      MoleculeKonCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] kon_value;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get kon values for each state
          kon = new double[myExperiment.getGroups()];
          kon_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             kon_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(kon_value[i]);
              kon[i] = gRate.doubleValue();
              if (kon[i] < 0) {
                 throw new NumberFormatException();
              }
            }

            myExperiment.getGroup(molecule).setKonArray(kon);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEKON: illegal number");
          }

        } else {
          System.out.println("MOLECULEKON: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULERESTINGDEGRADE takes a species and one rate, passed to setRestingDegrade without a
    * sign check.
    */
   class MoleculeRestingDegradeCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeRestingDegradeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();
            myExperiment.getGroup(molecule).setRestingDegrade(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULERESTINGDEGRADE: illegal number");
          }

        } else {
          System.out.println("MOLECULERESTINGDEGRADE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEEXTERNALIZE takes a species and one rate, passed to setExternalize without a sign
    * check.
    */
   class MoleculeExternalizeCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeExternalizeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();
            myExperiment.getGroup(molecule).setExternalize(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEEXTERNALIZE: illegal number");
          }

        } else {
          System.out.println("MOLECULEEXTERNALIZE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEACTIVEDEGRADE takes a species and one rate, passed to setActiveDegrade without a sign
    * check.
    */
   class MoleculeActiveDegradeCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeActiveDegradeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();
            myExperiment.getGroup(molecule).setActiveDegrade(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEACTIVEDEGRADE: illegal number");
          }

        } else {
          System.out.println("MOLECULEACTIVEDEGRADE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEINTERNALDEACTIVATE takes a species and one rate, passed to setInternalDeactivate
    * without a sign check.
    */
   class MoleculeInternalDeactivateCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeInternalDeactivateCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();
            myExperiment.getGroup(molecule).setInternalDeactivate(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEINTERNALDEACTIVATE: illegal number");
          }

        } else {
          System.out.println("MOLECULEINTERNALDEACTIVATE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEFREERESTINGINTERNALIZE takes a species and one rate, passed to
    * setFreeRestingInternalize without a sign check.
    */
   class MoleculeFreeRestingInternalizeCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeFreeRestingInternalizeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();
            myExperiment.getGroup(molecule).setFreeRestingInternalize(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEFREERESTINGINTERNALIZE: illegal number");
          }

        } else {
          System.out.println("MOLECULEFREERESTINGINTERNALIZE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEFREEACTIVEINTERNALIZE takes a species and one rate, passed to
    * setFreeActiveInternalize without a sign check.
    */
   class MoleculeFreeActiveInternalizeCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeFreeActiveInternalizeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();
            myExperiment.getGroup(molecule).setFreeActiveInternalize(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEFREEACTIVEINTERNALIZE: illegal number");
          }

        } else {
          System.out.println("MOLECULEFREEACTIVEINTERNALIZE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEEXTERNALDEACTIVATE takes a species and one rate, passed to setExternalDeactivate
    * without a sign check.
    */
   class MoleculeExternalDeactivateCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeExternalDeactivateCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();
            myExperiment.getGroup(molecule).setExternalDeactivate(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEEXTERNALDEACTIVATE: illegal number");
          }

        } else {
          System.out.println("MOLECULEEXTERNALDEACTIVATE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBOUNDRESTINGINTERNALIZE takes a species and getGroups() rates, one per group, and
    * sends them to setBoundRestingInternalize with no sign check.
    */
   class MoleculeBoundRestingInternalizeCommand extends ConfigCommand {

      int molecule;
      double[] array_values;

      MoleculeBoundRestingInternalizeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] array_strings;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate values for each state
          array_values = new double[myExperiment.getGroups()];
          array_strings = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             array_strings[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(array_strings[i]);
              array_values[i] = gRate.doubleValue();
            }

            myExperiment.getGroup(molecule).setBoundRestingInternalize(array_values);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBOUNDRESTINGINTERNALIZE: illegal number");
          }

        } else {
          System.out.println("MOLECULEBOUNDRESTINGINTERNALIZE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBOUNDACTIVEINTERNALIZE takes a species and getGroups() rates and sends them to
    * setBoundActiveInternalize with no sign check.
    */
   class MoleculeBoundActiveInternalizeCommand extends ConfigCommand {

      int molecule;
      double[] array_values;

      MoleculeBoundActiveInternalizeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] array_strings;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate values for each state
          array_values = new double[myExperiment.getGroups()];
          array_strings = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             array_strings[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(array_strings[i]);
              array_values[i] = gRate.doubleValue();
            }

            myExperiment.getGroup(molecule).setBoundActiveInternalize(array_values);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBOUNDACTIVEINTERNALIZE: illegal number");
          }

        } else {
          System.out.println("MOLECULEBOUNDACTIVEINTERNALIZE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEEXTERNALACTIVATE takes a species and getGroups() rates and sends them to
    * setExternalActivate with no sign check.
    */
   class MoleculeExternalActivateCommand extends ConfigCommand {

      int molecule;
      double[] array_values;

      MoleculeExternalActivateCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] array_strings;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get rate values for each state
          array_values = new double[myExperiment.getGroups()];
          array_strings = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             array_strings[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(array_strings[i]);
              array_values[i] = gRate.doubleValue();
            }

            myExperiment.getGroup(molecule).setExternalActivate(array_values);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEEXTERNALACTIVATE: illegal number");
          }

        } else {
          System.out.println("MOLECULEEXTERNALACTIVATE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBOUNDDIFFUSION takes a species and getGroups() diffusion values; a negative one
    * rejects the line before setDiffusionArray. The single free value is set by
    * MOLECULEFREEDIFFUSION instead.
    */
   class MoleculeBoundDiffusionCommand extends ConfigCommand {

      int molecule;
      double[] diffusion;

      MoleculeBoundDiffusionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] diffusion_value;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get diffusion values for each state
          diffusion = new double[myExperiment.getGroups()];
          diffusion_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             diffusion_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(diffusion_value[i]);
              diffusion[i] = gRate.doubleValue();
              if (diffusion[i] < 0) {
                 throw new NumberFormatException();
              }
            }

            myExperiment.getGroup(molecule).setDiffusionArray(diffusion);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBOUNDDIFFUSION: illegal number");
          }

        } else {
          System.out.println("MOLECULEBOUNDDIFFUSION: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEVOLUMEHEIGHT takes a species and one height, rejects a negative height and passes the
    * value to setAdjustment.
    */
   class MoleculeVolumeHeightCommand extends ConfigCommand {

      int molecule;
      double height;

      MoleculeVolumeHeightCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get height value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            height = Double.valueOf(arg2).doubleValue();
            if (height < 0) {
               throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setAdjustment(height);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEVOLUMEHEIGHT: illegal number");
          }

        } else {
          System.out.println("MOLECULEVOLUMEHEIGHT: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBOUNDENTRY takes a species and getGroups() values for setBoundEntryArray, rejecting
    * the line if any value is negative.
    */
   class MoleculeBoundEntryCommand extends ConfigCommand {

      int molecule;
      double[] stdev;

      MoleculeBoundEntryCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] stdev_value;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get entry values for each state
          stdev = new double[myExperiment.getGroups()];
          stdev_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             stdev_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(stdev_value[i]);
              stdev[i] = gRate.doubleValue();
              if (stdev[i] < 0) {
                 throw new NumberFormatException();
              }
            }

            myExperiment.getGroup(molecule).setBoundEntryArray(stdev);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBOUNDENTRY: illegal number");
          }

        } else {
          System.out.println("MOLECULEBOUNDENTRY: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEENTRYSTDEV takes a species and one non-negative value for setEntryStdev; zero is
    * accepted.
    */
   class MoleculeEntryStdevCommand extends ConfigCommand {

      int molecule;
      double stdev;

      MoleculeEntryStdevCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get stdev value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            stdev = Double.valueOf(arg2).doubleValue();
            if (stdev < 0) {
               throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setEntryStdev(stdev);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEENTRYSTDEV: illegal number");
          }

        } else {
          System.out.println("MOLECULEENTRYSTDEV: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEENTRYHEIGHT takes a species and one non-negative height for setEntryHeight; zero is
    * accepted.
    */
   class MoleculeEntryHeightCommand extends ConfigCommand {

      int molecule;
      double height;

      MoleculeEntryHeightCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get height value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            height = Double.valueOf(arg2).doubleValue();
            if (height < 0) {
               throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setEntryHeight(height);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEENTRYHEIGHT: illegal number");
          }

        } else {
          System.out.println("MOLECULEENTRYHEIGHT: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBOUNDMOVEBIAS takes a species and getGroups() bias values, each between -1 and 1
    * inclusive, for setMoveBiasArray.
    */
   class MoleculeBoundMoveBiasCommand extends ConfigCommand {

      int molecule;
      double[] bias;

      MoleculeBoundMoveBiasCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String[] bias_value;

        if (tokenized.countTokens() == (2 + myExperiment.getGroups())) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get bias values for each state
          bias = new double[myExperiment.getGroups()];
          bias_value = new String[myExperiment.getGroups()];
          for (int i=0; i<myExperiment.getGroups(); i++)
             bias_value[i] = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            for (int i=0; i<myExperiment.getGroups(); i++) {
              Double gRate = new Double(bias_value[i]);
              bias[i] = gRate.doubleValue();

              // Ensure value in valid range
              if (Math.abs(bias[i]) > 1.0) {
                 // Math.abs makes the range symmetric: -1.0 and 1.0 pass, while 1.01 or -1.5
                 // rejects every value on the line.
                 throw new NumberFormatException();
              }
            }

            myExperiment.getGroup(molecule).setMoveBiasArray(bias);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBOUNDMOVEBIAS: illegal number");
          }

        } else {
          System.out.println("MOLECULEBOUNDMOVEBIAS: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEFREEMOVEBIAS takes a species and one bias in the range -1 to 1 inclusive for
    * setMoveBias; for example 0.3 and -1 pass, 1.2 fails.
    */
   class MoleculeFreeMoveBiasCommand extends ConfigCommand {

      int molecule;
      double moveBias;

      MoleculeFreeMoveBiasCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // get bias value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            moveBias = Double.valueOf(arg2).doubleValue();

            // Ensure value in valid range
            if (Math.abs(moveBias) > 1.0) {
               throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setMoveBias(moveBias);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEFREEMOVEBIAS: illegal number");
          }

        } else {
          System.out.println("MOLECULEFREEMOVEBIAS: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEPRERANDOMIZE takes a species and a non-negative integer for setPreRandomize; a
    * decimal such as "2.5" is rejected by Integer.parseInt.
    */
   class MoleculePrerandomizeCommand extends ConfigCommand {

      int molecule;
      int prerandomize;

      MoleculePrerandomizeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // get prerandomize value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            prerandomize = Integer.parseInt(arg2);
            if (prerandomize < 0) {
               throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setPreRandomize(prerandomize);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEPRERANDOMIZE: illegal number");
          }

        } else {
          System.out.println("MOLECULEPRERANDOMIZE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULERANDOMIZEDIFFUSION takes a species and one non-negative diffusion value for
    * setRandomizeDiffusion.
    */
   class MoleculeRandomizeDiffusionCommand extends ConfigCommand {

      int molecule;
      double diffusion;

      MoleculeRandomizeDiffusionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // get diffusion value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            diffusion = Double.valueOf(arg2).doubleValue();
            if (diffusion < 0) {
               throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setRandomizeDiffusion(diffusion);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULERANDOMIZEDIFFUSION: illegal number");
          }

        } else {
          System.out.println("MOLECULERANDOMIZEDIFFUSION: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULETRANSITSTDEV takes a species and one non-negative standard deviation for
    * setTransitStdev.
    */
   class MoleculeTransitStdevCommand extends ConfigCommand {

      int molecule;
      double stdev;

      MoleculeTransitStdevCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get standard deviation
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            stdev = Double.valueOf(arg2).doubleValue();
            if (stdev < 0.0) {
              throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setTransitStdev(stdev);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULETRANSITSTDEV: illegal number");
          }

        } else {
          System.out.println("MOLECULETRANSITSTDEV: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULETRANSITTIME takes a species and one non-negative mean time for setTransitTime; zero
    * is accepted.
    */
   class MoleculeTransitTimeCommand extends ConfigCommand {

      int molecule;
      double time;

      MoleculeTransitTimeCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get mean value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            time = Double.valueOf(arg2).doubleValue();
            if (time < 0.0) {
              throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setTransitTime(time);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULETRANSITTIME: illegal number");
          }

        } else {
          System.out.println("MOLECULETRANSITTIME: wrong number of arguments");
        }
     }
   }

   /**
    * MOLECULERELEASESTDEV takes a species and one non-negative standard deviation for
    * setReleaseStdev.
    */
   class MoleculeReleaseStdevCommand extends ConfigCommand {

      int molecule;
      double stdev;

      MoleculeReleaseStdevCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get standard deviation
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            stdev = Double.valueOf(arg2).doubleValue();
            if (stdev < 0) {
              throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setReleaseStdev(stdev);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULERELEASESTDEV: illegal number");
          }

        } else {
          System.out.println("MOLECULERELEASESTDEV: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULERELEASEANGLE takes a species and one non-negative angle for setReleaseAngle; only the
    * lower bound is checked here.
    */
   class MoleculeReleaseAngleCommand extends ConfigCommand {

      int molecule;
      double angle;

      MoleculeReleaseAngleCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get mean angle
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            angle = Double.valueOf(arg2).doubleValue();
            if (angle < 0) {
              throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setReleaseAngle(angle);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULERELEASEANGLE: illegal number");
          }

        } else {
          System.out.println("MOLECULERELEASEANGLE: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEFREEDIFFUSION takes a species and one non-negative diffusion value for setDiffusion.
    */
   class MoleculeFreeDiffusionCommand extends ConfigCommand {

      int molecule;
      double diffusion;

      MoleculeFreeDiffusionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get diffusion value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            diffusion = Double.valueOf(arg2).doubleValue();
            if (diffusion < 0) {
              throw new NumberFormatException();
            }

            myExperiment.getGroup(molecule).setDiffusion(diffusion);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEFREEDIFFUSION: illegal number");
          }

        } else {
          System.out.println("MOLECULEFREEDIFFUSION: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEADDPERSECOND takes a species and one value for setAddPerSec, with no sign or range
    * check.
    */
   class MoleculeAddPerSecondCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeAddPerSecondCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get add per second value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();

            myExperiment.getGroup(molecule).setAddPerSec(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEADDPERSECOND: illegal number");
          }

        } else {
          System.out.println("MOLECULEADDPERSECOND: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEFRACTIONDEGRADED takes a species and one value for setFractionDegraded. No range is
    * checked here, so a value outside 0 to 1 is passed on as it is.
    */
   class MoleculeFractionDegradedCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeFractionDegradedCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get fraction degraded value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();

            myExperiment.getGroup(molecule).setFractionDegraded(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEFRACTIONDEGRADED: illegal number");
          }

        } else {
          System.out.println("MOLECULEFRACTIONDEGRADED: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEFRACTIONINTERNAL takes a species and one value for setFractionInternal, likewise
    * without a range check.
    */
   class MoleculeFractionInternalCommand extends ConfigCommand {

      int molecule;
      double value;

      MoleculeFractionInternalCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get fraction internal value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            value = Double.valueOf(arg2).doubleValue();

            myExperiment.getGroup(molecule).setFractionInternal(value);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEFRACTIONINTERNAL: illegal number");
          }

        } else {
          System.out.println("MOLECULEFRACTIONINTERNAL: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULESEED takes a species and a non-negative long seed and calls seedMolecules.
    * Long.parseLong accepts values larger than an int, such as 5000000000.
    */
   class MoleculeSeedCommand extends ConfigCommand {

      int molecule;
      long seed;

      MoleculeSeedCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get seed value
          arg2 = tokenized.nextToken();

          try {

             // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            seed = Long.parseLong(arg2);
            // The buttons switch to GO_DIFFUSING around seedMolecules and back to GO_INACTIVE
            // afterwards. A bad species or seed skips both calls, leaving the buttons as they were.
            if (seed < 0) throw new NumberFormatException();

            // Place buttons into parsing mode
            myExperiment.setGoButton(Experiment.GO_DIFFUSING);

            // Set the molecule initial seed
            myExperiment.seedMolecules(molecule, seed);

            // Remove parsing mode from buttons
            myExperiment.setGoButton(Experiment.GO_INACTIVE);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULESEED: illegal number");
          }

        } else {
          System.out.println("MOLECULESEED: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEACTIVECOLOR takes a species and red, green and blue integers for setActiveColor.
    */
   class MoleculeActiveColorCommand extends ConfigCommand {

      int molecule;
      int red, green, blue;

      MoleculeActiveColorCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;
        String arg3;
        String arg4;

        if (tokenized.countTokens() == 5) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get red value
          arg2 = tokenized.nextToken();

          // Get green value
          arg3 = tokenized.nextToken();

          // Get blue value
          arg4 = tokenized.nextToken();

          try {

              // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            red = Integer.parseInt(arg2);
            green = Integer.parseInt(arg3);
            blue = Integer.parseInt(arg4);
            // Each channel must lie in 0 to 255 inclusive: "MOLECULEACTIVECOLOR 0 255 128 0"
            // passes, while 256 in any channel rejects the whole color.
            if ( (red<0) || (green<0) || (blue<0) || (red>255) || (green>255) || (blue>255) ) throw new NumberFormatException();

            // Set the molecule color
            myExperiment.getGroup(molecule).setActiveColor(red, green, blue);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEACTIVECOLOR: illegal number");
          }

        } else {
          System.out.println("MOLECULEACTIVECOLOR: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULEBOUNDCOLOR has the same species and 0 to 255 channel checks and calls setBoundColor.
    */
   class MoleculeBoundColorCommand extends ConfigCommand {

      int molecule;
      int red, green, blue;

      MoleculeBoundColorCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;
        String arg3;
        String arg4;

        if (tokenized.countTokens() == 5) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get red value
          arg2 = tokenized.nextToken();

          // Get green value
          arg3 = tokenized.nextToken();

          // Get blue value
          arg4 = tokenized.nextToken();

          try {

              // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            red = Integer.parseInt(arg2);
            green = Integer.parseInt(arg3);
            blue = Integer.parseInt(arg4);
            if ( (red<0) || (green<0) || (blue<0) || (red>255) || (green>255) || (blue>255) ) throw new NumberFormatException();

            // Set the molecule color
            myExperiment.getGroup(molecule).setBoundColor(red, green, blue);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEBOUNDCOLOR: illegal number");
          }

        } else {
          System.out.println("MOLECULEBOUNDCOLOR: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULECOLOR has the same species and 0 to 255 channel checks and calls setColor.
    */
   class MoleculeColorCommand extends ConfigCommand {

      int molecule;
      int red, green, blue;

      MoleculeColorCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;
        String arg3;
        String arg4;

        if (tokenized.countTokens() == 5) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get red value
          arg2 = tokenized.nextToken();

          // Get green value
          arg3 = tokenized.nextToken();

          // Get blue value
          arg4 = tokenized.nextToken();

          try {

              // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            red = Integer.parseInt(arg2);
            green = Integer.parseInt(arg3);
            blue = Integer.parseInt(arg4);
            if ( (red<0) || (green<0) || (blue<0) || (red>255) || (green>255) || (blue>255) ) throw new NumberFormatException();

            // Set the molecule color
            myExperiment.getGroup(molecule).setColor(red, green, blue);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULECOLOR: illegal number");
          }

        } else {
          System.out.println("MOLECULECOLOR: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULECELL takes a species and a starting cell that must be 0 or 1. This bound is fixed
    * here and does not follow getCells(), unlike MOLECULEFOUNDON.
    */
   class MoleculeCellCommand extends ConfigCommand {

      int molecule;
      int cell;

      MoleculeCellCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get initial cell value
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            cell = Integer.parseInt(arg2);
            if ( (cell<0) || (cell>1) ) throw new NumberFormatException();

            // Set the molecule's initial cell
            myExperiment.getGroup(molecule).setCell(cell);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULECELL: illegal number");
          }

        } else {
          System.out.println("MOLECULECELL: wrong number of arguments");
        }
      }
   }


   /**
    * MOLECULENAME takes a species number and then a name that may contain spaces; the name ends at
    * the first ';'.
    */
   class MoleculeNameCommand extends ConfigCommand {

      int molecule;

      String name;

      MoleculeNameCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() >= 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get molecule name
          name = tokenized.nextToken(";");
          // The name is read before the species is parsed, so "MOLECULENAME 0 Free ligand ; c"
          // names species 0 "Free ligand", while a bad species leaves every name unchanged.
          name = name.trim();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            // Set the molecule name
            myExperiment.getGroup(molecule).setName(name);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULENAME: illegal number");
          }

        } else {
          System.out.println("MOLECULENAME: wrong number of arguments");
        }
      }
   }


   /**
    * MOLECULEFOUNDON takes a species and a sphere number in 0 to getCells()-1 for setFoundOn; with
    * two spheres only 0 and 1 are accepted.
    */
   class MoleculeFoundOnCommand extends ConfigCommand {

      int molecule;
      int found_on;

      MoleculeFoundOnCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get species number
          arg1 = tokenized.nextToken();

          // Get sphere number
          arg2 = tokenized.nextToken();

          try {

            // Load molecule value
            molecule = Integer.parseInt(arg1);
            if ( (molecule < 0) || (molecule > (myExperiment.getGroups()-1)) ) {
              throw new NumberFormatException();
            }

            found_on = Integer.parseInt(arg2);
            if ( (found_on<0) || (found_on>(myExperiment.getCells()-1)) )
              throw new NumberFormatException();

            // Set the molecule found on sphere
            myExperiment.getGroup(molecule).setFoundOn(found_on);

          } catch (NumberFormatException e) {
            System.out.println("MOLECULEFOUNDON: illegal number");
          }

        } else {
          System.out.println("MOLECULEFOUNDON: wrong number of arguments");
        }
      }
   }

   /**
    * MOLECULES takes one count of at least 1 for setMolecules. A false return is reported but does
    * not stop the script.
    */
   class MoleculesCommand extends ConfigCommand {

      int molecules;

      MoleculesCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
         molecules = 0;
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {

          tokenized.nextToken();

          // Get molecules number
          arg1 = tokenized.nextToken();

          try {

             molecules = Integer.parseInt(arg1);

             if (molecules < 1) {
                molecules = 0;
                throw new NumberFormatException();
             }

             // setMolecules signals refusal by returning false; the command only prints a message
             // and leaves any further handling to the Experiment.
             if (!myExperiment.setMolecules(molecules))
                  System.out.println("Unable to change the amount of molecules");

          } catch (NumberFormatException e) {
             System.out.println("MOLECULES: illegal number");
          }

        } else {
          System.out.println("MOLECULES: wrong number of arguments");
        }
      }
   }

   /**
    * SPHEREANGLEDEG takes a sphere number and an angle in degrees and stores it through setAngle
    * after conversion to radians. SPHEREANGLE takes radians directly.
    */
   class SphereAngleDegCommand extends ConfigCommand {

      int sphere;
      double angle;

      SphereAngleDegCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
         angle = Math.PI / 4.0f;
      }

      public void doIt() {
        String arg1;
        String arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          // Get angle value in degrees
          arg2 = tokenized.nextToken();

          try {

            sphere = Integer.parseInt(arg1);

            if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
              throw new NumberFormatException();
            }

            angle = Double.valueOf(arg2).doubleValue();

            // Convert from degrees to radians
            angle /= 360.0f;
            // Degrees become radians by dividing by 360 and multiplying by 2π: 90 gives 0.25 × 2π
            // = π/2, about 1.5708.
            angle *=2*Math.PI;

            myExperiment.getCell(sphere).setAngle(angle);

          } catch (NumberFormatException e) {
            System.out.println("SPHEREANGLEDEG: illegal number");
          }

        } else {
          System.out.println("SPHEREANGLEDEG: wrong number of arguments");
        }
      }
   }

   /**
    * SPHERE2DTARGET takes only a sphere number and calls use2DTarget on that sphere.
    */
   class Sphere2DTargetCommand extends ConfigCommand {

      int sphere;

      Sphere2DTargetCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
       }

      public void doIt() {
         String arg1;

         if (tokenized.countTokens() == 2) {

            tokenized.nextToken();

            // Get sphere number
            arg1 = tokenized.nextToken();

            try {

               sphere = Integer.parseInt(arg1);

               if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
                   throw new NumberFormatException();
               }

               myExperiment.getCell(sphere).use2DTarget();

            } catch (NumberFormatException e) {
               System.out.println("SPHERE2DTARGET: illegal number");
            }

         } else {
            System.out.println("SPHERE2DTARGET: wrong number of arguments");
         }
      }
   }


   /**
    * SPHERE3DTARGET takes only a sphere number and calls use3DTarget on that sphere.
    */
   class Sphere3DTargetCommand extends ConfigCommand {

      int sphere;

      Sphere3DTargetCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
       }

      public void doIt() {
         String arg1;

         if (tokenized.countTokens() == 2) {

            tokenized.nextToken();

            // Get sphere number
            arg1 = tokenized.nextToken();

            try {

               sphere = Integer.parseInt(arg1);

               if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
                   throw new NumberFormatException();
               }

               myExperiment.getCell(sphere).use3DTarget();

            } catch (NumberFormatException e) {
               System.out.println("SPHERE3DTARGET: illegal number");
            }

         } else {
            System.out.println("SPHERE3DTARGET: wrong number of arguments");
         }
      }
   }

   /**
    * SPHEREANGLE takes a sphere number and an angle passed to setAngle unchanged, with no range
    * check. The π/4 set in the constructor is only the field's value before a successful parse and
    * is never sent on its own.
    */
   class SphereAngleCommand extends ConfigCommand {

      int sphere;
      double angle;

      SphereAngleCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
         angle = Math.PI / 4.0f;
      }

      public void doIt() {
        String arg1;
        String arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          // Get angle value
          arg2 = tokenized.nextToken();

          try {

            sphere = Integer.parseInt(arg1);

            if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
              throw new NumberFormatException();
            }

            angle = Double.valueOf(arg2).doubleValue();
            myExperiment.getCell(sphere).setAngle(angle);

          } catch (NumberFormatException e) {
            System.out.println("SPHEREANGLE: illegal number");
          }

        } else {
          System.out.println("SPHEREANGLE: wrong number of arguments");
        }
      }
   }

   /**
    * SPHEREVECTORSHIFT takes a sphere number and one value for setVectorShift, with no range
    * check.
    */
   class SphereVectorShiftCommand extends ConfigCommand {

      int sphere;
      double shift;

      SphereVectorShiftCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          // Get shift value
          arg2 = tokenized.nextToken();

          try {

            sphere = Integer.parseInt(arg1);

            if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
              throw new NumberFormatException();
            }

            shift = Double.valueOf(arg2).doubleValue();
            myExperiment.getCell(sphere).setVectorShift(shift);

          } catch (NumberFormatException e) {
            System.out.println("SPHEREVECTORSHIFT: illegal number");
          }

        } else {
          System.out.println("SPHEREVECTORSHIFT: wrong number of arguments");
        }
      }
   }

   /**
    * SPHEREVECTORSTDEV takes a sphere number and one standard deviation for setVectorStdev; unlike
    * the molecule stdev commands, its sign is not checked here.
    */
   class SphereVectorStdevCommand extends ConfigCommand {

      int sphere;
      double std_dev;

      SphereVectorStdevCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          // Get standard deviation value
          arg2 = tokenized.nextToken();

          try {

            sphere = Integer.parseInt(arg1);

            if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
              throw new NumberFormatException();
            }

            // Place standard deviation into object
            std_dev = Double.valueOf(arg2).doubleValue();
            myExperiment.getCell(sphere).setVectorStdev(std_dev);

          } catch (NumberFormatException e) {
            System.out.println("SPHEREVECTORSTDEV: illegal number");
          }

        } else {
          System.out.println("SPHEREVECTORSTDEV: wrong number of arguments");
        }
      }
   }


   /**
    * SPHERERADIUS takes a sphere number and one radius for setRadius, with no range check.
    */
   class SphereRadiusCommand extends ConfigCommand {

      int sphere;
      double radius;

      SphereRadiusCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;
        String arg2;

        if (tokenized.countTokens() == 3) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          // Get radius value
          arg2 = tokenized.nextToken();

          try {

            sphere = Integer.parseInt(arg1);

            if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
              throw new NumberFormatException();
            }

            radius = Double.valueOf(arg2).doubleValue();
            myExperiment.getCell(sphere).setRadius(radius);

          } catch (NumberFormatException e) {
            System.out.println("SPHERERADIUS: illegal number");
          }

        } else {
          System.out.println("SPHERERADIUS: wrong number of arguments");
        }
      }
   }

   /**
    * SPHEREVECTOR has two forms chosen by token count. Five tokens give a sphere and one x, y, z
    * direction for setToAngle. Eleven tokens give a sphere and three x, y, z triples, nine
    * numbers, for the nine-argument setToAngle. Any other count is an error.
    */
   class SphereVectorCommand extends ConfigCommand {

      int sphere = 0;
      double x_vector, y_vector, z_vector, x1, y1, z1, x2, y2, z2, x3, y3, z3;

      SphereVectorCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
       }

      public void doIt() {
         String arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10;

         // set to a specific vector
         if (tokenized.countTokens() == 5) {

            tokenized.nextToken();

            // Get sphere number
            arg1 = tokenized.nextToken();

            // Get x vector
            arg2 = tokenized.nextToken();

            // Get y vector
            arg3 = tokenized.nextToken();

            // Get z vector
            arg4 = tokenized.nextToken();

            try {

               sphere = Integer.parseInt(arg1);

               if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
                   throw new NumberFormatException();
               }

               x_vector = Double.valueOf(arg2).doubleValue();
               y_vector = Double.valueOf(arg3).doubleValue();
               z_vector = Double.valueOf(arg4).doubleValue();

               // Assign vector to cell
               myExperiment.getCell(sphere).setToAngle(x_vector,y_vector,z_vector);

            } catch (NumberFormatException e) {
               System.out.println("SPHEREVECTOR: illegal number");
            }

         } else if (tokenized.countTokens() == 11) {

            // In this form the sphere is checked before the nine numbers are even read; a bad
            // value in any triple skips the call.
            tokenized.nextToken();

            // Get sphere number
            arg1 = tokenized.nextToken();

            try {

               sphere = Integer.parseInt(arg1);

               if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
                   throw new NumberFormatException();
               }

               // Get x1, y1, and z1 values
               arg2 = tokenized.nextToken();
               arg3 = tokenized.nextToken();
               arg4 = tokenized.nextToken();
               x1 = Double.valueOf(arg2).doubleValue();
               y1 = Double.valueOf(arg3).doubleValue();
               z1 = Double.valueOf(arg4).doubleValue();

               // Get x2, y2, and z2 values
               arg5 = tokenized.nextToken();
               arg6 = tokenized.nextToken();
               arg7 = tokenized.nextToken();
               x2 = Double.valueOf(arg5).doubleValue();
               y2 = Double.valueOf(arg6).doubleValue();
               z2 = Double.valueOf(arg7).doubleValue();

               // Get x3, y3, and z3 values
               arg8 = tokenized.nextToken();
               arg9 = tokenized.nextToken();
               arg10 = tokenized.nextToken();
               x3 = Double.valueOf(arg8).doubleValue();
               y3 = Double.valueOf(arg9).doubleValue();
               z3 = Double.valueOf(arg10).doubleValue();

               // Assign vector to cell
               myExperiment.getCell(sphere).setToAngle(x1,y1,z1,x2,y2,z2,x3,y3,z3);

            } catch (NumberFormatException e) {
               System.out.println("SPHEREVECTOR: illegal number");
            }

         } else {
            System.out.println("SPHEREVECTOR: wrong number of arguments");
         }
      }
   }

   /**
    * SPHERETALL takes a sphere number and calls setShortSphere(false); SPHERESHORT is the same
    * with true.
    */
   class SphereTallCommand extends ConfigCommand {

      int sphere = 0;
      double x_loc, y_loc, z_loc;

      SphereTallCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          try {

            sphere = Integer.parseInt(arg1);

            if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
              throw new NumberFormatException();
            }

            myExperiment.getCell(sphere).setShortSphere(false);

          } catch (NumberFormatException e) {
            System.out.println("SPHERETALL: illegal number");
          }

        } else {
          System.out.println("SPHERETALL: wrong number of arguments");
        }
      }
   }

   /**
    * SPHERESHORT takes a sphere number and calls setShortSphere(true), the reverse of SPHERETALL.
    */
   class SphereShortCommand extends ConfigCommand {

      int sphere = 0;
      double x_loc, y_loc, z_loc;

      SphereShortCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          try {

            sphere = Integer.parseInt(arg1);

            if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
              throw new NumberFormatException();
            }

            myExperiment.getCell(sphere).setShortSphere(true);

          } catch (NumberFormatException e) {
            System.out.println("SPHERESHORT: illegal number");
          }

        } else {
          System.out.println("SPHERESHORT: wrong number of arguments");
        }
      }
   }

   /**
    * SPHERELOCATION takes a sphere number and x, y, z for the sphere's origin; all three must
    * parse before setOrigin is called.
    */
   class SphereLocationCommand extends ConfigCommand {

      int sphere = 0;
      double x_loc, y_loc, z_loc;

      SphereLocationCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1, arg2, arg3, arg4;

        if (tokenized.countTokens() == 5) {

          tokenized.nextToken();

          // Get sphere number
          arg1 = tokenized.nextToken();

          // Get x origin value
          arg2 = tokenized.nextToken();

          // Get y origin value
          arg3 = tokenized.nextToken();

          // Get z origin value
          arg4 = tokenized.nextToken();

          try {

             sphere = Integer.parseInt(arg1);

             if ( (sphere < 0) || (sphere > (myExperiment.getCells()-1)) ) {
                 throw new NumberFormatException();
             }

            // Update location of center of sphere
            x_loc = Double.valueOf(arg2).doubleValue();
            y_loc = Double.valueOf(arg3).doubleValue();
            z_loc = Double.valueOf(arg4).doubleValue();
            myExperiment.getCell(sphere).setOrigin(x_loc,y_loc,z_loc);

          } catch (NumberFormatException e) {
            System.out.println("SPHERELOCATION: illegal number");
          }

        } else {
          System.out.println("SPHERELOCATION: wrong number of arguments");
        }
      }
   }

   /**
    * SPHERES takes a count of at least 1 for setSpheres. Sphere-numbered commands check against
    * getCells() when they run, so they belong after this line.
    */
   class SpheresCommand extends ConfigCommand {

      int spheres;

      SpheresCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {

          tokenized.nextToken();

          // Get spheres number
          arg1 = tokenized.nextToken();

          try {

            spheres = Integer.parseInt(arg1);

            if (spheres < 1) {
               throw new NumberFormatException();
            }

            if (!myExperiment.setSpheres(spheres))
               System.out.println("Unable to change the amount of spheres");

         } catch (NumberFormatException e) {
            System.out.println("SPHERES: illegal number");
            spheres = 0;
         }

        } else {
          System.out.println("SPHERES: wrong number of arguments");
        }
      }
   }

   /**
    * MAXPERREGION takes one positive integer for setMaxPerRegion; 0 and negatives are rejected.
    */
   class MaxPerRegionCommand extends ConfigCommand {

      int molecules;

      MaxPerRegionCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {

          tokenized.nextToken();

          // Get maximum molecules per region
          arg1 = tokenized.nextToken();

          try {

            molecules = Integer.parseInt(arg1);

             if (molecules <=0) throw new NumberFormatException();

             myExperiment.setMaxPerRegion(molecules);

          } catch (NumberFormatException e) {
            System.out.println("MAXPERREGION: illegal number");
          }

        } else {
          System.out.println("MAXPERREGION: wrong number of arguments");
        }
      }
   }


   /**
    * CONTACTRADIUS takes one value for setContactRadius, with no range check.
    */
   class ContactRadiusCommand extends ConfigCommand {

      int sphere;
      double radius;

      ContactRadiusCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

      public void doIt() {
        String arg1;

        if (tokenized.countTokens() == 2) {

          tokenized.nextToken();

          // Get sphere contact radius value
          arg1 = tokenized.nextToken();

          try {

            radius = Double.valueOf(arg1).doubleValue();

            myExperiment.setContactRadius(radius);

          } catch (NumberFormatException e) {
            System.out.println("CONTACTRADIUS: illegal number");
          }

        } else {
          System.out.println("CONTACTRADIUS: wrong number of arguments");
        }
      }
   }


   /**
    * REGIONS reads getFlatContact() at run time. With curved contact it takes a region count and a
    * sector count; with flat contact a single count used for both arguments of setRegions. The
    * constructor's 10 and 10 are only field values and are never sent unless parsing succeeds.
    */
   class RegionsCommand extends ConfigCommand {

      int regions, sectors;

      RegionsCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
         regions = 10;
         sectors = 10;
      }

     public void doIt() {
        String arg1;
        String arg2;

        if (!myExperiment.getFlatContact()) {

          if (tokenized.countTokens() == 3) {

            tokenized.nextToken();

            // Get value for number of regions
            arg1 = tokenized.nextToken();

            // Get value for number of sectors
            arg2 = tokenized.nextToken();

            try {

              regions = Integer.parseInt(arg1);
              sectors = Integer.parseInt(arg2);

              // If either count is below 1, both become 1 and are applied before the error is
              // printed. "REGIONS 0 8" therefore leaves setRegions(1, 1) in effect, not eight
              // sectors.
              if ( (regions < 1) || (sectors < 1) ) {
                regions = 1;
                sectors = 1;
                myExperiment.setRegions(regions, sectors);
                throw new NumberFormatException();
              }
              myExperiment.setRegions(regions, sectors);

            } catch (NumberFormatException e) {
              System.out.println("REGIONS: illegal number");
            }

          } else {
            System.out.println("REGIONS: wrong number of arguments for round contact area");
          }

       } else {

           if (tokenized.countTokens() == 2) {

            tokenized.nextToken();

            // Get value for number of regions
            arg1 = tokenized.nextToken();

            try {

              regions = Integer.parseInt(arg1);

              // Flat contact uses one value twice: "REGIONS 5" calls setRegions(5, 5), and
              // "REGIONS 0" applies setRegions(1, 1) before the error.
              if (regions < 1) {
                regions = 1;
                myExperiment.setRegions(regions, regions);
                throw new NumberFormatException();
              }
              myExperiment.setRegions(regions, regions);

            } catch (NumberFormatException e) {
              System.out.println("REGIONS: illegal number");
            }

          } else {
            System.out.println("REGIONS: wrong number of arguments for flat contact area");
          }
       }
     }
   }


   /**
    * USEDEMOSHADING turns demo shading on. No command in this parser turns it off.
    */
   class UseDemoShadingCommand extends ConfigCommand {

      UseDemoShadingCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

     public void doIt() {
            myExperiment.setDemoShading(true);
     }
   }

   /**
    * USEBRICKGRID turns the brick grid on. No command in this parser turns it off.
    */
   class UseBrickGridCommand extends ConfigCommand {

      UseBrickGridCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

     public void doIt() {
            myExperiment.setBrickGrid(true);
     }
   }


   /**
    * USESHIFTEDGRID turns the shifted grid on. No command in this parser turns it off.
    */
   class UseShiftedGridCommand extends ConfigCommand {

     UseShiftedGridCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

     public void doIt() {
        myExperiment.setShiftedGrid(true);
     }
   }

   /**
    * USECURVEDCONTACT clears the flat-contact flag; REGIONS, REGIONHEIGHTS and REGIONWEIGHTS that
    * run after it expect their curved-contact argument forms.
    */
   class CurvedContactCommand extends ConfigCommand {

     CurvedContactCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
     }

     public void doIt() {
            myExperiment.setFlatContact(false);
     }
   }

  /**
   * USEFLATCONTACT sets the flat-contact flag; REGIONS, REGIONHEIGHTS and REGIONWEIGHTS that run
   * after it expect a single value.
   */
  class FlatContactCommand extends ConfigCommand {

      FlatContactCommand(String inLine, Experiment my_Experiment) {
         super(inLine, my_Experiment);
      }

     public void doIt() {
            myExperiment.setFlatContact(true);
     }
   }


   /**
    * Head of every chain built by a parse that completes. It uses the ConfigCommand constructor
    * without a line, prints "Initializing" when created during parsing and "InitCommand!" when the
    * sequencer reaches it, and changes no Experiment state here.
    */
   class InitCommand extends ConfigCommand {

      InitCommand(Experiment my_Experiment) {
         super(my_Experiment);
         System.out.println("Initializing");
      }

      public void doIt() {
        System.out.println("InitCommand!");
      }
   }
}

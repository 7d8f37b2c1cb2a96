/*
 * Starts the program: it prints the version and a licence notice, reads the command-line options,
 * then opens either the graphical WindowInterface or the TextInterface with the thread count and
 * configuration file. The -gpl option prints the bundled licence text from a classpath resource.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class SimCellin {

   public static void main(String[] Argv) {
      
      final String SetupFile = "simcellin.cfg";
      
      String ConfigFile = SetupFile;
      WindowInterface window;
      TextInterface text; 
      
      boolean autoRun = false;
      // 1 = graphical interface, 0 = text interface
      int interfaceMode = 1;
      int eater = 0;
      int numThreads = 1;
      
      System.out.println(getVersion());
		System.out.println("Copyright (C) 2002-2006 Jordan Mercer");
      System.out.println("SimCellin comes with ABSOLUTELY NO WARRANTY");
      System.out.println("This is free software, and you are welcome to redistribute it");
      System.out.println("under certain conditions; please refer to the GNU General");
      System.out.println("Public License by starting this program with the argument");
      System.out.println("-gpl or by reading the included file COPYING.txt");
      System.out.println("");
      
      
      if (Argv.length > 0){
					     
	 // The thread count is read only when -t is the first argument. Setting eater to 2 makes the
	 // option loop and the config lookup skip both of those words, and a non-numeric count makes
	 // parseInt throw NumberFormatException.
	 if (Argv[0].equalsIgnoreCase("-t") && Argv.length > 1){
			
	    numThreads = Integer.parseInt(Argv[1]);
	    if (numThreads < 1) numThreads = 1;
	    System.out.println("Using "+numThreads+" threads for diffusion");
	    eater = 2;
	    
	 }
	
	 // The last argument is never read as an option, because it is taken as the configuration
	 // file; for example "-s run.cfg" selects text mode with autorun and reads run.cfg.
	 for (int i=eater; i < (Argv.length-1); i++){
	    if (Argv[i].equalsIgnoreCase("-s")){
	       // -s also turns on autorun, and the text interface receives no autorun flag.
	       interfaceMode = 0;
	       autoRun = true;
	    }
	    if (Argv[i].equalsIgnoreCase("-a")){
	       autoRun = true;
	    }
	    if (Argv[i].equalsIgnoreCase("-h")){
	       System.out.println(getVersion());
	    }
	    if (Argv[i].equalsIgnoreCase("-gpl")){
	       PrintGPL();
	    }
	 }
	 
	 // When only "-t N" is given, eater equals the argument count and the default configuration
	 // file is kept.
	 if (eater < Argv.length) {
	    ConfigFile = Argv[Argv.length-1];
	    System.out.println("using configuration file: " + ConfigFile);
	 }
      }
      
      if (interfaceMode == 1) {
	 window = new WindowInterface(numThreads, autoRun, ConfigFile);
	 window.requestFocus();
      } else {
	 
	 text = new TextInterface(numThreads, ConfigFile);
	 
      }
      
   }
  
   
   public static String getVersion(){
				  
	   return "SimCellin v2.40.00 N-fuegocity";
   }

	public static void PrintGPL(){
				  
	   BufferedReader in;
	   String inputLine = "";
      
	   // The resource path is resolved relative to SimCellin's package on the classpath.
	   URL copyright = SimCellin.class.getResource("license/COPYING.txt");
      
	  try {
	      in = new BufferedReader(new
						  InputStreamReader(copyright.openStream()));

	      try {
			while ((inputLine = in.readLine()) != null) {
				  System.out.println(inputLine.trim());
			}
		} catch (IOException e) {
		    // A read error ends the listing with this marker; the close is still attempted
		    // afterwards.
		    System.out.println("<end of file>");
		}
		      
		try {
		      
		    in.close();
		} catch (IOException e) {
		    System.out.println("unable to close file");
		}
	   } catch (IOException e) {
	      System.out.println("unable to open file");
	   }
      
   }
   
}

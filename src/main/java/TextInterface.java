/**
 * Builds an Experiment from the config file and a WorldView over it, seeds the simulation, runs
 * initializeExperiment(false), then ends the JVM with status 0.
 */
public class TextInterface {

    private WorldView renderPanel;
    private Experiment myExperiment;

    TextInterface(int seed, String configFile) {
        // Create an instance of my experiment
        myExperiment = new Experiment(this, configFile);

        renderPanel = new WorldView(myExperiment);

        // Start the experiment
        myExperiment.initSimulation(seed);
        myExperiment.initializeExperiment(false);
        System.exit(0);
    }

    WorldView getWorldView() {
        return renderPanel;
    }
}

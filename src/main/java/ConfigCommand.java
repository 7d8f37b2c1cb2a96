import java.util.StringTokenizer;

/**
 * ConfigCommand.java
 *
 * Class allows execution of single lines
 *
 * Detailed documentation of program can be found in the refbook (reference book)
 *
 */
public class ConfigCommand {
    /**
     * Subclasses read myExperiment and tokenized in their setParams and doIt hooks.
     */
    protected Experiment myExperiment;
    private String command;
    protected StringTokenizer tokenized;
    private ConfigCommand nextCommand;

    /**
     * Creates a new instance of ConfigCommand
     * gets current simcellin rund
     * @param experiment Experiment
     */
    ConfigCommand(Experiment experiment) {
        myExperiment = experiment;
        // setParams runs inside this base constructor, before subclass field initializers; with
        // this constructor tokenized is still null.
        setParams();
    }

    /**
     * Creates a new instance of ConfigCommand
     * gets current simcellin rund and associates a line
     * command is the simcellin instruction to work with
     * @param cmd String
     * @param experiment Experiment
     */
    ConfigCommand(String cmd, Experiment experiment) {
        myExperiment = experiment;
        command = cmd;
        // Splits on whitespace; built before setParams so overrides can consume the arguments.
        tokenized = new StringTokenizer(command);
        setParams();
    }

    public void setParams() {
    }

    public void doIt() {
    }

    public void linkTo(ConfigCommand myConfigCommand) {
        nextCommand = myConfigCommand;
    }

    public ConfigCommand getNextCommand() {
        if(nextCommand != null) {
            return nextCommand;
        } else {
            return null;
        }
    }

    public boolean moreCommands() {
        if(nextCommand != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks to the last command and links there, so the order of appends is the order of
     * execution. A cycle in the chain would keep this loop from ending.
     */
    public void appendCommand(ConfigCommand myConfigCommand) {

        if(nextCommand != null) {
            ConfigCommand here;
            here = this;
            while(here.moreCommands()) {
                here = here.getNextCommand();
            }

            here.linkTo(myConfigCommand);
        } else {
            linkTo(myConfigCommand);
        }
    }

    /**
     * Runs this command, then the rest of the chain recursively, one stack frame per command. An
     * InterruptedException from any doIt skips the remaining commands.
     */
    public void autoSequence() throws InterruptedException {
        doIt();
        if(nextCommand != null) {
            nextCommand.autoSequence();
        }
    }
}

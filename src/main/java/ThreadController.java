/* This class controls the display, execution and pause states of the simulation. */
public class ThreadController {

    private boolean state, reset;
    private Experiment myExperiment;

    ThreadController(boolean state, boolean reset, Experiment myExperiment) {
        this.state = state;
        this.reset = reset;
        this.myExperiment = myExperiment;
    }

    // Sets a new state to this ThreadController and wakes waiting threads
    public synchronized void setState(boolean state) {
        // Resets state
        this.state = state;
        notifyAll();
    }

    public synchronized boolean getState() {
        return state;
    }

    // The waitForState method blocks the calling thread until this ThreadController reaches the given state
    public synchronized void waitForState(boolean exeState) {
        // The loop re-checks the state after every wake, since notifyAll wakes all waiters.
        while(exeState != state) {
            try {
                // If reset, exit this loop to clear the molecules
                if(!(myExperiment.getReset()==true && reset==false)) {
                    wait();
                }
                else return;
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps waiting.
                System.out.println("WaitForState was interrupted");
            }
        }
    }

    /**
     * Wakes waiters so they re-check the reset condition without a state change.
     */
    public synchronized void alert() {
        notifyAll();
    }
}

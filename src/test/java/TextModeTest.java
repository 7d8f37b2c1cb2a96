/*
 * Starts the program in a child JVM with different command-line flags and checks what a user would
 * see: console messages, exit code and written files. RUN is a short configuration ending in
 * SAVEPOINTS, so p.txt with eight POINT lines shows the file ran to its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Starting the program (jobs 2 to 5) the way a user does. */
public class TextModeTest {

    static final String[] RUN = {"REGIONS 4", "SPHERES 1", "MOLECULES 1", "MOLECULESEED 0 8", "TIMEINTERVAL 0.1",
            "ITERATIONS 2", "GO", "SAVEPOINTS p.txt"};

    @Test
    public void textModeRunsFileAndWritesStatisticsAndDistribution() throws Exception {
        // Three steps of 0.5 give BOUNDFREED lines at 0.0, 0.5 and 1.0. The distribution saved
        // afterwards carries time 1.5.
        SimRun r = SimRun.text(
                "; two groups on one cell",
                "REGIONS 4",
                "SPHERES 1",
                "MOLECULES 2",
                "MOLECULENAME 0 receptor",
                "MOLECULENAME 1 ligand",
                "MOLECULESEED 0 30",
                "MOLECULESEED 1 20",
                "TIMEINTERVAL 0.5",
                "ITERATIONS 3",
                "OUTPUTFILE stats.txt",
                "GO",
                "SAVEDISTRIBUTION dist.txt");
        assertEquals(r.out, 0, r.exit);
        String stats = r.file("stats.txt");
        List<String> boundFreed = SimRun.lines(stats, "BOUNDFREED");
        assertEquals(3, boundFreed.size());
        assertTrue(boundFreed.get(2), boundFreed.get(2).startsWith("BOUNDFREED\t1.0\t"));
        for (String word : new String[] {"INTERNALEXTERNALIZED", "ACTI/DEACTIVATED", "SYNTHDEGRADE", "BOUNDTIME"})
            assertEquals(word, 3, SimRun.lines(stats, word).size());
        String[] dist = r.file("dist.txt").split("\r\n");
        assertEquals("Time\tAngle\treceptor\tBound\tActive\tligand\tBound\tActive\tArea", dist[0]);
        // One header plus 181 rows, the last holding the EXTERNAL totals.
        assertEquals(182, dist.length);
        assertEquals("1.5\tEXTERNAL\t30\t0\t0\t20\t0\t0\t-1.0", dist[181]);
    }

    @Test
    public void threadsFlagSplitsTheRunAndIsAtLeastOne() throws Exception {
        // With two threads, the two-step run still prints one BOUNDFREED line per step.
        SimRun r = new SimRun().write("run.cfg", RUN).run("-t", "2", "-s", "run.cfg");
        assertTrue(r.out.contains("Using 2 threads for diffusion"));
        assertEquals(2, SimRun.lines(r.out, "BOUNDFREED").size());
        // A thread count of 0 is raised to 1, and the run still completes with its eight points.
        r = new SimRun().write("run.cfg", RUN).run("-t", "0", "-s", "run.cfg");
        assertTrue(r.out.contains("Using 1 threads for diffusion"));
        assertEquals(8, SimRun.lines(r.file("p.txt"), "POINT").size());
    }

    @Test
    public void versionAndLicenceFlagsPrintBeforeTheRun() throws Exception {
        SimRun r = new SimRun().write("run.cfg", RUN).run("-h", "-gpl", "-s", "run.cfg");
        // Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one is
        // the number of times the version text appears, here three.
        assertEquals(3, r.out.split("SimCellin v2.40.00", -1).length - 1);
        assertTrue(r.out.contains("GNU GENERAL PUBLIC LICENSE\nVersion 2, June 1991"));
        assertTrue(r.exists("p.txt"));
        // -s on a file that does not exist reports that it cannot be opened.
        r = new SimRun().run("-s", "missing.cfg");
        assertTrue(r.out.contains("Unable to open missing.cfg configuration file"));
    }

    @Test
    public void autoRunFlagRunsTheFileInTheWindowAndExits() throws Exception {
        // -a runs the file in the window and exits by itself, with a zero exit code and statistics
        // still printed to the console.
        SimRun r = new SimRun().write("run.cfg", RUN).run("-a", "run.cfg");
        assertEquals(r.out, 0, r.exit);
        assertEquals(8, SimRun.lines(r.file("p.txt"), "POINT").size());
        assertEquals(2, SimRun.lines(r.out, "BOUNDFREED").size());
    }
}

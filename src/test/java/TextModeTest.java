import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The program in text mode (SimCellin -s), as a user runs it. */
public class TextModeTest {

    @Test
    public void textModeRunsFileAndWritesStatisticsAndDistribution() throws Exception {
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
        assertEquals(182, dist.length);
        assertEquals("1.5\tEXTERNAL\t30\t0\t0\t20\t0\t0\t-1.0", dist[181]);
    }
}

/*
 * Drives the configuration language end to end. Each test writes a command file and runs it
 * through SimRun in a child JVM in text mode. It then checks the console output, the exit code,
 * and the statistics, distribution, points and raw image files left in the temporary folder. cell
 * builds the common two-group cell and requires a zero exit. BUSY adds diffusion and binding rates
 * so that bound and active counts become nonzero. sum, externalRow and blank read those outputs:
 * tab-separated statistic columns, the EXTERNAL row of a distribution file, and all-zero image
 * frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The configuration language (jobs 18 to 29), run in text mode as a user does. */
public class ConfigLanguageTest {

    /**
     * Byte length of one raw image frame: 640 by 480 pixels at three bytes per pixel. Image files
     * are measured in multiples of this.
     */
    static final int FRAME = 640 * 480 * 3;

    /** One flat-contact cell with two groups seeded, 30 and 20, followed by the given lines. */
    static SimRun cell(String... more) throws Exception {
        // Base cell: four regions, one sphere, and groups 0 and 1 seeded with 30 and 20. Later
        // MOLECULESEED lines add to these counts, as the 25 in the naming test shows (20 + 5).
        List<String> lines = new ArrayList<>(List.of("REGIONS 4", "SPHERES 1", "MOLECULES 2",
                "MOLECULESEED 0 30", "MOLECULESEED 1 20", "TIMEINTERVAL 0.1", "ITERATIONS 2"));
        // Extra lines come after the base setup, so they can override TIMEINTERVAL, ITERATIONS or
        // MOLECULES and add further seeds.
        lines.addAll(Arrays.asList(more));
        SimRun r = SimRun.text(lines.toArray(new String[0]));
        // The whole console output is the failure message, so a nonzero exit shows what the
        // program printed.
        assertEquals(r.out, 0, r.exit);
        return r;
    }

    /** More molecules of both groups, moving and binding, over six steps; receptors activate when bound. */
    static final String BUSY = "MOLECULESEED 0 170\nMOLECULESEED 1 180\nMOLECULEFREEDIFFUSION 0 1e-10\n"
            + "MOLECULEFREEDIFFUSION 1 1e-10\nMOLECULEKON 0 0 1e12\nMOLECULEKON 1 1e12 0\n"
            + "MOLECULEEXTERNALACTIVATE 0 0 0\nITERATIONS 6";

    /**
     * Adds one tab-separated column over statistic lines. Column 0 is the keyword and column 1 the
     * time, so counts start at column 2. A non-integer column throws.
     */
    static int sum(List<String> statLines, int column) {
        int n = 0;
        for (String l : statLines) n += Integer.parseInt(l.split("\t")[column]);
        return n;
    }

    /**
     * Tabs become spaces so the row can be compared as one string or split on single spaces. The
     * row is picked by its EXTERNAL word, and get() throws if the file has none.
     */
    static String externalRow(SimRun r, String file) throws Exception {
        return SimRun.lines(r.file(file).replace("\t", " "), "").stream()
                .filter(l -> l.contains(" EXTERNAL ")).findFirst().get();
    }

    /**
     * True when every byte is zero, meaning nothing was drawn. An empty array also counts as
     * blank.
     */
    static boolean blank(byte[] frame) {
        for (byte b : frame) if (b != 0) return false;
        return true;
    }

    @Test
    public void curvedGeometryWritesRegionLinesForEachRegionAndAcceptsZeroHeight() throws Exception {
        // One file with two GO runs: heights are 5 for the first and 0 for the second.
        // USESHIFTEDGRID and REGIONS 2 4 set up the curved contact that these checks read.
        SimRun r = SimRun.text("USECURVEDCONTACT", "USESHIFTEDGRID", "REGIONS 2 4", "MAXPERREGION 50",
                "REGIONWEIGHTS 1 1", "REGIONHEIGHTS 5", "SPHERES 2", "SPHEREANGLEDEG 0 60", "MOLECULES 1",
                "MOLECULESEED 0 10", "TIMEINTERVAL 0.1", "ITERATIONS 1", "OUTPUTFILE s.txt", "GO",
                "REGIONHEIGHTS 0", "GO");
        // A refused argument prints one of these phrases, so their absence shows every
        // curved-geometry command, zero height included, was accepted.
        assertFalse(r.out, r.out.contains("illegal") || r.out.contains("wrong number"));
        String stats = r.file("s.txt");
        // Two GO runs times two regions gives four lines of each kind.
        assertEquals(4, SimRun.lines(stats, "REGIONSTATS").size());
        List<String> heights = SimRun.lines(stats, "REGIONHEIGHT\t");
        assertEquals(4, heights.size());
        // the shifted grid adds one sector: 4 + 1 heights after time and region
        assertEquals("REGIONHEIGHT\t0.0\t1\t5.0\t5.0\t5.0\t5.0\t5.0", heights.get(1));
        // The second run starts where the first stopped, at 0.1 after one 0.1 step, and reports
        // the zero height set between the runs.
        assertEquals("REGIONHEIGHT\t0.1\t1\t0.0\t0.0\t0.0\t0.0\t0.0", heights.get(3));
    }

    @Test
    public void moleculeGroupsAreNamedSeededAndColoured() throws Exception {
        // The rest of the line after the group number is the name, so "big ligand" keeps its
        // space. Reseeding group 1 with 5 adds to its 20.
        SimRun r = cell("MOLECULENAME 0 receptor", "MOLECULENAME 1 big ligand", "MOLECULECOLOR 0 255 0 0",
                "MOLECULECOLOR 1 0 0 255", "MOLECULESEED 1 5", "SAVEDISTRIBUTION d.txt", "SAVEIMAGE i.raw");
        assertTrue(r.file("d.txt").startsWith("Time\tAngle\treceptor\tBound\tActive\tbig ligand\tBound\tActive\tArea"));
        // After time and EXTERNAL come count, bound and active for each group, then the area (-1.0
        // here). This gives 30 for group 0 and 25 for group 1.
        assertEquals("0.0 EXTERNAL 30 0 0 25 0 0 -1.0", externalRow(r, "d.txt"));
        byte[] img = r.bytes("i.raw");
        int red = 0, blue = 0;
        // Steps through pixels three bytes at a time, reading the first byte as red and the third
        // as blue. A red 255, blue 0 pixel matches group 0's colour; red 0, blue 255 matches group
        // 1's.
        for (int i = 0; i < img.length; i += 3) {
            if (img[i] == (byte) 255 && img[i + 2] == 0) red++;
            if (img[i] == 0 && img[i + 2] == (byte) 255) blue++;
        }
        assertTrue(red > 0 && blue > 0);
    }

    @Test
    public void mistakesAreReportedAndSkipped() throws Exception {
        // Each faulty line is followed by a valid one, so the file keeps running. MOLECULESEED 5
        // names a group beyond the two declared and is rejected; MOLECULESEED 0 10 then seeds ten
        // molecules.
        SimRun r = SimRun.text("REGIONS 0 8", "REGIONS 4", "SPHERES", "SPHERES 1", "MOLECULES 2",
                "MOLECULESEED 5 10", "MOLECULESEED 0 10", "MOLECULEKON 0 1", "TIMEINTERVAL -1",
                "ITERATIONS x", "SAVEDISTRIBUTION", "VIEWANGLE 2", "VIEWDISTANCE 0 1", "MOVETO 1 2",
                "PHOTOBLEACH 0 1 2", "UNBLEACH 9", "SAVEPOINTS p.txt");
        for (String message : new String[] {"REGIONS: wrong number of arguments for flat contact area",
                "SPHERES: wrong number of arguments", "MOLECULESEED: illegal number", "MOLECULEKON: wrong number of arguments",
                "TIMEINTERVAL: illegal number", "ITERATIONS: illegal number", "SAVEDISTRIBUTION: wrong number of arguments",
                "VIEWANGLE: illegal angle", "VIEWDISTANCE: values must be greater than zero",
                "MOVETO: wrong number of arguments", "PHOTOBLEACH: wrong number of arguments", "UNBLEACH: illegal number"})
            assertTrue(message, r.out.contains(message));
        // Only the valid seed took effect, so the points file holds ten POINT lines.
        assertEquals(10, SimRun.lines(r.file("p.txt"), "POINT").size());
    }

    @Test
    public void statisticsGoToStandardOutputUnlessSwitchedOff() throws Exception {
        // With no OUTPUTFILE, statistics go to the console. Two GO runs of two 0.1 steps give four
        // BOUNDFREED lines at 0.0, 0.1, 0.0, 0.1, because RESETTIME restarts the clock for the
        // second run.
        SimRun r = cell("GO", "RESETTIME", "GO");
        List<String> lines = SimRun.lines(r.out, "BOUNDFREED");
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).startsWith("BOUNDFREED\t0.1\t"));
        assertTrue(lines.get(2).startsWith("BOUNDFREED\t0.0\t"));
        assertEquals(4, SimRun.lines(r.out, "BOUNDTIME").size());
        // OUTPUTFILE with no name switches console statistics off, while cell still requires the
        // run to succeed.
        r = cell("OUTPUTFILE", "GO");
        assertTrue(SimRun.lines(r.out, "BOUNDFREED").isEmpty());
    }

    @Test
    public void aSecondOutputFileIsRefusedAndTheFirstKeepsTheStatistics() throws Exception {
        // The second file is refused and never created. The two-iteration run writes its two
        // SYNTHDEGRADE lines to the first.
        SimRun r = cell("OUTPUTFILE o1.txt", "OUTPUTFILE o2.txt", "GO");
        assertTrue(r.out.contains("Unable to open more than one output file"));
        assertEquals(2, SimRun.lines(r.file("o1.txt"), "SYNTHDEGRADE").size());
        assertFalse(r.exists("o2.txt"));
    }

    @Test
    public void askGoRunsInTextModeWithoutWaiting() throws Exception {
        // ITERATIONS 1 makes each ASKGO one step, so 40 of them print 40 BOUNDFREED lines without
        // any button press.
        List<String> lines = new ArrayList<>(List.of("ITERATIONS 1", "ASK"));
        for (int i = 0; i < 40; i++) lines.add("ASKGO");
        SimRun r = cell(lines.toArray(new String[0]));
        assertEquals(40, SimRun.lines(r.out, "BOUNDFREED").size());
    }

    @Test
    public void oneMoleculeOnOneThreadDiffuses() throws Exception {
        // A single molecule and three 0.01 steps give three BOUNDFREED lines.
        SimRun r = SimRun.text("REGIONS 4", "SPHERES 1", "MOLECULES 1", "MOLECULESEED 0 1", "TIMEINTERVAL 0.01",
                "ITERATIONS 3", "GO");
        assertEquals(3, SimRun.lines(r.out, "BOUNDFREED").size());
    }

    @Test
    public void bindingFollowsKonKoffAndBindDistance() throws Exception {
        // The first GO runs BUSY's six steps with kon rates but no koff, then the distribution is
        // saved. koff rates are then added and one more step is run.
        SimRun r = cell(BUSY, "OUTPUTFILE s.txt", "GO", "SAVEDISTRIBUTION d.txt", "MOLECULEKOFF 0 0 1e6",
                "MOLECULEKOFF 1 1e6 0", "ITERATIONS 1", "GO");
        List<String> bf = SimRun.lines(r.file("s.txt"), "BOUNDFREED");
        // Columns 2 and 4 are summed as bound counts for groups 0 and 1 over the first six lines.
        assertTrue(sum(bf.subList(0, 6), 2) + sum(bf.subList(0, 6), 4) > 0);
        // Split on spaces: index 3 is group 0's bound count and index 6 is group 1's.
        String[] ext = externalRow(r, "d.txt").split(" ");
        assertTrue(Integer.parseInt(ext[3]) > 0 && Integer.parseInt(ext[6]) > 0);
        // The seventh line comes from the koff step, and its columns 3 and 5 must show molecules
        // freed.
        assertTrue(sum(bf.subList(6, 7), 3) + sum(bf.subList(6, 7), 5) > 0); // koff frees them
        // a bind distance far from the region height (0) stops binding
        r = cell("MOLECULEKON 0 0 1e12", "MOLECULEKON 1 1e12 0", "MOLECULEBINDDISTANCE 0 0 100",
                "MOLECULEBINDDISTANCE 1 100 0", "MOLECULEBINDSTDEV 0 0 0.001", "MOLECULEBINDSTDEV 1 0.001 0", "GO",
                "SAVEDISTRIBUTION d.txt");
        // With bind distance 100 and a tiny spread, no pair binds over two steps, so at time 0.2
        // the row still reads 30 and 20 free.
        assertEquals("0.2 EXTERNAL 30 0 0 20 0 0 -1.0", externalRow(r, "d.txt"));
    }

    @Test
    public void traffickingMovesMoleculesInsideAndCountsThem() throws Exception {
        // FRACTIONINTERNAL 1 for group 1 applies to the 10 seeded after it. The large free resting
        // internalize rate takes group 0's 30 receptors inside.
        SimRun r = cell("MOLECULEFRACTIONINTERNAL 1 1", "MOLECULESEED 1 10", "MOLECULEFREERESTINGINTERNALIZE 0 1e6",
                "OUTPUTFILE s.txt", "GO", "SAVEDISTRIBUTION d.txt");
        // the 10 seeded after FRACTIONINTERNAL 1 start inside; every free resting receptor goes inside
        assertEquals("0.2 EXTERNAL 0 0 0 20 0 0 -1.0", externalRow(r, "d.txt"));
        // Column 2 of INTERNALEXTERNALIZED, summed over both steps, counts the 30 receptors moved
        // inside.
        assertEquals(30, sum(SimRun.lines(r.file("s.txt"), "INTERNALEXTERNALIZED"), 2));
    }

    @Test
    public void boundActiveInternalizationIsCounted() throws Exception {
        // On top of BUSY, group 1 receptors also activate, and bound active group 0 receptors
        // internalize fast.
        SimRun r = cell(BUSY, "MOLECULEEXTERNALACTIVATE 1 0 0", "MOLECULEBOUNDACTIVEINTERNALIZE 0 0 1e6",
                "OUTPUTFILE s.txt", "GO", "SAVEDISTRIBUTION d.txt");
        // Group 0 holds 30 + 170 = 200, so those missing from its EXTERNAL count went inside. The
        // statistics must count the same number.
        int inside = 200 - Integer.parseInt(externalRow(r, "d.txt").split(" ")[2]);
        assertTrue(inside > 0);
        assertEquals(inside, sum(SimRun.lines(r.file("s.txt"), "INTERNALEXTERNALIZED"), 2));
    }

    @Test
    public void photobleachHidesMoleculesUntilUnbleached() throws Exception {
        // Each PHOTOBLEACH names a group, two end points on the z axis and a radius. The radius is
        // 1000 for group 0 and 0.001 for group 1. Images are saved after bleaching, after
        // unbleaching group 0 and coning group 1, and after unbleaching group 1.
        SimRun r = cell("MOLECULES 1", "PHOTOBLEACH 0 0 0 -100 0 0 100 1000", "PHOTOBLEACH 1 0 0 -100 0 0 100 0.001",
                "SAVEIMAGE a.raw", "UNBLEACH 0", "PHOTOBLEACHCONE 1 0 0 -100 0 0 100 3", "SAVEIMAGE b.raw",
                "UNBLEACH 1", "SAVEIMAGE c.raw");
        byte[] a = r.bytes("a.raw"), b = r.bytes("b.raw"), c = r.bytes("c.raw");
        assertFalse(blank(a)); // group 1 stays: the thin cylinder misses it
        // Image c must differ from a and from b, so each unbleach changed what was drawn.
        assertNotEquals(Arrays.hashCode(a), Arrays.hashCode(c));
        assertFalse(Arrays.equals(b, c));
        // Bleaching both groups with the wide radius leaves an all-zero frame.
        r = cell("PHOTOBLEACH 0 0 0 -100 0 0 100 1000", "PHOTOBLEACH 1 0 0 -100 0 0 100 1000", "SAVEIMAGE a.raw");
        assertTrue(blank(r.bytes("a.raw")));
    }

    @Test
    public void cameraCommandsChangeTheView() throws Exception {
        // Eight frames, each saved after one camera change: forward move, rotation, jump and aim
        // at the origin, view distances, two view angles, LOOKEAST.
        SimRun r = cell("SAVEIMAGE 0.raw", "MOVEFORWARD 5", "SAVEIMAGE 1.raw", "ROTATELEFT 10", "SAVEIMAGE 2.raw",
                "MOVETO 0 -40 5", "LOOKAT 0 0 0", "SAVEIMAGE 3.raw", "VIEWDISTANCE 40 20", "SAVEIMAGE 4.raw",
                "VIEWANGLE 0.3", "SAVEIMAGE 5.raw", "VIEWANGLE 0.6", "SAVEIMAGE 6.raw", "LOOKEAST", "SAVEIMAGE 7.raw");
        byte[][] f = new byte[8][];
        for (int i = 0; i < 8; i++) f[i] = r.bytes(i + ".raw");
        // Each change must alter the picture compared with the frame before it.
        for (int i = 1; i < 8; i++) assertFalse("image " + i, Arrays.equals(f[i - 1], f[i]));
        // From the LOOKAT view through the second view angle, the cell must be visible, so those
        // frames hold drawn pixels.
        for (int i = 3; i < 7; i++) assertFalse("image " + i, blank(f[i]));
    }

    @Test
    public void distributionFilesSaveAppendAndStream() throws Exception {
        // d.txt is saved at time 0.0 and appended at 0.2. The stream file is written at 0.2 and
        // 0.4, and the write after CLOSEDISTRIBUTION only prints an error.
        SimRun r = cell("SAVEDISTRIBUTION d.txt", "GO", "APPENDDISTRIBUTION d.txt", "OPENDISTRIBUTION s.txt",
                "WRITEDISTRIBUTION", "GO", "WRITEDISTRIBUTION", "CLOSEDISTRIBUTION", "WRITEDISTRIBUTION");
        String[] d = r.file("d.txt").split("\r\n");
        // One header line plus 181 rows per write, the last being the EXTERNAL row, for two
        // writes.
        assertEquals(1 + 2 * 181, d.length);
        assertEquals("0.2\tEXTERNAL\t30\t0\t0\t20\t0\t0\t-1.0", d[d.length - 1]);
        String[] s = r.file("s.txt").split("\r\n");
        assertEquals(1 + 2 * 181, s.length);
        // The stream's first row is at time 0.2 with angle 0.
        assertTrue(s[1].startsWith("0.2\t0\t"));
        assertTrue(s[s.length - 1].startsWith("0.4\tEXTERNAL\t"));
        assertTrue(r.out.contains("Cannot write DistributionStream because no DistributionStreams are open"));
    }

    @Test
    public void imageFilesHoldOneFramePerWrite() throws Exception {
        // Each SAVE/APPEND pair with no run between writes the same frame twice. si gets two
        // WRITEIMAGEFILE calls before CLOSEIMAGEFILE. sb, sa and sc are written once before
        // CLOSEFILES, and the writes after closing add nothing.
        SimRun r = cell(BUSY, "GO", "SAVEIMAGE i.raw", "APPENDIMAGE i.raw", "SAVEBOUNDIMAGE b.raw", "APPENDBOUNDIMAGE b.raw",
                "SAVEACTIVEIMAGE a.raw", "APPENDACTIVEIMAGE a.raw", "SAVECONTACTAREAIMAGE c.raw",
                "APPENDCONTACTAREAIMAGE c.raw", "OPENIMAGEFILE si.raw", "OPENBOUNDFILE sb.raw", "OPENACTIVEFILE sa.raw",
                "OPENCONTACTAREAFILE sc.raw", "WRITEIMAGEFILE", "WRITEBOUNDFILE", "WRITEACTIVEFILE",
                "WRITECONTACTAREAFILE", "WRITEIMAGEFILE", "CLOSEIMAGEFILE", "WRITEIMAGEFILE", "CLOSEFILES",
                "WRITEBOUNDFILE");
        // Files written twice at one moment must be two frames long with identical halves.
        for (String n : new String[] {"i", "b", "a", "c", "si"}) {
            byte[] img = r.bytes(n + ".raw");
            assertEquals(n, 2 * FRAME, img.length);
            assertArrayEquals(n, Arrays.copyOf(img, FRAME), Arrays.copyOfRange(img, FRAME, 2 * FRAME));
        }
        // Streams written once hold exactly one frame.
        for (String n : new String[] {"sb", "sa", "sc"}) assertEquals(n, FRAME, r.bytes(n + ".raw").length);
        assertFalse(blank(r.bytes("b.raw")));
        assertFalse(blank(r.bytes("a.raw")));
        // The streamed image frame equals the saved one, as both show the same state.
        assertArrayEquals(Arrays.copyOf(r.bytes("i.raw"), FRAME), Arrays.copyOf(r.bytes("si.raw"), FRAME));
    }

    @Test
    public void savePointsWritesOnePointLinePerMolecule() throws Exception {
        // The name may contain a space: "points file.txt" is created. Seeds of 30 and 20 give 50
        // POINT lines, 30 of them for group 0.
        SimRun r = cell("SAVEPOINTS points file.txt");
        List<String> points = SimRun.lines(r.file("points file.txt"), "POINT,");
        assertEquals(50, points.size());
        assertEquals(30, points.stream().filter(p -> p.startsWith("POINT,0,")).count());
        // With no molecules, SAVEPOINTS reports nothing to save and creates no file. With no name
        // it reports wrong arguments.
        r = SimRun.text("REGIONS 4", "SPHERES 1", "SAVEPOINTS p.txt", "SAVEPOINTS");
        assertTrue(r.out.contains("There are no points to save"));
        assertTrue(r.out.contains("SAVEPOINTS: wrong number of arguments"));
        assertFalse(r.exists("p.txt"));
    }

    @Test
    public void titleTextIsShownUpToTheSemicolon() throws Exception {
        // The spaces before the title are dropped, the double space inside it is kept, and " ;
        // note" is cut off. The title stands on its own line, followed by an empty line.
        SimRun r = cell("TITLETEXT  receptor  run 1 ; note", "TITLETEXT");
        assertTrue(r.out, r.out.contains("\nreceptor  run 1\n"));
        assertTrue(r.out, r.out.contains("receptor  run 1\n\n"));
    }

    @Test
    public void unknownCommandStopsTheFileInTextMode() throws Exception {
        // In text mode an unknown command discards the whole file: even the SAVEPOINTS before it
        // does not run, and the program reports an empty simulation while still exiting with 0.
        SimRun r = cell("SAVEPOINTS before.txt", "FROBNICATE 3", "SAVEPOINTS after.txt");
        assertTrue(r.out.contains("Unknown Command:\n->FROBNICATE 3"));
        assertTrue(r.out.contains("Simulation Empty"));
        assertFalse(r.exists("before.txt"));
        assertFalse(r.exists("after.txt"));
    }
}

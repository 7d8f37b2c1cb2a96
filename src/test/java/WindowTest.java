/*
 * Drives the Swing main window and its child windows in this JVM. Buttons are pressed on the event
 * thread through edt and click, and results are polled with waitFor, which allows about 30
 * seconds. config builds a configuration from CELL and turns @ into the temporary folder path, so
 * SAVEPOINTS files land where exists looks. window opens a WindowInterface on it and records it in
 * opened for closeWindows to dispose. The Experiment behind a window is read by reflection; its
 * parser-active flag turns true when a file waits for the go button and false at the file's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The main window and its windows (jobs 1 and 6 to 17), driven the way a user does under Xvfb. */
public class WindowTest {

    /**
     * Two groups seeded 40 and 20 (60 in all), only group 0 named. Two 0.1 steps bring the run
     * time to 0.2.
     */
    static final String[] CELL = {"REGIONS 4", "SPHERES 1", "MOLECULES 2", "MOLECULENAME 0 receptor",
            "MOLECULESEED 0 40", "MOLECULESEED 1 20", "TIMEINTERVAL 0.1", "ITERATIONS 2"};

    /**
     * Every window a test opens, disposed on the event thread after it.
     */
    final List<Window> opened = new ArrayList<>();
    Path dir;

    @After
    public void closeWindows() throws Exception {
        edt(() -> {
            for (Window w : opened) w.dispose();
        });
    }

    /** A configuration file in a temporary folder: the cell, then the given lines. */
    Path config(String... more) throws Exception {
        // One folder per test instance, created on first use and shared by all config files of
        // that test.
        if (dir == null) dir = Files.createTempDirectory("simcellin");
        List<String> lines = new ArrayList<>(Arrays.asList(CELL));
        // @ stands for the folder path, so a line like SAVEPOINTS @a.txt writes into it.
        for (String l : more) lines.add(l.replace("@", dir + File.separator));
        Path p = Files.createTempFile(dir, "run", ".cfg");
        Files.write(p, lines);
        return p;
    }

    WindowInterface window(Path cfg) {
        WindowInterface w = new WindowInterface(1, false, cfg.toString());
        opened.add(w);
        return w;
    }

    /**
     * Reads the private myExperiment field by reflection. Tests use it to watch parser state, run
     * time and groups.
     */
    static Experiment experiment(WindowInterface w) throws Exception {
        Field f = WindowInterface.class.getDeclaredField("myExperiment");
        f.setAccessible(true);
        return (Experiment) f.get(w);
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait returns only after the action finished on the event thread, so the next
        // assertion sees its effect.
        SwingUtilities.invokeAndWait(r);
    }

    static void click(AbstractButton b) throws Exception {
        edt(b::doClick);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 600 tries, about 30 seconds. It then checks once more, so
        // the failure message names what was awaited.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Depth-first search of the component tree. Returns the first match in child order, or null.
     */
    static <T> T find(Container c, Class<T> type, Predicate<T> match) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AbstractButton tool(WindowInterface w, String tip) {
        // Tool bar buttons are found by their tooltip text.
        return find(w.getContentPane(), AbstractButton.class, b -> tip.equals(b.getToolTipText()));
    }

    /** Waits for a shown dialog holding a component of the given type. */
    static <T> T dialogWith(Class<T> type) throws Exception {
        // A one-element array lets the lambda hand back the component it found.
        Object[] found = new Object[1];
        waitFor("dialog with " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    found[0] = find(((JDialog) w).getContentPane(), type, t -> true);
                    if (found[0] != null) return true;
                }
            return false;
        });
        return type.cast(found[0]);
    }

    static void press(Container c, String text) throws Exception {
        JButton b = find(c, JButton.class, x -> text.equals(x.getText()));
        assertNotNull(text, b);
        click(b);
    }

    /** Answers a file chooser the way a user does: types the name and presses its button. */
    static void choose(File f, String button) throws Exception {
        JFileChooser chooser = dialogWith(JFileChooser.class);
        // The file is set on the event thread, then the button the caller names (Open or Save)
        // approves it.
        edt(() -> chooser.setSelectedFile(f));
        press(chooser, button);
    }

    static BufferedImage paint(JComponent c) throws Exception {
        // Paints the component into an off-screen image of its current size, so pixel arrays from
        // two moments can be compared.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> c.paint(img.getGraphics()));
        return img;
    }

    static int[] pixels(BufferedImage img) {
        // All pixels, row by row, in one int array.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** Waits until a loaded file waits for the go button. */
    static void waitForGo(Experiment e) throws Exception {
        // The short sleep after the flag turns true gives the parser time to settle before the
        // next click.
        waitFor("loaded", () -> e.getParserActiveController().getState());
        Thread.sleep(200);
    }

    /** File > Open on the configured file, the go button, and the wait for the file's end. */
    static Experiment openAndRun(WindowInterface w) throws Exception {
        Experiment e = experiment(w);
        click(w.getFileSelect(0));
        waitForGo(e);
        click(w.getDiffuseButton());
        // The flag goes false again when the parser reaches the end of the file.
        waitFor("the file's end", () -> !e.getParserActiveController().getState());
        return e;
    }

    boolean exists(String name) {
        return Files.exists(dir.resolve(name));
    }

    @Test
    public void startsTheMainWindowOnTheGivenFile() throws Exception {
        Path cfg = config();
        // main opens a window that is not in opened, so it is found among the showing frames not
        // yet recorded.
        SimCellin.main(new String[] {cfg.toString()});
        WindowInterface w = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof WindowInterface && f.isShowing() && !opened.contains(f)) w = (WindowInterface) f;
        assertNotNull(w);
        opened.add(w);
        assertEquals(SimCellin.getVersion(), w.getTitle());
        // The first File item's label names the configured file.
        assertEquals("Open " + cfg, w.getFileSelect(0).getText());
        assertEquals("not defined", find(w.getContentPane(), JLabel.class, l -> l.getText().equals("not defined")).getText());
    }

    @Test
    public void openConfiguredFileWaitsForTheGoButtonAtStartAskAndAskGo() throws Exception {
        // a.txt is written before ASK, b.txt between ASK and ASKGO, and c.txt after ASKGO. Each
        // stop waits for the go button.
        WindowInterface w = window(config("SAVEPOINTS @a.txt", "ASK", "SAVEPOINTS @b.txt", "ASKGO",
                "SAVEPOINTS @c.txt"));
        Experiment e = experiment(w);
        click(w.getFileSelect(0));
        // Open is disabled while a file is loaded.
        assertFalse(w.getFileSelect(0).isEnabled());
        waitForGo(e);
        assertFalse(exists("a.txt"));
        click(w.getDiffuseButton());
        waitFor("first part", () -> exists("a.txt"));
        // The sleep gives the parser time to run past a stop it must not pass; the next file must
        // still be missing.
        Thread.sleep(300);
        assertFalse(exists("b.txt"));
        click(w.getDiffuseButton());
        waitFor("second part", () -> exists("b.txt"));
        Thread.sleep(300);
        assertFalse(exists("c.txt"));
        // ASK runs no diffusion, so the clock is still 0.0 before the press that lets ASKGO run
        // the two 0.1 steps.
        assertEquals(0.0, e.getRunTime(), 0.0);
        click(w.getDiffuseButton());
        waitFor("diffusion and last part", () -> exists("c.txt"));
        assertEquals(0.2, e.getRunTime(), 1e-9);
        waitFor("parser done", () -> !e.getParserActiveController().getState());
        // The label shows the 40 plus 20 seeded molecules.
        assertEquals("60", find(w.getContentPane(), JLabel.class, l -> "60".equals(l.getText())).getText());
    }

    @Test
    public void openDialogLoadsTheChosenFile() throws Exception {
        WindowInterface w = window(config());
        Path chosen = config("MOLECULENAME 1 chosen", "SAVEPOINTS @chosen.txt");
        Experiment e = experiment(w);
        // invokeLater, because the click opens a modal file chooser that would block invokeAndWait
        // until it closed.
        SwingUtilities.invokeLater(w.getFileSelect(1)::doClick);
        choose(chosen.toFile(), "Open");
        waitForGo(e);
        click(w.getDiffuseButton());
        waitFor("run", () -> exists("chosen.txt"));
        // Group 1's name shows that the chosen file, not the configured one, was run.
        assertEquals("chosen", e.getGroup(1).getName());
    }

    @Test
    public void resetStopsTheRunAndClearsTheExperimentForTheNextFile() throws Exception {
        // USEBRICKGRID goes first in the file. The run stops at ASK after seeding, before
        // SAVEPOINTS can write never.txt.
        Path brick = config("ASK", "SAVEPOINTS @never.txt");
        List<String> lines = new ArrayList<>(Files.readAllLines(brick));
        lines.add(0, "USEBRICKGRID");
        Files.write(brick, lines);
        WindowInterface w = window(brick);
        Experiment e = experiment(w);
        click(w.getFileSelect(0));
        waitForGo(e);
        click(w.getDiffuseButton());
        // Two groups with molecules seeded means the parser has reached ASK.
        waitFor("waiting at ASK", () -> e.getGroups() == 2 && e.moleculesSeeded());
        assertTrue(e.getBrickGrid());
        // The third File item resets. It clears groups and the brick grid flag, enables Open
        // again, and never.txt stays unwritten.
        click(w.getFileSelect(2));
        assertFalse(e.getReset());
        assertEquals(0, e.getGroups());
        assertFalse(e.getBrickGrid());
        assertTrue(w.getFileSelect(0).isEnabled());
        assertFalse(exists("never.txt"));
        SwingUtilities.invokeLater(w.getFileSelect(1)::doClick);
        // A new file after reset runs without the brick grid, so the setting did not carry over.
        choose(config("SAVEPOINTS @next.txt").toFile(), "Open");
        waitForGo(e);
        click(w.getDiffuseButton());
        waitFor("next run", () -> exists("next.txt"));
        assertFalse(e.getBrickGrid());
    }

    @Test
    public void saveRenderedImageWritesTheCurrentFrame() throws Exception {
        WindowInterface w = window(config());
        openAndRun(w);
        // The fourth File item saves the view through a Save chooser. A full frame is 640 × 480 ×
        // 3 bytes.
        SwingUtilities.invokeLater(w.getFileSelect(3)::doClick);
        File image = dir.resolve("view.raw").toFile();
        choose(image, "Save");
        waitFor("image", () -> image.length() == 640 * 480 * 3);
        assertFalse(ConfigLanguageTest.blank(Files.readAllBytes(image.toPath())));
    }

    @Test
    public void traceViewShowsTheDistributionWithItsMenus() throws Exception {
        WindowInterface w = window(config());
        openAndRun(w);
        // The first View item opens the trace window and stays disabled until that window closes.
        click(w.getViewSelect(0));
        MoleculeTrace trace = w.getTraceWindow();
        opened.add(trace);
        assertTrue(trace.isShowing());
        assertFalse(w.getViewSelect(0).isEnabled());
        JComponent plot = (JComponent) trace.getContentPane().getComponent(0);
        // Menu 1 lists the groups, with a default label for the unnamed group 1. Menu 2 holds the
        // scale choices, which exclude each other.
        javax.swing.JMenu molecules = trace.getJMenuBar().getMenu(1), views = trace.getJMenuBar().getMenu(2);
        assertEquals("receptor", molecules.getItem(0).getText());
        assertEquals("Molecule 1", molecules.getItem(1).getText());
        // The plot is painted under the starting normalized scale, then standard, then
        // logarithmic, and each must look different.
        int[] normalized = pixels(paint(plot));
        click(views.getItem(1));
        assertFalse(((JCheckBoxMenuItem) views.getItem(0)).isSelected());
        int[] standard = pixels(paint(plot));
        click(views.getItem(2));
        assertTrue(((JCheckBoxMenuItem) views.getItem(2)).isSelected());
        assertFalse(((JCheckBoxMenuItem) views.getItem(1)).isSelected());
        int[] logarithmic = pixels(paint(plot));
        assertFalse(Arrays.equals(normalized, standard));
        assertFalse(Arrays.equals(standard, logarithmic));
        // Turning both groups off leaves a plot of only white pixels.
        click(molecules.getItem(0));
        click(molecules.getItem(1));
        int[] none = pixels(paint(plot));
        for (int p : none) assertEquals(0xFFFFFF, p & 0xFFFFFF);
        // Sends the window-closing event a close button would. The main window then re-enables the
        // menu item.
        edt(() -> trace.dispatchEvent(new java.awt.event.WindowEvent(trace, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        assertFalse(w.getTraceWindowActive());
        assertTrue(w.getViewSelect(0).isEnabled());
    }

    @Test
    public void slidersSetMoveRotateAndViewAngle() throws Exception {
        WindowInterface w = window(config());
        click(w.getViewSelect(1));
        ExperimentSliders sliders = w.getSliderWindow();
        assertTrue(sliders.isShowing());
        List<JSlider> s = new ArrayList<>();
        // The predicate adds each slider and returns false, so find visits and collects every
        // slider in tree order.
        find(sliders.getContentPane(), JSlider.class, x -> !s.add(x));
        assertEquals(5, s.get(0).getValue());
        assertEquals(10, s.get(0).getMaximum());
        // Slider 0 sets the move distance in tenths, so 37 gives 3.7. Reaching 10 widens the range
        // to 100, and 4 gives 0.4 and narrows it back to 10.
        edt(() -> s.get(0).setValue(10)); // at the end of the short range it widens to 100
        assertEquals(100, s.get(0).getMaximum());
        edt(() -> s.get(0).setValue(37));
        assertEquals(3.7, w.getWorldView().getMoveDistance(), 1e-9);
        edt(() -> s.get(0).setValue(4));
        assertEquals(10, s.get(0).getMaximum());
        assertEquals(0.4, w.getWorldView().getMoveDistance(), 1e-9);
        // Slider 1 is rotation in degrees: 15 is π/12.
        edt(() -> s.get(1).setValue(15));
        assertEquals(Math.PI / 12, w.getWorldView().getRotateAngle(), 1e-9);
        // Slider 2 is the view angle in degrees, held between 1 and 89: 90 becomes 89 and 0
        // becomes 1.
        edt(() -> s.get(2).setValue(90));
        assertEquals(89, s.get(2).getValue());
        assertEquals(89 * Math.PI / 180, w.getWorldView().getViewAngle(), 1e-9);
        edt(() -> s.get(2).setValue(0));
        assertEquals(Math.PI / 180, w.getWorldView().getViewAngle(), 1e-9);
    }

    @Test
    public void aboutBoxShowsTheLogoAndVersion() throws Exception {
        WindowInterface w = window(config());
        // The first item of menu 2 opens the about box.
        click(w.getJMenuBar().getMenu(2).getItem(0));
        Window about = null;
        for (Frame f : Frame.getFrames()) if (f instanceof AboutBox && f.isShowing()) about = f;
        assertNotNull(about);
        opened.add(about);
        JLabel logo = find((Container) about, JLabel.class, l -> l.getIcon() != null);
        assertEquals(400, logo.getIcon().getIconWidth());
        assertNotNull(find((Container) about, JLabel.class, l -> SimCellin.getVersion().equals(l.getText())));
        JTextArea credits = find((Container) about, JTextArea.class, t -> true);
        FontMetrics metrics = credits.getFontMetrics(credits.getFont());
        // Every credits line must fit the text area's width in its font.
        for (String line : credits.getText().split("\r\n"))
            assertTrue(line, metrics.stringWidth(line) <= credits.getWidth());
    }

    @Test
    public void toolButtonsToggleLayersRenderAndPause() throws Exception {
        // The file itself contains GO, so pressing go after loading runs the steps.
        WindowInterface w = window(config("GO"));
        Experiment e = experiment(w);
        WorldView view = w.getWorldView();
        // Each layer starts shown, and one press hides it.
        click(tool(w, "Toggles the world grid"));
        click(tool(w, "Toggles the wireframe spheres"));
        click(tool(w, "Toggles the object labels"));
        click(tool(w, "Toggles the individual points"));
        assertFalse(view.getShowingGrid() || view.getShowingSpheres() || view.getShowingLabels() || view.getShowingMolecules());
        click(tool(w, "Toggles the world grid"));
        assertTrue(view.getShowingGrid());
        assertTrue(view.getUsingWireframe());
        // Colour rendering turns wireframe off.
        click(tool(w, "Renders the points in color"));
        assertFalse(view.getUsingWireframe());
        // Pause is set before loading; the paused parser holds before each command, so nothing is
        // seeded until it is released. The run then reaches 0.2.
        click(w.getPauseButton());
        assertTrue(e.getPauseController().getState());
        click(w.getFileSelect(0));
        waitForGo(e);
        click(w.getDiffuseButton());
        Thread.sleep(300);
        assertFalse(e.moleculesSeeded()); // the paused parser holds before each command
        click(w.getPauseButton());
        waitFor("run after pause", () -> !e.getParserActiveController().getState());
        assertEquals(0.2, e.getRunTime(), 1e-9);
    }

    @Test
    public void pointsShownFieldTakesNumbersOnly() throws Exception {
        WindowInterface w = window(config());
        // The only text field sets how many points are shown. Non-numeric and negative entries are
        // ignored, so 25 stays.
        JTextField field = find(w.getContentPane(), JTextField.class, f -> true);
        edt(() -> {
            field.setText("25");
            field.postActionEvent();
        });
        assertEquals(25, w.getWorldView().getPointsShown());
        edt(() -> {
            field.setText("many");
            field.postActionEvent();
            field.setText("-5");
            field.postActionEvent();
        });
        assertEquals(25, w.getWorldView().getPointsShown());
    }

    @Test
    public void keysMoveAndRotateTheViewAfterAClick() throws Exception {
        WindowInterface w = window(config());
        WorldView view = w.getWorldView();
        JComponent panel = view.getWorldViewPanel();
        // A real mouse click gives the panel focus so key events reach it; autoDelay spaces the
        // robot's events.
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        Point at = panel.getLocationOnScreen();
        robot.mouseMove(at.x + 100, at.y + 100);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor("focus", panel::isFocusOwner);
        int[] before = pixels(paint(panel));
        // Copy of the forward vector taken before any key.
        MVector fwd = new MVector(view.getForwardVector());
        // Up moves the camera: the picture changes but the forward vector does not. Shift+Left
        // then rotates and changes it.
        robot.keyPress(KeyEvent.VK_UP);
        robot.keyRelease(KeyEvent.VK_UP);
        robot.waitForIdle();
        int[] moved = pixels(paint(panel));
        assertFalse(Arrays.equals(before, moved));
        assertTrue(fwd.isSame(view.getForwardVector()));
        robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyPress(KeyEvent.VK_LEFT);
        robot.keyRelease(KeyEvent.VK_LEFT);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        robot.waitForIdle();
        assertFalse(fwd.isSame(view.getForwardVector()));
    }

    @Test
    public void unknownCommandAsksWhetherToContinue() throws Exception {
        // For an unknown command the window asks: OK skips the line and loads the rest, while
        // Cancel abandons the file.
        WindowInterface w = window(config("FROBNICATE", "SAVEPOINTS @kept.txt"));
        Experiment e = experiment(w);
        SwingUtilities.invokeLater(w.getFileSelect(0)::doClick);
        JOptionPane pane = dialogWith(JOptionPane.class);
        assertTrue(pane.getMessage().toString().contains("->FROBNICATE"));
        press(pane, "OK");
        waitForGo(e);
        click(w.getDiffuseButton());
        waitFor("run", () -> exists("kept.txt"));
        waitFor("done", () -> !e.getParserActiveController().getState());
        // Reset, then open the same file again and cancel at the dialog.
        click(w.getFileSelect(2));
        SwingUtilities.invokeLater(w.getFileSelect(0)::doClick);
        press(dialogWith(JOptionPane.class), "Cancel");
        waitFor("empty", () -> w.getFileSelect(0).isEnabled() && !e.getParserActiveController().getState());
        // kept.txt is removed so that a go press with nothing loaded can be shown to write
        // nothing.
        Files.delete(dir.resolve("kept.txt"));
        click(w.getDiffuseButton());
        Thread.sleep(300);
        assertFalse(exists("kept.txt"));
    }

    /** Runs in a child JVM: opens the window and chooses File > Exit. */
    public static class ExitByMenu {
        /**
         * Prints whether the window is showing, then chooses the sixth File item. "still running"
         * is printed only if the JVM is still alive after 30 seconds.
         */
        public static void main(String[] args) throws Exception {
            WindowInterface w = new WindowInterface(1, false, "none.cfg");
            System.out.println("window shown: " + w.isShowing());
            SwingUtilities.invokeLater(w.getFileSelect(5)::doClick);
            Thread.sleep(30000);
            System.out.println("still running");
        }
    }

    @Test
    public void exitMenuEndsTheProgram() throws Exception {
        // Runs in a child JVM because ending the program would also end the JVM running the tests.
        SimRun r = new SimRun().runMain("WindowTest$ExitByMenu");
        assertEquals(0, r.exit);
        assertTrue(r.out, r.out.contains("window shown: true"));
        assertFalse(r.out.contains("still running"));
    }
}

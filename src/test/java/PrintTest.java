import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * File > Print View and the trace window's Print (job 10), pressed in Java's print dialog. Needs the
 * CUPS PDF printer that .ci/printer sets up as the default queue; cups-pdf writes to ~/PDF.
 */
public class PrintTest {

    static final File PDF = new File(System.getProperty("user.home"), "PDF");
    WindowInterface w;

    @After
    public void close() throws Exception {
        if (w.getTraceWindow() != null) w.getTraceWindow().dispose();
        w.dispose();
    }

    static Set<String> pdfs() {
        Set<String> names = new HashSet<>();
        String[] list = PDF.list();
        if (list != null) for (String n : list) if (n.endsWith(".pdf")) names.add(n);
        return names;
    }

    /** Chooses the menu item, presses Print in the dialog and waits for a new PDF with a page. */
    static void printThrough(Supplier<JMenuItem> item) throws Exception {
        Set<String> before = pdfs();
        SwingUtilities.invokeLater(() -> item.get().doClick());
        WindowTest.press(WindowTest.dialogWith(javax.swing.JRadioButton.class).getTopLevelAncestor(), "Print");
        WindowTest.waitFor("a PDF from the print queue", () -> !before.containsAll(pdfs()));
        Set<String> added = pdfs();
        added.removeAll(before);
        Path pdf = new File(PDF, added.iterator().next()).toPath();
        WindowTest.waitFor("a whole PDF", () -> {
            try {
                return new String(Files.readAllBytes(pdf), "ISO-8859-1").contains("%%EOF");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(new String(Files.readAllBytes(pdf), "ISO-8859-1").contains("/Type /Page"));
    }

    @Test
    public void printViewAndTraceWindowPrintToTheQueue() throws Exception {
        w = new WindowInterface(1, false, "none.cfg");
        printThrough(() -> w.getFileSelect(4));
        WindowTest.click(w.getViewSelect(0));
        printThrough(() -> w.getTraceWindow().getJMenuBar().getMenu(0).getItem(0));
    }
}

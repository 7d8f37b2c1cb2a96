/*
 * Starts a main class in a fresh JVM with the test class path, in a new temporary folder. Relative
 * file names in a configuration therefore land there and can be read back with exists, file and
 * bytes. text writes run.cfg and runs it with -s. runMain collects merged stdout and stderr into
 * out and the exit code into exit, and fails if the child runs longer than 60 seconds.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/** Runs SimCellin in a child JVM inside a temporary folder, the way a user starts it. */
class SimRun {
    final Path dir;
    String out;
    int exit;

    SimRun() throws IOException {
        dir = Files.createTempDirectory("simcellin");
    }

    /** Writes run.cfg from the given lines and runs it in text mode. */
    static SimRun text(String... lines) throws Exception {
        return new SimRun().write("run.cfg", lines).run("-s", "run.cfg");
    }

    SimRun write(String name, String... lines) throws IOException {
        // Files.write puts each argument on its own line with the platform line separator.
        Files.write(dir.resolve(name), Arrays.asList(lines));
        return this;
    }

    SimRun run(String... args) throws Exception {
        return runMain("SimCellin", args);
    }

    SimRun runMain(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the one stream read, so error messages appear in out in
        // order with normal output.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        byte[][] bytes = new byte[1][];
        // A separate thread drains the output while waitFor blocks. Otherwise a child printing
        // more than the pipe holds would stall and never end.
        Thread reader = new Thread(() -> {
            try {
                bytes[0] = p.getInputStream().readAllBytes();
            } catch (IOException e) {
                bytes[0] = new byte[0];
            }
        });
        reader.start();
        // On timeout the child is killed, which closes the pipe. The reader can then finish, and
        // its partial output is shown in the failure.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            reader.join();
            fail(cmd + " did not end:\n" + new String(bytes[0], StandardCharsets.UTF_8));
        }
        reader.join();
        out = new String(bytes[0], StandardCharsets.UTF_8);
        exit = p.exitValue();
        return this;
    }

    boolean exists(String name) {
        return Files.exists(dir.resolve(name));
    }

    String file(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(dir.resolve(name));
    }

    /** Lines of a file (or of the output) that start with the given word. */
    static List<String> lines(String text, String word) {
        List<String> found = new ArrayList<>();
        // Splits on LF or CRLF so both line ends match. The match is a prefix, so callers append a
        // tab or comma to avoid matching longer keywords.
        for (String l : text.split("\r?\n")) if (l.startsWith(word)) found.add(l);
        return found;
    }
}

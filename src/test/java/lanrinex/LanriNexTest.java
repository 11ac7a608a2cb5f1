/*
 * Runs LanriNex end to end against a local HTTP server, with a temporary folder standing in for
 * the home directory. setUp redirects user.home, fills a fixed 4,000,000-byte clip and serves it
 * at /clip.mp4. Each test writes or checks the config file, presses Download on the EDT, and polls
 * for the showing JFileChooser. It then approves or cancels that dialog and polls until the button
 * is enabled again, which is the only signal that the work has finished. tearDown stops the server
 * and disposes every window, so the next test's search for a dialog cannot pick up a stale one.
 */
package lanrinex;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicFileChooserUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

public class LanriNexTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private final byte[] clip = new byte[4_000_000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Makes the program create and read .lanriNex.conf inside the temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
        // Seed 1 yields the same bytes on every run, so saved files can be compared byte for byte.
        new Random(1).nextBytes(clip);
        // Port 0 lets the system pick a free port, which pressDownload reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // With any query string the length is 0, which this server treats as a chunked
            // response with no Content-Length, so "?chunked" exercises that path. Paths outside
            // this context, such as "/missing", get the server's 404.
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getQuery() == null ? clip.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    public void startCreatesMissingConfigAndUsesItsFirstLine() throws Exception {
        File conf = new File(home.getRoot(), ".lanriNex.conf");
        LanriNex.main(new String[0]);
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof NewJFrame && w.isShowing()));
        // A missing config is created holding exactly "youtube-dl", with no trailing newline.
        assertEquals("youtube-dl", new String(Files.readAllBytes(conf.toPath())));
        assertEquals("youtube-dl", LanriNex.youtubedl);

        // Only the first line counts: "yt-dlp\nsecond line\n" must yield "yt-dlp" in the static
        // field.
        Files.write(conf.toPath(), "yt-dlp\nsecond line\n".getBytes());
        new LanriNex();
        assertEquals("yt-dlp", LanriNex.youtubedl);
    }

    @Test
    public void downloadSavesTheServedBytesAndShowsProgress() throws Exception {
        NewJFrame frame = startWithYtDlp();
        JFileChooser chooser = pressDownload(frame, "/clip.mp4");
        assertEquals("clip [clip].mp4", chooser.getSelectedFile().getName());
        File saved = new File(home.getRoot(), "clip [clip].mp4");
        // Fires the UI's own Save action rather than approveSelection, so the "[" name goes
        // through the chooser's filter override just as a click on Save would.
        SwingUtilities.invokeAndWait(() -> ((BasicFileChooserUI) chooser.getUI()).getApproveSelectionAction().actionPerformed(null));
        waitFor(frame.jButton1::isEnabled);
        assertTrue(frame.jTextField1.isEnabled());
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
        // After completion the bar is disabled and determinate but keeps a nonzero value, and the
        // ETA field has text.
        assertFalse(frame.jProgressBar1.isEnabled());
        assertFalse(frame.jProgressBar1.isIndeterminate());
        assertTrue(frame.jProgressBar1.getValue() > 0);
        assertFalse(frame.jTextField2.getText().isEmpty());

        JFileChooser chunked = pressDownload(frame, "/clip.mp4?chunked");
        // A plain name without "[" goes straight through approveSelection.
        chunked.setSelectedFile(saved = new File(home.getRoot(), "chunked"));
        SwingUtilities.invokeAndWait(chunked::approveSelection);
        waitFor(frame.jButton1::isEnabled);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void unresolvableUrlProposesNoNameAndCancelWritesNothing() throws Exception {
        NewJFrame frame = startWithYtDlp();
        JFileChooser chooser = pressDownload(frame, "/missing");
        // When the URL cannot be resolved, no name is proposed.
        assertNull(chooser.getSelectedFile());
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
        waitFor(frame.jButton1::isEnabled);
        assertTrue(frame.jTextField1.isEnabled());
        // Cancelling leaves only the config file in the home folder.
        assertArrayEquals(new String[]{".lanriNex.conf"}, home.getRoot().list());
    }

    private NewJFrame startWithYtDlp() throws Exception {
        // Writes a config before construction so the new LanriNex reads "yt-dlp" from its first
        // line.
        Files.write(new File(home.getRoot(), ".lanriNex.conf").toPath(), "yt-dlp\n".getBytes());
        return new LanriNex().frame;
    }

    private JFileChooser pressDownload(NewJFrame frame, String path) throws Exception {
        // doClick runs the listener synchronously on the EDT, so the controls are already disabled
        // when the next assertion runs.
        SwingUtilities.invokeAndWait(() -> {
            frame.jTextField1.setText("http://127.0.0.1:" + server.getAddress().getPort() + path);
            frame.jButton1.doClick();
        });
        assertFalse(frame.jButton1.isEnabled() || frame.jTextField1.isEnabled());
        JFileChooser[] chooser = new JFileChooser[1];
        // The dialog is opened off the EDT at some later point, so this polls for a showing
        // JDialog whose first content component is a JFileChooser.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    chooser[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return chooser[0] != null;
        });
        return chooser[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 60 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}

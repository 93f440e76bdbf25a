/*
 * Makes sure every asset named in a manifest bundled in the jar exists under a resources directory
 * with the exact size and SHA-256 it lists, and shows a Swing progress window while this runs.
 * showAndPrepare builds the window and calls ensure in a loop until it succeeds. ensure parses the
 * manifest, checks each target with valid, restores it from a bundled copy keyed by its hash where
 * one exists, and downloads the rest on four threads. Every write goes to a temporary .part file
 * in the same directory and is moved over the target only after it passes valid.
 */
package com.valvonix.langlalau;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public final class ResourceBootstrap {
    /**
     * Declared sizes must be above zero and at most 16 * 1024 * 1024 = 16,777,216 bytes, or the
     * whole manifest is rejected.
     */
    private static final int MAX_FILE = 16 * 1024 * 1024;
    private static final class Entry { String name; long size; String hash; }
    /**
     * ensure's thread and up to four download workers all call this, so implementations must
     * tolerate concurrent calls.
     */
    public interface Progress { void update(long done, long total, String status); }

    /**
     * Any bad line fails the whole parse rather than being skipped. A line needs exactly three
     * tab-separated fields: a name matching the fixed pattern, a decimal size and a 64-character
     * lowercase hex hash. The name pattern has no path separators, so resolving a name always
     * gives a file directly inside resources. Duplicate names are caught by seen, and a size that
     * is not a number makes parseLong throw.
     */
    private static List<Entry> manifest() throws Exception {
        List<Entry> entries = new ArrayList<>(); Set<String> seen = new HashSet<>();
        try (InputStream in = ResourceBootstrap.class.getResourceAsStream("/bootstrap-manifest.tsv")) {
            if (in == null) throw new IOException("Missing startup manifest");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("\t");
                    if (parts.length != 3 || !parts[0].matches("(arr_data_game|login_background|client_icon_[0-9]+)\\.valvonix") || !parts[2].matches("[a-f0-9]{64}") || !seen.add(parts[0])) throw new IOException("Invalid startup manifest");
                    Entry entry = new Entry(); entry.name = parts[0]; entry.size = Long.parseLong(parts[1]); entry.hash = parts[2];
                    if (entry.size <= 0 || entry.size > MAX_FILE) throw new IOException("Invalid asset size");
                    entries.add(entry);
                }
            }
        }
        // A manifest with no lines is an error, so ensure never succeeds with nothing checked.
        if (entries.isEmpty()) throw new IOException("Empty startup manifest");
        return entries;
    }

    /**
     * Reads the file in 32 KiB chunks and renders the 32-byte digest as 64 lowercase hex
     * characters, the same form the manifest regex requires, so plain equals compares them.
     */
    private static String hash(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] b = new byte[32768]; int r;
            while ((r = in.read(b)) != -1) digest.update(b, 0, r);
        }
        StringBuilder out = new StringBuilder();
        // x & 255 turns a signed byte such as -1 into 255, so it prints as "ff".
        for (byte x : digest.digest()) out.append(String.format("%02x", x & 255));
        return out.toString();
    }

    private static boolean valid(Path path, Entry entry) throws Exception {
        // The && chain hashes only a regular file that is not a symlink and has exactly the right
        // size; a missing path stops at isRegularFile before Files.size runs.
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) == entry.size && hash(path).equals(entry.hash);
    }

    /**
     * The trailing slash makes resolve append the file name. For example, with an origin ending in
     * "/bootstrap", resolving "h.bin" would replace "bootstrap". A failing entry propagates out,
     * but files already moved stay in place and pass valid on the next call.
     */
    public static void ensure(Path resources, String origin, Progress progress) throws Exception {
        URI base = new URI(origin.endsWith("/") ? origin : origin + "/");
        if ((!"https".equals(base.getScheme()) && !"http".equals(base.getScheme())) || base.getHost() == null || base.getRawUserInfo() != null || base.getRawQuery() != null || base.getRawFragment() != null) throw new IOException("Invalid bootstrap origin");
        Files.createDirectories(resources);
        List<Entry> missing = new ArrayList<>(); long total = 0;
        for (Entry entry : manifest()) {
            // Checked between entries so an interrupted caller stops before the next hash or copy.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            Path target = resources.resolve(entry.name);
            if (valid(target, entry)) continue;
            // Prefer a copy bundled in the jar before falling back to a download
            try (InputStream in = ResourceBootstrap.class.getResourceAsStream("/bootstrap/" + entry.hash + ".bin")) {
                if (in != null) {
                    // Creating the temporary file inside resources keeps the ATOMIC_MOVE on one
                    // file system.
                    Path temporary = Files.createTempFile(resources, ".bundled-", ".part");
                    // The copy aborts once the byte count passes entry.size. A bundled copy that
                    // fails the integrity check throws out of ensure instead of falling back to a
                    // download. The finally deletes the temporary file on every path; after a
                    // successful move there is nothing left to delete.
                    try { long copied = 0; try (OutputStream out = Files.newOutputStream(temporary)) { byte[] b = new byte[32768]; int r; while ((r = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); copied += r; if (copied > entry.size) throw new IOException("Bundled asset exceeds expected size"); out.write(b, 0, r); } } if (!valid(temporary, entry)) throw new IOException("Bundled asset integrity check failed: " + entry.name); Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } finally { Files.deleteIfExists(temporary); }
                }
            }
            // Only entries still invalid after the bundled attempt are queued, and their sizes add
            // up to the progress denominator.
            if (!valid(target, entry)) { missing.add(entry); total += entry.size; }
        }
        // expectedTotal is an effectively final copy the worker lambdas can capture. This first
        // callback fires even when nothing is missing, with total 0.
        long expectedTotal = total; AtomicLong done = new AtomicLong(); progress.update(0, total, missing.isEmpty() ? "Tài nguyên đã sẵn sàng" : "Đang tải tài nguyên giao diện…");
        ExecutorService executor = Executors.newFixedThreadPool(4); List<Future<Void>> futures = new ArrayList<>();
        try {
            for (Entry entry : missing) futures.add(executor.submit(new Callable<Void>() { @Override public Void call() throws Exception {
                // Redirects are not followed, so any reply other than 200, including a 3xx, fails
                // the entry. Identity encoding keeps the bytes read equal to the file whose size
                // and hash the manifest states.
                Path temporary = Files.createTempFile(resources, ".bootstrap-", ".part"); HttpURLConnection connection = (HttpURLConnection) base.resolve(entry.hash + ".bin").toURL().openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept-Encoding", "identity");
                // This takes the same steps as the bundled path: cap at entry.size, verify, then
                // move atomically. Each chunk adds to the shared done counter, so reports from
                // different workers interleave, but the counter only grows.
                try { if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode()); long written = 0; try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(temporary)) { byte[] b = new byte[32768]; int r; while ((r = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); written += r; if (written > entry.size) throw new IOException("Asset exceeds expected size"); out.write(b, 0, r); progress.update(done.addAndGet(r), expectedTotal, "Đang tải tài nguyên giao diện…"); } } if (!valid(temporary, entry)) throw new IOException("Asset integrity check failed: " + entry.name); Files.move(temporary, resources.resolve(entry.name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); return null; }
                finally { connection.disconnect(); Files.deleteIfExists(temporary); }
            } }));
            // Waits in submission order; the first worker failure is rethrown as an
            // ExecutionException, which skips the log line and goes to the finally.
            for (Future<Void> future : futures) future.get();
            System.out.println("[Bootstrap] verified; downloaded=" + missing.size() + " bytes=" + total);
        } finally { for (Future<?> future : futures) future.cancel(true); executor.shutdownNow(); executor.awaitTermination(15, TimeUnit.SECONDS); }
    }

    /**
     * Components are built on the event thread and kept in one-element arrays so the lambdas can
     * assign and read them. Closing the window ends the JVM, so this never returns false.
     */
    public static boolean showAndPrepare(Path resources) throws Exception {
        JFrame[] f = new JFrame[1]; JLabel[] label = new JLabel[1]; JProgressBar[] bar = new JProgressBar[1]; JButton[] retry = new JButton[1]; BlockingQueue<Boolean> action = new LinkedBlockingQueue<>();
        SwingUtilities.invokeAndWait(() -> { f[0] = new JFrame("Làng Lá • Chuẩn bị tài nguyên"); f[0].setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); f[0].addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { System.out.println("[Bootstrap] Cancelled by user"); System.exit(0); } });
            JPanel panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setBorder(BorderFactory.createEmptyBorder(30, 32, 30, 32)); panel.setBackground(new Color(22, 30, 42));
            JLabel title = new JLabel("LÀNG LÁ"); title.setForeground(new Color(139, 221, 182)); title.setFont(new Font("Segoe UI", Font.BOLD, 25)); panel.add(title); panel.add(Box.createVerticalStrut(22));
            label[0] = new JLabel("Đang kiểm tra tài nguyên…"); label[0].setForeground(Color.WHITE); panel.add(label[0]); panel.add(Box.createVerticalStrut(16));
            // A 0 to 1000 scale gives tenths of a percent; the bar stays indeterminate until the
            // first callback.
            bar[0] = new JProgressBar(0, 1000); bar[0].setStringPainted(true); bar[0].setIndeterminate(true); panel.add(bar[0]); panel.add(Box.createVerticalStrut(18));
            // Pressing the button offers one token to action, which the failure handler waits for
            // with take.
            retry[0] = new JButton("Thử lại"); retry[0].setEnabled(false); retry[0].addActionListener(e -> { retry[0].setEnabled(false); action.offer(true); }); panel.add(retry[0]); f[0].setContentPane(panel); f[0].setSize(600, 255); f[0].setLocationRelativeTo(null); f[0].setVisible(true); });
        String defaultList = System.getProperty("privirio.serverlist", "https://game-server.example/static/serverlist.txt");
        // By default the origin is the bootstrap/ directory resolved against the server list URL;
        // both system properties override it.
        String origin = System.getProperty("privirio.bootstrap.origin", new URI(defaultList).resolve("bootstrap/").toString());
        AtomicLong lastPaint = new AtomicLong();
        try {
            while (true) {
                // After any exception from ensure, the window shows the failure and enables retry,
                // and this thread blocks until the button is pressed, then loops.
                try {
                    ensure(resources, origin, (done, total, status) -> {
                        long now = System.currentTimeMillis();
                        // Throttle intermediate repaints to one per 100 ms
                        if (done > 0 && done < total && now - lastPaint.get() < 100) return;
                        lastPaint.set(now);
                        // For example, done 4,500,000 of total 9,000,000 gives 4,500,000 * 1000 /
                        // 9,000,000 = 500, a half-full bar labelled "4.5 / 9.0 MB". A total of 0
                        // shows a full bar instead of dividing by zero. Updates where done is 0 or
                        // equals total always paint, because the throttle above only skips values
                        // strictly between them.
                        SwingUtilities.invokeLater(() -> { label[0].setText(status); bar[0].setIndeterminate(false); bar[0].setValue(total == 0 ? 1000 : (int) (done * 1000 / total)); bar[0].setString(String.format(Locale.ROOT, "%.1f / %.1f MB", done / 1_000_000.0, total / 1_000_000.0)); });
                    }); return true;
                } catch (Exception exception) { System.err.println("[Bootstrap] " + exception.getClass().getSimpleName() + ": " + exception.getMessage()); SwingUtilities.invokeLater(() -> { label[0].setText("Tải thất bại. Kiểm tra kết nối rồi bấm Thử lại."); bar[0].setIndeterminate(false); bar[0].setString("Chưa hoàn tất — không khởi động game"); retry[0].setEnabled(true); }); action.take(); SwingUtilities.invokeLater(() -> { label[0].setText("Đang kiểm tra lại…"); bar[0].setIndeterminate(true); }); }
            }
        } finally { SwingUtilities.invokeAndWait(() -> f[0].dispose()); }
    }
}

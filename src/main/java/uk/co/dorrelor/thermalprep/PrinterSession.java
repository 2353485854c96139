/*
 * Keeps at most one printer link at a time: connect opens it, send writes to it in timed chunks,
 * and it is closed by disconnect, cancel, close or a timer deadline. A generation counter goes up
 * on every drop and every disconnect. Each connect attempt, reader thread and timer task keeps the
 * generation it started with and does nothing once that no longer matches, so stale work cannot
 * close a newer link. One daemon timer thread runs the connect, per-chunk write and whole-transfer
 * deadlines. A reader thread logs incoming bytes as hex lines, and cancel and close set flags that
 * make later connects fail.
 */
package uk.co.dorrelor.thermalprep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Owns the printer link and drops it when a connect or write deadline passes. */
final class PrinterSession implements AutoCloseable {
    interface Factory { Link create(String address) throws Exception; }
    interface Progress { void update(int written, int total); }
    interface Link extends AutoCloseable {
        void connect() throws Exception;
        boolean connected();
        OutputStream output() throws IOException;
        InputStream input() throws IOException;
        @Override void close();
    }

    private final Factory factory;
    private final Runnable lost;
    /**
     * All three values are milliseconds; pause is the default delay between chunks.
     */
    private final long connectTimeout, writeTimeout, pause;
    private final ScheduledThreadPoolExecutor timer;
    private boolean closed;
    private boolean connected;
    private boolean cancelled;
    private String address = "";
    /**
     * Raised on every drop or disconnect, so any captured epoch that differs marks its link as
     * stale.
     */
    private long generation;
    private Link link;
    private final ArrayDeque<String> replies = new ArrayDeque<>();
    /**
     * Stays 0 until the first send, and then replies are stamped with "-" instead of an elapsed
     * time.
     */
    private long sendStarted;
    /**
     * Stays -1 until a send finishes.
     */
    private long lastSendMillis = -1;

    /**
     * Logs at most 64 bytes as hex, so a 100-byte read gives 128 hex digits, then "…+36", prefixed
     * by the milliseconds since the current send began; only the newest 200 lines are kept.
     */
    private synchronized void recordReply(byte[] data, int read) {
        int limit = Math.min(read, 64);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < limit; i++) hex.append(String.format("%02x", data[i] & 255));
        if (read > 64) hex.append("…+").append(read - 64);
        replies.addLast((sendStarted == 0 ? "-" : Long.toString(System.currentTimeMillis() - sendStarted)) + "ms " + hex);
        while (replies.size() > 200) replies.removeFirst();
    }
    synchronized List<String> replies() { return new ArrayList<>(replies); }

    /**
     * Defaults are 20 s to connect, 30 s per chunk write and 50 ms between chunks.
     */
    PrinterSession(Factory factory, Runnable lost) { this(factory, lost, 20000, 30000, 50); }
    PrinterSession(Factory factory, Runnable lost, long connectTimeout, long writeTimeout, long pause) {
        this.factory = factory;
        this.lost = lost;
        this.connectTimeout = connectTimeout;
        this.writeTimeout = writeTimeout;
        this.pause = pause;
        // A daemon thread, so pending deadlines do not keep the process alive.
        timer = new ScheduledThreadPoolExecutor(1, job -> {
            Thread thread = new Thread(job, "printer-timeouts");
            thread.setDaemon(true);
            return thread;
        });
        // Each chunk schedules and cancels a deadline, so cancelled tasks are removed rather than
        // left queued until their delay runs out.
        timer.setRemoveOnCancelPolicy(true);
    }

    synchronized void resetCancellation() {
        // After close the session stays cancelled for good.
        if (!closed) cancelled = false;
    }

    /**
     * A SecurityException from the link counts as disconnected.
     */
    synchronized boolean connected(String address) {
        try {
            return !closed && !cancelled && connected &&
                    this.address.equals(address) && link != null && link.connected();
        } catch (SecurityException e) { return false; }
    }

    void connect(String address) throws Exception {
        if (connected(address)) return;
        // Any existing link is closed first, even one to another address.
        disconnect();
        long epoch; synchronized (this) {
            if (closed || cancelled) throw new IOException("Connection stopped.");
            // The factory runs outside the lock, so the epoch is captured first; a disconnect or
            // cancel during creation changes the generation and the new link is closed instead of
            // kept.
            epoch = generation;
        }
        Link created = factory.create(address);
        synchronized (this) {
            if (closed || cancelled || generation != epoch) {
                created.close();
                throw new IOException("Connection stopped.");
            }
            link = created;
            this.address = address;
        }
        // If connect has not returned within connectTimeout, the link is dropped without calling
        // lost.
        ScheduledFuture<?> watchdog = timer.schedule(() -> drop(created, epoch, false), connectTimeout, TimeUnit.MILLISECONDS);
        try {
            created.connect();
            synchronized (this) {
                // Checked again because the watchdog, disconnect or cancel may have run while
                // connect blocked.
                if (link != created || epoch != generation || cancelled || !created.connected())
                    throw new IOException("Could not connect to the printer.");
                connected = true;
            }
            // The reader starts only once connected is true, so its later drop can announce the
            // loss.
            Thread reader = new Thread(() -> monitor(created, epoch), "printer-connection");
            reader.setDaemon(true); reader.start();
        } catch (Exception e) {
            drop(created, epoch, false);
            throw e;
        } finally { watchdog.cancel(false); }
    }

    private void monitor(Link active, long epoch) {
        try {
            InputStream input = active.input(); byte[] buffer = new byte[256]; int read;
            while ((read = input.read(buffer)) != -1) {
                // A replaced link ends the loop, and the drop in finally does nothing because the
                // link no longer matches.
                synchronized (this) { if (link != active || epoch != generation) return; }
                if (read > 0) recordReply(buffer, read);
            }
        } catch (IOException ignored) {
        } finally { drop(active, epoch, true); }
    }

    void send(String address, byte[] data, Runnable ready, Progress progress) throws Exception {
        send(address, data, 256, pause, ready, progress);
    }
    synchronized long lastSendMillis() { return lastSendMillis; }
    void send(String address, byte[] data, int chunkSize, long delay, Runnable ready, Progress progress) throws Exception {
        // Chunks must be 1 to 4096 bytes and the delay 0 to 1000 ms.
        if (chunkSize < 1 || chunkSize > 4096 || delay < 0 || delay > 1000)
            throw new IllegalArgumentException("Invalid sending speed.");
        Link active; long epoch; synchronized (this) {
            if (!connected(address)) throw new IOException("The printer is disconnected. Press Connect before printing.");
            active = link; epoch = generation;
            // Replies are cleared per send, so the log holds only this transfer's answers.
            replies.clear(); sendStarted = System.currentTimeMillis();
        }
        // Whole-transfer budget: with writeTimeout 30000, 1000 bytes, 256-byte chunks and a 50 ms
        // delay this is 60000 + 4 × 50 + 500 = 60700 ms.
        long maxTransfer = writeTimeout * 2L + ((data.length + chunkSize - 1L) / chunkSize) * delay + data.length / 2L;
        long transferStart = System.currentTimeMillis();
        ScheduledFuture<?> watchdog = timer.schedule(() -> drop(active, epoch, true),
                maxTransfer, TimeUnit.MILLISECONDS);
        boolean completed = false;
        try {
            // ready runs only after the output stream is obtained and the link is confirmed
            // current, before any byte is written.
            OutputStream output = active.output(); requireCurrent(active, epoch); ready.run();
            for (int offset = 0; offset < data.length; offset += chunkSize) {
                requireCurrent(active, epoch);
                int count = Math.min(chunkSize, data.length - offset);
                // A single write blocked for longer than writeTimeout drops the link and calls
                // lost.
                ScheduledFuture<?> deadline = timer.schedule(
                        () -> drop(active, epoch, true), writeTimeout, TimeUnit.MILLISECONDS);
                try { output.write(data, offset, count); }
                finally { deadline.cancel(false); }
                // Reports the running total of bytes written, not the chunk size.
                progress.update(offset + count, data.length);
                if (delay > 0) Thread.sleep(delay);
            }
            requireCurrent(active, epoch);
            output.flush();
            completed = true;
            // Only finished transfers update the timing.
            synchronized (this) { lastSendMillis = System.currentTimeMillis() - transferStart; }
        } finally {
            watchdog.cancel(false);
            // Any failure, including an interrupted sleep, drops the link and reports it as lost.
            if (!completed) drop(active, epoch, true);
        }
    }

    private synchronized void requireCurrent(Link active, long epoch) throws IOException {
        if (cancelled || closed || link != active || epoch != generation || !connected || !active.connected())
            throw new IOException("The connection stopped. Check the paper before printing again.");
    }

    /**
     * Does nothing once the link has been replaced; lost is called only if the link had reached
     * the connected state, so a failed connect attempt stays silent.
     */
    private void drop(Link active, long epoch, boolean announce) {
        synchronized (this) {
            if (link != active || epoch != generation) return;
            announce = announce && connected;
            link = null; connected = false; address = ""; generation++;
        }
        active.close();
        if (announce) lost.run();
    }

    void disconnect() {
        Link active; synchronized (this) {
            // The generation goes up even with no link, which voids a connect still in progress.
            generation++;
            active = link; link = null; connected = false; address = "";
        }
        if (active != null) active.close();
    }

    /**
     * The cancel flag persists until resetCancellation, so connect keeps failing until then.
     */
    void cancel() { synchronized (this) { cancelled = true; } disconnect(); }

    @Override public void close() {
        synchronized (this) { closed = true; }
        // shutdownNow discards any deadlines still waiting.
        disconnect(); timer.shutdownNow();
    }
}

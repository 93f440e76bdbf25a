/*
 * Stores image bytes on disk across runs, one file per accepted key, named by a SHA-256 of the
 * namespace and key and checked against a stored hash when read. Writes run on one daemon thread
 * whose 32-slot queue drops work when full, so put returns at once and a later get may still miss.
 * Reads, writes and pruning all share LOCK.
 */
package com.privirio.assets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PersistentImageCache {
    private static final int MAGIC = 0x494D4331, MAX_IMAGE = 4 << 20, MAX_FILES = 4096;
    private static final long LIMIT = 64L << 20, AGE = 7L * 24 * 60 * 60 * 1000;
    private static final Object LOCK = new Object();
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(32), new ThreadFactory() { public Thread newThread(Runnable r) { Thread t = new Thread(r, "image-cache-disk"); t.setDaemon(true); return t; } }, new ThreadPoolExecutor.DiscardPolicy());
    static { WRITER.allowCoreThreadTimeOut(true); }
    private PersistentImageCache() {}
    private static File root() { return new File(System.getProperty("privirio.assets.diskCache", "image-resource-cache-v1")); }
    public static String namespace() { String v = System.getProperty("privirio.assets.imageRevision", ""); return v.matches("[A-Za-z0-9_-]{1,64}") ? v : "unversioned-v1"; }
    private static String hash(byte[] b) throws Exception { StringBuilder s = new StringBuilder(); for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format(Locale.ROOT, "%02x", v & 255)); return s.toString(); }
    private static File file(String key) throws Exception { return new File(root(), hash((namespace() + ":zoom2:" + key).getBytes("UTF-8")) + ".imgc"); }
    /**
     * A valid file is exactly n + 74 bytes: two ints plus writeUTF of 64 hex characters with its
     * two-byte length, so a 1000-byte image gives 1074. Any mismatch, bad hash or exception yields
     * null.
     */
    public static byte[] get(String key) { if (!SessionImageCache.accepts(key)) return null; synchronized (LOCK) { try { File f = file(key); if (!f.isFile() || System.currentTimeMillis() - f.lastModified() > AGE || f.length() > MAX_IMAGE + 80L) return null; try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) { if (in.readInt() != MAGIC) return null; int n = in.readInt(); if (n < 1 || n > MAX_IMAGE || f.length() != n + 74L) return null; String h = in.readUTF(); byte[] b = new byte[n]; in.readFully(b); if (!h.equals(hash(b))) return null; return b; } } catch (Exception failed) { return null; } } }
    /**
     * Bytes are cloned and the namespace captured before queuing, and the write is dropped if the
     * namespace changed meanwhile. Writing a temporary file and renaming it means readers never
     * see a partial file; finally deletes the temporary when the write or rename fails.
     */
    public static void put(String key, byte[] data) { if (!SessionImageCache.accepts(key) || data == null || data.length == 0 || data.length > MAX_IMAGE) return; final byte[] copy = data.clone(); final String revision = namespace(); WRITER.execute(new Runnable() { public void run() { File temporary = null; synchronized (LOCK) { try { if (!revision.equals(namespace())) return; File dir = root(); if (dir.isDirectory() || dir.mkdirs()) { File target = file(key); temporary = File.createTempFile("pending-", ".tmp", dir); try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) { out.writeInt(MAGIC); out.writeInt(copy.length); out.writeUTF(hash(copy)); out.write(copy); } if (temporary.renameTo(target)) { temporary = null; prune(dir); } } } catch (Exception ignored) {} finally { if (temporary != null) temporary.delete(); } } } }); }
    /**
     * Files are sorted newest first, so the oldest go once the count or byte budget is reached;
     * each file is judged alone, so a small older file can outlive a larger newer one.
     */
    private static void prune(File dir) { File[] files = dir.listFiles(new FilenameFilter() { public boolean accept(File d, String n) { return n.matches("[a-f0-9]{64}\\.imgc"); } }); if (files == null) return; Arrays.sort(files, new Comparator<File>() { public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); } }); long total = 0; int count = 0; for (File f : files) { long n = f.length(); if (System.currentTimeMillis() - f.lastModified() > AGE || count >= MAX_FILES || total + n > LIMIT) f.delete(); else { total += n; count++; } } }
    /**
     * Tasks run in order on one thread, so the marker counts down only after every earlier write;
     * if the queue is full the marker is discarded and the call returns false at the timeout.
     */
    public static boolean awaitWrites(long timeoutMilliseconds) throws InterruptedException { final CountDownLatch done = new CountDownLatch(1); WRITER.execute(new Runnable() { public void run() { done.countDown(); } }); return done.await(timeoutMilliseconds, TimeUnit.MILLISECONDS); }
}

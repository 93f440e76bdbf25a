/*
 * Downloads encrypted Spine asset packages from an HTTPS origin, checks and decodes them on a
 * small pool of daemon threads, and hands the decoded file map to callers that poll by package id
 * and optional revision. poll and prefetch turn each request into a PendingResult in a priority
 * queue, tracked in pending under "id" or "id:revision" until it is delivered and evicted, or
 * fails. A worker runs fetch, which resolves a descriptor or manifest, then reads the ciphertext
 * from a disk cache or the network. It then checks size and SHA-256, obtains the key and decodes
 * the package. Failures set per-key backoff in retryAfter and failures, and close cancels all work
 * and rejects later calls.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SpineRemoteCache {
/**
 * Package ids are 1 to 64 lowercase letters, digits, underscores or hyphens, so they can be
 * spliced into request paths such as "/v1/descriptor/" + id without escaping.
 */
private static final Pattern PACKAGE_ID_PATTERN = Pattern.compile("[a-z0-9_-]{1,64}");
static boolean validPackageId(String id) {
	return id != null && PACKAGE_ID_PATTERN.matcher(id).matches();
}
/**
 * REVISION_PATTERN is declared further down, but static fields are initialised before any call can
 * reach this method.
 */
static boolean validRevision(String revision) {
	return revision != null && REVISION_PATTERN.matcher(revision).matches();
}
/** Accepts only lowercase SHA-256 hex digests. */
private static final Pattern REVISION_PATTERN = Pattern.compile("[a-f0-9]{64}");

/**
 * Read once when the class loads; see budget for the rules applied to the property.
 */
private static final long MAX_CACHE_BYTES = budget();

private final URI origin;
private final String cacheDir;
private String token;
private final ThreadPoolExecutor worker;
/**
 * The third constructor argument makes this map access-ordered: every get moves the entry to the
 * end, so iteration runs from least to most recently used. evictCompleted relies on that order to
 * break rank ties. Guarded by this.
 */
private final Map<String, Future<Map<String, byte[]>>> pending = new LinkedHashMap<String, Future<Map<String, byte[]>>>(16, 0.75f, true);
/**
 * Per load key, the System.nanoTime deadline before which no new request is started.
 */
private final Map<String, Long> retryAfter = new HashMap<String, Long>();
/**
 * Consecutive failures per load key, capped at 5, which drives the exponential backoff in
 * completedResult.
 */
private final Map<String, Integer> failures = new HashMap<String, Integer>();
/** SHA-256 digests of packages in use; these are never pruned from the cache.*/
private final Set<String> live = Collections.synchronizedSet(new HashSet<String>());
/**
 * Volatile because worker threads read it outside the lock, in the demand task's catch block.
 */
private volatile boolean closed;
/**
 * Written by whichever worker ran last, so under concurrent downloads these two values only
 * approximate the failing request.
 */
private volatile String diagnosticStage = "idle";
private volatile int diagnosticHttpStatus = -1;

/** A single download thread when -Dprivirio.vps.lowMemory=true is set. */
private static final int DOWNLOAD_THREADS =
Boolean.getBoolean("privirio.vps.lowMemory") ? 1 : 3;
/**
 * A separate lock, so pruning the disk directory never holds up polling on this.
 */
private final Object pruneLock = new Object();
/**
 * A finished result that has not been delivered is kept for at least this long before it may be
 * evicted.
 */
private static final long CONSUMER_GRACE_NANOS =
TimeUnit.SECONDS.toNanos(1);
/**
 * One priority level is worth five seconds of queue age in PendingResult.compareTo.
 */
private static final long PRIORITY_STEP_NANOS =
TimeUnit.SECONDS.toNanos(5);
private static final AtomicLong REQUEST_ORDER = new AtomicLong();

/** Lower numbers are served earlier. Queue time remains the primary key.*/
static int demandPriority(String id, boolean prefetch) {
	// Prefetches always rank last, behind every demand.
	if (prefetch) return 2;
	// Demands for ids with these prefixes get 0. Every other id, including null, gets 1.
	return id != null && (id.startsWith("mob_")
|| id.startsWith("costume_character_") || id.startsWith("summon_")) ? 0 : 1;
}

/**
 * A FutureTask that also carries its queue ordering and its delivery bookkeeping. Apart from
 * completedAt, its flags are changed only while the cache lock is held.
 */
static final class PendingResult
extends FutureTask<Map<String, byte[]>>
implements Comparable<PendingResult> {
	final long queuedAt;
	final long order =
REQUEST_ORDER.incrementAndGet();
	int priority;
	volatile long completedAt;
	long lastActualDemandNs;
	boolean rendererAccepted;
	boolean delivered;
	/** Set once a delivered package was selected by the current screen.*/
	boolean selectedDemandMarked;
	long selectedDemandAt;
	PendingResult(Callable<Map<String, byte[]>> call,
int priority, long queuedAt) {
	super(call);
	this.priority = priority;
	this.queuedAt = queuedAt;
}
@Override public int compareTo(PendingResult other) {
	// Effective age mixes queue time and priority. Example: A is queued at 0 s with priority 1 and
	// B at 3 s with priority 0, so age = -3 s + 5 s = +2 s and B is served first. If B were queued
	// at 6 s instead, age = -1 s and A goes first.
	long age = queuedAt - other.queuedAt
+ (priority - other.priority) * PRIORITY_STEP_NANOS;
	if (age != 0L) return age < 0L ? -1 : 1;
	// Equal effective ages fall back to creation order, which keeps the ordering total and
	// first-in-first-out among ties.
	return Long.compare(order, other.order);
}
PendingResult(Callable<Map<String, byte[]>> call) {
	this(call, 1, System.nanoTime());
}
@Override protected void done() {
	// Runs on success, failure and cancellation. The timestamp starts the consumer grace period
	// used by evictionRank.
	completedAt = System.nanoTime();
}
}

/**
 * How long a delivered package that the current screen selected is ranked above plain delivered
 * packages.
 */
static final long SELECTED_DEMAND_NANOS =
TimeUnit.SECONDS.toNanos(20);
/**
 * System.nanoTime of the last poll that found no tracked entry. prefetch stays idle for 2 s after
 * it.
 */
private volatile long lastDemand;

/** Returns the eviction rank; lower ranks are evicted first, 3 is never evicted.*/
static int evictionRank(boolean done, boolean delivered,
long completedAt, boolean selectedDemand,
long selectedDemandAt, long now) {
	// Queued or running work is never chosen for eviction.
	if (!done) return 3;
	// Done but not delivered: rank 2 only once at least a second has passed since completion.
	// Example: finished 0.4 s ago gives 3, finished 1.5 s ago gives 2. A completedAt of 0 means
	// done() has not yet run, so the entry is kept.
	if (!delivered) {
		return completedAt != 0L
&& now - completedAt >= CONSUMER_GRACE_NANOS
? 2 : 3;
	}
	// Delivered entries rank 1 when selected within the last 20 s, ignoring a stamp that lies in
	// the future, and 0 otherwise. Example: selected 5 s ago gives 1, selected 25 s ago gives 0.
	return selectedDemand
&& now - selectedDemandAt >= 0L
&& now - selectedDemandAt < SELECTED_DEMAND_NANOS
? 1 : 0;
}

/** Marks a delivered package as selected by the current screen.*/
synchronized void markSelectedDemand(String id,
String revision, long now) {
	if (closed || id == null) return;
	String key = revision == null ? id : id + ":" + revision;
	// A scan rather than pending.get, because get on this access-ordered map would move the entry
	// and change the eviction order.
	for (Map.Entry<String, Future<Map<String, byte[]>>> entry
: pending.entrySet()) {
		if (!key.equals(entry.getKey())) continue;
		Future<?> future = entry.getValue();
		// Only the first selection is stamped, so the 20 s window counts from that first mark and
		// later calls do not extend it.
		if (future instanceof PendingResult
&& ((PendingResult) future).delivered
&& !future.isCancelled()
&& !((PendingResult) future).selectedDemandMarked) {
			PendingResult result =
(PendingResult) future;
			result.selectedDemandMarked = true;
			result.selectedDemandAt = now;
		}
		// Keys are unique, so the scan stops at the matching key whether or not it was marked.
		break;
	}
}

/**
 * Removes the single lowest-ranked entry and returns false when every entry is rank 3. Callers
 * hold the cache lock. A removed entry is always done, so nothing is cancelled.
 */
private boolean evictCompleted(long now) {
	String victim = null;
	// Starting at 3 with a strict comparison means rank 3 is never picked. Among equal ranks, the
	// first in access order, which is the least recently used, wins.
	int bestRank = 3;
	for (Map.Entry<String, Future<Map<String, byte[]>>> entry
: pending.entrySet()) {
		Future<?> future = entry.getValue();
		PendingResult meta =
future instanceof PendingResult
? (PendingResult) future : null;
		// A future that is not a PendingResult is treated as delivered with no timestamps, so it
		// ranks 0 once done.
		int rank = evictionRank(future.isDone(),
meta == null || meta.delivered,
meta == null ? 0L : meta.completedAt,
meta != null && meta.selectedDemandMarked,
meta == null ? 0L : meta.selectedDemandAt, now);
		if (rank < bestRank) {
			bestRank = rank;
			victim = entry.getKey();
		}
	}
	if (victim == null) return false;
	pending.remove(victim);
	// The key is split so the log shows the id without the revision.
	int split = victim.indexOf(':');
	Utils.println("Spine pending evicted: id=" + (split < 0 ? victim : victim.substring(0, split))
+ " slot=" + 0 + " mode=" + (split < 0 ? "latest" : "pinned")
+ " reason=" + (bestRank == 2 ? "unconsumed-grace"
: bestRank == 1 ? "selected-fallback" : "delivered-lru")
+ " remaining=" + pending.size());
	return true;
}

/**
 * Keeps the HTTP status so fetchLocked can treat a 404 descriptor as a fallback. It is not one of
 * the transient types in completedResult, so it always draws the full 15 s delay.
 */
private static final class HttpStatusException extends IOException {
	final int status;
	HttpStatusException(int status) {
		super("Asset request rejected");
		this.status = status;
	}
}

public SpineRemoteCache(String origin, String cacheDir, String token)
throws Exception {
	this.origin = new URI(origin);
	// The origin must be https with a host and no user info, query or fragment, and its path must
	// be empty or "/". That way resolve("/v1/...") in get only sets the path.
	if (!"https".equals(this.origin.getScheme())
|| this.origin.getHost() == null
|| this.origin.getRawUserInfo() != null
|| this.origin.getRawQuery() != null
|| this.origin.getRawFragment() != null
|| (!this.origin.getPath().isEmpty()
&& !"/".equals(this.origin.getPath())))
		throw new IllegalArgumentException("HTTPS origin required");
	validateAuthorization(token);
	this.cacheDir = cacheDir;
	this.token = token;
	try {
		// These properties are JVM-wide. A SecurityException is ignored, so construction still
		// succeeds where they cannot be set.
		System.setProperty("http.keepAlive", "true");
		System.setProperty("http.maxConnections", "6");
	} catch (SecurityException ignored) { }
	// Core and maximum sizes are equal, so the thread count is fixed and the keep-alive time never
	// applies. The PriorityBlockingQueue orders queued tasks with PendingResult.compareTo, which
	// is why only PendingResult instances are passed to execute.
	this.worker = new ThreadPoolExecutor(DOWNLOAD_THREADS, DOWNLOAD_THREADS, 0L,
TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
new ThreadFactory() {
private int number;
public synchronized Thread newThread(Runnable r) {
Thread t = new Thread(r,
"spine-download-" + number++);
// Daemon threads do not keep the JVM alive after the application exits.
t.setDaemon(true);
return t;
}
});
}

private static void validateAuthorization(String value) {
	// At least 32 characters, and no CR or LF, so the value cannot break out of the Authorization
	// header line.
	if (value == null || value.length() < 32
|| value.contains("\r") || value.contains("\n"))
		throw new IllegalArgumentException(
"Invalid asset authorization");
}

/**
 * Applies to requests whose header is set after this call. Requests already sent keep the old
 * token.
 */
synchronized void refreshAuthorization(String value) {
	validateAuthorization(value);
	if (closed) throw new IllegalArgumentException(
"Asset session closed");
	token = value;
}
/**
 * Also fails on thread interrupt, which cancel(true) and shutdownNow deliver. A cancelled fetch
 * therefore ends with InterruptedIOException at its next check.
 */
private synchronized void requireOpen()
throws InterruptedIOException {
	if (closed || Thread.currentThread().isInterrupted())
		throw new InterruptedIOException(
"Asset session closed");
}

/**
 * Stores only while open, so a late worker cannot refill the map after close has cleared it.
 */
private synchronized void rememberDescriptor(String id, JsonValue value)
throws InterruptedIOException {
	requireOpen();
	descriptors.put(id, value);
}

/** Starts a low-priority download only while no demand is active; returns
 *  true once the package has been fetched successfully. */
public boolean prefetch(final String id, final String revision) {
	if (id == null || !validPackageId(id)
|| (revision != null && !validRevision(revision))) return false;
	// Same key format as poll, so a prefetched result is found by a later demand for the same id
	// and revision.
	final String loadKey = revision == null ? id : id + ":" + revision;
	Future<Map<String, byte[]>> future;
	synchronized(this) {
		if (closed) return false;
		future = pending.get(loadKey);
		// An existing entry only has its state reported below. Prefetch never starts a second
		// request and never updates lastDemand.
		if (future != null) { }
		// Delivered packages stay tracked, so the cap is poll's eight tracked entries, not two.
		else if (System.nanoTime() - lastDemand < 2_000_000_000L
|| pending.size() >= 8) {
			return false;
		} else {
			Long delayed = retryAfter.get(loadKey);
			if (delayed != null && System.nanoTime() < delayed)
				return false;
			// Prefetching also waits while any tracked request is still unfinished, so it never
			// competes with active downloads.
			for (Future<Map<String, byte[]>> active : pending.values())
				if (!active.isDone()) return false;
			final long queuedAt = System.nanoTime();
			future = new PendingResult(
new Callable<Map<String, byte[]>>() {
public Map<String, byte[]> call() throws Exception {
return fetch(id, revision, queuedAt);
}
}, demandPriority(id, true), queuedAt);
			worker.execute((PendingResult) future);
			pending.put(loadKey, future);
			Utils.println("Spine request registered: id=" + id + " mode="
+ (revision == null ? "latest" : "pinned") + " origin=prefetch");
		}
	}
	// Returns true only for a successfully completed task. A successful prefetch does not set
	// delivered, so after the grace period its entry ranks 2 for eviction.
	if (!future.isDone()) return false;
	try {
		future.get();
		return true;
	} catch (Exception failed) {
		// The entry is removed only if it is still the same future, because a demand may have
		// replaced it meanwhile. Prefetch failures get a flat 2 s delay and leave the failures
		// count untouched.
		synchronized(this) {
			if (pending.get(loadKey) == future) {
				pending.remove(loadKey);
				retryAfter.put(loadKey, System.nanoTime() + TimeUnit.SECONDS.toNanos(2));
			}
		}
		return false;
	}
}

/**
 * Random per instance, so the digests from diagnosticRevision cannot be matched across instances
 * or to the real SHA-256.
 */
private final String diagnosticLoader =
java.util.UUID.randomUUID().toString();
/**
 * Hashes loader + ":" + digest and keeps the first 12 bytes as 24 hex characters.
 */
private String diagnosticRevision(String sha256) {
	try {
		byte[] digest = MessageDigest.getInstance("SHA-256")
.digest((diagnosticLoader + ":" + sha256)
.getBytes("UTF-8"));
		StringBuilder output = new StringBuilder(24);
		for (int i = 0; i < 12; i++)
			output.append(String.format("%02x", digest[i] & 0xff));
		return output.toString();
	} catch (Exception e) {
		throw new IllegalStateException(e);
	}
}

/**
 * diagnosticScope is not used. The call still runs under the lock through the synchronized
 * two-argument overload.
 */
public Map<String, byte[]> poll(String id, String revision, String diagnosticScope) {
	return poll(id, revision);
}
public synchronized Map<String, byte[]> poll(String id) {
	return poll(id, null);
}
public synchronized Map<String, byte[]> poll(final String id, final String revision) {
	// Input is validated before any lookup. Invalid ids or revisions and a closed cache all return
	// null.
	if (revision != null && !validRevision(revision)) return null;
	final String loadKey = revision == null ? id : id + ":" + revision;
	if (closed || id == null || !validPackageId(id)) return null;
	Future<Map<String, byte[]>> future = pending.get(loadKey);
	if (future == null) {
		// Only a poll that finds no tracked entry records demand and calls AssetPrefetch.demand().
		// Repeated polls for work already in flight do not.
		lastDemand = System.nanoTime();
		AssetPrefetch.demand();
		Long delayed = retryAfter.get(loadKey);
		// While the backoff deadline is pending, null is returned and nothing is queued.
		if (delayed != null && System.nanoTime() < delayed) return null;
		// When eight requests are tracked, one finished entry is evicted. If none can be, null is
		// returned and the caller has to poll again later.
		if (pending.size() >= 8) {
			// At most eight tracked requests at a time.
			evictCompleted(System.nanoTime());
			if (pending.size() >= 8) return null;
		}
		final long queuedAt = System.nanoTime();
		future = new PendingResult(
new Callable<Map<String, byte[]>>() {
public Map<String, byte[]> call() throws Exception {
try {
return fetch(id, revision, queuedAt);
} catch (Exception e) {
// During close or cancellation the exception is rethrown without the failure log.
if (closed || Thread.currentThread().isInterrupted()) throw e;
StringBuilder chain = new StringBuilder();
Throwable cause = e;
// Logs up to six causes, each with its top stack frame.
for (int depth = 0; cause != null && depth < 6; depth++, cause = cause.getCause()) {
if (depth > 0) chain.append(" -> ");
chain.append(cause.getClass().getName());
StackTraceElement[] stack = cause.getStackTrace();
if (stack.length > 0) chain.append(" at ").append(stack[0]);
}
Utils.println("Spine failure: " + id + " stage=" + diagnosticStage
+ " http=" + diagnosticHttpStatus + " cause=" + chain);
// Rethrowing records the failure in the future, so completedResult can apply backoff.
throw e;
}
}
}, demandPriority(id, false), queuedAt);
		worker.execute((PendingResult) future);
		pending.put(loadKey, future);
		Utils.println("Spine request registered: id=" + id + " mode="
+ (revision == null ? "latest" : "pinned") + " origin=demand");
	}
	if (future instanceof PendingResult) {
		PendingResult pendingTask =
(PendingResult) future;
		int wanted = demandPriority(id, false);
		// An upgrade happens only while the task is still queued, because worker.remove returns
		// false once it has started. Re-executing it makes the queue re-sort. Example: a
		// prefetched "mob_x" at priority 2 is polled as a demand wanting 0, so it is moved ahead
		// and keeps its queuedAt.
		if (!future.isDone() && wanted < pendingTask.priority
&& worker.remove(pendingTask)) {
			pendingTask.priority = wanted;
			worker.execute(pendingTask);
		}
		// Every poll refreshes the demand time and clears rendererAccepted, so a skill page
		// becomes a ready candidate again after it is polled anew.
		pendingTask.lastActualDemandNs = System.nanoTime();
		pendingTask.rendererAccepted = false;
	}
	return completedResult(id, loadKey, future, true);
}

/**
 * Only for pinned "skill_frames_page_" keys polled within the last 10 s and not yet accepted.
 * deliver is false here; acceptReadyDemand sets delivered.
 */
public synchronized Map<String, byte[]> pollReadyDemand(
String id, String revision, long nowNs) {
	if (closed || id == null || !id.startsWith("skill_frames_page_")
|| revision == null || !validRevision(revision)) return null;
	String key = id + ":" + revision;
	Future<Map<String, byte[]>> future = pending.get(key);
	if (!(future instanceof PendingResult)) return null;
	PendingResult task = (PendingResult) future;
	if (task.rendererAccepted || task.lastActualDemandNs == 0L
|| nowNs - task.lastActualDemandNs > 10_000_000_000L)
		return null;
	return completedResult(id, key, future, false);
}
/** Returns recently demanded, completed skill pages that the renderer has not
 *  accepted yet. Nothing is consumed by this call. */
public synchronized List<String[]> readyDemandCandidates(long nowNs) {
	List<String[]> result = new ArrayList<String[]>();
	if (closed) return result;
	// Iterating the entry set does not change the access order, unlike get.
	for (Map.Entry<String, Future<Map<String, byte[]>>> entry : pending.entrySet()) {
		if (!(entry.getValue() instanceof PendingResult)) continue;
		PendingResult task = (PendingResult) entry.getValue();
		String key = entry.getKey();
		// Requiring ':' limits results to pinned keys. Neither a valid id nor a revision can
		// contain ':', so the split is exact.
		int separator = key.indexOf(':');
		if (separator < 0 || !key.startsWith("skill_frames_page_") || !task.isDone()
				|| task.rendererAccepted || task.lastActualDemandNs == 0L
				|| nowNs - task.lastActualDemandNs > 10_000_000_000L) continue;
		result.add(new String[]{key.substring(0, separator), key.substring(separator + 1)});
	}
	return result;
}
/**
 * Returns 0 when the key is not tracked or was never polled.
 */
public synchronized long readyDemandTime(String id, String revision) {
	Future<Map<String, byte[]>> future = pending.get(id + ":" + revision);
	return future instanceof PendingResult
? ((PendingResult) future).lastActualDemandNs : 0L;
}
/**
 * Sets both flags, so the page leaves readyDemandCandidates until it is polled again and becomes
 * evictable as delivered.
 */
public synchronized void acceptReadyDemand(String id, String revision) {
	Future<Map<String, byte[]>> future = pending.get(id + ":" + revision);
	if (future instanceof PendingResult) {
		PendingResult task = (PendingResult) future;
		task.rendererAccepted = true;
		task.delivered = true;
	}
}
/**
 * Called with the cache lock held. Returns null while the task is unfinished.
 */
private Map<String, byte[]> completedResult(String id, String loadKey,
Future<Map<String, byte[]>> future, boolean deliver) {
	if (!future.isDone()) return null;
	try {
		Map<String, byte[]> result = future.get();
		// A success clears the backoff state for the key.
		if (deliver && future instanceof PendingResult)
			((PendingResult) future).delivered = true;
		failures.remove(loadKey);
		retryAfter.remove(loadKey);
		return result;
	} catch (Exception failed) {
		// A failed entry is dropped, so the first poll after the deadline starts a fresh request.
		pending.remove(loadKey);
		boolean transient_ = false;
		// A failure is transient if any cause in the chain is an interrupt or one of these
		// connection errors.
		for (Throwable cause = failed; cause != null; cause = cause.getCause())
			if (cause instanceof InterruptedIOException
|| cause instanceof java.net.ConnectException
|| cause instanceof java.net.SocketException
|| cause instanceof java.io.EOFException
|| cause instanceof java.net.UnknownHostException)
				transient_ = true;
		int failureCount = Math.min(failures.containsKey(loadKey)
? failures.get(loadKey) + 1 : 1, 5);
		failures.put(loadKey, failureCount);
		// Example: transient failures 1 to 5 give 1, 2, 4, 8 and 15 s, since 16 is capped to 15.
		// Any other failure, such as an HTTP status or an integrity mismatch, always gets 15 s.
		int delay = transient_ ? Math.min(15, 1 << (failureCount - 1)) : 15;
		retryAfter.put(loadKey, System.nanoTime() + TimeUnit.SECONDS.toNanos(delay));
		Utils.println("Spine download unavailable: " + id
+ " (retry in " + delay + "s)");
		return null;
	}
}

/**
 * Cached descriptors by id, consulted only for pinned revisions. Concurrent because fetchLocked
 * reads it without the cache lock.
 */
private final Map<String, JsonValue> descriptors =
new ConcurrentHashMap<String, JsonValue>();
private SSLSocketFactory vpsSocketFactory;

/** Per-fetch stage timings, logged for diagnostics. */
private static final class FetchTiming {
	final long started = System.nanoTime();
	long queueNanos, descriptorNanos, integrityNanos, r2HeadersNanos, r2BodyNanos, r2Bytes;
	int r2Status = -1;
	String stage = "start";
	final SpinePackage.DecodeTiming decode =
new SpinePackage.DecodeTiming();
}
/**
 * Always logs one timing line through finally, on success or failure. Queue time is the time from
 * registration until the worker starts.
 */
private Map<String, byte[]> fetch(String id, String revision, long queuedAt)
throws Exception {
	FetchTiming timing = new FetchTiming();
	timing.queueNanos = timing.started - queuedAt;
	boolean ready = false;
	try {
		Map<String, byte[]> result = fetchLocked(id, revision, timing);
		// ready is set only after fetchLocked returns, so a failure logs the last stage reached.
		ready = true; timing.stage = "ready";
		return result;
	} finally {
		Utils.println("Spine fetch: id=" + id + " result="
+ (ready ? "ready" : "failed") + " stage=" + timing.stage
+ " queueMs=" + (timing.queueNanos / 1_000_000)
+ " descriptorMs=" + (timing.descriptorNanos / 1_000_000)
+ " r2HeadersMs=" + (timing.r2HeadersNanos / 1_000_000)
+ " r2BodyMs=" + (timing.r2BodyNanos / 1_000_000)
+ " r2Bytes=" + timing.r2Bytes
+ " r2Http=" + timing.r2Status
+ " integrityMs=" + ((timing.integrityNanos + timing.decode.integrityNanos) / 1_000_000)
+ " decryptMs=" + (timing.decode.decryptNanos / 1_000_000)
+ " unzipMs=" + (timing.decode.unzipNanos / 1_000_000)
+ " totalMs=" + ((System.nanoTime() - timing.started) / 1_000_000));
	}
}
private Map<String, byte[]> fetchLocked(String id, String revision,
FetchTiming timing) throws Exception {
	requireOpen();
	JsonValue descriptor = null;
	long descriptorStart = System.nanoTime();
	boolean usedCachedDescriptor;
	JsonValue manifest;
	String sha256;
	int remoteSize;
	try {
		diagnosticStage = "manifest-request";
		timing.stage = "manifest-request";
		diagnosticHttpStatus = -1;
		// A cached descriptor is reused only for a pinned revision, and only when its manifest
		// carries that same revision. With no revision the descriptor is always null, so revision
		// cannot be null inside this check.
		descriptor = revision == null
? null : descriptors.get(id);
		if (descriptor != null && !revision.equals(
descriptor.get("manifest").getString("revision"))) descriptor = null;
		usedCachedDescriptor = descriptor != null;
		// The descriptor response is capped at 72 KiB. A 404 leaves descriptor null, and the
		// manifest, blob and key then come from their own endpoints. Any other status propagates.
		try { if (descriptor == null) descriptor = new JsonReader()
.parse(new String(get("/v1/descriptor/" + id, 72 * 1024), "UTF-8")); }
catch (HttpStatusException notFoundFallback) {
if (notFoundFallback.status != 404) throw notFoundFallback; }
		// A descriptor's manifest is re-serialised to JSON bytes, so both paths go through the
		// same SpinePackage.manifest check.
		byte[] manifestBytes = descriptor == null
? get("/v1/manifest/" + id, 64 * 1024)
: descriptor.get("manifest").toJson(JsonWriter.OutputType.json)
.getBytes("UTF-8");
		diagnosticStage = "manifest-validate";
		timing.stage = "manifest-validate";
		manifest =
SpinePackage.manifest(manifestBytes, id);
		if (revision != null && !revision.equals(
manifest.getString("revision"))) {
			throw new IOException("Package revision mismatch");
		}
		// The descriptor is cached only after its manifest has been validated.
		if (descriptor != null) rememberDescriptor(id, descriptor);
		sha256 = manifest.getString("sha256");
		remoteSize = manifest.getInt("size");
		// Checked under the lock, so after close has cleared live, no late worker can add a digest
		// back.
		synchronized(this) { requireOpen(); live.add(sha256); }
	} finally {
		timing.descriptorNanos += System.nanoTime() - descriptorStart;
	}
	byte[] ciphertext = null;
	try {
	// Any error reading the disk cache counts as a miss. Without a Gdx file backend the package is
	// always downloaded.
	if (Gdx.files != null)
		ciphertext = CiphertextDiskCache.read(
Gdx.files.local("PriviRioZ/cipher-cache-v1").file(),
origin.toString(), sha256, remoteSize);
	} catch (Exception ignored) { }
	boolean download = ciphertext == null;
	Utils.println("[CipherCache] " + (download ? "miss" : "hit")
+ " package=" + id + " bytes=" + remoteSize);
	if (download) {
	diagnosticStage = "blob-request";
	timing.stage = "blob-request";
	// A cached descriptor may carry an outdated blob URL: fetch it again
	// and require the same revision and digest before downloading.
	if (usedCachedDescriptor) {
		// The refreshed descriptor must still agree on revision and sha256. Otherwise the cached
		// copy is dropped and the failure goes through the normal backoff.
		timing.stage = "descriptor-refresh";
		long refreshStart = System.nanoTime();
		try {
			descriptor = new JsonReader()
.parse(new String(get("/v1/descriptor/" + id, 72 * 1024), "UTF-8"));
			JsonValue freshManifest =
SpinePackage.manifest(descriptor.get("manifest")
.toJson(JsonWriter.OutputType.json).getBytes("UTF-8"), id);
			if (!manifest.getString("revision").equals(
freshManifest.getString("revision"))
|| !sha256.equals(freshManifest.getString("sha256"))) {
				descriptors.remove(id);
				throw new IOException(
"Package revision changed; retry");
			}
			rememberDescriptor(id, descriptor);
		} finally {
			timing.descriptorNanos += System.nanoTime() - refreshStart;
		}
	}
	// Without a blob URL, the blob is taken from the origin by digest, capped at the size the
	// manifest declares.
	String freshBlobUrl = descriptor == null
? null : descriptor.getString("blobUrl", null);
	ciphertext = freshBlobUrl == null
? get("/v1/blob/" + sha256, remoteSize)
: getR2(freshBlobUrl, sha256, remoteSize, timing);
	}
	diagnosticStage = "blob-validate";
	timing.stage = "blob-validate";
	long integrityStart = System.nanoTime();
	try {
		// Length and digest are checked for disk-cache hits as well as for downloads.
		if (ciphertext.length != remoteSize
|| !SpinePackage.sha256(ciphertext)
.equals(sha256))
			throw new IOException("Ciphertext integrity failure");
	} finally {
		timing.integrityNanos += System.nanoTime() - integrityStart;
	}
	diagnosticStage = "key-request";
	timing.stage = "key-request";
	// The key comes from the descriptor, or from the origin with a 4 KiB cap.
	byte[] keyBytes = descriptor == null
? get("/v1/key/" + sha256, 4 * 1024)
: descriptor.get("key").toJson(JsonWriter.OutputType.json)
.getBytes("UTF-8");
	diagnosticStage = "key-validate";
	timing.stage = "key-validate";
	JsonValue key = new JsonReader().parse(new String(keyBytes, "UTF-8"));
	// The key must name the same id and revision as the manifest.
	if (!id.equals(key.getString("id"))
|| !manifest.getString("revision").equals(
key.getString("revision"))) {
		throw new IOException("Key scope mismatch");
	}
	byte[] aesKey = base64(key.getString("key"));
	Map<String, byte[]> result = null;
	try {
		diagnosticStage = "package-decode";
		timing.stage = "package-decode";
		result = SpinePackage.decode(manifest, ciphertext, aesKey, timing.decode);
	} finally {
		// Zeroes the decoded key bytes whether decode succeeds or throws. The stage is copied from
		// the decoder's timing for the log line.
		timing.stage = timing.decode.stage;
		Arrays.fill(aesKey, (byte) 0);
	}
	// A session closed during decode returns nothing and writes nothing to the disk cache.
	requireOpen();
	// Only fresh downloads are written. Write failures are logged and the decoded result is still
	// returned.
	if (download) {
		try { if (Gdx.files != null)
			CiphertextDiskCache.write(Gdx.files.local(
"PriviRioZ/cipher-cache-v1").file(), origin.toString(),
sha256, ciphertext); }
		catch (Exception writeFailure) { Utils.println(
"[CipherCache] write unavailable: " + writeFailure.getClass().getSimpleName()); }
	}
	requireOpen();
	return result;
}

/**
 * Built once under the lock and then reused. The trust store holds only the bundled certificate,
 * so only servers presenting a chain to it are accepted on this path.
 */
private synchronized SSLSocketFactory vpsTls() throws Exception {
	if (vpsSocketFactory != null) return vpsSocketFactory;
	KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	// Loading with null initialises an empty in-memory store.
	store.load(null, null);
	try (java.io.InputStream certificate =
Gdx.files.internal("certs/spine-vps.pem").read()) {
		store.setCertificateEntry("spine-vps",
CertificateFactory.getInstance("X.509")
.generateCertificate(certificate));
	}
	TrustManagerFactory managers = TrustManagerFactory.getInstance(
TrustManagerFactory.getDefaultAlgorithm());
	managers.init(store);
	SSLContext context = SSLContext.getInstance("TLS");
	context.init(null, managers.getTrustManagers(), null);
	vpsSocketFactory = context.getSocketFactory();
	return vpsSocketFactory;
}

private byte[] getR2(String value, String expectedSha256,
int maxBytes, FetchTiming timing) throws Exception {
	requireOpen();
	URI uri = new URI(value);
	// Scheme, host, default port and the exact object path for the expected digest must all match,
	// so a descriptor's blob URL can only point at that one object.
	if (!"https".equals(uri.getScheme())
|| !System.getProperty("privirio.spine.r2Host", "r2-account-id.r2.cloudflarestorage.com")
.equals(uri.getHost()) || uri.getPort() != -1
|| uri.getUserInfo() != null || uri.getFragment() != null
|| !("/langlaone-spine/" + expectedSha256 + ".bin").equals(uri.getPath()))
		throw new IOException("Untrusted R2 blob URL");
	HttpsURLConnection connection =
(HttpsURLConnection) uri.toURL().openConnection();
	// With redirects off, a redirect arrives as a non-200 status and fails as HttpStatusException.
	connection.setInstanceFollowRedirects(false);
	connection.setConnectTimeout(5000);
	connection.setReadTimeout(15000);
	// Record the stage so a failed download reports where it stopped.
	timing.stage = "r2-blob-request";
	diagnosticStage = "r2-blob-request";
	diagnosticHttpStatus = -1;
	boolean responsePassedToCaller = false;
	long connectStarted = System.nanoTime(), bodyStarted = 0L;
	try {
		int status = connection.getResponseCode();
		bodyStarted = System.nanoTime();
		timing.r2Status = status;
		diagnosticHttpStatus = status;
		if (status != 200) throw new HttpStatusException(status);
		// An unknown length, reported as -1, passes here. bounded still enforces the cap while
		// reading.
		if (connection.getContentLength() > maxBytes)
			throw new IOException("R2 response too large");
		byte[] bytes = bounded(connection.getInputStream(), maxBytes, timing);
		responsePassedToCaller = true;
		return bytes;
	} finally {
		long ended = System.nanoTime();
		// If getResponseCode throws, the whole elapsed time is counted as header time.
		timing.r2HeadersNanos += (bodyStarted == 0L ? ended : bodyStarted) - connectStarted;
		if (bodyStarted != 0L) timing.r2BodyNanos += ended - bodyStarted;
		// The connection is disconnected only on failure. On success bounded has already closed
		// the stream.
		if (!responsePassedToCaller) connection.disconnect();
	}
}

private byte[] get(String path, int maxBytes) throws Exception {
	diagnosticHttpStatus = -1;
	HttpURLConnection connection = (HttpURLConnection)
origin.resolve(path).toURL().openConnection();
	// Requests to this one host and port use the certificate-pinned factory from vpsTls. The cast
	// holds because the constructor requires an https origin.
	if (System.getProperty("privirio.spine.pinnedHost", "203.0.113.10").equals(origin.getHost())
&& origin.getPort() == 29443)
		((HttpsURLConnection) connection)
.setSSLSocketFactory(vpsTls());
	connection.setInstanceFollowRedirects(false);
	connection.setConnectTimeout(5000);
	connection.setReadTimeout(10000);
	// The token is read under the lock after the open check, so a closed session, whose token is
	// null, never sends a request.
	synchronized(this) {
		requireOpen();
		connection.setRequestProperty("Authorization",
"Bearer " + token);
	}
	// Asks for an unencoded body, so the byte cap applies to the bytes as sent.
	connection.setRequestProperty("Accept-Encoding", "identity");
	boolean responsePassedToCaller = false;
	try {
		long connectStarted = System.nanoTime();
		int status = connection.getResponseCode();
		long bodyStarted = System.nanoTime();
		diagnosticHttpStatus = status;
		if (status != 200) throw new HttpStatusException(status);
		if (connection.getContentLength() > maxBytes)
			throw new IOException("Response too large");
		byte[] bytes = bounded(connection.getInputStream(), maxBytes);
		long ended = System.nanoTime();
		// Transport timing is logged only for requests slower than one second.
		if (ended - connectStarted > 1_000_000_000L)
			Utils.println("Spine transport: headersMs="
+ ((bodyStarted - connectStarted) / 1_000_000)
+ " bodyMs=" + ((ended - bodyStarted) / 1_000_000)
+ " bytes=" + bytes.length);
		responsePassedToCaller = true;
		return bytes;
	} finally {
		if (!responsePassedToCaller) connection.disconnect();
	}
}

private static byte[] bounded(InputStream input, int maxBytes)
throws IOException {
	return bounded(input, maxBytes, null);
}
/**
 * Reads 16 KiB blocks until end of stream. The input is always closed, even when the read fails.
 */
private static byte[] bounded(InputStream input, int maxBytes,
FetchTiming timing) throws IOException {
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	try {
		byte[] block = new byte[16 * 1024];
		int read;
		while ((read = input.read(block)) != -1) {
			if (timing != null) timing.r2Bytes += read;
			// Checked per block, so cancelling a long download stops it at the next block.
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedIOException();
			// Written as a subtraction so the check cannot overflow. Example: maxBytes 1000, 990
			// bytes held, 16 read: 16 > 10, so it throws.
			if (read > maxBytes - output.size()) throw new IOException("Response limit exceeded");
			output.write(block, 0, read);
		}
		return output.toByteArray();
	} finally {
		// Failures while closing must not replace the original read failure.
		try { input.close(); } catch (IOException ignored) { }
		try { output.close(); } catch (IOException ignored) { }
	}
}

/**
 * Decodes standard base64 after stripping trailing '='. Each character adds 6 bits and a byte is
 * emitted whenever 8 or more are held. Example: "TWE=" becomes T=19, W=22, E=4, emits 77 then 97,
 * and drops the 2 leftover bits. High bits lost when bitBuffer overflows have already been emitted.
 */
private static byte[] base64(String value) throws IOException {
	if (value == null) throw new IOException("Missing package key");
	int end = value.length();
	while (end > 0 && value.charAt(end - 1) == '=') end--;
	ByteArrayOutputStream output = new ByteArrayOutputStream(48);
	int bitBuffer = 0, bits = 0;
	for (int i = 0; i < end; i++) {
		char c = value.charAt(i);
		int digit;
		if (c >= 'A' && c <= 'Z') digit = c - 'A';
		else if (c >= 'a' && c <= 'z') digit = c - 'a' + 26;
		else if (c >= '0' && c <= '9') digit = c - '0' + 52;
		else if (c == '+') digit = 62;
		else if (c == '/') digit = 63;
		else throw new IOException("Invalid package key encoding");
		bitBuffer = (bitBuffer << 6) | digit;
		bits += 6;
		if (bits >= 8) {
			bits -= 8;
			output.write((bitBuffer >> bits) & 0xFF);
		}
	}
	return output.toByteArray();
}

/**
 * Serialised by pruneLock, so two prunes never delete against each other's totals.
 */
private void prune() { synchronized(pruneLock) { pruneLocked(); } }
/**
 * Counts only ".bin" files. Digests in live are never deleted but still count toward the total.
 */
private void pruneLocked() {
	if (Gdx.files == null) return;
	FileHandle directory = Gdx.files.local(cacheDir);
	if (!directory.exists() || !directory.isDirectory()) return;
	List<FileHandle> deletable = new ArrayList<FileHandle>();
	long total = 0L;
	FileHandle[] entries;
	try { entries = directory.list(); }
	// Skip pruning when the directory cannot be listed.
	catch (RuntimeException ignored) { return; }
	for (int i = 0; i < entries.length; i++) {
		FileHandle entry = entries[i];
		if (entry.isDirectory() || !entry.name().endsWith(".bin")) continue;
		total += entry.length();
		String name = entry.name(), sha = name.substring(0, name.length() - 4);
		if (!live.contains(sha)) deletable.add(entry);
	}
	// Nothing is deleted while the total is within the budget.
	if (total <= MAX_CACHE_BYTES) return;
	// Oldest modification time first.
	Collections.sort(deletable, new Comparator<FileHandle>() {
		@Override public int compare(FileHandle left, FileHandle right) {
			long a = left.lastModified(), b = right.lastModified();
			return a < b ? -1 : a > b ? 1 : 0;
		}
	});
	int evicted = 0;
	// Stops as soon as the total fits. Example: with a 100 MiB budget, a 130 MiB total and oldest
	// deletable files of 20 and 15 MiB, deleting both leaves 95 MiB.
	for (int i = 0; i < deletable.size() && total > MAX_CACHE_BYTES; i++) {
		FileHandle file = deletable.get(i);
		// The size is read before deletion, so the total drops only by what was actually removed.
		long size = file.length();
		// Files that cannot be deleted are skipped.
		try { if (file.delete()) { total -= size; evicted++; } }
		catch (RuntimeException ignored) { }
	}
	if (evicted > 0) Utils.println("Spine cache evicted "
+ evicted + " package(s), now " + total + " bytes");
}

/**
 * Uses privirio.spine.cacheBytes when it parses to at least 50 MiB. Values that are missing,
 * unparsable or smaller give 100 MiB.
 */
private static long budget() {
	long fallback = 100L * 1024L * 1024L;
	try {
		long value = Long.parseLong(System.getProperty("privirio.spine.cacheBytes", "").trim());
		return value >= 50L * 1024 * 1024 ? value : fallback;
	} catch (RuntimeException ignored) { return fallback; }
}

/**
 * closed is set first, so every worker's next requireOpen fails. cancel(true) interrupts running
 * fetches, the maps are cleared, and shutdownNow drops queued tasks and interrupts the threads.
 */
public synchronized void close() {
	closed = true;
	token = null;
	for (Future<?> future : pending.values()) future.cancel(true);
	pending.clear();
	retryAfter.clear();
	failures.clear();
	descriptors.clear();
	live.clear();
	worker.shutdownNow();
}
}

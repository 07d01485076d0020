/*
 * Sends HTTP requests for the Gemini client while capping how many run at once across the process,
 * how large each response body may be, and how long reading it may take. `send` takes a permit,
 * adds the request size to the sent counter and waits for response headers. It then schedules a
 * close of the raw body stream and wraps that stream in a byte-counting filter. The caller's
 * `Reader` consumes the filter, and `finally` blocks cancel the deadline and return the permit.
 * `json` is `send` with a reader that requires a JSON object. The semaphore and deadline thread
 * are static and shared by every instance, while the byte counters belong to each instance.
 */
package com.norvarel.fastremote.ai;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class GeminiHttpTransport implements AutoCloseable {
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Shared by all instances, and `tryAcquire` never waits, so a 33rd concurrent call anywhere in
     * the process fails at once.
     */
    private static final Semaphore ACTIVE = new Semaphore(32);
    /**
     * One daemon thread is enough because its tasks only close streams, and as a daemon it does
     * not keep the JVM alive.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1,
            Thread.ofPlatform().daemon(true).name("gemini-http-deadline").factory()
    );

    static {
        // Cancelled connection deadlines otherwise reserve their full delay in the executor queue.
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    private final HttpClient http;
    private final ObjectMapper json;
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong sent = new AtomicLong();

    GeminiHttpTransport(ObjectMapper json) {
        this.json = json;
        // With redirects disabled, a 3xx response reaches the status check in `send` and is
        // reported as an error.
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    <T> T send(HttpRequest request, int requestBytes, Reader<T> reader)
            throws IOException, InterruptedException {
        if (!ACTIVE.tryAcquire()) {
            throw new IOException("Too many active Google requests");
        }
        try {
            // Counted before the request goes out, so requests that later fail are still included
            // in `sentBytes`.
            sent.addAndGet(requestBytes);
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream raw = response.body()) {
                // Closing the raw stream from the scheduler thread makes a blocked read on the
                // caller's thread fail, which bounds body reading. The timer starts only after
                // headers arrive, using the request timeout or 120 seconds if none is set.
                ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
                    try { raw.close(); } catch (IOException ignored) {
                        // The original stream close has won the race.
                    }
                }, request.timeout().orElse(Duration.ofSeconds(120)).toMillis(), TimeUnit.MILLISECONDS);
                try (InputStream input = new FilterInputStream(raw) {
                    private int count;

                    // Adds to both the per-response count and the instance total. The limit is
                    // tested after adding, so a body of exactly 2,097,152 bytes passes and
                    // 2,097,153 fails. End of stream (-1) and zero-length reads are ignored. The
                    // interrupt check lets a cancelled caller thread stop between reads.
                    private void account(int amount) throws IOException {
                        if (amount <= 0) {
                            return;
                        }
                        received.addAndGet(amount);
                        count += amount;
                        if (count > MAX_BYTES) {
                            throw new IOException("Gemini response exceeds 2 MiB");
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException();
                        }
                    }

                    @Override
                    public int read() throws IOException {
                        int value = super.read();
                        if (value >= 0) {
                            account(1);
                        }
                        return value;
                    }

                    @Override
                    public int read(byte[] bytes, int offset, int length) throws IOException {
                        // Asking for at most one byte past the limit is enough to trigger the
                        // overflow check without reading further.
                        int read = super.read(bytes, offset, Math.min(length, MAX_BYTES + 1));
                        account(read);
                        return read;
                    }
                }) {
                    // This check sits inside the resource block, so an error status still closes
                    // the body and cancels the deadline.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new IOException("Google service returned HTTP " + response.statusCode());
                    }
                    T value = reader.read(input);
                    // A finished deadline means the raw stream was closed underneath the reader,
                    // so any value it returned may be partial and is discarded.
                    if (deadline.isDone()) {
                        throw new IOException("Google response timed out");
                    }
                    return value;
                } finally {
                    // Together with the remove-on-cancel policy, this takes the pending close out
                    // of the queue immediately.
                    deadline.cancel(false);
                }
            }
        } finally {
            ACTIVE.release();
        }
    }

    /**
     * The whole body is buffered, but the filter caps it at 2 MiB. A null or non-object tree, such
     * as a top-level array, is rejected. Parse errors are replaced by a generic message, so the
     * body never appears in the exception.
     */
    JsonNode json(HttpRequest request, int requestBytes) throws IOException, InterruptedException {
        return send(request, requestBytes, input -> {
            try {
                JsonNode value = json.readTree(input.readAllBytes());
                if (value == null || !value.isObject()) {
                    throw new IOException("Google returned no JSON object");
                }
                return value;
            } catch (JacksonException ignored) {
                throw new IOException("Google returned invalid JSON");
            }
        });
    }

    @Override
    public void close() {
        http.shutdownNow();
    }

    long receivedBytes() { return received.get(); }

    long sentBytes() { return sent.get(); }

    /**
     * Callback that receives the size- and time-limited stream. The stream is closed as soon as it
     * returns, so it must finish reading before then.
     */
    @FunctionalInterface
    interface Reader<T> {
        T read(InputStream input) throws IOException;
    }
}

package app.tauri.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import s0.l_2;

/**
 * Stand-in for the Tauri host's Invoke: one command call's JSON arguments and its one answer,
 * which the caller waits for with await() and reads from data (resolved) or error (rejected).
 */
public class Invoke {
    private final String args;
    private final CountDownLatch answered = new CountDownLatch(1);
    public volatile Map<?, ?> data;
    public volatile String error;

    public Invoke(final String args) {
        this.args = args;
    }

    /** Parses the arguments into the given class. */
    public <T> T parseArgs(final Class<T> type) throws IOException {
        return new ObjectMapper().readValue(this.args, type);
    }

    /** Rejects with a message. */
    public void reject(final String message) {
        this.error = message;
        this.answered.countDown();
    }

    /** Resolves with no data. */
    public void resolve() {
        this.answered.countDown();
    }

    /** Resolves with data. */
    public void resolveObject(final Map<?, ?> data) throws l_2 {
        this.data = data;
        this.answered.countDown();
    }

    public Invoke await() throws InterruptedException {
        if (!this.answered.await(2, TimeUnit.MINUTES)) {
            throw new IllegalStateException("no answer");
        }
        return this;
    }
}

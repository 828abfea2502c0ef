/*
 * Process-wide singleton that collects Statistica records and posts them as one JSON list to the
 * back end's api/stats address on a single worker thread. Every addStats queues a send, and each
 * send posts whatever is pending at that moment.
 */
package com.raltalix.digivents.ui.components;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends usage statistics to the back end on a worker thread; those that could not be sent are
 * kept and sent with the next one.
 */
public class StatsManager {
    public enum StatsType { MODULO, FUNZIONE, HOME, USERLOGIN, UNKNOWN }

    private static final StatsManager instance = new StatsManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Statistica> pending = new ArrayList<>();

    public static StatsManager getInstance() {
        return instance;
    }

    public void addStats(Statistica stat) {
        synchronized (pending) {
            pending.add(stat);
        }
        executor.execute(this::send);
    }

    private void send() {
        List<Statistica> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            // The copy is taken under the lock, so records added during the post wait for a later
            // send.
            batch = new ArrayList<>(pending);
        }
        try {
            IoUtils.postJson(ApplicationData_V2.DIGIVENTS_API_URL + "api/stats", batch, null);
            synchronized (pending) {
                // Removes only what was posted; a queued send that then finds the list empty
                // returns at once.
                pending.removeAll(batch);
            }
        } catch (Exception ignored) {
        }
    }
}

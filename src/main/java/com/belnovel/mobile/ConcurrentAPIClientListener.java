/*
 * Wraps each APIClientListener callback in the read side of a read-write lock and routes it to an
 * abstract safe* method, while abandon sets a flag under the write lock. Since the write lock can
 * only be taken once every read lock is released, abandon returns only after every callback that
 * was already running has finished. Subclasses can then consult isAbandoned to drop later
 * responses.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Used internally to ensure that APIClient listeners do not process API responses
 * after they are considered abandoned
 */

abstract class ConcurrentAPIClientListener implements APIClientListener {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private boolean abandoned = false;

    /**
     * Blocks until no callback holds the read lock, so the flag never flips while a response is
     * half processed.
     */
    public void abandon() {
        lock.writeLock().lock();
        abandoned = true;
        lock.writeLock().unlock();
    }

    public boolean isAbandoned() {
        return abandoned;
    }

    @Override
    public void multiRecordResponse(List<Record> records, List<ServerResponse> serverResponses) {
        try {
            lock.readLock().lock();
            safeMultiRecordResponse(records, serverResponses);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Runs with the read lock held, so several callbacks may run at once but never while abandon
     * holds the write lock.
     */
    protected abstract void safeMultiRecordResponse(List<Record> records, List<ServerResponse> serverResponses);

    @Override
    public void recordResponse(Record record, ServerResponse serverResponse) {
        try {
            lock.readLock().lock();
            safeRecordResponse(record, serverResponse);
        } finally {
            lock.readLock().unlock();
        }
    }

    protected abstract void safeRecordResponse(Record record, ServerResponse serverResponse);

    @Override
    public void deleteRecordResponse(ServerResponse serverResponse) {
        try {
            lock.readLock().lock();
            safeDeleteRecordResponse(serverResponse);
        } finally {
            lock.readLock().unlock();
        }
    }

    protected abstract void safeDeleteRecordResponse(ServerResponse serverResponse);

}

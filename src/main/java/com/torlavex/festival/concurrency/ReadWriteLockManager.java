package com.torlavex.festival.concurrency;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs operations under one ReentrantReadWriteLock. A thread holding the read lock can't take the
 * write lock without deadlocking, so that upgrade is detected and refused.
 */
public class ReadWriteLockManager {

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public interface ReadWriteLockManageable {

        public ReadWriteLockManager getReadWriteLockManager();
    }

    public interface LockOperation<T> {

        T doOperation() throws Throwable;
    }

    public interface ReadLockOperation<T> extends LockOperation<T> {
    }

    public interface WriteLockOperation<T> extends LockOperation<T> {
    }

    public Object doOperationUnderWriteLock(WriteLockOperation<?> lockedOperation) throws Throwable {

        try {
            // If this succeeds, the thread held a read lock and has now dropped one hold. That
            // hold is restored at once, before the exception below is thrown.
            readLock.unlock();  // throws IllegalMonitorStateException if the thread holds no read lock
            readLock.lock();  // Regain the read lock just released, so the hold count stays balanced
            throw new ConcurrencyException(ConcurrencyException.Reason.ATTEMPTED_TO_OBTAIN_WRITE_LOCK_UNDER_READ_LOCK);
        }
        catch(IllegalMonitorStateException e) {
            // This thread holds no read lock, so taking the write lock can't block on itself. The
            // write lock is reentrant for nested write operations.
            return doOperationUnderLock(lockedOperation, writeLock);
        }
    }

    public <T> T doOperationUnderReadLock(ReadLockOperation<T> lockedOperation) throws Throwable {
        return doOperationUnderLock(lockedOperation, readLock);
    }

    private <T> T doOperationUnderLock(LockOperation<T> lockedOperation, Lock lock) throws Throwable {
        try {
            lock.lock();  // block until the lock is acquired
            return lockedOperation.doOperation();
        }
        catch(ConcurrencyException e) {
            // Reached when the write attempt was nested inside an operation run by this manager.
            // The read hold was already retaken in doOperationUnderWriteLock(), so finally only
            // releases this level's lock.
            throw e;
        }
        finally {
            lock.unlock();
        }

    }

}

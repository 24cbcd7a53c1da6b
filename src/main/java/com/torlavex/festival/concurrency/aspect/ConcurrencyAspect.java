package com.torlavex.festival.concurrency.aspect;

import com.torlavex.festival.concurrency.ReadWriteLockManager;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Aspects relating to concurrency processing.
 */
public class ConcurrencyAspect {

    /**
     * Around-advice that runs the advised method under the read lock of the target's {@link ReadWriteLockManager}.
     * @param preceedingJoinPoint  The {@link ProceedingJoinPoint}
     * @return  {@link Object} The return value of the advised operation
     * @throws Throwable  Anything thrown by the advised operation
     */
    public Object doOperationUnderReadLock(final ProceedingJoinPoint preceedingJoinPoint) throws Throwable {

        // The target must implement ReadWriteLockManageable; otherwise the cast throws, and the
        // advised method never runs.
        final ReadWriteLockManager.ReadWriteLockManageable readWriteLockManageable = (ReadWriteLockManager.ReadWriteLockManageable) preceedingJoinPoint.getTarget();

        class ReadLockOperationCommand
                implements ReadWriteLockManager.ReadLockOperation<Object> {

            @Override
            public Object doOperation() throws Throwable {
                // proceed() runs while the read lock is held. A write operation reached from here
                // gets a ConcurrencyException instead of deadlocking.
                final Object returnValue = preceedingJoinPoint.proceed();
                return returnValue;
            }
        }

        final Object returnValue = readWriteLockManageable.getReadWriteLockManager().doOperationUnderReadLock(new ReadLockOperationCommand());
        return returnValue;

    }
}

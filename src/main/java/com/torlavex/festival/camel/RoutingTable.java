package com.torlavex.festival.camel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Set of methods for controlling the routing table.
 */
public abstract class RoutingTable {

    private static Log log = LogFactory.getLog(RoutingTable.class);
    /**
     * The table maps a document guid to a positive handler count; when a count would reach zero
     * the entry is removed instead.
     */
    private static Map<String,Integer> table = new HashMap<String,Integer>();
    /**
     * Every access goes through this lock. The write paths also take the read lock, which a
     * ReentrantReadWriteLock allows when the writer already holds the write lock.
     */
    private static ReadWriteLock mutex = new ReentrantReadWriteLock();

    /**
     * Utility method that returns the number of handlers for
     * a passed document guid.  Returns NULL if a route does not
     * currently exist in the table.
     *
     * @param key the associated GUID
     * @return Integer the number of handlers, or null if no route exists
     */
    public static Integer getHandlerCount(String key) {
    	Integer result = null;
    	try {
    		mutex.readLock().lock();
    		// A null key is never stored and always reads as no route.
    		if (null == key) { return null; }

    		result = table.get(key);
    	} finally {
    		mutex.readLock().unlock();
    	}

    	return result;
    }

    /**
     * Utility method that inserts a new route into the routing table.
     *
     * @param key GUID of the handled document
     */
    public static void addHandler(String key) {
        try {
    		mutex.writeLock().lock();

    		// This read happens under the write lock, so the check and update act as one step.
    		Integer count = getHandlerCount(key);
    		if (count != null) {
    			table.put(key, count + 1);
    			log.debug("Adding routing table handler for document [" + key + " ], handler count is [" + (count + 1) + "]");
    		} else {
    			table.put(key, new Integer(1));
    			log.debug("Adding routing table handler for document [" + key + " ], handler count is [1]");
    		}

		} finally {
    		mutex.writeLock().unlock();
    	}
    }

    /**
     * Utility method that decrements the handler count for a given
     * entry in the routing table.  If the handler count reaches 0
     * the associated entry is removed.
     *
     * @param key GUID of the handled document
     */
    public static void dropRoute(String key) {
    	try {
    		mutex.writeLock().lock();

    		Integer count = getHandlerCount(key);
    		if (count != null) {
    			// With a count of 1 or less the entry is removed, so no zero count stays in the
    			// table. Dropping an unknown key does nothing.
    			if (count.compareTo(1) > 0) {
    				table.put(key, count - 1);
    				log.debug("Dropping routing table handler for document [" + key + " ], handler count is [" + (count - 1) + "]");
    			} else {
    				table.remove(key);
    				log.debug("Dropping routing table handler for document [" + key + " ], handler count is [0]");
    			}
    		}

		} finally {
    		mutex.writeLock().unlock();
    	}
    }

    /**
     * Utility method that flushes all entries for a given document.
     *
     * @param key GUID of the handled document
     */
    public static void flushRoute(String key) {
    	try {
    		mutex.writeLock().lock();

			if (log.isDebugEnabled()) {
				Object handlerCount;
	    		handlerCount = table.get(key);
	    		handlerCount = handlerCount == null ? (Integer) 0 : handlerCount;
    			log.debug("Flushing routing table document [" + key + " ] with handler count [" + handlerCount.toString() + "].");
			}
			// This removes the entry whatever its count.
			table.remove(key);

		} finally {
    		mutex.writeLock().unlock();
    	}
    }

    /**
     * Utility method that completely flushes the routing table.
     */
    public static void flushTable() {
        try {
    		mutex.writeLock().lock();

    		log.debug("Flushing routing table containing [" + table.size() + "] documents.");
	        // The map is replaced rather than cleared, under the write lock.
	        table = new HashMap<String,Integer>();

		} finally {
    		mutex.writeLock().unlock();
    	}
    }

    /**
     * Utility method that reports the entire contents of the routing table to
     * the log.
     */
    @SuppressWarnings("unchecked")
    public static void logTable() {
        // Nothing is read or locked unless debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("======Routing Table Contents======");

            try {
        		mutex.readLock().lock();

                Iterator iter = table.entrySet().iterator();
                Map.Entry entry = null;
                while(iter.hasNext()) {
                    entry = (Map.Entry)iter.next();
                    log.debug("Doc: " + entry.getKey() + " has " + entry.getValue() + " handlers");
                }

    		} finally {
        		mutex.readLock().unlock();
    		}

            log.debug("==================================");
        }
    }

    public static String getRoutingTableEntries() {
    	String entries = "N/A";
    	try {
    		mutex.readLock().lock();

    		entries = table.entrySet().toString();

		} finally {
    		mutex.readLock().unlock();
		}

        return entries;
    }
}

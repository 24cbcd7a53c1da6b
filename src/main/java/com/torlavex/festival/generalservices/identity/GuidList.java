package com.torlavex.festival.generalservices.identity;

import com.torlavex.festival.generalservices.exception.InternalException;

import java.util.AbstractList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * List of Guids.
 * 
 * Ordered list of Guids. Operates somewhat like LinkedHashMap. Uses doubly
 * linked list internally to maintain order of addition.
 * 
 * Guids referring to the same object are kept only once; adding a versioned
 * Guid replaces a non versioned or older versioned Guid of the same object,
 * a non versioned Guid never replaces an existing entry.
 */
public class GuidList extends AbstractList<Guid> implements Collection<Guid>
{
    /**
     * Internal class which represents a Node in the doubly linked list.
     */
    private static class Node
    {
        /**
         * Forward link; null only on the tail node.
         */
        Node next;
        
        /**
         * Backward link; null only on the head node.
         */
        Node previous;
        
        Guid guid;
        
        Node(Guid guid)
        {
            this.guid = guid;
        }
    }
    
    /**
     * empty list
     */
    public static final GuidList EMPTY_LIST = new ImmutableGuidList();

    // map to hold Strings mapped to Nodes
    private final Map<String, Node> hash;

    // Node at the head of the queue
    private Node head = null;

    // Node at the end of the queue
    private Node tail = null;

    // size of the queue
    private int size = 0;

    /**
     * Create empty list
     */
    public GuidList()
    {
        hash = new HashMap<String, Node>();
    }

    /**
     * Create list with given Guids in the given order.
     * 
     * @param kids --
     *            the Guids to add to the list
     */
    public GuidList(Guid... kids)
    {
        hash = new HashMap<String, Node>(kids.length);

        for (int i = 0; i < kids.length; ++i)
        {
            add(i, kids[i]);
        }
    }

    /**
     * Create empty list with its internal hashmap of given size.
     * 
     * @param size --
     *            size of initial hashmap
     */
    public GuidList(int size)
    {
        hash = new HashMap<String, Node>(size);
    }
    
    /**
     * Adds the provided guid to the end of the list. If a guid with the same
     * object id is already on the list, it is replaced in its location only
     * when the provided guid is versioned and the existing one is not
     * versioned or older.
     */
    @Override
    public boolean add(Guid guid)
    {
        if (guid == null)
        {
            throw new NullPointerException();
        }

        String key = guid.getObjectId();

        Node existingNode = hash.get(key);

        if (existingNode != null)
        {
            if (!guid.isVersioned())
            {
                // the replacement Guid is NOT versioned. Never replace existing
                // entries with a non versioned Guid, a Guid is always
                // representative of the latest version of the object.
                return false;
            }

            Guid existingGuid = existingNode.guid;

            if (!existingGuid.isVersioned())
            {
                // replace existing NON-versioned Guid with versioned version
                existingNode.guid = guid;
                return true;
            }

            if (guid.isLaterThan(existingGuid))
            {
                // replace existing versioned Guid with more recently versioned
                // version
                existingNode.guid = guid;
                return true;
            }

            return false;
        }

        // Appending at index size goes through the tail branch of addInternal, so adding to the
        // end costs constant time and no walk.
        addInternal(guid, size);

        return true;
    }

    @Override
    public void add(int index, Guid guid)
    {
        if (index < 0 || index > size)
        {
            throw new IndexOutOfBoundsException("Index: " + index + " Size: "
                    + size);
        }
        if (guid == null)
        {
            throw new NullPointerException();
        }
        
        String key = guid.getObjectId();
        
        if (hash.containsKey(key))
        {
            throw new IllegalArgumentException("Object already in collection: " + key);
        }

        addInternal(guid, index);
    }
    
    private void addInternal(Guid guid, int index)
    {
        // new Node to hold the Guid passed in
        Node addNode = new Node(guid);

        // An empty list has null head and tail, so the first node must set both before any branch
        // dereferences them.
        if (size == 0)
        {
            // add the first Node into the queue
            head = addNode;
            tail = addNode;
        }
        else if (index == 0)
        {
            // fix the next and previous pointers of the new Node
            addNode.next = head;
            addNode.previous = null;
            // fix the head pointer to point to the new Node
            head.previous = addNode;
            head = addNode;
        }
        else if (index == size)
        {
            // fix the next and previous pointers of the new Node
            addNode.next = null;
            addNode.previous = tail;
            // fix the tail pointer to point to the new Node
            tail.next = addNode;
            tail = addNode;
        }
        else if (index < size / 2)
        {
            // we start from the head and walk forward till we reach the Node where
            // the new Node is to be inserted
            Node insertAfter = head;
            // the node that comes after the one just before has to be temporarily
            // stored in insertBefore
            Node insertBefore;
            // the new Node goes after the Node at index - 1
            index--;
            // Index 0 never reaches here, so after the decrement index is at least 0 and the walk
            // stops on the node at index - 1.
            while (index-- > 0)
            {
                insertAfter = insertAfter.next;
            }
            insertBefore = insertAfter.next;
            // fix all the pointers
            addNode.next = insertBefore;
            addNode.previous = insertAfter;
            insertBefore.previous = addNode;
            insertAfter.next = addNode;
        }
        else
        {
            // we start from the tail and walk backwards till we reach the Node where
            // the new Node is to be inserted
            Node insertBefore = tail;
            // the node that comes before the one just after has to be temporarily
            // stored in insertAfter
            Node insertAfter;
            // the number of Nodes to jump = (size - 1) - index
            int count = size - index - 1;
            while (count-- > 0)
            {
                insertBefore = insertBefore.previous;
            }
            insertAfter = insertBefore.previous;
            // fix all the pointers
            addNode.next = insertBefore;
            addNode.previous = insertAfter;
            insertBefore.previous = addNode;
            insertAfter.next = addNode;
        }
        
        // finally add the Node to the map
        hash.put(guid.getObjectId(), addNode);

        // increment the size
        size++;
    }

    /**
     * This returns true if any element was added or replaced a weaker version. Elements that are
     * rejected do not stop the loop.
     */
    @Override
    public boolean addAll(Collection<? extends Guid> guids)
    {
        boolean ret = false;

        for (Guid entry : guids)
        {
            // Each element goes through add(Guid), so duplicates follow the version replacement
            // rules instead of throwing as add(int, Guid) does.
            ret |= add(entry);
        }

        return ret;
    }

    @Override
    public void clear()
    {
        head = null;
        tail = null;

        hash.clear();

        size = 0;
    }

    @Override
    public boolean contains(Object obj)
    {
        if (!(obj instanceof Guid))
        {
            return false;
        }

        // Membership is decided by object id alone, so a Guid with a different version of a listed
        // object still counts as contained.
        return hash.containsKey(((Guid) obj).getObjectId());
    }

    @Override
    public boolean containsAll(Collection<?> collection)
    {
        for (Object obj : collection)
        {
            if (!contains(obj))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public Iterator<Guid> iterator()
    {
        return new Iterator<Guid>()
        {
            Node lastReturned = null;

            boolean canRemove = false;

            public boolean hasNext()
            {
                // Before the first next(), or after the head was removed, lastReturned is null and
                // iteration starts again at head.
                if (lastReturned == null)
                {
                    return size != 0;
                }
                else
                {
                    return lastReturned.next != null;
                }
            }

            public Guid next()
            {
                Node retNode;
                if (lastReturned == null)
                {
                    retNode = head;
                }
                else
                {
                    retNode = lastReturned.next;
                }
                if (retNode == null)
                {
                    throw new NoSuchElementException();
                }

                lastReturned = retNode;
                canRemove = true;
                return lastReturned.guid;
            }

            public void remove()
            {
                if (canRemove && lastReturned != null)
                {
                    GuidList.this.remove(lastReturned.guid);
                    // Stepping back to the previous node lets next() continue with the successor
                    // of the removed node. Removing the head leaves lastReturned null, so
                    // iteration restarts at the new head.
                    lastReturned = lastReturned.previous;
                    canRemove = false;
                }
                else
                {
                    throw new java.lang.IllegalStateException();
                }
            }

        };
    }

    @Override
    public boolean remove(Object obj)
    {
        // A non-Guid argument throws ClassCastException rather than returning false.
        Guid guid = (Guid) obj;

        String key = guid.getObjectId();

        Node entry = hash.remove(key);

        if (entry == null)
        {
            return false;
        }

        // A single remaining node is both head and tail. Clearing both keeps the empty-list
        // invariant that addInternal relies on.
        if (size == 1)
        {
            // since we are left with an empty queue
            // we set head and tail to null
            head = null;
            tail = null;
        }
        else if (entry == head)
        {
            head = entry.next;
            head.previous = null;
        }
        else if (entry == tail)
        {
            tail = entry.previous;
            tail.next = null;
        }
        else
        {
            Node previousNode = entry.previous;
            Node nextNode = entry.next;

            previousNode.next = nextNode;
            nextNode.previous = previousNode;
        }

        size--;

        return true;
    }

    /**
     * Remove the Guid on the given index.
     * 
     * @param index --
     *            location of element to remove
     * @return the Guid formerly on the given index
     */
    public Guid remove(int index)
    {
        // The lookup goes by position and the removal by object id. Ids are unique in the list, so
        // this removes exactly the node at index.
        Guid entry = get(index);
        remove(entry);
        return entry;
    }

    /**
     * Get number of Guids on this list.
     * 
     * @return number of Guids on this list
     */
    public int size()
    {
        return size;
    }

    /**
     * Get the Guid on the given index.
     * 
     * @param index
     *            -- location of element to get
     * @return the Guid on the given index
     */
    public Guid get(int index)
    {
        if (index < 0 || index >= size)
        {
            throw new IndexOutOfBoundsException("Index: " + index + " Size: "
                    + size);
        }
        Node retNode;
        // This walks from whichever end is nearer, so a lookup costs at most about size / 2 steps.
        if (index < size / 2)
        {
            retNode = head;
            while (index-- > 0)
            {
                retNode = retNode.next;
            }
        }
        else
        {
            retNode = tail;
            // With size 10 and index 8, count is 1, which is one step back from the tail.
            int count = size - index - 1;
            while (count-- > 0)
            {
                retNode = retNode.previous;
            }
        }

        return retNode.guid;
    }
    
    /**
     * Hook to overload for non mutable GuidList
     */
    static class ImmutableGuidList extends GuidList
    {
        @Override
        public boolean add(Guid guid)
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Cannot add to immutable GuidList");
        }

        @Override
        public void add(int index, Guid element)
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Cannot add to immutable GuidList");
        }

        @Override
        public boolean addAll(Collection<? extends Guid> c)
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Cannot add to immutable GuidList");
        }

        @Override
        public Guid remove(int index)
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Cannot add to immutable GuidList");
        }

        @Override
        public boolean remove(Object o)
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Cannot add to immutable GuidList");
        }
    }
}

package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.user.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Doubly linked list ordered by use: begin is the most recent entry and end the eviction
 * candidate; next points toward begin.
 */
final class LRURemoteObjectCache 
implements 
RemoteObjectCache {
    private Node begin=null, end=null;
    private final HashMap<String,Node> hash;
    /**
     * Must equal the number of entries in hash and in the linked list.
     */
    private int cacheSize=0;
    private final int maxSize;

    /**
     * Constructs a new cache with a maximum capacity of maxSize objects.
     */
    public LRURemoteObjectCache (int maxSize){
        // Entries are keyed by the guid object id, not the whole guid.
        hash = new HashMap<String,Node>(maxSize);
        this.maxSize = maxSize;
    }

    /**
     * Retrieve a HierarchyObject from the cache
     * @param guid
     * @return The HierarchyObject if it exists in the cache or null if it does not exist.
     */
    @Override
    public HierarchyObject get(Guid guid){
        // Callers must hold the session lock; the cache itself does no synchronization.
        UserSession.assertSessionLockOwned();
        Node node = findNode(guid);
        if (node==null){
            return null;
        }
        // A hit counts as use and moves the entry to begin.
        moveToFront(node);
        return node.object;
    }

    /**
     * Places a HierarchyObject in the cache
     * @param object
     */
    @Override
    public void put(HierarchyObject object){
        UserSession.assertSessionLockOwned();
        Node node = findNode(object.getGuid());
        if (node==null){
            node = new Node(object);
            hash.put(object.getGuid().getObjectId(), node);
            // A non-empty list is appended at begin; otherwise begin and end both become the new
            // node and the count restarts from zero.
            if (cacheSize!=0 && end !=null && begin!=null){
                node.prev = begin;
                begin.next = node;
                begin = node;
            }else{
                //It's the first element in the linked list
                begin=node;
                end = node;
                cacheSize=0;
            }
            cacheSize++;
            // Evicts at most one entry, from end; with maxSize 2, adding a third entry drops the
            // least recently used one.
            checkSize();
        }else{
            moveToFront(node);
        }
    }

    /**
     * Removes a HierarchyObject from the cache, returning the removed object
     * @param guid
     * @return The removed HierarchyObject or null if it was not present in the cache
     */
    @Override
    public HierarchyObject remove(Guid guid){
        UserSession.assertSessionLockOwned();
        Node node = findNode(guid);
        if (node==null){
            return null;
        }
        // Removed from the hash before unlinking so the two structures stay in step.
        hash.remove(guid.getObjectId());
        unlinkNode(node);
        return node.object;
    }

    /**
     * Retrieve all cached objects housed in the same document as the
     * <code>document</code> guid supplied
     */
    @Override
    public List<HierarchyObject> getByDocument(Guid document) {
        UserSession.assertSessionLockOwned();
        List<HierarchyObject> results = new ArrayList<HierarchyObject>();
        Set<Map.Entry<String, Node>> entries = hash.entrySet();
        for (Map.Entry<String, Node> entry : entries) {
            Guid g = entry.getValue().object.getGuid();
            // A linear scan over all entries, matched by module, not by exact document guid.
            if (GuidFactory.getGuidTypeHelper(g).areBothInSameModule(g, document)) {
                results.add(entry.getValue().object);
            }
        }
        return results;
    }

    private void checkSize(){
        if (cacheSize<=maxSize){
            return;
        }
        //Remove the last entry
        hash.remove(end.object.getGuid().getObjectId());
        unlinkNode(end);
    }

    private void unlinkNode(Node removeNode){
        Node prevNode = removeNode.prev;
        Node nextNode = removeNode.next;
        // A node with no prev is the end, so end moves toward begin.
        if (prevNode==null){
            end=nextNode;
        }else{
            prevNode.next = nextNode;
        }
        // A node with no next is begin, so begin moves back.
        if (nextNode==null){
            begin=prevNode;
        }else{
            nextNode.prev = prevNode;
        }
        removeNode.next = null;
        removeNode.prev = null;
        cacheSize--;
    }

    /**
     * Looks up the cache entry for a guid
     * @param guid
     * @return the node if it exists, or null if the guid is not cached.
     */
    private Node findNode(Guid guid){
        return hash.get(guid.getObjectId());
    }

    private void moveToFront(Node node){
        if (node==begin)
            return;
        // Moving the end node makes its successor the new end; the earlier begin check guarantees
        // that successor exists.
        if (end==node){
            end=node.next;
            end.prev=null;
        }else{
            node.prev.next=node.next;
            node.next.prev=node.prev;
        }
        begin.next=node;
        node.prev=begin;
        begin=node;
        node.next=null;
        // Size does not change when an entry is moved, so this check never evicts here.
        checkSize();
    }

    private static final class Node {      
        private Node next=null;
        private Node prev=null;
        private final HierarchyObject object;
        Node(HierarchyObject object) {
            this.object = object;
        }        

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(super.toString());
            
            String currentObj = object!=null ? object.toString():"N/A";
            String nextObj = next!=null && next.object!=null  ? next.object.toString():"N/A";
            String prevObj = prev!=null && prev.object!=null ? prev.object.toString():"N/A";
            
            buf.append("object" + " " + "["+currentObj+"]");
            buf.append(", next" + " " + "["+nextObj+"]");
            buf.append(", prev" + " " + "["+prevObj+"]");

            return buf.toString();
        }         
    }

    @Override
    public void invalidateAll(long sequence) {
        UserSession.assertSessionLockOwned();
        Iterator<Map.Entry<String, Node>> iterator = hash.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Node> entry = iterator.next();
            HierarchyObject ho = entry.getValue().object;
            RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
            // Every cached object is invalidated with the same sequence but stays in the cache.
            ro.invalidate(sequence);
        }
    }

}

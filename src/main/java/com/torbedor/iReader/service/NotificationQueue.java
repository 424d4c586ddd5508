/*
 * Holds pending notification items in a process-wide singleton, grouped into one FIFO list per
 * integer action code. Producers append with addLinkedHashMap, and consumers take items from the
 * head with poll, or test isHashAction and isHasData first. The remove and removeLinkedList
 * methods drop single items, and the two clear methods drop whole groups. The map is a static
 * field that the private constructor fills in, so getInstance must run before any other call
 * touches it.
 */
package com.torbedor.iReader.service;

import android.content.Context;

import com.torbedor.iReader.thirdplatform.push.PushManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class NotificationQueue {

    private static NotificationQueue instance;

    private static LinkedHashMap<Integer, LinkedList<NotificationItem>> itemsByAction;
    /**
     * Set by disableNext and returned by getDisableNext; nothing else in this class reads it.
     */
    private int disableNext = 0; // 暂停下一个任务的间隔

    public static NotificationQueue getInstance() {
        // Locking on the class object means concurrent first calls still create only one instance.
        synchronized (NotificationQueue.class) {
            if (instance != null) {
                return instance;
            }
            instance = new NotificationQueue();
            return instance;
        }
    }

    private NotificationQueue() {
        itemsByAction = new LinkedHashMap<Integer, LinkedList<NotificationItem>>();
    }

    public void enableService(Context context) {
        if (context != null) {
            PushManager.getInstance().setAlias();
        }
    }

    public synchronized void addLinkedHashMap(int action, LinkedList<NotificationItem> lists) {
        // Replaces any existing list for the action with the caller's own list object, so changes
        // the caller later makes to that list show up in the queue.
        itemsByAction.put(action, lists);
    }

    public synchronized void addLinkedHashMap(int action, NotificationItem item) {

        // A null item is ignored; otherwise the item goes to the tail of its action's list, which
        // is created when the first item arrives.
        if (item != null) {
            if (itemsByAction.containsKey(action)) {
                LinkedList<NotificationItem> tmpList = itemsByAction.get(action);
                tmpList.addLast(item);
            } else {
                LinkedList<NotificationItem> tmpList = new LinkedList<NotificationItem>();
                tmpList.addLast(item);
                itemsByAction.put(action, tmpList);
            }
        }
    }

    public synchronized void remove(int action, NotificationItem item) {
        LinkedList<NotificationItem> tmpList = itemsByAction.get(action);
        // Matching uses equals and removes only the first equal element; an unknown action or an
        // absent item changes nothing.
        if (tmpList != null && tmpList.contains(item)) {
            tmpList.remove(item);
        }
    }

    public synchronized NotificationItem poll(int action) {
        LinkedList<NotificationItem> tmplist = itemsByAction.get(action);
        // Returns and removes the head, or null if the action has no list or the list is empty; a
        // list emptied this way stays in the map.
        return tmplist == null || tmplist.size() == 0 ? null : tmplist.poll();
    }

    public void clear() {
        itemsByAction.clear();
    }

    public boolean isHashAction(int action) {
        LinkedList<NotificationItem> lists = itemsByAction.get(action);
        return lists == null || lists.size() == 0 ? false : true;
    }

    public LinkedList<NotificationItem> getLinkedList(int action) {
        return itemsByAction == null ? null : itemsByAction.get(action);
    }

    public boolean removeLinkedList(int actiion, Collection<NotificationItem> c) {
        if (itemsByAction == null || itemsByAction.size() == 0) {
            return false;
        }
        LinkedList<NotificationItem> lists = itemsByAction.get(actiion);
        // True only if at least one element was removed; an empty map or an action with no list
        // gives false.
        return lists != null && lists.removeAll(c);

    }

    public synchronized void clear(int actiion) {
        itemsByAction.remove(actiion);
    }

    public LinkedHashMap<Integer, LinkedList<NotificationItem>> getItems() {
        return itemsByAction;
    }

    public synchronized void disableNext(int disableNext) {
        this.disableNext = disableNext;
    }

    public int getDisableNext() {
        return this.disableNext;
    }

    public boolean isHasData() {
        boolean flag = false;
        if (itemsByAction == null || itemsByAction.size() == 0) {
            return flag;
        }

        Iterator<?> iter = itemsByAction.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, LinkedList<NotificationItem>> entry = (Map.Entry<Integer, LinkedList<NotificationItem>>) iter
                    .next();
            LinkedList<NotificationItem> tmp = entry.getValue();
            if (tmp != null && tmp.size() > 0) {
                flag = true;
                break;
            }

        }
        return flag;
    }

}

/*
 * Keeps SortItem nodes in a doubly linked list ordered by compareDeepTo on the configured key and
 * value types, with an index list holding the node at every index_step-th position so inserts can
 * skip ahead. add_sorted finds the place with a coarse pass over the index and a fine walk over
 * the nodes, links the item in and shifts the index entries after it. remove_head pops the
 * smallest item and advances the index. get caches the last position it returned, so sequential
 * reads step one node at a time.
 */
package xtc.server.util.sort;

import java.util.ArrayList;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.XTCcalc;

/**
 * Customized sorted linked list for the sort classes, with a coarse index
 * holding every index_step-th element.
 */
class SimpleList {

    public SortItem start = null;

    public int length = 0;

    /**
     * Entry k is meant to hold the node at position k times index_step, and entry 0 tracks the
     * head.
     */
    ArrayList<SortItem> index = new ArrayList<SortItem>();

    int index_step = 200;

    final static boolean debug = false;

    /**
     * Starts at -2 so that no index matches the one-step case in get until a full walk has set it.
     */
    private int last_delivered_item_nr = -2;

    SortItem last_delivered_item = null;

    private FieldType keyType;

    private FieldType valueType = null;

    SimpleList(final FieldType keyType, final FieldType valueType) {
        this.keyType= keyType;
        this.valueType = valueType;
    }

    /**
     * Items equal under compareDeepTo go after the existing ones, because both searches move on
     * while the compare is zero or less, so equal items keep their insertion order.
     */
    public void add_sorted(SortItem toadd) {
        if (start != null) {

            int index_pos = 0;
            int insert_pos = 0;
            SortItem search_pos = index.get(index_pos);
            SortItem last = search_pos;

            // coarse search through the index
            while (search_pos != null
                    && search_pos.compareDeepTo(toadd, keyType, valueType) <= 0) {
                index_pos++;
                insert_pos = insert_pos + index_step;
                last = search_pos;
                if (index.size() == index_pos)
                    search_pos = null;
                else
                    search_pos = index.get(index_pos);
            }
            if (search_pos == null) {
                search_pos = start;
            }

            // The coarse pass counts one step beyond the last index entry not greater than toadd,
            // so one step is taken back; with entries 0 and 1 passed, insert_pos goes from 400 to
            // 200, the position of entry 1. The fine walk then adds one per node passed and ends
            // at the new item's position.
            if (insert_pos > 0) {
                insert_pos = insert_pos - index_step;
            }
            search_pos = last;
            last = null;

            // fine search by walking through the sorted list
            while (search_pos != null
                    && search_pos.compareDeepTo(toadd, keyType, valueType) <= 0) {
                insert_pos++;
                last = search_pos;
                search_pos = search_pos.next;
            }
            // Reaching the end means every node compared less than or equal, so the item becomes
            // the tail.
            if (search_pos == null) {
                last.next = toadd;
                toadd.last = last;
            } else {
                // No node was passed, so the item precedes the head and becomes the new start.
                if (last == null) {
                    start.last = toadd;
                    toadd.next = start;
                    start = toadd;
                } else {
                    last.next = toadd;
                    search_pos.last = toadd;
                    toadd.next = search_pos;
                    toadd.last = last;
                }
            }

            // correct coarse link: correct all index entries with_position
            // > insert_pos
            int j = 1;
            if (insert_pos > 0) {
                j = 1 + insert_pos / index_step;
            }

            // j is insert_pos divided by index_step and rounded up; entries from j on step back
            // one node because every node from insert_pos onward moved one place. With insert_pos
            // 201 and step 200, j is 2 and entry 1 at position 200 stays.
            j = (insert_pos + (index_step - 1)) / index_step;

            for (int i = j; i < index.size(); i++) {
                index.set(i, index.get(i).last);
            }

            // length still counts the nodes before this insert; at 200 the list now has 201 nodes,
            // and the tail at position 200 is appended as a new index entry.
            if (length % index_step == 0) {
                SortItem end = index.get(index.size() - 1);
                while (end.next != null)
                    end = end.next;
                index.add(end);
            }
        } else {
            // The first item is both the head and index entry 0.
            start = toadd;
            index.add(start);
        }
        length++;
    }

    public SortItem get_head() {
        return start;
    }

    public SortItem remove_head() {
        if (start != null) {
            // Each index entry moves to its next node so it keeps its position number once the
            // head is gone; an entry with no next node is dropped.
            for (int i = 0; i < index.size(); i++) {
                if (index.get(i).next != null) {
                    index.set(i, index.get(i).next);
                } else {
                    index.remove(i);
                }
            }
            SortItem head = start;
            start = start.next;
            if (start != null)
                start.last = null;
            length--;
            return head;
        } else
            return null;
    }

    public void clear() {
        // Also resets the get cache, so the next get walks from the new start.
        index = new ArrayList<SortItem>();
        length = 0;
        start = null;
        last_delivered_item_nr = -2;
        last_delivered_item = null;
    }

    public String getList(ArrayList<SortItem> index) {
        String ret = "[XTCsortMerge03:index] ";
        if (index != null && index.size() > 0) {
            for (int i = 0; i < index.size(); i++) {
                if (index.get(i) == null)
                    ret += "**********";
                else
                    ret += XTCcalc.getString(index.get(i).getKey()) + " ["
                            + XTCcalc.getString(index.get(i).getValue()) + "] ";
            }
        } else
            ret += "null or empty index";
        return ret;
    }

    public String getList() {
        String ret = "[XTCsortMerge03:list] ";
        SortItem list = start;
        if (list != null) {
            ret += XTCcalc.getString(list.getKey()) + " ["
                    + XTCcalc.getString(list.getValue()) + "] ";
            while (list.next != null) {
                list = list.next;
                ret += XTCcalc.getString(list.getKey()) + " ["
                        + XTCcalc.getString(list.getValue()) + "] ";
            }
        } else
            return "null list";
        return ret;
    }

    public SortItem get(int index) {
        // A request for one past the last returned position advances a single node; any other
        // index walks from start, and an index at or past length yields null, as does get(0) on an
        // empty list.
        if (last_delivered_item != null
                && last_delivered_item_nr + 1 == index) {
            if (last_delivered_item.next != null) {
                last_delivered_item_nr++;
                last_delivered_item = last_delivered_item.next;
                return last_delivered_item;
            } else {
                return null;
            }
        } else {
            last_delivered_item = start;
            last_delivered_item_nr = 0;
            for (int i = 0; i < index; i++) {
                if (i < length) {
                    last_delivered_item = last_delivered_item.next;
                    last_delivered_item_nr++;
                } else {
                    return last_delivered_item;
                }
            }
        }
        return last_delivered_item;
    }
}

package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin;

import java.util.Comparator;

import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * Orders tuples by the items at the positions in orderSpec, compared one after another until one
 * differs.
 */
public class PalTupleSortingComparator implements Comparator{

    private int id;              //id of the variable, whose XML node should be sorted, i.e. with this id we find the XMLNodeSortingKey
    private int[] orderSpec;             //the items in the sequence are the positions in the tuple that are compared, in this order


    /**
     *
     * @param id        id of the tuple variable that needs to be sorted
     * @param orderSpec positions of the tuple items to compare, in the order they are compared
     */
    public PalTupleSortingComparator(int id, int[] orderSpec) {
        this.id = id;
        this.orderSpec = orderSpec;
    }

    /**
     * @param orderSpec positions of the tuple items to compare, in the order they are compared
     */
    public PalTupleSortingComparator( int[] orderSpec) {
        // -1 marks that no variable id was given.
        this.id = -1;
        this.orderSpec = orderSpec;
    }

    @Override
    public int compare(Object o1, Object o2) {
        try {
        PalTuple t1 = (PalTuple) o1;
        PalTuple t2 = (PalTuple) o2;
        int cmp;
        PalItem item1 = null;
        PalItem item2 = null;
        // With an empty orderSpec no position is compared and every pair of tuples is equal.
        for (int i = 0; i < orderSpec.length; i++) {
                int position = orderSpec[i];
                item1 = t1.getTupleItemAtPos(position);
                item2 = t2.getTupleItemAtPos(position);

                //if both TupleItems are empty, we go on to the next position
                if (item1.isEmptySequence() && item2.isEmptySequence()) {
                    // Both items are empty and equal here, so the later positions decide.
                    continue;
                }
                //if only t2 is empty, t1 is higher
                if (item2.isEmptySequence()) {
                    return 1;
                }
                //if only t1 is empty , t2 is higher
                if (item1.isEmptySequence()) {
                    return -1;
                }

                cmp = item1.compareTo(item2);
                if (cmp != 0) {
                    return cmp;
                }
            }

        } catch (PalException ex) {
            ex.printStackTrace();
            // compare() cannot throw the checked PalException, so it is rethrown as
            // ClassCastException, the exception a Comparator uses for arguments it cannot compare.
            throw new ClassCastException(ex.toString());
        }

        // Every position compared equal.
        return 0;

    }
}

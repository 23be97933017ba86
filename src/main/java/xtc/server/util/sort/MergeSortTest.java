/*
 * Runs the inherited SortTest cases against a MergeSortAdapter sorting BYTEARRAY keys and values
 * ascending; the adapter reads xtc.server.util.sort.memory in its constructor, so that setting
 * must come first.
 */
package xtc.server.util.sort;

import org.junit.Before;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * JUnit Test for MergeSort.
 */
public class MergeSortTest extends SortTest {

    /* (non-Javadoc)
      * @see xtc.server.util.sort.SortTest#setup()
      */
    @Override
    @Before
    public void setup() throws ServerException {

        /* Set desired config */
        Config.set("xtc.server.util.sort.memory", 2 * 1024 * 1024);
        Config.set("xtc.server.util.sort.listLength", 500001);
        Config.set("dirTempFiles", "/tmp");

        sorter = new MergeSortAdapter(Sort.SortDirection.ASC,
                FieldType.BYTEARRAY, FieldType.BYTEARRAY);
    }

}

/*
 * Runs the inherited SortTest cases against a SortDynamicMemory sorter, after putting sort memory,
 * list length and the temporary-file directory into the global Config.
 */
package xtc.server.util.sort;

import org.junit.Before;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * JUnit Test for SortDynamicMemory variant.
 */
public class DynamicSortTest extends SortTest {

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

        // JUnit runs this @Before method before each inherited test, so every test gets a fresh
        // sorter.
        sorter = new SortDynamicMemory(1234L,
                new SortTestByteEncoder(FieldType.BYTEARRAY,
                        FieldType.BYTEARRAY, true, true), -1L,
                Sort.SortDirection.ASC, -1L);
    }

}

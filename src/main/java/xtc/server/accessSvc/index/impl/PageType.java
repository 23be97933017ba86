/*
 * Page type codes and their header sizes: 16 bytes for index tree and leaf pages, 8 for slotted
 * pages, and 0 for any other code.
 */
package xtc.server.accessSvc.index.impl;

public final class PageType {
    public static final short INDEX_TREE      = 2;
    public static final short INDEX_LEAF      = 3;
    public static final int SLOTTED_PAGE	  = 8;
    
    public static final short getTypeHeaderSize(int type) {
        switch(type) {
        case INDEX_TREE:
        case INDEX_LEAF:
        	return 16;
        	
        case SLOTTED_PAGE:
        	return 8;
        }
        
        return 0;
    }
}

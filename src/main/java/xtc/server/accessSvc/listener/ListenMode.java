/*
 * Tells a listener whether to count nodes as inserted or as deleted.
 */
package xtc.server.accessSvc.listener;

public enum ListenMode {
    INSERT, DELETE
}

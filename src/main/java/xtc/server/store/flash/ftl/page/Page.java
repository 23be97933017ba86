/*
 * Empty marker interface that the info, log, master and snapshot pages extend.
 */
package xtc.server.store.flash.ftl.page;

public interface Page {}

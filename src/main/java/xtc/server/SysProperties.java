/*
 * Names the configuration keys for the system container: its file name and its block, buffer,
 * initial and extend sizes, plus a minimum buffer size.
 */
package xtc.server;

public class SysProperties {

	public static final String SYS_CNT_FILE_NAME = "xtc.server.syscnt.filename";
	public static final String SYS_CNT_BLK_SIZE = "xtc.server.syscnt.blocksize";
	public static final String SYS_CNT_BUF_SIZE = "xtc.server.syscnt.buffersize";
	
	public static final String SYS_CNT_BUF_MINSIZE = "xtc.server.syscnt.bufferminsize";
	
	public static final String SYS_CNT_INI_SIZE = "xtc.server.syscnt.inisize";
	public static final String SYS_CNT_EXT_SIZE = "xtc.server.syscnt.extsize";
	
}

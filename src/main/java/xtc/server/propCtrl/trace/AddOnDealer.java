package xtc.server.propCtrl.trace;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import xtc.sam.clib.JmxConn;
import xtc.sam.clib.JmxHelper;
import xtc.sam.clib.util.MetricsHelper;
import xtc.sam.clib.util.Sampler;
import xtc.sam.clib.util.SysState;
import xtc.sam.clib.util.Util;
import xtc.server.util.Config;

/**
 * Enables add-ons (currently the SAM monitor) and reports their
 * measurements around each stage.
 */
public class AddOnDealer {
	public static enum AddOn {
		SAM, //if enabled, SAM monitoring is reset at stage start and reported at stage end
	}
	
	/**
	 * Eagerly created singleton, so every caller shares one enabled set and one JMX connection.
	 */
	private static final AddOnDealer INSTANCE = new AddOnDealer();
	
	private JmxConn jmxConn;
	private MetricsHelper metricsHelper;
	private SysState oldState;//for difference calculation
	
	//can only get instance by getInstance() to avoid unnecessary instance creation
	private AddOnDealer(){}
	
	public static AddOnDealer getInstance() {
		return INSTANCE;
	}
	
	private Set<AddOn> enabled = new HashSet<AddOn>();
	private Sampler sampler;
	
	/**
	 * new a stage, clear stats, if monitor is enabled, start it
	 */
	public void stageStart() {
		// While SAM is not enabled, jmxConn and metricsHelper stay null; this guard keeps both
		// stage methods from touching them.
		if( enabled.contains(AddOn.SAM) ) {
			try {
				// Sampler and baseline are taken before the resets so stageEnd can diff against
				// them. A failure partway leaves the earlier values in place.
				sampler = new Sampler(metricsHelper);
				oldState = new SysState(metricsHelper);
				jmxConn.callMethod("xtc.server.fileSvc:type=IOMgrMXImpl,*","reset"); //TODO hardcoded
				jmxConn.callMethod("xtc.server.propCtrl.buffer.impl:type=BufferMXImpl,*","reset");
				jmxConn.callMethod("xtc.server.taSvc.log.impl:type=LogMonitor,*","reset");
			}
			catch( Throwable e ) {//both unchecked and checked exception are not expected
				Logger.getLogger(getClass()).warn(e.getMessage());
			}
		}
	}
	
	public void stageEnd() {
		if( enabled.contains(AddOn.SAM) ) {
			try {
				new JmxHelper(jmxConn).listMBeans("xtc*:*",true);
				SysState newState = new SysState(metricsHelper);
				// Each counter shows the change since stageStart, e.g. 120 reads now minus 100 at
				// start prints 20.
				System.out.println(Util.formatKeyValue("CPU Usage (0, 1)", SysState.getCpuUsage(oldState, newState)));
				System.out.println(Util.formatKeyValue("Device Read Count", newState.getDeviceReadCnt()-oldState.getDeviceReadCnt()));
				System.out.println(Util.formatKeyValue("Device Write Count", newState.getDeviceWriteCnt()-oldState.getDeviceWriteCnt()));
				System.out.println(Util.formatKeyValue("GC MS Count", newState.getGcMsCnt()-oldState.getGcMsCnt()));
				System.out.println(Util.formatKeyValue("GC MS Time", newState.getGcMsTime()-oldState.getGcMsTime()));
				System.out.println(Util.formatKeyValue("GC SC Count", newState.getGcScCnt()-oldState.getGcScCnt()));
				System.out.println(Util.formatKeyValue("GC SC Time", newState.getGcScTime()-oldState.getGcScTime()));
				
				sampler.stop();
				sampler.output();
			}
			catch( Throwable e ) {
				Logger.getLogger(getClass()).warn(e.getMessage());
			}
		}
	}
	
	/**
	 * Only "SAM", in any case, is recognized; other names are silently ignored. Host and port come
	 * from the config.
	 */
	public void initAddOns(String[] addOns) {
		for( String addOn : addOns ) {
			if( addOn.equalsIgnoreCase(AddOn.SAM.toString()) ) {
				//SAM
				String host = Config.getString("xtc.server.sam.host");
				int port = Config.getInteger("xtc.server.sam.port");
				enableSamCC(host, port);
			}
		}
	}
	
	/**
	 * enable SAMCC
	 */
	void enableSamCC(String host, int port) {
		jmxConn = new JmxConn(host, port);
		metricsHelper = new MetricsHelper(jmxConn);
		// Added last, so SAM counts as enabled only once the connection and helper exist.
		enabled.add(AddOn.SAM);
	}
}

package xtc.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import xtc.server.SysProperties;
import xtc.server.store.StoreProperties;

/**
 * The shipped defaults give the server all it reads at start.
 */
public class ConfigTest {

	@Test
	public void defaultsHoldEveryContainerSetting() {
		for (String key : new String[] { SysProperties.SYS_CNT_FILE_NAME, "dirTempFiles",
				"dirLogFiles", StoreProperties.STORE_ROOT, "xtc.server.taSvc.taMgr.logDirectory",
				"xtc.server.taSvc.taMgr.logBasename" })
			assertNotNull(key, Config.getString(key));
		Config.getInteger(SysProperties.SYS_CNT_BUF_SIZE);
		Config.getInteger(SysProperties.SYS_CNT_BLK_SIZE);
		Config.getInteger(SysProperties.SYS_CNT_INI_SIZE);
		Config.getInteger(SysProperties.SYS_CNT_EXT_SIZE);
		Config.getInteger(SysProperties.SYS_CNT_BUF_MINSIZE);
		Config.getLong("xtc.server.taSvc.taMgr.logSegmentSize");
		// as the server opens them: a container named in cnt<i>Filename needs all its sizes
		for (int i = 0; i < 250; i++) {
			if (Config.check("cnt" + i + "Filename") != null) {
				for (String size : new String[] { "BlockSize", "BufferSize", "BufferMinSize",
						"InitialSize", "ExtendSize" })
					Config.getInteger("cnt" + i + size);
			}
		}
	}

	@Test
	public void setOverridesAndMissingKeysFail() {
		assertNull(Config.check("xtc.test.unknown"));
		assertNull(Config.getString("xtc.test.unknown"));
		try {
			Config.getInteger("xtc.test.unknown");
			org.junit.Assert.fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Parameter xtc.test.unknown not specified in defaults.properties/config.properties.",
					e.getMessage());
		}
		Config.set("xtc.test.value", 42);
		assertEquals(42, Config.getInteger("xtc.test.value"));
		assertEquals(42L, Config.getLong("xtc.test.value"));
		Config.set("xtc.test.value", true);
		assertEquals(true, Config.getBoolean("xtc.test.value"));
	}
}

/*
 * Runs the ricc app's upgrade services through console upgrade lines, seeding old tables with sql
 * lines and reading them back as printed rows. Each test runs a service once before seeding, to
 * check its nothing-to-do message, and again on the seeded rows.
 */
package kd.sys.ricc.jobs;

import java.util.List;

import org.junit.Test;

/**
 * The ricc app's upgrade hooks, run as the platform's upgrade does, on the tables of an older version.
 */
public class UpgradeHooksTest extends ConsoleTest {
	@Test
	public void insertEntryRebuildsTheControlRowsOfTheConfiguration() {
		// The first run finds no configuration. The seed is one configuration with role 5 and type
		// 1, a controlled user whose FID 42 names no configuration, and one environment entry for
		// type 5.
		List<String> out = run("upgrade InsertEntryService before 5.0",
				"sql sys INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FCONFIGTYPE) VALUES (1367275628033736704, '5', '1')",
				"sql sys INSERT INTO T_RICC_CONTROLLEDUSERS (FENTRYID, FID, FSEQ, FUSER) VALUES (7, 42, 1, 7)",
				"sql sys INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO) VALUES (8, 1367275628033736704, 1, '5')",
				"upgrade InsertEntryService before 5.0", "sql sys SELECT FCONFIGTYPE FROM T_RICC_INITCONFIG",
				"sql sys SELECT FID FROM T_RICC_CONTROLLEDUSERS", "sql sys SELECT FSEQ, FENVTYPEINFO, FCANADDPACKET FROM T_RICC_ENVENTRY");
		// The second run sets type 2, moves the user onto the configuration's id and rebuilds the
		// entries from six preset rows, one of which already existed.
		assertSeen(out, "还未进行参数配置，无需处理", "预置数据6条，数据库已存在数据1条。参数配置历史数据升级成功！", "[row] fconfigtype=2",
				"[row] fid=1367275628033736704", "[row] fseq=2 fenvtypeinfo=1 fcanaddpacket=0", "[row] fseq=6 fenvtypeinfo=6 fcanaddpacket=1");
		// The old type 5 entry must not keep a null FCANADDPACKET.
		assertNotSeen(out, "fenvtypeinfo=5 fcanaddpacket=null");
	}

	@Test
	public void schemeConfigGetsTheInitialisationStatusOfItsDeployment() {
		// A seeded row with status 0 and both deploy and import flags at 1 should become status 3
		// with entry serial 7 at status 3.
		List<String> out = run("upgrade UpgradeSchemeConfigService after 5.0",
				"sql sys INSERT INTO T_RICC_SCHEMECONFIG (FID, FINITSTATUS, FISDEPLOYOK, FISIMPORTED) VALUES (1384008697021203456, '0', '1', '1')",
				"upgrade UpgradeSchemeConfigService after 5.0", "sql sys SELECT FINITSTATUS FROM T_RICC_SCHEMECONFIG",
				"sql sys SELECT FFSERIALNUM, FTASKSTATUS FROM T_RICC_SCHEMECONENTRY");
		assertSeen(out, "同步方案配置数据为空，不需要升级处理", "设置为初始化完成", "[row] finitstatus=3", "[row] ffserialnum=7 ftaskstatus=3");

		// With the import flag cleared, the same service gives status 1 and serial 1 at status 1.
		out = run("sql sys UPDATE T_RICC_SCHEMECONFIG SET FISIMPORTED = '0'", "upgrade UpgradeSchemeConfigService after 5.0",
				"sql sys SELECT FINITSTATUS FROM T_RICC_SCHEMECONFIG", "sql sys SELECT FFSERIALNUM, FTASKSTATUS FROM T_RICC_SCHEMECONENTRY");
		assertSeen(out, "设置为初始化未开始", "[row] finitstatus=1", "[row] ffserialnum=1 ftaskstatus=1");
	}

	@Test
	public void configItemPagesChangeFromFormNumbersToFormIdsOnce() {
		// The form design maps bd_customer to an id, but no_such_form has none, so the right page
		// stays as it is.
		List<String> out = run("sql meta INSERT INTO T_META_FORMDESIGN (FID, FNUMBER) VALUES ('2/VJ0PLE8A5A', 'bd_customer')",
				"sql sys INSERT INTO T_RICC_CONFIGITEMS (FID, FNUMBER, FPAGE, FRIGHTPAGE) VALUES (1, 'CI001', 'bd_customer', 'no_such_form')",
				"upgrade UpgradeConfigItemService after 5.0", "upgrade UpgradeConfigItemService after 5.0",
				"sql sys SELECT FPAGE, FRIGHTPAGE FROM T_RICC_CONFIGITEMS");
		// The second run finds nothing left to change, so the conversion happens only once.
		assertSeen(out, "原key值：bd_customer，新key值：2/VJ0PLE8A5A", "key：page修改 总配置数：0",
				"[row] fpage=2/VJ0PLE8A5A frightpage=no_such_form");
	}

	@Test
	public void theDynamicPluginJarIsDeployedAndRemoved() {
		List<String> out = run("upgrade UpgradeExtJarServiceV5_0_0_013 after 5.0.0.013", "query bos_extjar");
		assertSeen(out, "[upgrade] UpgradeExtJarServiceV5_0_0_013 success", "\"number\":\"bamp-ricc-dynamic-1.0.jar\"", "\"appid\":\"1KBEY0C69Q92\"");

		out = run("upgrade UpgradeExtJarService after 5.0", "query bos_extjar");
		assertSeen(out, "[upgrade] UpgradeExtJarService success");
		assertNotSeen(out, "[record] bos_extjar");
	}
}

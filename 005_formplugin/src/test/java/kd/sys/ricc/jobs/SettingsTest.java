/*
 * Tests the ricc settings forms: the init configuration and the user roles its save grants,
 * restore factory settings, target data centres answered by the host's web server on port 17071,
 * the home page's initialisation steps and three small dialogs. Each test signs in with "user" and
 * seeds records with "data" lines before driving the forms. The @After method stops any server a
 * test started.
 */
package kd.sys.ricc.jobs;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.host.WebServer;

/**
 * Settings: the parameter configuration and its rights, restore factory settings, the target data
 * centres (answered by the host's web server on 127.0.0.1), the home page and the small dialogs.
 */
public class SettingsTest extends ConsoleTest {
	/**
	 * Address of the server that the tests start with "serve 17071".
	 */
	private static final String URL = "http://127.0.0.1:17071";
	/**
	 * Two enabled users, 2 and 3; the strong-control test gives roles only to whichever is not on
	 * the controlled list.
	 */
	private static final String USERS = "data bos_user [{\"id\":2,\"number\":\"u2\",\"name\":\"Li\",\"enable\":\"1\"},"
			+ "{\"id\":3,\"number\":\"u3\",\"name\":\"Wang\",\"enable\":\"1\"}]";

	@After
	public void stopServing() {
		WebServer.stop();
	}

	@Test
	public void strongControlSaveForbidsControlledUsersAndRefreshesCachedSettings() {
		// User 2 is added to the controlled-user entry, so only user 3 receives the two role rows.
		List<String> out = run("user 1 admin", USERS, "open ricc_initconfig bill", "set configtype 2", "set envrole 1",
				"click adduser", "select 2", "close", "click save", "confirm yes", "query ricc_initconfig",
				"query perm_userbizrole", "open ricc_datapacket list", "show");
		// strong control: the production row refilled from the preset forbids new and changed data
		assertSeen(out, "[op] save ok", "\"user_entry\":[{", "\"user\":{\"id\":2",
				"\"user\":3,\"bizrole\":1407814994422136832", "\"user\":3,\"bizrole\":1407809474541912064",
				"\"tblnew.enable\":false");
		assertNotSeen(out, "\"user\":2,\"bizrole\"");

		// Switching to envrole 5 and saving removes every role row and re-enables the packet
		// list's new button.
		List<String> dev = run("open ricc_initconfig bill", "set envrole 5", "click save", "query perm_userbizrole",
				"open ricc_datapacket list", "show");
		assertSeen(dev, "[op] save ok", "\"tblnew.enable\":true");
		assertNotSeen(dev, "[record] perm_userbizrole");
	}

	@Test
	public void restoreFactorySettingsClearsTheCentreAndDisablesItsApp() {
		// Seeds a record in each ricc table, a role and an enabled openapi app numbered ricc, all
		// for restore to clear or disable.
		run("user 1 admin", USERS, "open ricc_initconfig bill", "set configtype 2", "set envrole 1", "click save",
				"confirm yes", "data ricc_destaccount {\"number\":\"ricc\",\"evnurl\":\"" + URL + "\"}",
				"data ricc_datapacket {\"number\":\"P001\"}", "data ricc_transfertask {\"billno\":\"T001\"}",
				"data ricc_log {\"billno\":\"P001\"}", "data ricc_initcheck {\"creator\":1}",
				"data perm_bizrole {\"id\":1407809474541912064,\"number\":\"r1\"}",
				"data openapi_3rdapps {\"number\":\"ricc\",\"enable\":\"1\"}");
		List<String> out = run("open ricc_initconfig bill", "click cleardata", "confirm yes",
				"query ricc_initconfig", "query ricc_destaccount", "query ricc_datapacket", "query ricc_transfertask",
				"query ricc_log", "query ricc_initcheck", "query perm_userbizrole", "query perm_bizrole",
				"query openapi_3rdapps");
		assertSeen(out, "[op] cleardata ok", "[success] 恢复出厂设置完成。", "\"number\":\"ricc\",\"enable\":\"0\"");
		// Any ricc_ or perm_ record printed after restore would mean data was left behind.
		assertNotSeen(out, "[record] ricc_");
		assertNotSeen(out, "[record] perm_");
	}

	@Test
	public void onlyAnAdministratorRestoresFactorySettings() {
		run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "click save", "open ricc_initconfig bill");
		// User 2 acts on the form that admin opened; both the button and the direct operation are
		// refused, and the configuration record remains.
		List<String> out = run("user 2", "click cleardata", "op cleardata", "query ricc_initconfig");
		assertSeen(out, "[tip] 当前用户不是管理员", "[op] cleardata failed: 当前用户不是管理员", "[record] ricc_initconfig");
	}

	@Test
	public void aTargetDataCentreIsSavedTestedPickedFromTheTargetAndMadeTheDefault() {
		run("user 1 admin", "serve 17071", "data bos_apiapp {\"number\":\"ricc\",\"secret\":\"s3cret\"}");
		// The first save uses an address without a scheme and fails the format check; the full URL
		// then saves and tests, and the target's data centre list is fetched.
		List<String> out = run("open ricc_destaccount bill", "set evnurl 127.0.0.1:17071", "set appsecuret s3cret",
				"op save", "set evnurl " + URL, "click number", "select entryentity 0", "op returndataop", "op test",
				"op getdatacenterlist", "show", "close", "op save", "query ricc_destaccount", "open ricc_destaccount list",
				"select ricc", "op setdefault");
		assertSeen(out, "[op] save failed | 环境地址格式不正确", "\"fieldVals\":[{\"accountId\":\"ricc\"",
				"[success] 连接成功！", "\"content\":\"" + URL + "环境数据中心信息\\n", "ricc---------ricc",
				"[record] ricc_destaccount {\"id\"", "\"number\":\"ricc\"", "\"status\":\"C\"", "[success] 设置成功。");
	}

	@Test
	public void theListSetsOneDefaultTrimsTheAddressAndReportsAFailedConnection() {
		// Three centres share the number ricc: 11 is the default with the right secret, 12 has
		// spaces around its URL and the wrong secret, and 13 is disabled.
		run("user 1 admin", "serve 17071", "data bos_apiapp {\"number\":\"ricc\",\"secret\":\"s3cret\"}",
				"data ricc_destaccount [{\"id\":11,\"number\":\"ricc\",\"evnurl\":\"" + URL + "\",\"appsecuret\":\"s3cret\",\"enable\":\"1\",\"isdefault\":\"1\"},"
						+ "{\"id\":12,\"number\":\"ricc\",\"evnurl\":\" " + URL + " \",\"appsecuret\":\"wrong\",\"enable\":\"1\"},"
						+ "{\"id\":13,\"number\":\"ricc\",\"evnurl\":\"" + URL + "\",\"enable\":\"0\"}]");
		// 13 is refused as disabled; 12 becomes the only default after the confirm and fails its
		// test; 11 then connects.
		List<String> out = run("open ricc_destaccount list", "select 13", "op setdefault", "select 12", "op setdefault",
				"confirm yes", "op test", "query ricc_destaccount isdefault = 1", "select 11", "op test");
		assertSeen(out, "[tip] 您选择的是被禁用的数据", "连接失败", "wrong app id or secret", "[success] 设置成功。",
				"{\"id\":12,\"number\":\"ricc\",\"evnurl\":\"" + URL + "\"", "[success] 连接成功。");
		assertNotSeen(out, "{\"id\":11");
	}

	@Test
	public void theHomePageShowsTheStepsUntilAnAdministratorFinishesInitialisation() {
		List<String> out = run("user 1 admin", "open ricc_homepage", "show", "click startinit", "click paramssetting",
				"set envrole 5", "click save", "close", "click startinit", "confirm yes", "query ricc_initcheck",
				"click conndatacenter", "close", "show");
		assertSeen(out, "\"initsteppanelap.visible\":true", "[tip] 请先在基础设置-参数设置中完成系统初始化设置。",
				"[form] ricc_initconfig page=ricc_initconfig", "[confirm] 未设置连接数据中心", "[success] 初始化成功。",
				"[record] ricc_initcheck", "\"creator\":1", "[form] ricc_destaccount", "\"initsteppanelap.visible\":false");
	}

	@Test
	public void aNonAdministratorCannotFinishInitialisation() {
		// A non-administrator is refused, and no ricc_initcheck record is written.
		List<String> out = run("user 2", "open ricc_homepage", "click startinit", "query ricc_initcheck");
		assertSeen(out, "[error] 您不是管理员，没有操作权限！");
		assertNotSeen(out, "[record]");
	}

	@Test
	public void theSmallDialogsOpen() {
		List<String> out = run("open ricc_show_content_dialog {\"content\":\"two\\nlines\"}", "show",
				"open ricc_paramconfig", "open ricc_iscdeploy_confirm");
		assertSeen(out, "\"content\":\"two\\nlines\"", "[form] ricc_paramconfig", "[form] ricc_iscdeploy_confirm");
	}
}

/*
 * Tests serve a target from this console and fill ricc_schemeconfig with target account 501,
 * account ricc and user admin, then click bar_begin_init. That runs the initialisation steps,
 * whose statuses are kept on the configuration's rows. The app secret passed in decides whether
 * the connection step passes. Other tests cover reset and factory reset after their confirm, a
 * malformed address, and the lists that a step's link and a flow's button open.
 */
package kd.sys.ricc.jobs;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.host.WebServer;

/**
 * Integration initialisation (ricc_schemeconfig, IscInitTask and its seven steps against the target
 * that the console serves), reset and factory reset, and the integration lists opened from the centre.
 */
public class IntegrationInitialisationTest extends ConsoleTest {
	/** An administrator, a target served here whose app secret is {@code secret}, the form filled in. */
	private List<String> startInitialisation(String secret) {
		// "serve 0" must come first, since WebServer.port() reads back the port it was given for
		// the target url.
		run("user 1 admin", "serve 0");
		// The target account's appsecuret is s3cret, so any other secret in bos_apiapp makes the
		// connection test fail.
		return run("data bos_user {\"id\":1,\"number\":\"admin\",\"isadmin\":true}",
				"data bos_apiapp {\"number\":\"ricc\",\"secret\":\"" + secret + "\"}",
				"data ricc_destaccount {\"id\":501,\"number\":\"t\",\"evnurl\":\"http://127.0.0.1:" + WebServer.port()
						+ "/ierp\",\"appsecuret\":\"s3cret\"}",
				"data ricc_basedata_item {\"id\":1700000000000003001,\"number\":\"bd_currency\",\"ispreset\":true}",
				"open ricc_schemeconfig bill", "set connectionenv 501", "set account ricc", "set user admin",
				"click bar_begin_init", "show");
	}

	@Test
	public void initialisationRunsTheSevenStepsAgainstTheTarget() {
		List<String> out = startInitialisation("s3cret");
		// The database link ricc_ierp_link must carry the served port and the webapp /ierp taken
		// from the url.
		out.addAll(run("query ricc_basedata_item", "query isc_database_link number = ricc_ierp_link"));
		assertSeen(out, "[success] 初始化任务开始执行", "\"init_status\":\"3\"", "方案总数131，已导入完成", "服务流程已全部发布",
				"测试连接成功", "部署成功", "\"success.visible\":true", "\"server_port\":\"" + WebServer.port() + "\"",
				"\"webapp\":\"/ierp\"", "\"number\":\"RICC_TR_001\"", "\"deployed\":\"1\"");
		// No step may be left at status 1, not started.
		assertNotSeen(out, "\"taskstatus\":\"1\"");
	}

	@Test
	public void aFailingStepStopsTheRunAndSaysWhy() {
		List<String> out = startInitialisation("other");
		// the connection test (step 6) fails with the target's answer; the deployment (step 7) never starts
		assertSeen(out, "\"init_status\":\"4\"", "\"taskstatus\":\"4\",\"handlepage\":\"连接器配置\",\"impledetails_tag\":\"app ricc: wrong app id or secret\"",
				"\"taskstatus\":\"1\",\"handlepage\":\"连接器配置\",\"impledetails_tag\":\"\"", "\"fail.visible\":true", "progressbar {\"percent\":90}");
	}

	@Test
	public void eachReRunAfterAFailedRunEndsWithEveryRowsFinalStatus() {
		startInitialisation("other");
		// Each of five reruns must end the same way.
		for (int i = 0; i < 5; i++) {
			run("click bar_begin_init");
			// the steps' statuses, in order: five done, the connection test failed, the deployment not started
			Matcher status = Pattern.compile("\"taskstatus\":\"(\\d)\"").matcher(String.join("\n", run("query ricc_schemeconfig")));
			StringBuilder statuses = new StringBuilder();
			while (status.find()) {
				statuses.append(status.group(1));
			}
			// Seven digits: 3 for each of the five finished steps, 4 for the failed connection
			// test and 1 for the deployment that never started.
			assertEquals("3333341", statuses.toString());
		}
	}

	@Test
	public void anAddressThatIsNoUrlStartsNothing() {
		// An address with no scheme is refused before initialisation starts, and init_status stays
		// 1.
		List<String> out = run("user 1 admin", "open ricc_schemeconfig bill", "set current_sys_url 127.0.0.1/ierp",
				"click bar_begin_init", "query ricc_schemeconfig");
		assertSeen(out, "[tip] 地址格式不正确", "\"init_status\":\"1\"");
		assertNotSeen(out, "[op] begininit");
	}

	@Test
	public void resetAndFactoryResetAfterTheConfirm() {
		startInitialisation("s3cret");
		// Reset removes the database link and sets init_status back to 1. Answering no to
		// cleardata keeps the configuration.
		List<String> out = run("click bar_reset_setting", "query isc_database_link number = ricc_ierp_link",
				"op cleardata", "confirm no", "query ricc_schemeconfig");
		assertSeen(out, "[success] 重置设置成功", "\"init_status\":\"1\"", "[confirm] 恢复出厂设置后会清除以下数据");
		assertNotSeen(out, "[record] isc_database_link");
		// A confirmed factory reset closes the form, deletes the configuration and empties the
		// items' scheme entries.
		out = run("op cleardata", "confirm yes", "query ricc_schemeconfig", "query ricc_basedata_item");
		assertSeen(out, "[op] cleardata ok", "[success] 恢复出厂设置完成", "[closed] ricc_schemeconfig", "\"ricc_schemeentry\":[]");
		assertNotSeen(out, "[record] ricc_schemeconfig");
	}

	@Test
	public void aStepsLinkOpensItsSchemesUnderTheCentresCategories() {
		startInitialisation("s3cret");
		// A trigger in another category, which the opened list must not show.
		run("data isc_data_copy_trigger {\"number\":\"RICC_OTHER\",\"schema_category\":\"其他\"}");
		// The link on row 1's handlepage opens that step's schemes under the centre's category
		// tree.
		List<String> out = run("link handlepage 1", "show");
		assertSeen(out, "[form] isc_data_copy_trigger", "\"number\":\"RICC_TR_098\"", "\"selected\":\"customsystem\"",
				"[自定义分类(root)[实施配置中心(1262283160238951424)[星瀚系统(1387527446546353152)]]]");
		assertNotSeen(out, "RICC_OTHER");
	}

	@Test
	public void aFlowInstancesButtonOpensItsExecutionRecords() {
		// Log 21 refers to flow 11, whose release 12 has instance 31. The instance's output lists
		// number E1 and id 42, so E1 and E3 must show but E2 must not.
		run("user 1 admin",
				"data ricc_basedata_log {\"id\":21,\"isctype\":\"isc_service_flow\",\"scheme\":{\"$entity\":\"isc_service_flow\",\"id\":11}}",
				"data isc_service_flow_r {\"id\":12,\"flow\":11}",
				"data isc_sf_proc_inst {\"id\":31,\"flow\":12,\"output\":\"{\\\"ricc_number_list\\\":[\\\"E1\\\"],\\\"ricc_id_list\\\":[\\\"42\\\"]}\"}",
				"data isc_data_copy_execution [{\"id\":40,\"number\":\"E1\"},{\"id\":41,\"number\":\"E2\"},{\"id\":42,\"number\":\"E3\"}]");
		// The first check_log click has no row selected and gets the tip; after instance 31 is
		// selected, the second opens the executions.
		List<String> out = run("open ricc_basedata_log list", "link billno 21", "click check_log", "select 31", "click check_log", "show");
		assertSeen(out, "[form] isc_sf_proc_inst", "[tip] 请先选择要查看的行！", "[form] isc_data_copy_execution",
				"{\"id\":40,\"number\":\"E1\"}", "{\"id\":42,\"number\":\"E3\"}");
		assertNotSeen(out, "\"number\":\"E2\"");
	}
}

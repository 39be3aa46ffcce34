package kd.sys.ricc.jobs;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

/**
 * Base-data sync to a target environment (here this host, serving on a port of its own), the sync
 * logs, the base-data centre's items, tree and schemes, and the run logs of the schemes.
 */
public class BaseDataSyncAndCentreTest extends ConsoleTest {
	/**
	 * Left open at its end for callers to append fields and the closing brace. Group 11 is the
	 * tree node that centre writes, and orderfield 01.01 places the item first under group 01.
	 */
	private static final String ITEM = "data ricc_basedata_item {\"id\":31,\"number\":\"BD001\",\"name\":\"Currency\",\"group\":{\"id\":11},"
			+ "\"page\":{\"id\":\"bd_currency\"},\"pagetype\":\"bos_list\",\"canexcel\":true,\"orderfield\":\"01.01\"";

	/** A configured centre, a target that knows the user's phone, two currencies and the item of the item line. */
	private List<String> centre(String item) {
		// The configuration is saved with env role 5 before the records. The bos_apiapp secret
		// s3cret matches the target account's appsecuret, which lets the token request pass. The
		// item comes last, and then the port is served.
		return run("user 1 admin", "data bos_user {\"id\":1,\"number\":\"admin\",\"phone\":\"13800000001\",\"isadmin\":true}",
				"open ricc_initconfig bill", "set envrole 5", "click save",
				"data bos_sysparameter {\"appid\":\"0\",\"number\":\"importtrmplatehasid\",\"value\":true}",
				"data bos_apiapp {\"number\":\"ricc\",\"secret\":\"s3cret\"}",
				"data ricc_destaccount {\"id\":21,\"number\":\"ricc\",\"name\":\"target\",\"evnurl\":\"http://127.0.0.1:17414\","
						+ "\"appsecuret\":\"s3cret\",\"isdefault\":\"1\",\"enable\":true}",
				"data bos_formmeta {\"id\":\"bd_currency\",\"number\":\"bd_currency\"}",
				"data ricc_basedata_tree {\"id\":11,\"number\":\"G1\",\"name\":\"group\",\"enable\":\"1\",\"orderfield\":\"01\",\"level\":1}",
				"data bd_currency [{\"id\":41,\"number\":\"CNY\",\"name\":\"人民币\"},{\"id\":42,\"number\":\"USD\",\"name\":\"美元\"}]",
				item, "serve 17414");
	}

	private List<String> sync() {
		// Opens BD001's data list, ticks both currencies, clicks ricc_sync, shows the confirm
		// form, accepts it with btnok and shows the progress form.
		return run("open ricc_basedata_item list", "link number BD001", "select 41 42", "click ricc_sync", "show", "click btnok", "show");
	}

	@Test
	public void syncSendsTheSelectedRowsToTheTargetWhichImportsThem() {
		centre(ITEM + "}");
		List<String> out = sync();
		// The import on the target reports total 2 and failed 0. The confirm form defaults to
		// account 21 and to the user's phone.
		assertSeen(out, "[form] bd_currency", "\"riccFormId\":\"bd_currency\"", "[form] ricc_bdsync_confirm",
				"\"connectionenv\":{\"id\":21", "\"connectionuser\":\"13800000001\"", "[form] ricc_bdsync_progress",
				"[api] login.do: user 13800000001", "[import] bd_currency", ": total 2, failed 0",
				"[task] 基础数据同步 ended: COMPLETED", "\"successpanel.visible\":true");
		// The sync log keeps the target user, result 0, and the total and success counts.
		assertSeen(run("query ricc_bdsync_log"), "\"taruser\":\"13800000001\"", "\"result\":0", "\"total\":2", "\"success\":2");
	}

	@Test
	public void aFailedSyncOpensItsLogWithTheReason() {
		// Template id 999 has no template record, so the failed sync opens its log with that
		// reason.
		centre(ITEM + ",\"importtemplateid\":\"999\"}");
		assertSeen(sync(), "[form] ricc_bdsync_log", "引入引出模板已被删除或尚未配置");

		// The item is rewritten without the template, the admin's phone is changed, and the target
		// gets a wrong secret, so the token request is refused.
		run(ITEM + "}", "data bos_user {\"id\":1,\"number\":\"admin\",\"phone\":\"13900000009\",\"isadmin\":true}",
				"data ricc_destaccount {\"id\":21,\"number\":\"ricc\",\"name\":\"target\","
				+ "\"evnurl\":\"http://127.0.0.1:17414\",\"appsecuret\":\"wrong\",\"isdefault\":\"1\",\"enable\":true}");
		List<String> out = sync();
		// the phone last used for that target comes back as the default
		assertSeen(out, "\"connectionuser\":\"13800000001\"", "getAppToken.do refused", "[form] ricc_bdsync_log", "获取appToken失败");
		// Login fails before anything is sent, so no import line is printed.
		assertNotSeen(out, "[import]");
	}

	@Test
	public void thePageParametersOfTheItemReachTheTargetsImport() {
		// the import adds the rows as new records instead of matching them by id
		centre(ITEM + ",\"pageenterparam\":\"{\\\"params\\\":{\\\"setCustomParam\\\":{\\\"Type\\\":\\\"new\\\"}}}\"}");
		sync();
		// Two currencies plus the two imported as new make four. The console echoes each command
		// as its first printed line, so one line is subtracted.
		assertEquals(4, run("query bd_currency").size() - 1);
	}

	@Test
	public void aSyncLogReopensTheProgressOfARunningSyncAndDownloadsTheExportedData() {
		centre(ITEM + "}");
		sync();
		// Log 000001 belongs to a finished sync, so opening it shows no progress form.
		// viewexportdata opens the export log and downloads the file.
		List<String> out = run("close", "open ricc_bdsync_log list", "link billno 000001", "click viewexportdata", "close");
		assertSeen(out, "[form] bos_exportlog", "[download] /export/bd_currency_");
		assertNotSeen(out, "[form] ricc_bdsync_progress");

		// get(1) skips the echoed command and takes the first log record, whose JSON starts at its
		// first brace.
		String log = run("query ricc_bdsync_log").get(1);
		String taskId = JSON.parseObject(log.substring(log.indexOf('{'))).getString("taskid");
		// Log 7 reuses the finished sync's task id with result 3, and log 8 has result 2 and no
		// task. Only log 7 reopens the progress page, which the count checks.
		out = run("data ricc_bdsync_log {\"id\":7,\"billno\":\"000007\",\"taskid\":\"" + taskId + "\",\"result\":\"3\"}",
				"data ricc_bdsync_log {\"id\":8,\"billno\":\"000008\",\"result\":\"2\"}",
				"open ricc_bdsync_log list", "link billno 000007", "close", "link billno 000008");
		assertSeen(out, "[form] ricc_bdsync_progress page", "[form] ricc_bdsync_log page");
		assertEquals(1, count(out, "[form] ricc_bdsync_progress"));
	}

	@Test
	public void anItemTakesItsOrderPageTypeTemplateAndPageParametersAndItsStatusFromItsOperations() {
		centre(ITEM + "}");
		// BD002 goes under group 11 after BD001, so its order field becomes 01.02. The
		// page-parameter dialog turns method, name and value rows into the pageenterparam JSON.
		// Save and then modify show status C and then A, and a new tree group gets order field 02.
		List<String> out = run("data bos_importtemplate {\"id\":61,\"number\":\"T1\"}", "open ricc_basedata_item bill",
				"set group 11", "set page bd_currency", "set importtemplate 61", "set number BD002",
				"click pageenterparam", "set methodname setCustomParam 0", "set name mode 0", "set value quick 0", "click btnok",
				"click save", "show", "op modify", "show", "open ricc_basedata_tree bill", "show");
		assertSeen(out, "\"orderfield\":\"01.02\"", "\"pagetype\":\"bos_list\"", "\"importtemplateid\":\"61\"",
				"\"pageenterparam\":\"{\\\"params\\\":{\\\"setCustomParam\\\":{\\\"mode\\\":\\\"quick\\\"}}}\"", "\"status\":\"C\"",
				"\"status\":\"A\"", "\"orderfield\":\"02\"");
	}

	@Test
	public void aGroupMovedUnderAnotherTakesItsOrderAndLevelAndTheTreeOpensAgain() {
		centre(ITEM + "}");
		// G2 is saved under group 11 and takes level 2. Item BD002 is then placed in G2 by its
		// number.
		List<String> out = run("open ricc_basedata_tree bill", "set number G2", "set name sub", "set parent 11", "click save",
				"query ricc_basedata_tree number = G2", "open ricc_basedata_tree bill", "show", "close",
				"data ricc_basedata_item {\"id\":32,\"number\":\"BD002\",\"group\":{\"number\":\"G2\"},\"page\":{\"id\":\"bd_currency\"}}",
				"open ricc_basedata_item list", "show");
		// The check starts at the echoed open line, so BD002 must be seen on the reopened list
		// itself.
		assertSeen(out.subList(out.indexOf("> open ricc_basedata_item list"), out.size()), "\"number\":\"BD002\"");
		assertSeen(out, "\"level\":2", "\"orderfield\":\"01.01\"", "\"parent\":{\"id\":11", "\"orderfield\":\"02\"");
		assertNotSeen(out, "[exception]");
	}

	@Test
	public void theListsSyncShowsTheItemsSchemesAndRunsOneNow() {
		// Manual trigger 51 is enabled, and a scheme configuration with init_status 3 names the
		// target url that the layout form shows.
		run("data isc_data_copy_trigger {\"id\":51,\"number\":\"RICC_T1\",\"enable\":\"1\",\"trigger_type\":\"manual\"}",
				"data ricc_schemeconfig {\"id\":1384008697021203456,\"init_status\":\"3\",\"evnurl\":\"http://127.0.0.1:17414\"}");
		centre(ITEM + ",\"ricc_schemeentry\":[{\"scheme\":{\"$entity\":\"isc_data_copy_trigger\",\"id\":51},\"isctype\":\"isc_data_copy_trigger\"}]}");
		// isc_sync opens the item layout listing its schemes. isc_execute on row 0, after the
		// confirm, starts data copy RICC_T1.
		List<String> out = run("open ricc_basedata_item list", "select 31", "op isc_sync", "show", "select ricc_schemeentry 0", "op isc_execute",
				"confirm yes");
		assertSeen(out, "[form] ricc_basedata_itemlayout", "\"scheme\":{\"id\":51", "当前数据中心--> http://127.0.0.1:17414",
				"[isc] data copy RICC_T1 started");
	}

	@Test
	public void aSchemeIsDisabledEnabledAndRunNowThroughTheIntegrationServicesAndItsRunLogOpensWhatItDid() {
		run("data isc_data_copy_trigger {\"id\":51,\"number\":\"RICC_T1\",\"enable\":\"1\",\"trigger_type\":\"manual\"}",
				"data isc_service_flow {\"id\":52,\"number\":\"RICC_F1\",\"enable\":\"1\"}",
				"data isc_service_flow_r {\"id\":53,\"flow\":{\"$entity\":\"isc_service_flow\",\"id\":52},\"number\":\"RICC_F1\","
						+ "\"init_mode\":\"manual\",\"version\":1,\"define_json_tag\":\"{\\\"variables\\\":[]}\"}");
		centre(ITEM + ",\"ricc_schemeentry\":[{\"scheme\":{\"$entity\":\"isc_data_copy_trigger\",\"id\":51},\"isctype\":\"isc_data_copy_trigger\"},"
				+ "{\"scheme\":{\"$entity\":\"isc_service_flow\",\"id\":52},\"isctype\":\"isc_service_flow\"}]}");
		// Row 0 is disabled, so running it is refused and the query shows enable 0. After it is
		// enabled again it runs. Row 1, the service flow, runs its release 53.
		List<String> out = run("open ricc_basedata_item bill 31", "select ricc_schemeentry 0", "op disableentry", "op isc_execute",
				"query isc_data_copy_trigger", "op enableentry", "op isc_execute", "confirm yes", "show", "close",
				"select ricc_schemeentry 1", "op isc_execute", "confirm yes", "show", "close");
		assertSeen(out, "[success] 禁用成功", "[error] 勾选的方案已被禁用", "\"enable\":\"0\"", "[success] 启用成功",
				"[isc] data copy RICC_T1 started", "\"data_copy_trigger\":{\"id\":51", "[isc] service flow RICC_F1 started",
				"\"flow\":{\"id\":53");

		// Run logs are linked by scheme number, and each opens the execution records of what that
		// scheme did.
		out = run("open ricc_basedata_log list", "link billno RICC_T1", "show", "close", "link billno RICC_F1", "show");
		assertSeen(out, "[form] isc_data_copy_execution", "\"number\":\"RICC_T1-", "[form] isc_sf_proc_inst", "\"input\":\"[]\"");
	}

	/**
	 * Counts the lines that contain the fragment, repeats included.
	 */
	private static int count(List<String> lines, String fragment) {
		return (int) lines.stream().filter(l -> l.contains(fragment)).count();
	}
}

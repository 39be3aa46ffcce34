/*
 * Each test builds item CI01 (id 201), whose importtype is custom and whose plugin names a class
 * in kd.sys.ricc.common.datapacket.impl, writes packet P001 (id 300) as a plain record, and opens
 * the item's page. addChangeAndSync ticks records and adds them to P001, changes them, and runs
 * SyncDataPacketTask on packet 300. The test then queries the entity and expects completesdp 1
 * with the original values back, or else a refusal message. itemPage must run first, since the
 * other helpers act on the page it leaves open.
 */
package kd.sys.ricc.jobs;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The custom packet kinds: an item whose import type is "custom" names the class that packs the rows
 * ticked on its page (rules, roles, print and voucher templates, workflow designs) and imports them on
 * sync. Each kind's records go into packet P001, are changed, and stand again after the sync, which
 * runs here as the task that the packet list's sync dispatches.
 */
public class CustomPacketKindsTest extends ConsoleTest {
	/**
	 * selectRows names pk 300, the id that itemPage gives P001, so the sync restores from that
	 * packet.
	 */
	private static final String SYNC = "task kd.sys.ricc.common.schedule.sync.SyncDataPacketTask {\"selectRows\":\"[{\\\"pk\\\":300}]\"}";
	/**
	 * Picks packet 300 and returns it. The click that opens the chooser is among the caller's own
	 * lines.
	 */
	private static final String[] TO_P001 = {"select 300", "op returnpacket"};
	/**
	 * The page type of list pages. Dynamic-form pages pass their own page type and parameter page.
	 */
	private static final String LIST = "\"pagetype\":\"bos_list\"";

	/** The settings, packet P001, the records and item CI01 of the kind (its page, page type and more fields); the page opened. */
	private void itemPage(String kind, String page, String item, String... records) {
		// The page's form metadata belongs to app 100. A bd_currency form is also written, which
		// the role rights and the workflow designs refer to.
		run("user 1 admin", "open ricc_initconfig bill", "click save", "data bos_devportal_bizapp {\"id\":100,\"number\":\"bizapp\"}",
				"data bos_formmeta [{\"id\":\"" + page + "\",\"number\":\"" + page + "\",\"bizappid\":{\"$entity\":\"bos_devportal_bizapp\",\"id\":100}},"
						+ "{\"id\":\"bd_currency\",\"number\":\"bd_currency\"}]",
				"data ricc_configitems {\"id\":201,\"number\":\"CI01\",\"name\":\"规则\",\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"" + page + "\"},"
						+ "\"supportaddtopacket\":true,\"relylevel\":1,\"group\":{\"$entity\":\"ricc_configgroup\",\"enable\":\"1\"},"
						+ "\"importtype\":\"custom\",\"plugin\":\"kd.sys.ricc.common.datapacket.impl." + kind + "\"," + item + "}",
				"data ricc_datapacket {\"id\":300,\"number\":\"P001\",\"name\":\"first\",\"status\":\"A\",\"packettype\":\"1\",\"enable\":\"1\"}");
		// The kind's records are written after the item and the packet, and before the page is
		// opened, so that the page lists them.
		run(records);
		run("open ricc_configitems list", "select 201", "click data_config");
	}

	private void listOf(String kind, String entity, String records) {
		// The usual case: the list page is the entity itself, filled with the given records.
		itemPage(kind, entity, LIST, "data " + entity + " " + records);
	}

	/** Adds the ticked rows to P001 (the lines tick them), then runs the change lines and the sync; what the sync and the query print. */
	private List<String> addChangeAndSync(String[] add, String change, String query) {
		List<String> out = run(add);
		out.addAll(run(TO_P001));
		// The add must succeed before the change, or the sync would have nothing to restore.
		assertSeen(out, "[success] 添加到传输包成功。");
		// The change comes after packing, so the packet holds the old values and the sync has to
		// write them back.
		run(change);
		// Only the sync and the query are returned, not the add.
		return run(SYNC, "query " + query);
	}

	/** The record with the key, added, renamed and synced, stands as it was. */
	private void assertStandsAgain(String entity, String pk, String original) {
		// The change writes just the key and the name "changed". Numeric keys go in bare and
		// others quoted: pk 51 gives {"id":51,...} and pk C1 gives {"id":"C1",...}.
		List<String> out = addChangeAndSync(new String[] {"select " + pk, "click add_datapacket"},
				"data " + entity + " {\"id\":" + (pk.matches("\\d+") ? pk : "\"" + pk + "\"") + ",\"name\":\"changed\"}", entity);
		assertSeen(out, "\"completesdp\":\"1\"", original);
		assertNotSeen(out, "changed");
	}

	@Test
	public void conversionRulesStandAgainAfterTheSync() {
		// The conversion rules' list page, botp_crlist, differs from their entity, so itemPage is
		// called directly.
		itemPage("BOTPImpl", "botp_crlist", LIST, "data botp_convertrule {\"id\":\"C1\",\"number\":\"CR1\",\"name\":\"订单转发票\",\"source\":\"sm_order\"}");
		assertStandsAgain("botp_convertrule", "C1", "{\"id\":\"C1\",\"number\":\"CR1\",\"name\":\"订单转发票\",\"source\":\"sm_order\"}");
	}

	@Test
	public void writeBackRulesStandAgainAfterTheSync() {
		listOf("WritebackruleImpl", "botp_writebackrule", "{\"id\":\"W1\",\"number\":\"WB1\",\"name\":\"反写数量\"}");
		assertStandsAgain("botp_writebackrule", "W1", "\"name\":\"反写数量\"");
	}

	@Test
	public void balanceUpdateRulesStandAgainAfterTheSync() {
		listOf("BalanceUpdateRuleImpl", "bal_balanceupdaterule", "{\"id\":\"B1\",\"number\":\"BU1\",\"name\":\"库存余额\"}");
		assertStandsAgain("bal_balanceupdaterule", "B1", "\"name\":\"库存余额\"");
	}

	@Test
	public void rolesStandAgainWithTheirRights() {
		listOf("PermRoleImpl", "perm_role", "{\"id\":\"R1\",\"number\":\"ROLE1\",\"name\":\"采购员\",\"entry\":[{\"entitytype\":\"bd_currency\",\"permitem\":\"47150e89000000ac\"}]}");
		// The right is compared by its entity type and permission item, exactly as they stand in
		// the record.
		assertStandsAgain("perm_role", "R1", "\"entitytype\":\"bd_currency\",\"permitem\":\"47150e89000000ac\"");
	}

	@Test
	public void businessRolesStandAgainWithTheirDisabledItems() {
		listOf("PermBizRoleImpl", "perm_bizrole", "{\"id\":51,\"number\":\"BR1\",\"name\":\"禁用新增\",\"bizroledisperm\":[{\"entitytype\":\"bd_currency\",\"permitem\":\"p1\"}]}");
		assertStandsAgain("perm_bizrole", "51", "\"name\":\"禁用新增\",\"bizroledisperm\":[{");
	}

	@Test
	public void presetRolesAreNotPacked() {
		// A role numbered RICC_COMMON_ROLE_S is refused before packing.
		listOf("PermRoleImpl", "perm_role", "{\"id\":\"R0\",\"number\":\"RICC_COMMON_ROLE_S\"}");
		assertSeen(run("select R0", "click add_datapacket", "select 300", "op returnpacket"), "[error] 添加到传输包失败！原因：实施配置中心预置的通用角色无需进行传输");
		// listOf runs itemPage again on the same host, rewriting item 201 with the business-role
		// kind. The two roles with these ids are refused as well.
		listOf("PermBizRoleImpl", "perm_bizrole", "[{\"id\":1407809474541912064},{\"id\":1407814994422136832}]");
		assertSeen(run("select 1407809474541912064 1407814994422136832", "click add_datapacket", "select 300", "op returnpacket"),
				"[error] 添加到传输包失败！原因：实施配置中心预置的业务角色无需进行传输");
	}

	@Test
	public void operationRulesTickedInTheAssignmentGridStandAgain() {
		// The assignment grid is a dynamic form. Its row 0 is filled field by field and ticked
		// with "select operationruleobj_list 0".
		itemPage("PermOpRuleImpl", "perm_operationruleassign", "\"pagetype\":\"bos_dynamicform\"",
				"data perm_operationrule {\"id\":\"OR1\",\"number\":\"OPR1\",\"name\":\"保存规则\",\"operation\":\"save\"}");
		List<String> out = addChangeAndSync(new String[] {"set operationrule_id OR1 0", "set operation save 0", "set name 保存规则 0",
			"select operationruleobj_list 0", "click add_datapacket"}, "data perm_operationrule {\"id\":\"OR1\",\"name\":\"changed\"}", "perm_operationrule");
		assertSeen(out, "\"completesdp\":\"1\"", "{\"id\":\"OR1\",\"number\":\"OPR1\",\"name\":\"保存规则\",\"operation\":\"save\"}");
	}

	@Test
	public void printTemplatesStandAgainAfterTheSync() {
		// Manage record 71 has type B and points at print metadata 61, which is written next. That
		// metadata, design data included, is what the test expects back after the sync.
		listOf("PrintTplImpl", "bos_manageprinttpl", "{\"id\":71,\"printtplid\":{\"$entity\":\"bos_printmeta\",\"id\":61},\"type\":\"B\"}");
		run("data bos_printmeta {\"id\":61,\"number\":\"TPL1\",\"name\":\"币别打印\",\"data\":\"<design/>\"}");
		List<String> out = addChangeAndSync(new String[] {"select 71", "click add_datapacket"}, "data bos_printmeta {\"id\":61,\"number\":\"TPL1\",\"name\":\"changed\"}", "bos_printmeta");
		assertSeen(out, "\"completesdp\":\"1\"", "{\"id\":61,\"number\":\"TPL1\",\"name\":\"币别打印\",\"data\":\"<design/>\"");
	}

	@Test
	public void oldPrintTemplatesAndAWholeExportTheItemForbidsAreRefused() {
		// Record 72 has type A and is refused as an old template. With canexportall false, the
		// one-click AddDataPacketTask for guide 201 is refused too.
		itemPage("PrintTplImpl", "bos_manageprinttpl", LIST + ",\"canexportall\":false", "data bos_manageprinttpl {\"id\":72,\"printtplid\":{\"$entity\":\"bos_printmeta\",\"id\":62},\"type\":\"A\"}");
		assertSeen(run("select 72", "click add_datapacket", "select 300", "op returnpacket"), "[error] 添加到传输包失败！原因：勾选数据存在旧模板，旧模板不支持导出。");
		List<String> out = run("task kd.sys.ricc.common.schedule.addpacket.AddDataPacketTask {\"selectedPacket\":{\"pkv\":300,\"nu\":\"P001\"},\"packettype\":\"1\",\"guideId\":201}");
		assertSeen(out, "不支持一键打包");
	}

	@Test
	public void voucherTemplatesStandAgainUnderTheOrganisationPicked() {
		// Template 41 belongs to org 1. The parameter page ricc_vchimportparam asks for an
		// organisation, and ORG02 is picked, so the restored template carries org 2.
		itemPage("VchtemplateImpl", "ai_vchtemplate_configs", "\"pagetype\":\"bos_dynamicform\",\"custparampage\":\"ricc_vchimportparam\"",
				"data bos_org [{\"id\":1,\"number\":\"ORG01\"},{\"id\":2,\"number\":\"ORG02\"}]", "data ai_vchtemplate {\"id\":41,\"number\":\"VT1\",\"name\":\"收款凭证\",\"org\":1}");
		List<String> out = addChangeAndSync(new String[] {"set fbillid 41 0", "set fbillno VT1 0", "set fdescription 收款凭证 0", "select entryentity 0",
			"click add_datapacket", "click org", "select ORG02", "close", "click btnok"}, "data ai_vchtemplate {\"id\":41,\"name\":\"changed\"}", "ai_vchtemplate");
		assertSeen(out, "\"completesdp\":\"1\"", "{\"id\":41,\"number\":\"VT1\",\"name\":\"收款凭证\",\"org\":2}");
	}

	/**
	 * Model 81, key Proc_cur, for bill bd_currency; resource 91 holds its design. Three tests use
	 * it.
	 */
	private static final String MODEL = "{\"id\":81,\"key\":\"Proc_cur\",\"number\":\"Proc_cur\",\"name\":\"币别审批\",\"entrabill\":\"bd_currency\",\"type\":\"AuditFlow\",\"resourceid\":91}";

	@Test
	public void workflowDesignsStandAgainAfterTheSync() {
		listOf("WFModelImpl", "wf_model", MODEL);
		run("data wf_resource {\"id\":91,\"data\":\"{\\\"nodes\\\":[{\\\"id\\\":\\\"start\\\"}]}\"}");
		List<String> out = addChangeAndSync(new String[] {"select 81", "click add_datapacket"},
				"data wf_model {\"id\":81,\"key\":\"Proc_cur\",\"entrabill\":\"bd_currency\",\"name\":\"changed\"}", "wf_model");
		assertSeen(out, "\"completesdp\":\"1\"", "\"entrabill\":\"bd_currency\"", "\"name\":\"币别审批\"", "\"type\":\"AuditFlow\"");
		assertNotSeen(out, "changed");
	}

	@Test
	public void aWorkflowDesignWhoseKeyAnotherBillHoldsIsNotImported() {
		listOf("WFModelImpl", "wf_model", MODEL);
		// The change keeps key Proc_cur but ties it to bd_other. The sync finds the key held by
		// another bill and logs state 2 with completesdp 0.
		List<String> out = addChangeAndSync(new String[] {"select 81", "click add_datapacket"},
				"data wf_model {\"id\":81,\"key\":\"Proc_cur\",\"entrabill\":\"bd_other\"}", "ricc_log");
		assertSeen(out, "\"completesdp\":\"0\"", "\"state\":\"2\"", "已存在流程编码为 Proc_cur 的其他单据流程，单据不一致，不能导入。");
	}

	@Test
	public void workflowProcessesStandAgainAsTheirNextVersion() {
		// replace inserts version 1 just before resourceid in the model JSON, making it a process
		// definition.
		listOf("WFProcessImpl", "wf_processdefinition", MODEL.replace("\"resourceid\"", "\"version\":1,\"resourceid\""));
		// Resource 93 holds the design of S1, the default scheme of definition 81.
		run("data wf_resource [{\"id\":91,\"data\":\"{}\"},{\"id\":93,\"data\":\"{\\\"nodes\\\":[{\\\"id\\\":\\\"audit\\\"}]}\"}]",
				"data wf_scheme {\"id\":94,\"processdefinitionid\":81,\"number\":\"S1\",\"isdefault\":true,\"jsonresourceid\":93}");
		// The change line is empty, so the records are left as they were packed.
		List<String> out = addChangeAndSync(new String[] {"select 81", "click add_datapacket"}, "", "wf_processdefinition");
		assertSeen(out, "\"completesdp\":\"1\"", "\"version\":2");
		// After the sync, S1 is found twice; one line is subtracted for the echoed command.
		assertEquals(2, run("query wf_scheme number = S1").size() - 1);
	}
}

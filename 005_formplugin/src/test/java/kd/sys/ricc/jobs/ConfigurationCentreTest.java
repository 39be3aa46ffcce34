/*
 * Exercises the configuration centre through command scripts and checks the printed output lines.
 * centre puts a fixed setup script before each test's own lines and passes the whole script to run
 * from ConsoleTest. The setup saves the init config and loads an app, a page, two groups and three
 * items. Later run calls in a test carry on from the state the earlier script left, which is why
 * they can start with close or op save. Many assertions look only at the output between command
 * echoes such as "> row 21", so each string is checked just in the part of the run meant to
 * produce it.
 */
package kd.sys.ricc.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The configuration centre: the items (ricc_configitems) as a tree list and as a bill with its dialogs,
 * the operations that keep the controlled-page list and the ricc roles, and the group tree (ricc_configtree).
 */
public class ConfigurationCentreTest extends ConsoleTest {
	/**
	 * Two perm_bizrole records, numbered disable_new and disable_modify. Tests that need the roles
	 * pass this as the first extra line; aControlledItemNeedsItsPageAndTheRiccRoles leaves it out
	 * to force the failure path.
	 */
	private static final String ROLES = "data perm_bizrole [{\"id\":1407814994422136832,\"number\":\"disable_new\"},"
			+ "{\"id\":1407809474541912064,\"number\":\"disable_modify\"}]";

	/** A production environment with an app, a page, two groups (one disabled) and three items; then the lines. */
	private List<String> centre(String... lines) {
		List<String> all = new ArrayList<>(Arrays.asList("user 1 admin", "open ricc_initconfig bill", "set envrole 1", "click save",
				"data bos_devportal_bizapp {\"id\":100,\"number\":\"bd\",\"name\":\"Base data\"}",
				"data bos_formmeta {\"id\":200,\"number\":\"bd_currency\",\"name\":\"Currency\",\"bizappid\":\"100\","
						+ "\"basedatafield\":{\"$entity\":\"bos_entityobject\",\"id\":300,\"number\":\"bd_currency\"}}",
				"data ricc_configtree [{\"id\":10,\"number\":\"G1\",\"name\":\"Basics\",\"enable\":\"1\",\"orderfield\":\"01\",\"level\":1},"
						+ "{\"id\":11,\"number\":\"G2\",\"name\":\"Retired\",\"enable\":\"0\",\"orderfield\":\"02\",\"level\":1}]",
				"data ricc_configitems [{\"id\":21,\"number\":\"CI002\",\"name\":\"Second\",\"group\":{\"id\":10},\"orderfield\":\"01.02\","
						+ "\"page\":{\"id\":200},\"pagetype\":\"bos_list\",\"helptext\":\"line one<br>line two\",\"relylevel\":2},"
						+ "{\"id\":20,\"number\":\"CI001\",\"name\":\"Currencies\",\"group\":{\"id\":10},\"orderfield\":\"01.01\",\"page\":{\"id\":200},"
						+ "\"pagetype\":\"bos_list\",\"controlled\":true,\"supportaddtopacket\":true,\"helptext\":\"\","
						+ "\"pageenterparam\":\"{\\\"params\\\":{\\\"setCustomParam\\\":{\\\"mode\\\":\\\"quick\\\"}}}\"},"
						+ "{\"id\":22,\"number\":\"CI003\",\"name\":\"Hidden\",\"group\":{\"id\":11},\"orderfield\":\"02.01\",\"page\":{\"id\":200}}]"));
		// The caller's lines go after the setup, so they run against the loaded app, page, groups
		// and items.
		all.addAll(Arrays.asList(lines));
		return run(all.toArray(new String[0]));
	}

	@Test
	public void theTreeListShowsEnabledGroupsInOrderAndAnItemsHelp() {
		List<String> out = centre("open ricc_configitems list", "show", "row 21", "show");
		// The slice covers only the list's own display, from its open echo up to the row click, so
		// the absence of CI003 (group 11, enable "0") is checked in the tree listing alone.
		String rows = String.join("\n", out.subList(out.indexOf("> open ricc_configitems list"), out.indexOf("> row 21")));
		assertSeen(Arrays.asList(rows), "\"number\":\"CI001\"", "\"number\":\"CI002\"");
		assertNotSeen(Arrays.asList(rows), "CI003");
		// Clicking row 21 shows a help text built from the item's name as a heading plus its
		// helptext: "line one<br>line two" comes back as "# Second\nline one\nline two".
		assertSeen(out, "markdownap {\"text\":\"# Second\\nline one\\nline two\"}");

		// The list is reopened with a controlled filter of "1". Only CI001 carries controlled
		// true, so CI002 must drop out.
		out = run("close", "open ricc_configitems list {\"controlled\":\"1\"}", "show");
		assertSeen(out, "\"number\":\"CI001\"");
		assertNotSeen(out, "CI002");
	}

	@Test
	public void anItemOpensItsTargetPageWithThePluginAndPageParameters() {
		// The first data_config click has no selected row and gives the select-a-row tip. After
		// select 20 it opens page 200 (bd_currency) with mode quick from CI001's pageenterparam,
		// guideId 20 and the button list plugin.
		List<String> out = centre("open ricc_configitems list", "click data_config", "select 20", "click data_config");
		assertSeen(out, "[tip] 请先在列表界面勾选一条数据。",
				"[form] bd_currency", "\"mode\":\"quick\"", "\"guideId\":20", "plugins=[kd.bamp.ricc.dynamic.plugin.list.DynamicButtonListPlugin]");

		// Opening CI002 through its number link uses guideId 21 and the plain list plugin; CI002
		// has no controlled flag.
		out = run("close", "link number 21");
		assertSeen(out, "\"guideId\":21", "plugins=[kd.bamp.ricc.dynamic.plugin.list.DynamicListPlugin]");
	}

	@Test
	public void theItemsDialogsFillItsPluginAndPageParameters() {
		// treeNode 10 gives the new item orderfield 01.03, since group 10 already holds 01.01 and
		// 01.02. In the dialogs, btnok before val is set raises the empty-value tip. A second
		// setCaption row raises the one-row tip, and row 2 reusing the name mode raises the
		// duplicate-name tip; each row is then corrected.
		List<String> out = centre("open ricc_configitems bill {\"treeNode\":10}", "set page 200", "set importtype microService",
				"data bos_entityobject {\"id\":301,\"number\":\"bd_rate\"}", "click plugin", "set servicename rateService", "click add",
				"set name currency 0", "click btnok", "set val CNY 0", "click add", "set name rates 1", "set entity 301 1", "click btnok",
				"click pageenterparam", "set methodname setCaption 0", "set value Rates 0", "set methodname setCaption 1",
				"set methodname setCustomParam 1", "set name mode 1", "set value quick 1",
				"set methodname setCustomParam 2", "set name mode 2", "set name view 2", "set value wide 2",
				"set methodname addCustPlugin 3", "set value my.Plugin 3", "click btnok", "show");
		assertSeen(out, "[tip] 参数值不能为空。", "[tip] 该方法只允许存在一条分录行数据", "[tip] SetCustomParam方法不允许重复的参数名称。",
				"\"orderfield\":\"01.03\"", "\"pagetype\":\"bos_list\"",
				"\"plugin\":\"{\\\"servicename\\\":\\\"rateService\\\",\\\"params\\\":[{\\\"val\\\":\\\"CNY\\\",\\\"name\\\":\\\"currency\\\"},{\\\"name\\\":\\\"rates\\\",\\\"entity\\\":\\\"bd_rate\\\"}]}\"",
				"\\\"setCustomParam\\\":{\\\"mode\\\":\\\"quick\\\",\\\"view\\\":\\\"wide\\\"}", "\\\"addCustPlugin\\\":{\\\"custPlugin1\\\":\\\"my.Plugin\\\"}",
				"\\\"setCaption\\\":{\\\"caption\\\":\\\"Rates\\\"}");

		// Reopening both dialogs must rebuild their rows from the stored JSON: the entity comes
		// back as record 301 and the plugin row gets the generated name custPlugin1. With
		// importtype custom, the plugin field is stored as the bare class name.
		out = run("click plugin", "show", "close", "click pageenterparam", "show", "close", "set importtype custom", "click plugin",
				"set class my.ImportPlugin", "click btnok", "show");
		assertSeen(out, "{\"seq\":2,\"name\":\"rates\",\"entity\":{\"id\":301,\"number\":\"bd_rate\"}}",
				"\"methodname\":\"addCustPlugin\",\"name\":\"custPlugin1\",\"value\":\"my.Plugin\"", "\"plugin\":\"my.ImportPlugin\"");
	}

	@Test
	public void theExportFilterAndImportTemplateFollowTheItemsPage() {
		// Both buttons are clicked before a page is set, to trigger the choose-a-page message and
		// tip. After page 200, only templates whose bizobject is bd_currency are listed.
		List<String> out = centre("open ricc_configitems bill", "click exportfiltersdesc", "click importtemplate", "set page 200",
				"data bos_importtemplate [{\"id\":400,\"number\":\"T1\",\"bizobject\":{\"$entity\":\"bos_entityobject\",\"id\":300,\"number\":\"bd_currency\"}},"
						+ "{\"id\":401,\"number\":\"T2\",\"bizobject\":{\"$entity\":\"bos_entityobject\",\"id\":301,\"number\":\"bd_other\"}}]",
				"click importtemplate", "show", "select 400", "close",
				"click exportfiltersdesc", "return \"{\\\"exprDesc\\\":\\\"number = 'CNY'\\\"}\"", "show");
		assertSeen(out, "[message] 请先选择配置表单。", "[tip] 请先选择配置表单", "\"number\":\"T1\"", "\"entitynumber\":\"bd_currency\"",
				"\"importtemplateid\":\"400\"", "\"exportfilters\":\"number = 'CNY'\"", "\"exportfiltersdesc\":\"number = 'CNY'\"");
		// The slice starts at the last template click because the data line that loads T2 echoes
		// its number earlier.
		assertNotSeen(out.subList(out.lastIndexOf("> click importtemplate"), out.size()), "\"number\":\"T2\"");
	}

	@Test
	public void savingAnItemSetsItsHelpStatusAndDependencyLevelAndModifyReopensIt() {
		// The markdown's newline is saved as <br> in helptext. relylevel becomes 3 because the
		// item relies on CI002, whose relylevel is 2. Save sets status C and modify sets it back
		// to A.
		List<String> out = centre(ROLES, "open ricc_configitems bill {\"treeNode\":10}", "set number CI009", "set name Rates",
				"set page 200", "set markdownap ## Rates\\nOne rate a day.", "click relyconfigitem", "select 21", "close", "op save", "show",
				"op modify", "show");
		assertSeen(out, "[op] save ok", "\"helptext\":\"## Rates<br>One rate a day.\"", "\"status\":\"C\"", "\"relylevel\":3",
				"[op] modify ok");
		// Status C is printed after the save, so A is searched for only after the modify echo.
		assertSeen(out.subList(out.indexOf("> op modify"), out.size()), "\"status\":\"A\"");
	}

	@Test
	public void controlledItemsKeepTheControlledPageListAndTheRiccRoles() {
		// Saving controlled item 20 adds a controlled-list record with app 100 and page
		// bd_currency, and two role permission rows for entity type 200.
		List<String> out = centre(ROLES, "open ricc_configitems bill 20", "set rightpage 200", "op save", "close",
				"query ricc_appcontrolledlist", "query perm_bizrole");
		assertSeen(out, "[op] save ok", "\"app\":\"100\",\"page\":\"bd_currency\"",
				"\"entitytype\":\"200\",\"permitem\":\"47156aff000000ac\"", "\"entitytype\":\"200\",\"permitem\":\"4715a0df000000ac\"");

		out = run("open ricc_configitems bill 20", "set controlled false", "op save", "query ricc_appcontrolledlist", "set controlled true",
				"op save", "close");
		assertSeen(out, "[op] save ok");
		// Only the output before re-enabling is checked, since the later save is expected to add
		// the record again.
		assertNotSeen(out.subList(0, out.indexOf("> set controlled true")), "[record] ricc_appcontrolledlist");

		out = run("open ricc_configitems list", "select 20", "op delete", "query ricc_appcontrolledlist", "query perm_bizrole");
		assertSeen(out, "[op] delete ok", "\"bizroledisperm\":[]");
		assertNotSeen(out, "[record] ricc_appcontrolledlist");
	}

	@Test
	public void aControlledItemNeedsItsPageAndTheRiccRoles() {
		// Without the roles, the save fails with the role error. After page is cleared, the save
		// is refused for having no bound page, so status C is never printed.
		List<String> out = centre("open ricc_configitems bill 20", "op save", "set page null", "op save", "query ricc_configitems number = CI001");
		assertSeen(out, "[op] save failed | 实施配置中心配置项加入禁用新增和禁用修改业务角色失败,可能是环境没有进行初始化配置",
				"编码：CI001 名称：Currencies 的单据未绑定页面");
		assertNotSeen(out, "\"status\":\"C\"");

		// with the roles there, the refused item leaves them as they were
		out = run(ROLES, "op save", "query perm_bizrole");
		// The perm_bizrole record is still there but has no permitem, so the refused save added no
		// permissions.
		assertSeen(out, "的单据未绑定页面", "[record] perm_bizrole");
		assertNotSeen(out, "permitem");
	}

	@Test
	public void theGroupTreeOrdersNodesUnderTheirParentAndKeepsTheirStatus() {
		// An unsaved top-level node gets 03 after G1 (01) and G2 (02). Under parent 10, G3 gets
		// 01.01 and a second new node gets 01.02. CI004 refers to G3 by number and must then
		// appear in the list.
		List<String> out = centre("open ricc_configtree bill", "show", "set number G3", "set parent 10", "op save", "show", "op modify", "show",
				"open ricc_configtree bill", "set parent 10", "show", "close", "close",
				"data ricc_configitems {\"id\":23,\"number\":\"CI004\",\"group\":{\"number\":\"G3\"},\"page\":{\"id\":200}}",
				"open ricc_configitems list", "show");
		assertSeen(out.subList(out.indexOf("> open ricc_configitems list"), out.size()), "\"number\":\"CI004\"");
		assertSeen(out, "\"orderfield\":\"03\"", "\"orderfield\":\"01.01\"", "\"status\":\"C\"", "\"orderfield\":\"01.02\"");
		assertSeen(out.subList(out.indexOf("> op modify"), out.size()), "\"status\":\"A\"");
	}
}

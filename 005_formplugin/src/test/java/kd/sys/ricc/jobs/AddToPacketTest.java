/*
 * Each test builds its data through console command lines, then ticks rows on a list, clicks
 * add_datapacket, picks P001 in the packet chooser and checks the printed tips and messages and
 * the packet record queried afterwards. The data is the settings, a business app, the bd_currency
 * form, item CI001 (id 201) and packet P001. itemList must run before addToP001, because addToP001
 * acts on the currency list that itemList leaves open. run returns only what its own lines
 * printed, so each assertion sees just the output of the steps handed to it.
 */
package kd.sys.ricc.jobs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Adding data to a transfer packet: the rows of a configuration item's list, of a base-data list or a
 * record just saved in its editor become a sub-packet (a file and a row) of the packet picked; each
 * export kind; more than 1000 rows as a background task; the refusals.
 */
public class AddToPacketTest extends ConsoleTest {
	/**
	 * The form metadata of bd_currency, tied to business app 100, which SETTINGS creates with
	 * number bd. The item's page field points at this id.
	 */
	private static final String FORM = "data bos_formmeta {\"id\":\"bd_currency\",\"number\":\"bd_currency\",\"bizappid\":{\"$entity\":\"bos_devportal_bizapp\",\"id\":100}}";
	/**
	 * The parameter configuration is saved before the other records are written, since the packet
	 * list refuses to open until it has been, as InitConfigTest shows.
	 */
	private static final String[] SETTINGS = {"user 1 admin", "open ricc_initconfig bill", "click save", "data bos_devportal_bizapp {\"id\":100,\"number\":\"bd\"}", FORM};
	/**
	 * Selects P001 in the chooser that add_datapacket opens; "op returnpacket" then hands that
	 * choice back to the list.
	 */
	private static final String PICK = "select P001";
	/** Packet P001 as a user makes it in its bill (status and enable are the form's defaults). */
	private static final String[] PACKET = {"open ricc_datapacket bill", "set number P001", "set name first", "set packettype 1", "op save", "close"};
	/**
	 * Left open at its end: callers append more fields and the closing brace. This lets the same
	 * item 201 be rewritten with another import kind, as anItemWhoseKindCannotExportSaysWhy does.
	 */
	private static final String ITEM = "data ricc_configitems {\"id\":201,\"number\":\"CI001\",\"name\":\"币别\",\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"bd_currency\"},";
	/**
	 * Two rows with ids 11 and 12; the tests select them by these ids.
	 */
	private static final String CURRENCIES = "[{\"id\":11,\"number\":\"CNY\",\"name\":\"人民币\"},{\"id\":12,\"number\":\"USD\",\"name\":\"美元\"}]";

	/** The settings, the currencies, packet P001 and the list of an item (importtype and more fields) opened by the centre. */
	private void itemList(String item, String currencies) {
		run(SETTINGS);
		// The item supports adding to a packet, opens as a list, has rely level 1 and an enabled
		// group. The caller's fields are placed just before the closing brace.
		run(ITEM + "\"supportaddtopacket\":true,\"pagetype\":\"bos_list\",\"relylevel\":1,\"group\":{\"$entity\":\"ricc_configgroup\",\"enable\":\"1\"}," + item + "}",
				"data bd_currency " + currencies);
		// P001 is made through its bill, so its status and enable come from the form's defaults
		// rather than from values set here.
		run(PACKET);
		// Clicking data_config on item 201 opens the currency list that the later selections act
		// on.
		run("open ricc_configitems list", "select 201", "click data_config");
	}

	/**
	 * The closing query of ricc_datapacket puts the packet record, with its sub-packet count and
	 * rows, into the returned lines.
	 */
	private List<String> addToP001(String... selection) {
		return run("select " + String.join(" ", selection), "click add_datapacket", PICK, "op returnpacket", "query ricc_datapacket");
	}

	@Test
	public void selectedRowsOfAnItemListWithTheParameterDialogsAnswerGoIntoThePacket() {
		// custparampage makes the add open ricc_importparam first. The "return" line answers it
		// with org 7, which comes back escaped as custparam_tag on the sub-packet.
		itemList("\"importtype\":\"json\",\"custparampage\":\"ricc_importparam\"", CURRENCIES);
		// The two closes leave the item list so that the packet list can be opened and P001
		// downloaded as a zip.
		List<String> out = run("select 11 12", "click add_datapacket", "return {\"org\":7}", PICK, "op returnpacket",
				"query ricc_datapacket", "query bd_attachment", "close", "close", "open ricc_datapacket list", "select P001", "click tbldownload");
		// The exported row shows up tab-separated, with its tabs escaped, inside the printed
		// record. The url shows the file is kept under the packet number and named after the item
		// number.
		assertSeen(out, "[download] P001.zip saved as", "[form] ricc_importparam", "[success] 添加到传输包成功。", "\"subpacketcount\":1", "\"bizobject\":{\"id\":201,\"number\":\"CI001\"",
				"\"subpackettype\":\"ricc_configitems\"", "\"custparam_tag\":\"{\\\"org\\\":7}\"", "1\\t\\tCNY\\t\\t人民币",
				"\"url\":\"platform/impConfig/P001/CI001_", ".json\",\"size\"");
	}

	@Test
	public void excelKindExportsTheSelectionThroughThePlatformExport() {
		itemList("\"importtype\":\"excel\"", CURRENCIES);
		List<String> out = addToP001("11");
		// The sub-packet row made by the excel export is opened from P001's bill and invalidated.
		out.addAll(run("close", "close", "open ricc_datapacket list", "link number P001", "select subdatapacket 0", "op invalid"));
		assertSeen(out, "[task] 添加到传输包-引出操作 ended: COMPLETED", "[success] 添加到传输包成功。", ".xlsx\"", "[success] 作废成功");
	}

	@Test
	public void microServiceKindAsksTheAppsServiceBatchByBatch() {
		// The plugin JSON names app ricc, its DataPacketService, a temp-file transfer and a batch
		// count of 1. The two selected rows therefore go in two batches, and batch number 2 is
		// reported.
		itemList("\"importtype\":\"microService\",\"plugin\":\"{\\\"appid\\\":\\\"ricc\\\",\\\"servicename\\\":\\\"DataPacketService\\\",\\\"filetransfertype\\\":\\\"TempFile\\\",\\\"batchcount\\\":1}\"", CURRENCIES);
		assertSeen(addToP001("11", "12"), "[success] 添加到传输包成功。", "批次编号：2", ".zip\"");
	}

	/** An item list of 1001 rows; their ids. */
	private String[] thousandAndOneRows(String importType) {
		StringBuilder rows = new StringBuilder();
		List<String> ids = new ArrayList<>();
		// 1001 rows, one more than 1000, so the add runs as a background task.
		for (int i = 0; i < 1001; i++) {
			// Ids run from 1000 to 2000 and numbers from C0 to C1000. The first row opens the JSON
			// array, and itemList's argument closes it.
			rows.append(i == 0 ? "[" : ",").append("{\"id\":").append(1000 + i).append(",\"number\":\"C").append(i).append("\"}");
			ids.add(String.valueOf(1000 + i));
		}
		itemList("\"importtype\":\"" + importType + "\"", rows + "]");
		// Every id is returned so that the caller can select all the rows.
		return ids.toArray(new String[0]);
	}

	@Test
	public void moreThan1000RowsRunAsABackgroundTaskThatLogs() {
		// All 1001 ids are passed to addToP001 as separate selection words.
		List<String> out = addToP001(thousandAndOneRows("excel"));
		// show prints the progress form's counters. The ricc_log query shows the logged add:
		// optype 3, state 1 and a success count of 1001.
		out.addAll(run("show", "query ricc_log"));
		assertSeen(out, "[form] ricc_addpacketprogress", "[task] 添加到传输包 ended: COMPLETED", "successall {\"text\":\"1001\"}",
				"\"subpacketcount\":1", "\"optype\":3,\"state\":\"1\",\"successcount\":1001");
	}

	@Test
	public void aTaskSentToTheBackgroundReportsThroughItsClickClass() {
		String[] ids = thousandAndOneRows("json");
		// "ticks 1" lets the task advance once before the progress form is closed. Answering yes
		// sends the task to the background, and "wait" lets it finish so its click class can post
		// the final message.
		List<String> out = run("select " + String.join(" ", ids), "click add_datapacket", PICK, "ticks 1", "op returnpacket",
				"close", "confirm yes", "wait");
		assertSeen(out, "[confirm] 确认要把当前任务转为后台执行？", "runs in the background", "[message] 添加到传输包成功 | 共1001条数据，处理成功1001条！");
	}

	@Test
	public void aRecordSavedInItsEditorIsOfferedForAPacket() {
		itemList("\"importtype\":\"json\"", CURRENCIES);
		// Saving the edited record asks whether to add it to a packet. Yes opens
		// ricc_datapacket_lo, where P001 is picked, and the packet then holds pk 11 under its new
		// name.
		List<String> out = run("link number 11", "set name 人民币元", "op save", "confirm yes", PICK, "op returnpacket", "query ricc_datapacket");
		assertSeen(out, "[confirm] 是否添加到传输包？", "[form] ricc_datapacket_lo", "\\\"pk\\\":11,", "1\\t\\tCNY\\t\\t人民币元");
	}

	@Test
	public void theBaseDataListAddsItsRowsAsAnExcelSubPacket() {
		run(SETTINGS);
		// A base-data item with canexcel set, in place of a configuration item. Its sub-packet is
		// expected with rely level -1 and an xlsx file.
		run("data ricc_basedata_item {\"id\":401,\"number\":\"BD001\",\"name\":\"币别\",\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"bd_currency\"},"
						+ "\"pagetype\":\"bos_list\",\"canexcel\":true,\"group\":{\"$entity\":\"ricc_bdgroup\",\"enable\":\"1\"}}",
				"data bd_currency {\"id\":11,\"number\":\"CNY\",\"name\":\"人民币\"}");
		run(PACKET);
		run("open ricc_basedata_item list", "link number 401");
		// The first click has nothing ticked. The second runs as user 2, who is refused for
		// lacking the currency export right. The last line logs admin back in.
		List<String> refused = run("click add_datapacket", "select 11", "user 2", "click add_datapacket", "user 1 admin");
		assertSeen(refused, "[tip] 请先选择需要处理的数据！", "[tip] 该功能依赖【币别】的数据引出权限");
		assertSeen(addToP001("11"), "[success] 添加到传输包成功。", "\"subpackettype\":\"ricc_basedata_item\"", "\"relylevel\":-1", ".xlsx\"");
	}

	@Test
	public void nothingSelectedNoPacketOrTwoPacketsAndTheTemplateSwitchOffAreRefused() {
		itemList("\"importtype\":\"excel\"", CURRENCIES);
		// A second packet, P002, lets the two-packet pick be refused. The steps try in turn
		// nothing ticked, no packet picked, both packets, and finally an add after
		// importtemplatehasid is switched off.
		List<String> out = run("data ricc_datapacket {\"id\":301,\"number\":\"P002\",\"status\":\"A\",\"packettype\":\"1\"}",
				"click add_datapacket", "select 11", "click add_datapacket", "op returnpacket", "select P001 P002", "op returnpacket", "close",
				"open ricc_initconfig bill", "set importtemplatehasid false", "click save", "close", "click add_datapacket");
		assertSeen(out, "[tip] 请先选择需要传输的数据！", "[tip] 请选择需要传输包。", "[tip] 只能选择一条记录。", "[error] 没有打开全量引入模板包含内码开关");
		// No refusal may reach the success message.
		assertNotSeen(out, "添加到传输包成功");
	}

	@Test
	public void aDisabledAddToPacketAddsNothingWhereStrongControlForbidsIt() {
		// Config type 2 with env role 1 is saved after its confirm; the checks below expect the
		// add button to be disabled under this setting.
		run("user 1 admin", "open ricc_initconfig bill", "set configtype 2", "set envrole 1", "click save", "confirm yes", "close");
		itemList("\"importtype\":\"json\"", CURRENCIES);
		List<String> out = run("show");
		out.addAll(addToP001("11"));
		// The button is shown disabled, and the add attempted anyway leaves no success message and
		// no sub-packet in P001.
		assertSeen(out, "\"add_datapacket.enable\":false");
		assertNotSeen(out, "添加到传输包成功");
		assertNotSeen(out, "subdatapacket");
	}

	@Test
	public void anItemWhoseKindCannotExportSaysWhy() {
		// An empty importtype is refused first.
		itemList("\"importtype\":\"\"", CURRENCIES);
		assertSeen(addToP001("11"), "[error] 添加到传输包失败！原因：基础配置中心项【币别】中未设置引入引出方式");
		// Item 201 is rewritten as microService, with a plugin that names only the app.
		run("close", ITEM + "\"importtype\":\"microService\",\"plugin\":\"{\\\"appid\\\":\\\"ricc\\\"}\"}");
		assertSeen(addToP001("11"), "【币别】设置的是微服务引入引出，请确认");
		// Item 201 is rewritten as excel, pointing at template id 999, for which no template
		// record was written.
		run("close", ITEM + "\"importtype\":\"excel\",\"importtemplateid\":\"999\"}");
		assertSeen(addToP001("11"), "引入引出模板已被删除或尚未配置");
	}

	@Test
	public void aWholeEntityExportKeepsToTheItemsFilterUnlessItForbidsIt() {
		// Item 202 is left open and written twice. The first time it allows a whole export, with a
		// filter on number = USD; the second time it forbids one.
		String item = "data ricc_configitems {\"id\":202,\"number\":\"CI002\",\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"bd_currency\"},";
		// RiccExportDataTask runs directly for bd_currency. Under the filter only USD is exported,
		// giving total 1; once canexportall is false, the export log holds the refusal text.
		List<String> out = run("user 1 admin", FORM, "data bd_currency [{\"id\":11,\"number\":\"CNY\"},{\"id\":12,\"number\":\"USD\"}]",
				item + "\"canexportall\":true,\"exportfilters_tag\":\"{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"number\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":\\\"USD\\\"}]}}\"}",
				"task kd.bamp.ricc.dynamic.task.RiccExportDataTask {\"entitynumber\":\"bd_currency\"}",
				item + "\"canexportall\":false}", "task kd.bamp.ricc.dynamic.task.RiccExportDataTask {\"entitynumber\":\"bd_currency\"}",
				"query bos_exportlog");
		assertSeen(out, "\"total\":1,\"downloadurl\":\"/export/bd_currency_", "\"logs\":\"实体 bd_currency 不支持全量打包\"");
	}
}

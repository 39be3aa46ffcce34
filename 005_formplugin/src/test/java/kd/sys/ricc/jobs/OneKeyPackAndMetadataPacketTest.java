/*
 * Exercises one-key packing of configuration items into a new packet, together with its
 * keep-or-discard confirm dialog, and the metadata packet wizard with the deploy that runs when
 * SyncDataPacketTask syncs the packet. The helpers configItems and metadata each build a fixed
 * list of setup lines and append the test's own commands, so each helper call runs setup and test
 * steps in one run. PACK fills packet M001; one test opens the resulting zip with entries to check
 * file names and install order. The sync tests run metadata(2, PACK) first so that M001 holds
 * metadata before the task deploys it.
 */
package kd.sys.ricc.jobs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import kd.bos.host.Host;

/**
 * One-key pack of configuration items into a new packet, with its keep-or-discard dialog; the metadata
 * packet of this developer's apps (ricc_metadata_export), and the deploy of its metadata when the packet
 * is synced (driven as the sync runs it: the SyncDataPacketTask).
 */
public class OneKeyPackAndMetadataPacketTest extends ConsoleTest {
	/**
	 * Item template filled with id, number suffix, name, importtype and canexportall; every item
	 * points at the bd_currency page. Item 202 gets an empty importtype, and the tests below
	 * expect its pack to fail with the export-error message that names it.
	 */
	private static final String ITEM = "{\"id\":%d,\"number\":\"CI%d\",\"name\":\"%s\",\"importtype\":\"%s\",\"canexportall\":%s,"
			+ "\"pagetype\":\"bos_list\",\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"bd_currency\"},\"group\":{\"$entity\":\"ricc_configtree\",\"enable\":\"1\"}}";

	/** A test environment with currencies and three items: one packs, one has no export kind, one cannot export all. */
	private List<String> configItems(String... lines) {
		// The setup lines go into a mutable ArrayList because the list returned by Arrays.asList
		// is fixed-size and would reject the addAll below.
		List<String> all = new ArrayList<>(Arrays.asList("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "click save",
				"data bos_formmeta {\"id\":\"bd_currency\",\"number\":\"bd_currency\"}", "data bd_currency {\"id\":11,\"number\":\"CNY\"}",
				"data ricc_configitems [" + String.format(ITEM, 201, 1, "币别", "json", true) + "," + String.format(ITEM, 202, 2, "汇率", "", true)
						+ "," + String.format(ITEM, 203, 3, "货币", "json", false) + "]",
				"open ricc_configitems list"));
		all.addAll(Arrays.asList(lines));
		// Passing new String[0] lets toArray allocate an array of the right size.
		return run(all.toArray(new String[0]));
	}

	@Test
	public void oneKeyPackBuildsANewPacketAndKeepsItAfterAPartialFailure() {
		// Item 203 is not selected, so the partial result comes from 201 succeeding and 202
		// failing; clicking save in the dialog keeps packet 000001, and the log records one
		// success and one failure.
		List<String> out = configItems("select 201 202", "click onekeypack", "click save", "query ricc_datapacket", "query ricc_log");
		assertSeen(out, "[form] ricc_onekeypack", "传输包000001部分配置项打包失败（成功1项，失败1项），是否保留当前传输包？",
				"[closed] ricc_onekeypackconfirm returned \"save@000001@", "[success] 一键打包任务已完成,编码：000001",
				"\"number\":\"000001\",\"name\":\"一键打包000001\"", "\"bizobject\":{\"id\":201,\"number\":\"CI1\"",
				"\"optype\":2,\"state\":\"3\",\"successcount\":1,\"failedcount\":1", "【汇率】导出发生异常");
	}

	@Test
	public void oneKeyPackSkipsItemsThatCannotExportAllAndDeletesADiscardedPacket() {
		// The first click has no selection; the second selects only 203, which cannot export all.
		// The third skips 203 after the confirm, packs 201, fails on 202, and the result is then
		// discarded.
		List<String> out = configItems("click onekeypack", "select 203", "click onekeypack", "select 201 202 203", "click onekeypack",
				"confirm yes", "click discard", "query ricc_datapacket");
		assertSeen(out, "[tip] 请先选择一条列表数据。", "[tip] 所选配置都不支持一键打包，请重新选择配置项执行。",
				"[confirm] 配置【货币】不支持一键打包，将会跳过这些配置项执行。", "（成功1项，失败1项）", "[tip] 一键打包任务结果已丢弃");
		// Discarding deletes the new packet, so the query prints no ricc_datapacket record.
		assertNotSeen(out, "[record] ricc_datapacket");

		// This run continues the same session without reopening the list, and the next packet
		// number is 000002 even though 000001 was discarded.
		out = run("select 201", "click onekeypack", "show", "close");
		assertSeen(out, "successall {\"text\":\"1\"}", "[success] 一键打包任务已完成,编码：000002");
	}

	@Test
	public void aOneKeyPackInTheBackgroundIsKeptOrDiscardedThroughItsDialog() {
		// The first pack is kept and the second is discarded through the same dialog; each pack
		// starts with the progress form closed and waits for the background task before choosing.
		List<String> out = configItems("select 201 202", "ticks 1", "click onekeypack", "close", "confirm yes", "wait", "click save",
				"click onekeypack", "close", "confirm yes", "wait", "click discard", "query ricc_datapacket");
		assertSeen(out, "[success] 一键打包任务已完成,编码：000001", "[tip] 一键打包任务结果已丢弃", "\"number\":\"000001\"");
		// Only the output from the final query onward is checked, because packet number 000002
		// also appears earlier while its dialog is shown; indexOf finds the only "> query
		// ricc_datapacket" line here.
		assertNotSeen(out.subList(out.indexOf("> query ricc_datapacket"), out.size()), "\"number\":\"000002\"");
	}

	@Test
	public void theDialogOfAnAllFailedPackCloses() {
		// Item 202 alone, with its empty importtype, makes every selected item fail, and the
		// all-failed dialog then closes from its close button.
		List<String> out = configItems("select 202", "click onekeypack", "click close");
		assertSeen(out, "一键打包任务执行全部失败", "[closed] ricc_onekeypackconfirm");
	}

	/**
	 * App template filled with id, number suffix, name suffix, isv and a trailing JSON fragment
	 * that can add fields to the app.
	 */
	private static final String APP = "{\"id\":%d,\"number\":\"app%d\",\"name\":\"App %d\",\"isv\":\"%s\",\"version\":\"1.0\",\"bizcloud\":{\"$entity\":\"bos_devportal_bizcloud\",\"id\":10}%s}";

	/** This developer's apps 100.. (app 100 with a page in group u1) and a standard app; packet M001; the metadata item. */
	private List<String> metadata(int apps, String... lines) {
		// App 99 has isv "kingdee" instead of "ricc" and is seeded first; the tests check that it
		// never appears in the tree text.
		StringBuilder own = new StringBuilder("data bos_devportal_bizapp [").append(String.format(APP, 99, 99, 99, "kingdee", ""));
		for (int i = 0; i < apps; i++) {
			// Own apps get ids 100 + i and numbers app i, so apps = 2 gives 100/app0 and 101/app1;
			// only the first app gets functionpackets, the unit u1 that the unitrelform row links
			// to form f1.
			own.append(',').append(String.format(APP, 100 + i, i, i, "ricc", i > 0 ? "" : ",\"functionpackets\":[{\"id\":\"u1\",\"name\":\"Sales\",\"type\":\"2\"}]"));
		}
		// Cloud 10 names app 100 as its base app, and every app points at cloud 10. The closing
		// "click metadatapack" opens the wizard so that the caller's lines drive it.
		List<String> all = new ArrayList<>(Arrays.asList("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "click save",
				"data bos_devportal_bizcloud {\"id\":10,\"number\":\"mycloud\",\"name\":\"My cloud\",\"baseapp\":{\"$entity\":\"bos_devportal_bizapp\",\"id\":100}}",
				own + "]",
				"data bos_formmeta {\"id\":\"f1\",\"number\":\"my_bill\",\"name\":\"My bill\"}",
				"data bos_devportal_unitrelform {\"id\":1,\"bizapp\":\"100\",\"bizunit\":\"u1\",\"form\":\"f1\"}",
				"data ricc_configitems {\"id\":900,\"number\":\"ricc_metadata_export\",\"name\":\"元数据\",\"importtype\":\"custom\","
						+ "\"plugin\":\"kd.sys.ricc.common.datapacket.impl.MetaDataDeployImpl\"}",
				"data ricc_datapacket {\"id\":300,\"number\":\"M001\",\"name\":\"meta\",\"status\":\"A\",\"packettype\":\"3\",\"enable\":\"1\"}",
				"open ricc_configitems list", "click metadatapack"));
		all.addAll(Arrays.asList(lines));
		return run(all.toArray(new String[0]));
	}

	/** A page and the cloud of app 100 and all of app 101, in install order 101, 100, with a table script of app 100, into M001. */
	private static final String[] PACK = {"tree treeviewap expand 100", "tree treeviewap check 100#f1_page 10#cld 101", "click btn_addnode",
		"click appseqbutton", "return {\"101\":\"app1\",\"100\":\"app0\"}", "click uploaddbsql", "set belongappid 100",
		"upload attachmentpanel " + OneKeyPackAndMetadataPacketTest.class.getResource("/sql/t_my_order.sql").getPath(), "click btnok",
		"click metaconfirm", "select 300", "op returnpacket", "query ricc_datapacket", "query bd_attachment"};

	@Test
	public void theDevelopersChosenMetadataScriptsAndInstallOrderGoIntoThePacket() throws IOException {
		// Two own apps, 100 and 101, receive the PACK steps, which pick app 100's page and cloud
		// and all of app 101.
		List<String> out = metadata(2, PACK);
		assertSeen(out, "【App 0-app0】元数据(100)[业务云(cloudmeta#firmenu#100)[My cloud(10#cld)]", "页面(pagemeta#firmenu#100)[Sales(u1#secpage)[My bill-my_bill(100#f1_page)]]",
				"[success] 元数据打包成功,请到传输包列表界面查看。", "\"custparam_tag\":\"{\\\"cloudNumber\\\":\\\"mycloud\\\",\\\"cloudId\\\":\\\"10\\\"}\"",
				"页面：\\n【Sales】\\nMy bill-my_bill", "------【App 1-app1】元数据------");
		assertNotSeen(out, "【App 99");
		// Takes the first quoted url ending in .zip from the joined output; the query of
		// bd_attachment at the end of PACK prints it.
		Matcher url = Pattern.compile("\"url\":\"([^\"]+\\.zip)\"").matcher(String.join("\n", out));
		url.find();
		// The attachment URL is resolved as a relative path under the host root's attachment
		// folder.
		String files = entries(new FileInputStream(new File(new File(Host.root(), "attachment"), url.group(1))));
		// The whole listing is passed as a single string so that a multi-line expectation, such as
		// app1 then app0 in appInfo.xml, can be matched in one piece.
		assertSeen(Arrays.asList(files), "<app>app1</app>\n  <app>app0</app>", "app0/dbschema/t_my_order.sql", "app0/page/my_bill.dm",
				"app0/cloud/mycloud.dm", "app1/app/app1.dm");
	}

	/** The names of the files in the zip and in the zips it holds, with the text of its appInfo.xml. */
	private static String entries(InputStream zip) throws IOException {
		// Produces one line per entry name; nested zips are listed right after their own entry
		// name.
		StringBuilder text = new StringBuilder();
		ZipInputStream in = new ZipInputStream(zip);
		// The entry is assigned inside the loop condition, so the loop stops at the first null
		// entry.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			// The current entry is read to its end first, because a nested zip has to be opened
			// from these bytes as a separate stream.
			byte[] bytes = IOUtils.toByteArray(in);
			text.append(e.getName()).append('\n');
			if (e.getName().endsWith(".zip")) {
				// Recurses, so zips inside nested zips are listed the same way.
				text.append(entries(new ByteArrayInputStream(bytes)));
			} else if ("appInfo.xml".equals(e.getName())) {
				// Only an entry named exactly appInfo.xml, with no folder prefix, has its text
				// appended, decoded as UTF-8.
				text.append(new String(bytes, StandardCharsets.UTF_8));
			}
		}
		return text.toString();
	}

	@Test
	public void moreThanFiveAppsPackInTheBackgroundAndARemovedAppStaysOut() {
		// Seven own apps, 100 to 106, are added and 106 is then removed from the selection. That
		// leaves six apps, which run in the background with a progress form, and app6 stays out of
		// the packet.
		List<String> out = metadata(7, "tree treeviewap check 100 101 102 103 104 105 106", "click btn_addnode",
				"tree treeviewselect check 106", "click btn_delnode", "click metaconfirm", "select 300", "op returnpacket", "show",
				"query ricc_datapacket", "query ricc_log");
		assertSeen(out, "[form] ricc_addpacketprogress", "successall {\"text\":\"6\"}", "------【App 5-app5】元数据------",
				"\"optype\":3,\"state\":\"1\",\"successcount\":6");
		assertNotSeen(out, "【App 6-app6】元数据------");
	}

	@Test
	public void theWizardAsksForASelectionAndIsClosedWhereStrongControlForbidsIt() {
		// With nothing selected, the wizard's buttons give selection tips. Saving strong control
		// (configtype 2) with envrole 1 then makes a reopened wizard refuse access.
		List<String> out = metadata(1, "click nextinfo", "show", "click beforesql", "show",
				"click btn_addnode", "click metaconfirm", "click uploadpresql", "click appseqbutton", "close",
				"open ricc_initconfig bill", "set configtype 2", "set envrole 1", "click save", "confirm yes", "close",
				"click metadatapack");
		assertSeen(out, "[control] tabpanel {\"active\":\"packageinfo\"}", "[control] tabpanel {\"active\":\"uploadtab\"}", "[tip] 请选择需要制作的元数据。", "[tip] 请选择需要导出的元数据。", "[tip] 请先在【配置元数据】环节选中要导出的应用信息",
				"[refused] ricc_metadata_export: 当前配置管控模式不能访问该界面");
	}

	/**
	 * selectRows is a JSON string nested inside the task's JSON, naming packet 300 (M001) with a
	 * Long key.
	 */
	private static final String SYNC = "task kd.sys.ricc.common.schedule.sync.SyncDataPacketTask {\"selectRows\":\"[{\\\"pk\\\":300,\\\"pkType\\\":\\\"Long\\\"}]\"}";

	@Test
	public void syncingAMetadataPacketDeploysItsMetadataAndScripts() {
		metadata(2, PACK);
		// The form's name is changed to "Changed" before the sync, so seeing "My bill" afterwards
		// shows the deploy restored the packed metadata; the SQL query shows the row the table
		// script inserted.
		List<String> out = run("data bos_formmeta {\"id\":\"f1\",\"number\":\"my_bill\",\"name\":\"Changed\"}", SYNC, "query bos_formmeta",
				"sql sys select * from T_MY_ORDER", "query ricc_datapacket", "query ricc_log");
		assertSeen(out, "[task] 实施配置中心导入元数据 ended: COMPLETED", "\"name\":\"My bill\"", "[row] fid=1 fnumber=SO-001",
				"\"entrysyncstate\":\"1\"", "\"syncstate\":\"1\"", "\"optype\":0,\"state\":\"1\"");
	}

	@Test
	public void aMetadataPacketForACloudThisEnvironmentLacksOrWithABrokenScriptSaysWhy() {
		metadata(2, PACK);
		// Replacing cloud 10 with number othercloud leaves no cloud numbered mycloud, which the
		// packet's cloud tag names, so the sync fails with syncstate 2.
		List<String> out = run("data bos_devportal_bizcloud {\"id\":10,\"number\":\"othercloud\"}", SYNC, "query ricc_log", "query ricc_datapacket");
		assertSeen(out, "通过云编码：mycloud 无法获取目标系统业务云信息", "\"syncstate\":\"2\"");

		// Restoring the cloud lets the sync pass the cloud check, while the pre-created T_MY_ORDER
		// makes the packed table script fail, reported as one failed file.
		out = run("data bos_devportal_bizcloud {\"id\":10,\"number\":\"mycloud\"}", "sql sys CREATE TABLE T_MY_ORDER (FID BIGINT)", SYNC,
				"query ricc_log");
		assertSeen(out, "dbschema/t_my_order.sql->", "失败：1个文件，成功：");
	}
}

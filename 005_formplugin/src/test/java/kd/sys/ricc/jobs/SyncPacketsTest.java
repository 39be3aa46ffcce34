package kd.sys.ricc.jobs;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.sys.ricc.common.schedule.TaskSerailHelper;

/**
 * Syncing packets into this environment from the packet list: records added to packet P001 through the
 * add-to-packet job and deleted since stand again after the sync; sub-packets import in their items'
 * dependency order; a failing sub-packet shows on the failure panel and in the log; an uploaded packet (P500.zip, from
 * another data centre) into an environment that never held its entity; the refusals.
 */
public class SyncPacketsTest extends ConsoleTest {
	/**
	 * Dependency level 2, so this item imports after MICRO_ITEM.
	 */
	private static final String JSON_ITEM = "data ricc_configitems {\"id\":501,\"number\":\"CI01\",\"name\":\"json item\","
			+ "\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"f1\"},\"importtype\":\"json\",\"relylevel\":2}";
	/**
	 * APP is replaced per test: "ricc" names an app this environment has, "hr" one it lacks.
	 */
	private static final String MICRO_ITEM = "data ricc_configitems {\"id\":502,\"number\":\"CI02\",\"name\":\"micro item\","
			+ "\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"f2\"},\"importtype\":\"microService\",\"relylevel\":1,"
			+ "\"plugin\":\"{\\\"appid\\\":\\\"APP\\\",\\\"servicename\\\":\\\"DataPacketService\\\",\\\"filetransfertype\\\":\\\"TempFile\\\"}\"}";
	private static final String PACKET_LIST = "open ricc_datapacket list";

	/** A development environment; packet P001 holding D1, D2 of bd_demo (json) and T1 of bd_two (micro-service), then deleted. */
	private void packetOfDeletedRecords() {
		// Records D1, D2 and T1 are added to P001 first and deleted afterwards, so only the sync
		// can bring them back.
		run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "set storagepath ricc/packets/", "click save",
				"data bos_formmeta [{\"id\":\"f1\",\"number\":\"bd_demo\"},{\"id\":\"f2\",\"number\":\"bd_two\"}]", JSON_ITEM,
				MICRO_ITEM.replace("APP", "ricc"), "data bd_demo [{\"id\":901,\"number\":\"D1\",\"rate\":-1.5},{\"id\":902,\"number\":\"D2\"}]",
				"data bd_two {\"id\":911,\"number\":\"T1\"}",
				"data ricc_datapacket {\"id\":700,\"number\":\"P001\",\"name\":\"first\",\"enable\":\"1\",\"status\":\"A\",\"packettype\":\"1\"}",
				add(501, "bd_demo", 901, 902), add(502, "bd_two", 911),
				"open bd_demo list", "select 901 902", "op delete", "open bd_two list", "select 911", "op delete");
	}

	/**
	 * selectedData is a JSON string inside JSON, so its quotes are escaped twice. A comma goes
	 * before every row except the first. For example, add(501, "bd_demo", 901, 902) gives
	 * "[{\"pk\":901,\"pkType\":\"Long\"},{\"pk\":902,\"pkType\":\"Long\"}]".
	 */
	private static String add(int item, String formId, int... pks) {
		StringBuilder rows = new StringBuilder();
		for (int pk : pks) {
			rows.append(rows.length() == 0 ? "" : ",").append("{\\\"pk\\\":").append(pk).append(",\\\"pkType\\\":\\\"Long\\\"}");
		}
		return "task kd.sys.ricc.common.schedule.addpacket.AddDataPacketTask {\"selectedPacket\":{\"pkv\":700,\"nu\":\"P001\",\"na\":\"first\"},"
				+ "\"packettype\":\"1\",\"guideId\":" + item + ",\"formId\":\"" + formId + "\",\"packmode\":\"1\",\"selectedData\":\"[" + rows + "]\"}";
	}

	@Test
	public void deletedRecordsStandAgainAfterTheSync() {
		packetOfDeletedRecords();
		// Precondition: nothing of the packet is stored before the sync.
		assertNotSeen(run("query bd_demo", "query bd_two"), "[record]");
		List<String> out = run(PACKET_LIST, "select P001", "click tblsync", "show", "click btnresult", "show", "query bd_demo", "query bd_two",
				"query ricc_datapacket");
		// The decimal -1.5 comes back as the string "-1.5".
		assertSeen(out, "[task] 同步传输包 ended: COMPLETED", "\"successpanel.visible\":true", "successall {\"text\":\"1\"}",
				"successsuball {\"text\":\"2\"}", "[form] ricc_log", "\"optype\":0,\"state\":\"1\",\"successcount\":2",
				"[record] bd_demo {\"id\":901,\"number\":\"D1\",\"rate\":\"-1.5\"", "\"number\":\"D2\"", "[record] bd_two {\"id\":911,\"number\":\"T1\"",
				"\"syncstate\":\"1\"");
		// the micro-service item (dependency level 1) comes before the json item (level 2)
		String packet = out.get(out.size() - 1);
		assertTrue(packet, packet.indexOf("CI02_") < packet.indexOf("CI01_"));
	}

	@Test
	public void aFailingSubPacketShowsOnTheFailurePanelAndInTheLogAndIsRetriedAlone() {
		packetOfDeletedRecords();
		// this environment has no micro-service app "hr"
		List<String> out = run(MICRO_ITEM.replace("APP", "hr"), PACKET_LIST, "select P001", "click tblsync", "show", "query ricc_log optype = 0",
				"query bd_demo", "query bd_two", "query ricc_datapacket");
		assertSeen(out, "\"failedpanel.visible\":true", "success {\"text\":\"0\"}", "failed {\"text\":\"1\"}", "subsuccess {\"text\":\"1\"}",
				"subfailed {\"text\":\"1\"}", "\"state\":\"3\",\"successcount\":1,\"failedcount\":1", "传输包【P001 | first】导入部分失败",
				"<micro item>子传输包【CI02_", "执行微服务失败", "\"number\":\"D2\"", "\"entrysyncstate\":\"2\"", "\"syncstate\":\"3\"");
		assertNotSeen(out, "[record] bd_two");
		// the developer log shows the whole text, past the 200 characters of the log's own field
		assertSeen(run("open ricc_log list", "link billno P001", "click showdevlogbutton", "close", "close"), "RiccBizException: 执行微服务失败");

		// With the app fixed, a second sync imports only the failed sub-packet.
		out = run("close", MICRO_ITEM.replace("APP", "ricc"), "select P001", "click tblsync", "show", "query bd_two");
		assertSeen(out, "\"successpanel.visible\":true", "[record] bd_two {\"id\":911");
	}

	@Test
	public void anUploadedPacketSyncsIntoAnEnvironmentThatNeverHeldItsEntityOnceItsItemsAreThere() {
		run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "click save", PACKET_LIST, "click tblupload",
				"upload attachmentpanelap " + getClass().getResource("/packets/P500.zip").getPath(), "click btnok");
		// Before items 201 and 202 exist, the entries cannot be typed and the whole sync fails.
		assertSeen(run("select P500", "click tblsync", "close"), "[task] 同步传输包 ended: FAILED 传输包P500分录存在脏数据，无法识别子包类型，请检查");
		// P500 holds taxes 871 (json, item 201) and 872 (micro-service, item 202); no tax was ever stored here
		List<String> out = run("data ricc_configitems [{\"id\":201,\"number\":\"CI001\",\"importtype\":\"json\"},{\"id\":202,\"number\":\"CI002\","
				+ "\"importtype\":\"microService\",\"plugin\":\"{\\\"appid\\\":\\\"ricc\\\",\\\"servicename\\\":\\\"DataPacketService\\\",\\\"filetransfertype\\\":\\\"TempFile\\\"}\"}]",
				"select P500", "click tblsync", "query bd_taxrate");
		assertSeen(out, "[record] bd_taxrate {\"id\":871,\"number\":\"VAT13\",\"name\":\"增值税13%\"}", "{\"id\":872,\"number\":\"VAT9\",\"name\":\"增值税9%\"}");
	}

	@Test
	public void voidedMetadataInProductionUnauditedDisabledAndRunningPacketsAreRefused() {
		run("user 1 admin", "open ricc_initconfig bill", "set envrole 1", "set configtype 2", "click save", "confirm yes",
				"data ricc_datapacket [{\"id\":701,\"number\":\"P1\",\"enable\":\"1\",\"status\":\"C\",\"packettype\":\"1\",\"subdatapacket\":[{\"entrystatus\":\"1\"}]},"
						+ "{\"id\":703,\"number\":\"P3\",\"enable\":\"1\",\"status\":\"C\",\"packettype\":\"3\",\"subdatapacket\":[{\"entrystatus\":\"0\"}]},"
						+ "{\"id\":704,\"number\":\"P4\",\"enable\":\"1\",\"status\":\"A\",\"packettype\":\"1\",\"subdatapacket\":[{\"entrystatus\":\"0\"}]},"
						+ "{\"id\":705,\"number\":\"P5\",\"name\":\"off\",\"enable\":\"0\",\"status\":\"C\",\"packettype\":\"1\",\"subdatapacket\":[{\"entrystatus\":\"0\"}]},"
						+ "{\"id\":706,\"number\":\"P6\",\"name\":\"busy\",\"enable\":\"1\",\"status\":\"C\",\"packettype\":\"1\",\"subdatapacket\":[{\"entrystatus\":\"0\"}]}]",
				PACKET_LIST);
		// a sync of P6 runs elsewhere: its key is in the shared cache
		TaskSerailHelper.putTaskKey("synP6");
		// Set only around these clicks, and cleared in finally so that later tests do not run as
		// production.
		System.setProperty("ricc.productenv", "true");
		List<String> out;
		try {
			// In order, the refusals are: P1 with every sub-packet voided, P3 as packet type 3 in
			// production, P4 unaudited, P5 disabled and P6 already running.
			out = run("select P1", "click tblsync", "select P3", "click tblsync", "select P4", "click tblsync",
					"select P5", "click tblsync", "select P6", "click tblsync");
		} finally {
			System.clearProperty("ricc.productenv");
		}
		assertSeen(out, "[P1]传输包内子传输包已全部作废", "生产环境暂不允许编辑元数据", "只能同步审核状态的传输包",
				"传输包<P5 | off>已禁用", "传输包<P6 | busy>已经在执行同步了");
		// No refused packet opens the progress form.
		assertNotSeen(out, "[form] ricc_syncdataprogress");
	}
}

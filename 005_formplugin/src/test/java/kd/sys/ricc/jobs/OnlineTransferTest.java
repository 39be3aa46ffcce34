/*
 * Tests online transfer of packets from a source environment to a target that the same JVM plays
 * by switching Host.env to "tgt". target() seeds the target's configuration, API app, sign-in user
 * and demo record and starts serving on port 17212. source() seeds the matching data centre 301,
 * packet P001 and its pack task. Tests that reach the target call target() before source(), and
 * the @After method stops the web server after each test. Transfer tasks are seeded as TASK or
 * made from the bill or the packet list, then driven; their states are checked on both sides.
 */
package kd.sys.ricc.jobs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.host.WebServer;

/**
 * Online transfer to a target environment. This JVM plays both sides: the target is data center
 * "tgt" (Host.env), with its own store, databases and files, serving on 127.0.0.1:17212; the lines
 * it prints start with "<tgt>". The source reaches it only over HTTP, through the target data centre's
 * URL.
 */
public class OnlineTransferTest extends ConsoleTest {
	/**
	 * Packet 700, which TASK names by id, with a fixed modifytime that the repeat-transfer check
	 * compares against.
	 */
	private static final String PACKET = "data ricc_datapacket {\"id\":700,\"number\":\"P001\",\"name\":{\"zh_CN\":\"first\"},"
			+ "\"enable\":\"1\",\"status\":\"A\",\"packettype\":\"1\",\"modifytime\":1700000000000}";
	/**
	 * Item 501 ties form f1 (bd_demo) to json export; both sides seed it, and the pack tasks use
	 * it as guideId.
	 */
	private static final String ITEM = "data ricc_configitems {\"id\":501,\"number\":\"CI01\",\"name\":\"demo item\","
			+ "\"page\":{\"$entity\":\"bos_formmeta\",\"id\":\"f1\"},\"importtype\":\"json\",\"relylevel\":1}";
	/**
	 * Task TT1 for data centre 301 and the target user's phone number, with one entry holding
	 * packet 700 in transferstatus 2.
	 */
	private static final String TASK = "data ricc_transfertask {\"id\":800,\"billno\":\"TT1\",\"targetdatacenter\":{\"id\":301},"
			+ "\"targetdatacenteruser\":\"13800000002\",\"billstatus\":\"A\",\"datapackettrans\":[{\"datapacket\":{\"id\":700},\"transferstatus\":\"2\"}]}";

	@After
	public void stopServing() {
		// Stops the server that target() starts with "serve 17212".
		WebServer.stop();
	}

	/** The target: its configuration, the app and user the source signs in with, a record of the item's entity. */
	private List<String> target(String... more) {
		// The bos_apiapp secret has to match the source's appsecuret for the app token, and the
		// phone of user 2 is the targetdatacenteruser that the tasks send.
		onTarget("user 1 admin", "open ricc_initconfig bill", "set envrole 4", "set storagepath ricc/packets/", "click save",
				"data bos_apiapp {\"number\":\"ricc\",\"secret\":\"s3cret\"}",
				"data bos_user {\"id\":2,\"number\":\"li\",\"phone\":\"13800000002\"}",
				"data bos_formmeta {\"id\":\"f1\",\"number\":\"bd_demo\"}", ITEM,
				"data bd_demo {\"id\":900,\"number\":\"D0\",\"name\":\"zero\"}", "serve 17212");
		// Setup and the caller's lines run in two separate target calls, and only the second
		// call's output is returned.
		return onTarget(more);
	}

	private List<String> onTarget(String... lines) {
		// The finally block resets the environment to "", so later runs act on the source even if
		// run throws.
		Host.env("tgt");
		try {
			return run(lines);
		} finally {
			Host.env("");
		}
	}

	/** Packet P002 of the source, holding the record D2. */
	private void secondPacket() {
		// P002 is packed by AddDataPacketTask with record 902 alone, under the same item 501.
		run("data ricc_datapacket {\"id\":701,\"number\":\"P002\",\"name\":{\"zh_CN\":\"second\"},\"enable\":\"1\",\"status\":\"A\",\"packettype\":\"1\",\"modifytime\":1700000000000}",
				"task kd.sys.ricc.common.schedule.addpacket.AddDataPacketTask {\"selectedPacket\":{\"pkv\":701,\"nu\":\"P002\",\"na\":\"second\"},"
						+ "\"packettype\":\"1\",\"guideId\":501,\"formId\":\"bd_demo\",\"packmode\":\"1\","
						+ "\"selectedData\":\"[{\\\"pk\\\":902,\\\"pkType\\\":\\\"Long\\\"}]\"}");
	}

	/** The source: its configuration, the target data centre, packet P001 holding two records of bd_demo. */
	private void source(String secret) {
		// The secret goes into appsecuret of data centre 301; passing "wrong" makes the target
		// refuse the app token.
		run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "set storagepath ricc/packets/", "click save",
				"data ricc_destaccount {\"id\":301,\"number\":\"tgt\",\"name\":\"target\",\"evnurl\":\"http://127.0.0.1:17212\","
						+ "\"appsecuret\":\"" + secret + "\",\"evntype\":\"4\",\"enable\":\"1\",\"isdefault\":\"1\"}",
				"data bos_coderule {\"number\":\"tt\",\"bizobject\":\"ricc_transfertask\",\"prefix\":\"TT\"}",
				"data bos_formmeta {\"id\":\"f1\",\"number\":\"bd_demo\"}", ITEM,
				"data bd_demo [{\"id\":901,\"number\":\"D1\",\"name\":\"one\"},{\"id\":902,\"number\":\"D2\",\"name\":\"two\"}]", PACKET,
				"task kd.sys.ricc.common.schedule.addpacket.AddDataPacketTask {\"selectedPacket\":{\"pkv\":700,\"nu\":\"P001\",\"na\":\"first\"},"
						+ "\"packettype\":\"1\",\"guideId\":501,\"formId\":\"bd_demo\",\"packmode\":\"1\","
						+ "\"selectedData\":\"[{\\\"pk\\\":901,\\\"pkType\\\":\\\"Long\\\"},{\\\"pk\\\":902,\\\"pkType\\\":\\\"Long\\\"}]\"}");
	}

	@Test
	public void createTransferTaskFromThePacketListOncePerTargetCentre() {
		source("s3cret");
		List<String> out = run("open ricc_datapacket list", "select 700", "op createtransfer", "show",
				"set targetdatacenteruser 13800000002", "op transfer", "show");
		assertSeen(out, "[form] ricc_fasttransfer", "\"targetdatacenter\":{\"id\":301", "创建传输任务成功", "[form] ricc_transfertask",
				"创建任务成功", "\"billno\":\"TT000001\"", "\"transferstatus\":\"2\"");

		// A second task for the same packet and centre proposes the last user and is then refused
		// because TT000001 exists.
		out = run("open ricc_datapacket list", "select 700", "op createtransfer", "show", "op transfer");
		assertSeen(out, "\"targetdatacenteruser\":\"13800000002\"", "传输包<P001 | first> 到目标环境<target>的传输任务(TT000001)已存在");
	}

	@Test
	public void aScriptMadeTargetRunsTheCommandsTypedOnItsStandardInput() throws Exception {
		// A temporary command file plays a target started from a script; it is deleted when the
		// JVM exits.
		Path script = Files.createTempFile("target", ".txt");
		script.toFile().deleteOnExit();
		Files.write(script, Arrays.asList("data bos_apiapp {\"number\":\"ricc\",\"secret\":\"s3cret\"}", "serve 17212"));
		Host.env("tgt");
		try {
			// The script's lines run before the standard-input line, so the query finds the
			// bos_apiapp row that the script added; the output is read back through Host.effects.
			console.start(new String[] {script.toString()}, new ByteArrayInputStream("query bos_apiapp\n".getBytes(StandardCharsets.UTF_8)));
		} finally {
			Host.env("");
		}
		assertSeen(Host.effects(), "<tgt> [api] serving on 127.0.0.1:17212", "<tgt> [record] bos_apiapp {\"id\"");
	}

	@Test
	public void aTaskMadeInTheBillWithTwoPacketsTransfersAndSyncsAndItsUserIsProposedNext() {
		target();
		source("s3cret");
		secondPacket();
		// Packets 700 and 701 go into entry rows 0 and 1. transferonline sends both (completesdp
		// 2), and transferandsyn then syncs them.
		List<String> out = run("open ricc_transfertask bill", "set targetdatacenteruser 13800000002", "set datapacket 700 0",
				"set datapacket 701 1", "click save", "open ricc_transfertask list", "select TT000001", "op transferonline", "close",
				"op transferandsyn", "query ricc_transfertask");
		assertSeen(out, "[op] save ok", "在线传输成功", "\"completesdp\":\"2\"", "<tgt> [api] /kapi/app/ricc/transfer transfer: success",
				"同步成功", "\"transferstatus\":\"4\",\"datapacket\":{\"id\":701");
		// The target's bd_demo ends up with D1, packed only in P001, and with D2.
		assertSeen(onTarget("query bd_demo"), "\"number\":\"D1\"", "\"number\":\"D2\"");
		// the packet list's next task proposes the user of the centre's last task
		assertSeen(run("open ricc_datapacket list", "select 700", "op createtransfer", "show"), "\"targetdatacenteruser\":\"13800000002\"");
	}

	@Test
	public void theTaskListOpenedForASecondTaskFromThePacketListSendsThatTask() {
		target();
		source("s3cret");
		secondPacket();
		// TASK seeds TT1 first, so the list opened for the new task has to send TT000001, the key
		// that ricconcekey names, and not TT1.
		List<String> out = run(TASK, "open ricc_datapacket list", "select 701", "op createtransfer", "set targetdatacenteruser 13800000002",
				"op transfer", "op transferonline");
		assertSeen(out, "创建任务成功，请根据需求点击列表", "\"ricconcekey\":[\"transferTT000001\"]", "在线传输成功");
		assertNotSeen(out, "transferTT1\"");
	}

	@Test
	public void theTaskBillPicksOnlyPacketsWithSubPacketsNotYetSentThere() {
		source("s3cret");
		// In TASK, the quoted "2" occurs only as transferstatus, so P001's entry gets status 0,
		// the status that a successful transfer leaves in the test below.
		List<String> out = run(TASK.replace("\"2\"", "\"0\""),
				"data ricc_datapacket [{\"id\":701,\"number\":\"P002\",\"subpacketcount\":1},{\"id\":702,\"number\":\"P003\",\"subpacketcount\":0}]",
				"open ricc_transfertask bill", "show");
		// A new bill proposes the centre and user of the existing task.
		assertSeen(out, "\"targetdatacenter\":{\"id\":301", "\"targetdatacenteruser\":\"13800000002\"");
		out = run("click datapacket", "show");
		assertSeen(out, "[form] ricc_datapacket", "\"number\":\"P002\"");
		assertNotSeen(out, "\"number\":\"P001\"");
		assertNotSeen(out, "\"number\":\"P003\"");
	}

	@Test
	public void transferOnlineStoresThePacketOnTheTargetOnce() {
		target();
		source("s3cret");
		// TT1 is sent once; btnresult opens the ricc_log result, and the task's entry then shows
		// status 0.
		List<String> out = run(TASK, "open ricc_transfertask list", "select 800", "op transferonline", "show", "click btnresult", "show",
				"query ricc_transfertask");
		assertSeen(out, "<tgt> [api] login.do: user 13800000002", "<tgt> [api] /kapi/app/ricc/transfer transfer: success", "在线传输成功",
				"[control] successall {\"text\":\"1\"}", "[form] ricc_log", "\"billno\":\"TT1\",\"name\":\"P001 | first\"", "\"state\":\"1\"",
				"\"transferstatus\":\"0\"", "\"iscompleted\":\"1\"");
		// the target's packet is its own record: the source's store holds only its P001
		assertNotSeen(run("query ricc_datapacket"), "srcdatacenter");
		// Only the target's packet carries srcdatacenter and the item's file name.
		assertSeen(onTarget("query ricc_datapacket"), "<tgt> [record] ricc_datapacket", "\"number\":\"P001\"",
				"\"srcdatacenter\":\"开发环境(ricc) -> \"", "\"filename\":\"CI01_");

		// unchanged since then: not sent again
		out = run("open ricc_transfertask list", "select 800", "op transferonline", "query ricc_log optype = 1");
		// The packet's modifytime has not changed, so the second transfer stops with the
		// already-transferred message and no <tgt> line shows a call to the target.
		assertSeen(out, "已成功传输至目标数据中心，无需再次传输");
		assertNotSeen(out, "<tgt>");
	}

	@Test
	public void transferAndSyncImportsTheRecordsOnTheTarget() {
		// Checks that D1 is absent on the target before anything is sent.
		assertNotSeen(target("query bd_demo"), "D1");
		source("s3cret");
		List<String> out = run(TASK, "open ricc_transfertask list", "select 800", "op transferandsyn", "show", "query ricc_transfertask");
		assertSeen(out, "同步成功", "[control] successall {\"text\":\"1\"}", "\"transferstatus\":\"4\"", "\"iscompleted\":\"1\"");
		assertSeen(onTarget("query bd_demo", "query ricc_datapacket", "query ricc_log"), "<tgt> [record] bd_demo {\"id\":901,\"number\":\"D1\"",
				"\"number\":\"D2\"", "\"syncstate\":\"1\"", "\"entrysyncstate\":\"1\"", "\"optype\":0,\"state\":\"1\"");
	}

	@Test
	public void aWrongAppSecretFailsTheTransferWithTheTargetsReason() {
		target();
		source("wrong");
		List<String> out = run(TASK, "open ricc_transfertask list", "select 800", "op transferonline", "show", "query ricc_transfertask",
				"query ricc_log optype = 1");
		// The target refuses the token, the task's entry gets status 1 and iscompleted 3, and the
		// log keeps the target's reason.
		assertSeen(out, "<tgt> [api] getAppToken.do refused", "\"failedpanel.visible\":true", "\"transferstatus\":\"1\"",
				"\"iscompleted\":\"3\"", "获取appToken失败：app ricc: wrong app id or secret");
		// The refused transfer stored no packet on the target.
		assertNotSeen(onTarget("query ricc_datapacket"), "P001");
	}

	@Test
	public void theWebApiAnswersAMissingOrUnknownApiName() {
		// An empty body lacks apiName and gets error 400; the unknown apiName "export" gets 404.
		List<String> out = run("api ricc transfer {}", "api ricc transfer {\"apiName\":\"export\"}");
		assertSeen(out, "\"errorCode\":\"400\"", "apiName为空", "\"errorCode\":\"404\"", "export没有找到相应服务");
	}
}

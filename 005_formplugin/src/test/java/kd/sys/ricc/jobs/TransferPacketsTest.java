/*
 * Drives the packet list, the packet bill, versions, logs and the import parameters dialog through
 * ConsoleTest's run scripts, then checks the printed lines with assertSeen and assertNotSeen. Most
 * tests start from packetList, which saves a development configuration, seeds data lines and opens
 * the list; upload then feeds a zip from the test resources to the upload dialog. The production
 * test and the import dialog test set up their own state instead. The download test opens the zip
 * written under Host.root() and recomputes each entry's MD5 against the manifest inside it.
 */
package kd.sys.ricc.jobs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Transfer packets: upload and download of packet zips, the packet bill, versions, logs and the
 * import parameters dialog. P100.zip holds packet P100 (status A) with two sub-packet files;
 * P100-tampered.zip has one file changed after its MD5 was taken.
 */
public class TransferPacketsTest extends ConsoleTest {
	/** A development environment (every right) with the packet list open. */
	private List<String> packetList(String... more) {
		// The configuration is saved first, then each extra line runs on its own, and only then
		// does the list open, so seeded packets are already listed.
		run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "click save");
		for (String line : more) {
			run(line);
		}
		// Only the output of opening the list is returned; the output of the setup runs is
		// dropped.
		return run("open ricc_datapacket list");
	}

	private List<String> upload(String zip) {
		// The resource comes from the classpath folder /packets/, and the panel gets its absolute
		// path; a missing resource fails here with a NullPointerException.
		return run("click tblupload", "upload attachmentpanelap " + getClass().getResource("/packets/" + zip).getPath(), "click btnok");
	}

	@Test
	public void uploadedZipBecomesAPacketBill() {
		packetList();
		// OK with no file gives the error, and close shuts the dialog so the next upload starts
		// from the list again.
		assertSeen(run("click tblupload", "click btnok", "close"), "[error] 请先上传文件");
		List<String> out = upload("P100.zip");
		assertSeen(out, "[success] 上传成功！", "[success] 导入成功");
		assertSeen(run("query ricc_datapacket number = P100"), "\"status\":\"A\"", "\"subpacketcount\":2", "\"filename\":\"1700000000000_1.json\"");
	}

	@Test
	public void tamperedZipIsRefusedWithTheFileNamed() {
		packetList();
		List<String> out = upload("P100-tampered.zip");
		// The refusal names the sub-packet file whose MD5 no longer matches the one in the
		// manifest.
		assertSeen(out, "上传失败，", "子包文件<1700000000000_0.json>与配置文件中记录的md5不匹配");
		assertNotSeen(run("query ricc_datapacket"), "P100");
	}

	@Test
	public void uploadOfAKnownPacketAddsOnlyTheNewSubPackets() {
		// P100 already exists with only the _0 file, so the upload should add only _1 and end with
		// two sub-packets.
		packetList("data ricc_datapacket {\"number\":\"P100\",\"name\":{\"zh_CN\":\"币别配置\"},\"status\":\"A\",\"subdatapacket\":[{\"filename\":\"1700000000000_0.json\"}]}");
		upload("P100.zip");
		List<String> out = run("query ricc_datapacket number = P100");
		assertSeen(out, "\"subpacketcount\":2", "\"syncstate\":\"3\"", "\"name\":\"1700000000000_1.json\"");
		// The seeded _0 entry has a filename but no name, so a name of _0 here would mean it was
		// added a second time.
		assertNotSeen(out, "\"name\":\"1700000000000_0.json\"");
	}

	@Test
	public void downloadHoldsTheFilesWithTheirMd5AndCountsIt() throws Exception {
		packetList();
		upload("P100.zip");
		// One download should leave dltrcount at 1.
		List<String> out = run("select P100", "click tbldownload", "query ricc_datapacket number = P100");
		assertSeen(out, "[download] P100.zip saved as", "\"dltrcount\":1");
		try (ZipFile zip = new ZipFile(new File(Host.root(), "download/P100.zip"))) {
			// The manifest ricc_datapacket.json sits in the zip beside the sub-packet files and is
			// read as UTF-8.
			JSONObject json = JSON.parseObject(IOUtils.toString(zip.getInputStream(zip.getEntry("ricc_datapacket.json")), "UTF-8"));
			// the name goes out as a multi-language text, as another environment's upload reads it
			assertEquals("币别配置", json.getJSONObject("name").getString("zh_CN"));
			for (String name : new String[] {"1700000000000_0.json", "1700000000000_1.json"}) {
				// The manifest maps each file name to its MD5 hex, which is recomputed here from
				// the entry's bytes.
				assertEquals(DigestUtils.md5Hex(zip.getInputStream(zip.getEntry(name))), json.getString(name));
			}
		}
	}

	@Test
	public void packetWithAMissingFileIsNotDownloadedNorCounted() {
		// The sub-packet names none.json but has no attachment, so there is no file to pack.
		packetList("data ricc_datapacket {\"number\":\"P401\",\"name\":{\"zh_CN\":\"无附件\"},\"enable\":\"1\",\"subdatapacket\":[{\"filename\":\"none.json\"}]}");
		List<String> out = run("select P401", "click tbldownload", "query ricc_datapacket number = P401");
		assertSeen(out, "[tip] 传输包: 无附件 子传输包第0行，文件找不到！");
		assertNotSeen(out, "[download]");
		// No dltrcount in the queried bill means the failed download was not counted.
		assertNotSeen(out, "dltrcount");
	}

	@Test
	public void savedCopyHasItsOwnFilesAndOnlyAnUndownloadedPacketIsVoided() {
		packetList();
		upload("P100.zip");
		// The copy P101 is saved after P100 was downloaded, then its entry row 1 is voided; the
		// attachment query checks that the copy's file lives under P101's own folder.
		List<String> out = run("select P100", "click tbldownload", "link number P100", "op copy", "set number P101", "set name 副本", "op save",
				"select subdatapacket 1", "op invalid", "close", "query bd_attachment url = platform/impConfig/P101/1700000000000_0.json",
				"query ricc_datapacket number = P101");
		// The copy starts with dltrcount 0, which is why its void succeeds, and its voided row
		// reads entrystatus 1.
		assertSeen(out, "[success] 作废成功", "\"billpkid\"", "\"dltrcount\":0,", "\"entrystatus\":\"1\"");
		// the copy's new name leaves the original's as it was
		assertSeen(run("link number P100", "select subdatapacket 0", "op invalid", "query ricc_datapacket number = P100"),
				"[error] 已传输成功或下载过的传输包不允许作废", "\"name\":\"币别配置\"");
	}

	@Test
	public void downloadWithADisabledPacketCountsWhatWentOutAndANeverDownloadedPacketVoids() {
		packetList("data ricc_datapacket {\"number\":\"PD\",\"name\":{\"zh_CN\":\"停用\"},\"enable\":\"0\",\"status\":\"A\",\"subdatapacket\":[{\"filename\":\"d.json\"}]}");
		upload("P100.zip");
		// Both packets are selected; P100 goes out while PD is refused, so voiding P100 then fails
		// and voiding PD succeeds.
		List<String> out = run("select P100 PD", "click tbldownload", "link number P100", "select subdatapacket 0", "op invalid", "close",
				"link number PD", "select subdatapacket 0", "op invalid");
		assertSeen(out, "[download] P100.zip saved as", "[tip] 传输包<PD | 停用>已禁用，不允许下载！", "[error] 已传输成功或下载过的传输包不允许作废",
				"[success] 作废成功");
	}

	@Test
	public void copyWhoseFilesAreGoneIsRefusedAtEverySave() {
		packetList("data bd_attachment {\"number\":\"att-gone\",\"name\":\"gone.json\",\"url\":\"platform/impConfig/P400/gone.json\"}",
				"data ricc_datapacket {\"number\":\"P400\",\"name\":{\"zh_CN\":\"丢文件\"},\"status\":\"A\",\"subdatapacket\":[{\"filename\":\"gone.json\",\"subdatapacketfile\":[{\"fbasedataid\":{\"number\":\"att-gone\"}}]}]}");
		List<String> out = run("link number P400", "op copy", "set number P402", "op save", "op save");
		// The refusal must come at both saves, not only the first.
		assertEquals(2, out.stream().filter(l -> l.startsWith("[error] 复制文件失败!")).count());
		assertNotSeen(out, "[exception]");
	}

	@Test
	public void rightsOfAProductionEnvironmentSetTheButtonsAndTheUploadPolicy() {
		// Role 1 with type 2 needs a confirmation; P200 is seeded without a status.
		run("user 1 admin", "open ricc_initconfig bill", "set configtype 2", "set envrole 1", "click save", "confirm yes",
				"data ricc_datapacket {\"number\":\"P200\",\"name\":{\"zh_CN\":\"乙\"}}");
		assertSeen(run("open ricc_datapacket list", "show"), "\"tbldownload.enable\":false", "\"tblnew.enable\":false", "\"tblupload.enable\":true");
		// P100.zip holds a status A packet, so this environment refuses it.
		assertSeen(upload("P100.zip"), "当前环境只能上传审核状态的传输包");
		assertSeen(run("close", "link number P200", "show"), "\"bar_new.enable\":false", "\"barlviewlogs.enable\":true");
	}

	@Test
	public void versionsCountTheirPacketsAndTheCountOpensThem() {
		// Only V1 gets a fixed id, 801, because the last step opens it by that id; P301 and P302
		// belong to V1, P303 to V2.
		packetList("data ricc_version [{\"id\":801,\"number\":\"V1\",\"status\":\"A\"},{\"number\":\"V2\",\"status\":\"A\"}]",
				"data ricc_datapacket [{\"number\":\"P301\",\"packetversion\":{\"number\":\"V1\"}},{\"number\":\"P302\",\"packetversion\":{\"number\":\"V1\"}},{\"number\":\"P303\",\"packetversion\":{\"number\":\"V2\"}}]");
		// The link on V1's count cell lists its packets, and P303 must not be among them.
		List<String> out = run("open ricc_version list", "show", "link transferpacketcount V1", "show");
		assertSeen(out, "\"number\":\"V1\",\"status\":\"A\",\"transferpacketcount\":2", "\"number\":\"P302\"");
		assertNotSeen(out, "P303");
		// Saving V2 moves it to status C and stores its count of one packet.
		assertSeen(run("close", "link number V2", "click save", "query ricc_version number = V2"), "\"status\":\"C\",\"transferpacketcount\":1");
		// a version bill opened by its id counts its packets itself
		assertSeen(run("close", "open ricc_version bill 801", "show"), "[model] {\"id\":801,", "\"transferpacketcount\":2");
	}

	@Test
	public void logRowReopensARunningTaskOrShowsTheLog() {
		// The P100 log is for a sync (optype 0) with state 4 and task t1; the P101 log has a
		// two-line developer message.
		packetList("data ricc_log [{\"billno\":\"P100\",\"optype\":\"0\",\"state\":\"4\",\"taskid\":\"t1\"},"
				+ "{\"billno\":\"P101\",\"optype\":\"1\",\"state\":\"1\",\"devmessage\":\"first line\\nsecond line\"}]",
				"data ricc_datapacket {\"number\":\"P101\",\"name\":{\"zh_CN\":\"甲\"}}");
		// Opened from P101, the log list shows only P101's rows.
		List<String> out = run("select P101", "click tblviewlogs", "show", "link billno P101", "click showdevlogbutton");
		assertSeen(out, "[row] {\"id\"", "[text] devmessage: first line\nsecond line");
		assertNotSeen(out, "\"billno\":\"P100\"");
		// A P100 log row with a task id reopens the progress form for task t1 instead of the log.
		assertSeen(run("close", "close", "open ricc_log list", "link billno P100"), "[form] ricc_syncdataprogress", "\"ricc_taskid\":\"t1\"");
	}

	@Test
	public void importParametersAreAllRequiredAndGoBackToTheOpener() {
		// Two organisations exist, and the dialog's filter lets only ORG02 be picked.
		run("data bos_org [{\"number\":\"ORG01\"},{\"number\":\"ORG02\"}]",
				"open ricc_vchimportparam {\"vch_filter\":\"{\\\"p\\\":\\\"number\\\",\\\"cp\\\":\\\"=\\\",\\\"v\\\":\\\"ORG02\\\"}\"}");
		assertSeen(run("click btnok"), "[tip] 请填写字段【组织】");
		// ORG01 must not appear in the picker, and OK then returns ORG02 to the opener.
		List<String> out = run("click org", "show", "select ORG02", "close", "click btnok");
		assertNotSeen(out, "ORG01");
		assertSeen(out, "\"org_number\":\"ORG02\"", "[closed] ricc_vchimportparam returned");
	}
}

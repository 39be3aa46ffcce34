/*
 * Drives the ricc app's DataPacketService, PermissionService and BackExportService through console
 * "service" commands and checks their answers in the printed output. Each test first saves an init
 * configuration with an environment role and then seeds records with "data" lines, so the service
 * calls that follow find both the settings and the rows. The export-import test carries the
 * export_url printed by its first run into its second run. It therefore relies on the second run
 * seeing the file that the first run wrote.
 */
package kd.sys.ricc.jobs;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The ricc app's micro-services that other apps call: the data packet, permission and back-export services.
 */
public class MicroServicesTest extends ConsoleTest {
	/**
	 * Serialised selected-row template in which %d takes the primary key; for example,
	 * String.format(ROW, 101) ends in "primaryKeyValue":101}.
	 */
	private static final String ROW = "{\"@type\":\"kd.bos.entity.datamodel.ListSelectedRow\",\"primaryKeyValue\":%d}";

	@Test
	public void anotherAppExportsItsRecordsAndImportsThemBack() {
		List<String> out = run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "click save",
				"data bd_customer [{\"id\":101,\"number\":\"C001\",\"name\":\"first\"},{\"id\":102,\"number\":\"C002\",\"name\":\"second\"}]",
				"service ricc DataPacketService exportPacket [{\"entity_number\":\"bd_customer\",\"file_transfer_type\":\"TempFile\","
						+ "\"listSelectedRowList\":[" + String.format(ROW, 101) + "," + String.format(ROW, 102) + "]}]");
		assertSeen(out, "\"msg\":\"导出成功\"", "\"code\":0");
		// The output lines are joined into one string so that the URL can sit on any line; the
		// group captures everything from after "export_url":" up to the next quote.
		Matcher url = Pattern.compile("\"export_url\":\"([^\"]+)\"").matcher(String.join("\n", out));
		// The result of find() is not checked; if no URL was printed, group(1) below throws
		// IllegalStateException and the test fails there.
		url.find();

		// Record 101 is overwritten with the name "changed" before the import, so seeing "first"
		// again afterwards shows that the import restored the exported values.
		out = run("data bd_customer {\"id\":101,\"number\":\"C001\",\"name\":\"changed\"}",
				"service ricc DataPacketService importPacket [{\"file_transfer_type\":\"TempFile\",\"import_url\":\"" + url.group(1) + "\"}]",
				"query bd_customer");
		assertSeen(out, "\"code\":0", "{\"id\":101,\"number\":\"C001\",\"name\":\"first\"}");
	}

	@Test
	public void permissionServiceListsControlledAppsAndForbidsAUser() {
		List<String> out = run("user 1 admin", "open ricc_initconfig bill", "set envrole 1", "click save",
				"data bos_user {\"id\":7,\"number\":\"u007\",\"name\":\"seven\",\"enable\":\"1\"}",
				"data ricc_appcontrolledlist [{\"app\":\"fi\",\"page\":\"gl_voucher\",\"perm\":\"4715a0df000000ac,47150e89000000ac\"},"
						+ "{\"app\":\"fi\",\"page\":\"ap_finapbill\",\"perm\":\"\"}]",
				"service ricc PermissionService getImpleConfigBlack []",
				"service ricc PermissionService addUserToForbidRole [\"u007\"]",
				"service ricc PermissionService addUserToForbidRole [\"nobody\"]", "query perm_userbizrole");
		// The expected answer groups the controlled pages by app, splits the comma-separated perm
		// string into a list and turns the empty perm into an empty list; the unknown user
		// "nobody" gets a not-found message instead of an exception.
		assertSeen(out, "{\"fi\":{\"gl_voucher\":[\"4715a0df000000ac\",\"47150e89000000ac\"],\"ap_finapbill\":[]}}",
				"[service] \"success\"", "[service] \"用户nobody不存在。\"",
				// production allows changes but no new base data: the forbid-adding role
				"\"user\":7,\"bizrole\":1407814994422136832");
	}

	/**
	 * Packet 500, which the back-export commands below name in selectedPacket through pkv, na and
	 * nu.
	 */
	private static final String PACKET = "data ricc_datapacket {\"id\":500,\"number\":\"P001\",\"name\":\"first packet\",\"enable\":\"1\"}";

	/**
	 * %d takes the configuration item id as guideId: 300 and 301 point at seeded items, and 999
	 * points at none.
	 */
	private static final String EXPORT_ALL = "service ricc BackExportService exportAll [{\"guideId\":%d,\"formId\":\"bd_customer\","
			+ "\"pagetype\":\"bos_list\",\"appId\":\"bd\",\"importtype\":\"json\",\"packettype\":\"1\",\"packmode\":\"2\","
			+ "\"selectedPacket\":{\"pkv\":500,\"na\":\"first packet\",\"nu\":\"P001\"}}]";

	@Test
	public void backExportPacksAllRowsOfAnItemAndWaitsForTheTask() {
		List<String> out = run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "set storagepath platform/impConfig/",
				"click save", "data bd_customer [{\"number\":\"C001\",\"name\":\"first\"},{\"number\":\"C002\",\"name\":\"second\"}]", PACKET,
				"data ricc_configitems {\"id\":300,\"number\":\"CI001\",\"name\":\"customers\",\"importtype\":\"json\",\"canexportall\":true,"
						+ "\"page\":{\"$entity\":\"bos_formmeta\",\"id\":9,\"number\":\"bd_customer\","
						+ "\"basedatafield\":{\"$entity\":\"bos_entityobject\",\"id\":10,\"number\":\"bd_customer\"}}}",
				String.format(EXPORT_ALL, 300), "query ricc_datapacket");
		// the task ends before the service answers; no failure comes back, the packet holds the item's file
		assertSeen(out, "[task] 添加到传输包 ended: COMPLETED {\"total\":\"2\",\"complete\":\"2\"}", "[service] null",
				"\"bizobject\":{\"id\":300", "\"filename\":\"CI001_");
	}

	@Test
	public void backExportOfAnExcelItemThatMayNotBePackedWholeNamesTheEntity() {
		List<String> out = run("user 1 admin", "open ricc_initconfig bill", "set envrole 5", "click save", "data bd_customer {\"number\":\"C001\"}", PACKET,
				"data ricc_configitems {\"id\":301,\"number\":\"CI002\",\"importtype\":\"excel\",\"canexportall\":false,"
						+ "\"page\":{\"$entity\":\"bos_formmeta\",\"id\":9,\"number\":\"bd_customer\"}}",
				String.format(EXPORT_ALL, 301).replace("json", "excel"));
		// "json" occurs only once in EXPORT_ALL, as the importtype value, so replace switches only
		// that value to excel.
		assertSeen(out, "[service] {", "实体 bd_customer 不支持全量打包");
	}

	@Test
	public void backExportOfAMissingItemAnswersWhy() {
		// No configuration item is seeded here, so guideId 999 matches nothing and the answer
		// names the missing id.
		List<String> out = run("user 1 admin", PACKET, String.format(EXPORT_ALL, 999));
		assertSeen(out, "[service] {", "配置项id：999");
	}
}

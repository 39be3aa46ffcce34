package kd.sys.ricc.jobs;

import java.util.List;

import org.junit.Test;

/**
 * Parameter configuration (ricc_initconfig) and the transfer packet list that waits for it.
 */
public class InitConfigTest extends ConsoleTest {
	@Test
	public void onlyAnAdministratorOpensTheConfiguration() {
		// User 2 has no admin flag, so the configuration form is refused before it opens.
		List<String> out = run("user 2", "open ricc_initconfig bill");
		assertSeen(out, "[refused] ricc_initconfig: 当前用户不是管理员");
	}

	@Test
	public void savingTheConfigurationOpensThePacketList() {
		// Until a configuration is saved the packet list refuses to open. The run below has to
		// change exactly this answer.
		List<String> before = run("user 1 admin", "open ricc_datapacket list");
		assertSeen(before, "[refused] ricc_datapacket: 系统还没进行参数配置");

		// Save comes before the packet list is opened; swapping them would bring back the refusal
		// seen above.
		List<String> out = run("open ricc_initconfig bill", "show", "set envrole 5", "click save",
				"sql sys SELECT FCONFIGTYPE FROM T_RICC_INITCONFIG",
				"data ricc_datapacket {\"number\":\"P001\",\"name\":\"first\",\"enable\":\"1\"}",
				"open ricc_datapacket list", "show");
		// the control-mode rows come from the preset data, one per environment type; weak control is saved
		assertSeen(out, "\"envtypeinfo\":\"6\"", "[op] save ok", "[row] fconfigtype=1", "[form] ricc_datapacket", "\"number\":\"P001\"");
	}
}

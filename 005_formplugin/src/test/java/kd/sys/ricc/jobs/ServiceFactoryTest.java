package kd.sys.ricc.jobs;

import java.util.List;

import org.junit.Test;

/**
 * ServiceFactory (002) is the ricc app's service factory: a registered name gives its service, an
 * unknown one the message the code builds.
 */
public class ServiceFactoryTest extends ConsoleTest {
	@Test
	public void eachRegisteredNameGivesItsService() {
		// Each row pairs a name the factory registers with the class it must return. The versioned
		// UpgradeExtJarService name resolves to a different implementation from the plain one, so
		// the two names cannot share a row.
		String[][] services = {{"BackExportService", "kd.sys.ricc.common.api.service.BackExportServiceImpl"},
				{"UpgradeExtJarService", "kd.sys.ricc.common.api.service.UpgradeExtJarServiceImpl"},
				{"UpgradeExtJarServiceV5_0_0_013", "kd.sys.ricc.mservice.impl.NewUpgradeExtJarServiceImpl"},
				{"PermissionService", "kd.sys.ricc.common.api.service.PermissionServiceImpl"},
				{"DataPacketService", "kd.sys.ricc.common.microservice.DataPacketServiceImpl"},
				{"UpgradeConfigItemService", "kd.sys.ricc.common.api.service.UpgradeConfigItemServiceImpl"},
				{"InsertEntryService", "kd.sys.ricc.mservice.impl.InsertEntryServiceImpl"},
				{"UpgradeSchemeConfigService", "kd.sys.ricc.mservice.impl.UpgradeSchemeConfigServiceImpl"}};
		for (String[] s : services) {
			// a method the service lacks: the host names the class that the factory gave
			assertSeen(run("service ricc " + s[0] + " noSuchMethod []"), "no method noSuchMethod with 0 arguments in " + s[1]);
		}
	}

	@Test
	public void unknownServiceNameIsRefusedWithItsName() {
		// An unknown name is refused with a message that carries the name that was asked for, so
		// it cannot fail silently.
		List<String> out = run("service ricc NoSuchService anyMethod []");
		assertSeen(out, "NoSuchService对应的服务实现在ricc未找到");
	}
}

package kd.sys.ricc.jobs;

import java.util.List;

import org.junit.Test;

/**
 * ServiceFactory (002) is the ricc app's service factory: a registered name gives its service, an
 * unknown one the message the code builds.
 */
public class ServiceFactoryTest extends ConsoleTest {
	@Test
	public void unknownServiceNameIsRefusedWithItsName() {
		List<String> out = run("service ricc NoSuchService anyMethod []");
		assertSeen(out, "NoSuchService对应的服务实现在ricc未找到");
	}
}

package kd.sys.ricc.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Before;

import kd.bos.host.Console;
import kd.bos.host.Host;

/**
 * Drives jobs through the host's console, as a user would, and checks what the user sees.
 */
public abstract class ConsoleTest {
	protected final Console console = new Console();

	@Before
	public void startOver() {
		Host.reset();
	}

	/** Runs the command lines; returns what they printed. */
	protected List<String> run(String... lines) {
		// Effects pile up since the last reset, so only those printed from this offset on are
		// returned.
		int from = Host.effects().size();
		for (String line : lines) {
			console.run(line);
		}
		List<String> all = Host.effects();
		return all.subList(from, all.size());
	}

	/** Fails unless a line printed so far contains each fragment. */
	protected static void assertSeen(List<String> lines, String... fragments) {
		for (String f : fragments) {
			boolean found = false;
			for (String l : lines) {
				// Any line may hold any fragment; the fragments need not share a line or keep an
				// order.
				found |= l.contains(f);
			}
			if (!found) {
				fail("not seen: " + f + "\n" + String.join("\n", lines));
			}
		}
	}

	protected static void assertNotSeen(List<String> lines, String fragment) {
		for (String l : lines) {
			// An empty list passes.
			assertTrue("seen: " + fragment + "\n" + String.join("\n", lines), !l.contains(fragment));
		}
	}
}

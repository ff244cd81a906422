/*
 * Recomputes the root check independently from the file system and PATH, then expects
 * IsRoot.isRoot to agree.
 */
package cn.belvovan.ps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Test;

/** Root is found where the first su on the PATH lies in a bin or xbin folder, or in /system. */
public class IsRootTest {

	@Test
	public void findsSuWhereItLies() {
		boolean su = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
		for (String dir : System.getenv("PATH").split(":")) {
			if (new File(dir, "su").canExecute()) {
				su |= dir.endsWith("/bin") || dir.endsWith("/xbin");
				// Only the first executable su on the PATH decides.
				break;
			}
		}
		assertEquals(su, IsRoot.isRoot());
	}
}

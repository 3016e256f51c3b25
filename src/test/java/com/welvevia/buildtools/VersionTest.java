/*
 * Drives the build tool's commands end to end through Run, with a fresh temporary app folder as
 * the calling project and a separate dist folder for each test. A helper writes
 * build/application.xml for MyApp 2.3.8 with a chosen build path, as increment would. The tests
 * then run delete, jconsoleallocateversion, deskpanelrelease or hydrarelease in a child process
 * and check the files left behind, the exit code and the merged output. Two tests instead call the
 * Version and VersionControl API and a Swing change listener directly in this JVM.
 */
package com.welvevia.buildtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultBoundedRangeModel;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welvevia.buildtools.swing.listener.TestChangeListener;

public class VersionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private File dist;

	@Before
	public void setUp() throws Exception {
		// Run uses app as the child's working folder, so relative arguments such as "build"
		// resolve inside it.
		app = tmp.newFolder("app");
		dist = tmp.newFolder("dist");
	}

	// app/build/application.xml of MyApp 2.3.8, as increment leaves it
	private File applicationXml(String path) throws Exception {
		File build = new File(app, "build");
		// mkdir returns false rather than failing when build exists, so the helper can be called
		// again after a command has removed build.
		build.mkdir();
		Version v = new Version("MyApp", 2, 3, 8);
		// The tests pair the path "desk" with files under dist/desk and the path "web" with files
		// under dist/web.
		v.setBuildPath(path);
		File file = new File(build, "application.xml");
		VersionControl.toApplicationXmlFile(v, file.getPath());
		return file;
	}

	private static void touch(File dir, String... names) throws Exception {
		for (String name : names) {
			// FileUtils.touch creates any missing parent folders, so a name like
			// "build/sub/file.txt" builds the whole tree.
			FileUtils.touch(new File(dir, name));
		}
	}

	@Test
	public void helpAndNoArgumentsPrintHelpText() throws Exception {
		// The expected text is read from the /help.txt classpath resource; toURI only works while
		// that resource is a plain file, not inside a jar.
		String help = FileUtils.readFileToString(new File(Version.class.getResource("/help.txt").toURI()), StandardCharsets.UTF_8);
		// Output merges stdout and stderr, so any extra stderr line breaks this exact comparison.
		assertEquals(help, new Run(app, "help").output);
		assertEquals(help, new Run(app).output);
	}

	@Test
	public void deleteRemovesFolder() throws Exception {
		touch(app, "build/sub/file.txt");
		// The exit code is not checked here; only the folder's absence counts.
		new Run(app, "delete", "build");
		assertFalse(new File(app, "build").exists());
	}

	@Test
	public void jconsoleAllocateVersionCopiesApplicationXml() throws Exception {
		String xml = FileUtils.readFileToString(applicationXml("desk"), StandardCharsets.UTF_8);
		File dest = new File(tmp.getRoot(), "allocated.xml");
		new Run(app, "jconsoleallocateversion", "build", dest.getPath(), "app");
		assertEquals(xml, FileUtils.readFileToString(dest, StandardCharsets.UTF_8));
		// After copying application.xml, the command also removes the build folder.
		assertFalse(new File(app, "build").exists());
		applicationXml("desk");
		File dest3 = new File(tmp.getRoot(), "allocated3.xml");
		// The second run must give the same copy as the first.
		new Run(app, "jconsoleallocateversion", "build", dest3.getPath()); // folder left out: the calling project's own
		assertEquals(xml, FileUtils.readFileToString(dest3, StandardCharsets.UTF_8));
	}

	@Test
	public void deskPanelReleaseMovesBuildWithoutUnlicensedJars() throws Exception {
		applicationXml("desk");
		// The two named jars are the ones the release must drop; other.jar must survive.
		touch(dist, "desk/lib/svnkit-1.10.11.jar", "desk/lib/SQLJET-1.1.jar", "desk/lib/other.jar");
		Run run = new Run(app, "deskpanelrelease", "build", dist.getPath(), "app");
		// The child's output is the assertion message, so a failure shows its log.
		assertEquals(run.output, 0, run.exitCode);
		// The release folder is named after version 2.3.8 from application.xml.
		File release = new File(dist, "release/2.3.8");
		assertEquals("[other.jar]", Arrays.toString(new File(release, "lib").list()));
		assertTrue(new File(release, "application.xml").isFile());
		// dist/desk is moved to the release folder, not copied.
		assertFalse(new File(dist, "desk").exists());
		assertFalse(new File(app, "build").exists());
	}

	@Test
	public void deskPanelReleaseFailsWithoutUnlicensedJars() throws Exception {
		applicationXml("desk");
		touch(dist, "desk/lib/other.jar");
		Run run = new Run(app, "deskpanelrelease", "build", dist.getPath(), "app");
		// With the expected jars absent, the release fails instead of carrying on.
		assertNotEquals(0, run.exitCode);
		assertTrue(run.output, run.output.contains("Failed to delete unlicenced jars from the release"));
	}

	@Test
	public void hydraReleaseTarsWebDirectory() throws Exception {
		applicationXml("web");
		touch(dist, "web/index.html", "web/WEB-INF/lib/svnkit-1.10.11.jar", "web/WEB-INF/lib/other.jar");
		touch(app, "src/main/build/unpack.sh", "src/main/build/configure.xml");
		Run run = new Run(app, "hydrarelease", "build", dist.getPath(), "web", "x", "y", "app");
		assertEquals(run.output, 0, run.exitCode);
		File release = new File(dist, "release/2.3.8");
		// application.xml and the two files from src/main/build must sit beside root.tar.
		for (String name : new String[] { "application.xml", "unpack.sh", "configure.xml" }) {
			assertTrue(name, new File(release, name).isFile());
		}
		List<String> entries = new ArrayList<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(new File(release, "root.tar")))) {
			for (TarArchiveEntry e; (e = tar.getNextEntry()) != null;) {
				entries.add(e.getName());
			}
		}
		// The web folder's content is stored under "root/" rather than "web/".
		assertTrue(entries.toString(), entries.contains("root/index.html") && entries.contains("root/WEB-INF/lib/other.jar"));
		assertFalse(entries.toString(), entries.contains("root/WEB-INF/lib/svnkit-1.10.11.jar"));
		assertFalse(new File(app, "build").exists());
	}

	@Test
	public void versionApiStepsAndSaves() throws Exception {
		Version v = VersionControl.getAppVersionFromFile(applicationXml("desk"));
		// nextMinor on 2.3.8 gives 2.4.0, resetting the component to zero.
		v.nextMinor();
		File saved = new File(tmp.getRoot(), "saved.xml");
		v.saveAs(saved.getPath());
		assertEquals("2.4.0", VersionControl.getAppVersionFromFile(saved).getVersion());
	}

	@Test
	public void changeListenerRecordsEvents() {
		DefaultBoundedRangeModel model = new DefaultBoundedRangeModel();
		TestChangeListener listener = new TestChangeListener();
		model.addChangeListener(listener);
		// Moving the value from 0 to 5 fires exactly one change event.
		model.setValue(5);
		assertTrue(listener.eventReceived);
		assertSame(model, listener.source);
		assertEquals(1, listener.eventCount);
	}
}

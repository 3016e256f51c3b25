/*
 * Each test builds a new local Subversion repository with SVNKit and imports the counter file
 * there. The child process reaches that repository through the svnVersionRoot JVM property.
 * increment runs the command with all its arguments and reads back the application.xml it writes.
 * repositoryVersion reads the committed counter at HEAD, so tests can tell whether a commit
 * happened.
 */
package com.welvevia.buildtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

// show and increment against a local versioning repository holding build/applicationversion.xml = 5
public class VersioningRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private SVNURL url;
	private String root;

	@Before
	public void setUp() throws Exception {
		app = tmp.newFolder("app");
		// The returned URL addresses the new repository on disk.
		url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
		File content = tmp.newFolder("content");
		FileUtils.write(new File(content, "build/applicationversion.xml"), "<Version>5</Version>", StandardCharsets.UTF_8);
		// The content folder is imported at the repository root, so the counter lives at
		// url/build/applicationversion.xml.
		SVNClientManager.newInstance().getCommitClient().doImport(content, url, "versioning", null, false, false, SVNDepth.INFINITY);
		// A trailing slash is added after the repository URL before it is passed as the
		// svnVersionRoot property.
		root = "-DsvnVersionRoot=" + url + "/";
	}

	private String repositoryVersion() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads HEAD straight from the repository, with no working copy involved.
		SVNClientManager.newInstance().getWCClient().doGetFileContents(url.appendPath("build/applicationversion.xml", false),
				SVNRevision.HEAD, SVNRevision.HEAD, false, out);
		return out.toString("UTF-8");
	}

	private Version increment(String noIncrement, String part) throws Exception {
		// The two -D arguments come first because Run passes only leading -D arguments to the JVM.
		Run run = new Run(app, root, "-DnoIncrement=" + noIncrement, "increment", "build", part, "2.3", "rel", "app", "dist/app", "MyApp");
		assertEquals(run.output, 0, run.exitCode);
		File applicationXml = new File(app, "build/application.xml");
		// Returns null when no application.xml was written, as with noIncrement=true.
		return applicationXml.exists() ? VersionControl.getAppVersionFromFile(applicationXml) : null;
	}

	@Test
	public void showPrintsRepositoryVersion() throws Exception {
		Run run = new Run(app, root, "show", "build", "app");
		// With only these arguments, the counter 5 shows as component 5 of version 0.0, under the
		// name "unknown".
		assertTrue(run.output, run.output.contains("unknown v0.0.5 Build build"));
		assertFalse(new File(app, "build").exists());
	}

	@Test
	public void incrementComponentCommitsAndWritesApplicationXml() throws Exception {
		Version v = increment("false", "component");
		// The counter goes from 5 to 6, and the version joins "2.3" with the new counter, giving
		// 2.3.6.
		assertEquals("<Version>6</Version>", repositoryVersion());
		assertEquals("MyApp", v.getAppName());
		assertEquals("2.3.6", v.getVersion());
		assertEquals("dist/app", v.getBuildPath());
		assertEquals("rel", v.getReleaseName());
	}

	@Test
	public void incrementMajorResetsMinorAndComponent() throws Exception {
		// A major step from 2.3 gives 3.0.0.
		assertEquals("3.0.0", increment("false", "major").getVersion());
	}

	@Test
	public void noIncrementWrongArgumentCountOrRefusedCommitLeavesRepository() throws Exception {
		assertNull(increment("true", "component"));
		// Too few arguments after "increment" prints the usage text and writes nothing.
		Run usage = new Run(app, root, "increment", "build", "component");
		assertTrue(usage.output, usage.output.contains("USAGE: Version increment"));
		assertFalse(new File(app, "build").exists());
		File hook = new File(tmp.getRoot(), "repo/hooks/pre-commit");
		// A pre-commit hook that exits 1 makes the repository refuse every commit; it needs a
		// POSIX shell.
		FileUtils.write(hook, "#!/bin/sh\nexit 1\n", StandardCharsets.UTF_8);
		hook.setExecutable(true);
		Run refused = new Run(app, root, "increment", "build", "component", "2.3", "rel", "app", "dist/app", "MyApp");
		// A refused commit ends with exit code 1, writes no application.xml and leaves the counter
		// at 5.
		assertEquals(refused.output, 1, refused.exitCode);
		assertFalse(new File(app, "build/application.xml").exists());
		assertEquals("<Version>5</Version>", repositoryVersion());
	}
}

/*
 * Reads and writes application version data as small XML files kept in per-application folders
 * under the JVM working directory, and moves the version file to and from a Subversion repository
 * through SVNKit. toVersionFile and toApplicationFile create the folder and write the file.
 * fromFile and getAppVersionFromFile parse the file back into a Version, returning null on
 * failure. svnCheckout checks out the repository's build folder into a sibling project, then reads
 * its applicationversion.xml with fromFile. svnCommit writes the version file with toVersionFile,
 * then commits it. Every local path is derived from the user.dir property at call time.
 */
package com.welvevia.buildtools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Misc class used to persist and retrieve versions to/from files
public class VersionControl {

	private static Logger logger = Logger.getLogger(VersionControl.class);

	private static final String BUILD_SERVER_NAME = "buildhost.software.";

	/**
	 * svnCheckout appends "build" directly to this value, so an override through the
	 * svnVersionRoot property must end with a slash.
	 */
	public static final String SVN_VERSION_ROOT = System.getProperty("svnVersionRoot", "https://svn.vendor.example/svn/versioning/trunk/java/");

	/**
	 * Returns null if the file can't be parsed or has no Version element, since the later split on
	 * a null string throws into the outer catch. Name, Path and Release are copied as raw text,
	 * and stay null when absent.
	 */
	public static Version getAppVersionFromFile(File file) {

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();

			Version v = new Version();
			v.setAppName(getFirstTag(doc, "Name"));
			v.setBuildPath(getFirstTag(doc, "Path"));

			System.out.println("parsing : " + file.getName());
			String vers = getFirstTag(doc, "Version");
			String release = getFirstTag(doc, "Release");
			v.setReleaseName(release);

			// The dotted version is split, and each part is parsed on its own, so one bad part
			// doesn't lose the others. For example, "2.5.11" gives major 2, minor 5 and component
			// 11. "2.5" sets major and minor, then logs an index exception for the component.
			String[] nums = vers.split("\\.");
			try {
				v.setMajor(Integer.parseInt(nums[0]));
			} catch (Exception ex) {
				System.out.println("Got exception setting major version in file : " + ex.getMessage());
			}
			try {
				v.setMinor(Integer.parseInt(nums[1]));
			} catch (Exception ex) {
				System.out.println("Got exception setting minor version in file : " + ex.getMessage());
			}
			try {
				v.setComponent(Integer.parseInt(nums[2]));
			} catch (Exception ex) {
				System.out.println("Got exception setting component version in file : " + ex.getMessage());
			}
			return v;
		} catch (Exception e) {
			System.out.println("Failed to get version : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads the single-integer form written by toApplicationVersionXmlFile, and sets only the
	 * component. A non-numeric value is logged and leaves the component at its default, but still
	 * returns a Version. A null file makes parse throw, so the method returns null; svnCheckout
	 * relies on this.
	 */
	public static Version fromFile(File file) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();

			Version v = new Version();

			System.out.println("parsing : " + file.getName());
			String vers = getFirstTag(doc, "Version");

			try {
				v.setComponent(Integer.parseInt(vers));
			} catch (Exception ex) {
				System.out.println("Got exception setting component version in file : " + ex.getMessage());
			}
			return v;
		} catch (Exception e) {
			System.out.println("Failed to get version : " + e.getMessage());
		}
		return null;
	}

	/**
	 * The folder is user.dir plus the build name, and is created one level deep. A plain file with
	 * that name aborts the call with an IOException before anything is written.
	 */
	public static void toApplicationFile(Version v) throws IOException {
		File dirFile = new File(appNameToAbsoluteDirectory(v.getBuildName()));
		if (!dirFile.exists()) {
			dirFile.mkdir();
		} else if (!dirFile.isDirectory()) {
			throw new IOException("Can't create directory because a file of that name already exists");
		}
		String path = appNameToAbsolutePath(v.getBuildName(), "application.xml");
		toApplicationXmlFile(v, path);
	}

	/**
	 * Same folder handling as toApplicationFile, but writes applicationversion.xml and returns its
	 * File, which svnCommit then commits.
	 */
	public static File toVersionFile(Version v) throws IOException {
		File dirFile = new File(appNameToAbsoluteDirectory(v.getBuildName()));
		if (!dirFile.exists()) {
			dirFile.mkdir();
		} else if (!dirFile.isDirectory()) {
			throw new IOException("Can't create directory because a file of that name already exists");
		}
		String path = appNameToAbsolutePath(v.getBuildName(), "applicationversion.xml");
		return toApplicationVersionXmlFile(v, path);
	}

	public static void toApplicationXmlFile(Version v, String path) throws IOException {
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		// Field values are inserted as raw text with no escaping, so a name or path containing
		// markup characters would produce a file that can't be parsed back.
		sb.append("<Application>").append(newLine).append("<Name>").append(v.getAppName()).append("</Name>").append(
				newLine).append("<Version>").append(v.getVersion()).append("</Version>").append(newLine).append(
				"<Path>").append(v.getBuildPath()).append("</Path>").append(newLine).append("<Release>").append(
				v.getReleaseName()).append("</Release>").append(newLine).append("</Application>").append(newLine);

		System.out.println("String buffer is : " + sb);
		System.out.println("path is : " + path);
		// FileWriter replaces any existing file at this path, using the platform default character
		// encoding.
		FileWriter w = new FileWriter(path);
		BufferedWriter b = new BufferedWriter(w);
		b.write(sb.toString());
		b.close();
	}
	
	public static File toApplicationVersionXmlFile(Version v, String path) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Only the component number is stored, as a lone Version root element; this is the exact
		// shape fromFile parses.
		sb.append("<Version>").append(v.getComponent()).append("</Version>");

		System.out.println("String buffer is : " + sb);
		System.out.println("path is : " + path);
		FileWriter w = new FileWriter(path);
		BufferedWriter b = new BufferedWriter(w);
		b.write(sb.toString());
		b.close();
		return new File(path);
	}

	public static void delete(Version v) {
		delete(v.getBuildName());
	}

	/**
	 * The root check compares the full path built from user.dir and the name, not the name alone.
	 */
	public static void delete(String appName) {
		String delDir = appNameToAbsoluteDirectory(appName);
		System.out.println("package delDir --> " + delDir);
		if ("/".equals(delDir)) {
			throw new RuntimeException("Can't delete root directory!");
		}
		deleteAll(new File(delDir));
	}

	/**
	 * Method which simply does an svn get of the build folder under SVN_VERSION_ROOT.
	 * 
	 * @param appName
	 * @param appFolderName
	 * @return
	 * @throws FileNotFoundException
	 */
	public static Version svnCheckout(String appName, String appFolderName) throws FileNotFoundException {

		// Credentials come from hudsonCred.txt in the working directory when it exists: line one
		// is the user name and line two the password. A file with fewer than two lines throws an
		// IndexOutOfBoundsException out of this method; otherwise the default authentication
		// manager is used.
		ISVNOptions options = SVNWCUtil.createDefaultOptions(true);

		// Set the user credentials to use for authentication
		ISVNAuthenticationManager authManager = null;

		// See if we have credentials stored to use to authenticate at Hudson
		File hudsonCredentialsFile = new File(System.getProperty("user.dir") + File.separator + "hudsonCred.txt");
		if (hudsonCredentialsFile.exists()) {
			try {
				List<String> fileContent = FileUtils.readLines(hudsonCredentialsFile);
				authManager = SVNWCUtil.createDefaultAuthenticationManager(fileContent.get(0), fileContent.get(1));
			} catch (IOException ex) {
				new RuntimeException(ex.getMessage());
			}
		} else {
			authManager = SVNWCUtil.createDefaultAuthenticationManager();
		}

		SVNClientManager ourClientManager = SVNClientManager.newInstance(options, authManager);

		SVNUpdateClient updateClient = ourClientManager.getUpdateClient();
		updateClient.setIgnoreExternals(false);

		File fromFileHandle = null;
		File buildDir = null;

		try {

			// Scans the siblings of the working directory for a folder named appFolderName. Its
			// build subfolder is removed and recreated empty, so the checkout starts clean.
			// buildDir is only assigned when such a folder is found.
			for (File f : new File(System.getProperty("user.dir")).getParentFile().listFiles()) {
				if (f.isDirectory() && f.getName().equals(appFolderName)) {

					File buildFile = new File(f.getAbsolutePath() + File.separator + "build");
					if (buildFile.exists()) {

						try {
							FileUtils.deleteDirectory(buildFile);
						} catch (IOException ex) {
							System.out.println("IOException in delete attempt : " + ex.getMessage());
						}
						System.out.println("Build directory exists - deleting");
					} else {
						System.out.println("Build directory does not exist");
					}

					buildFile.mkdir();

					// The build folder is located again by listing the parent folder's children,
					// after mkdir, rather than by reusing buildFile.
					for (File f2 : f.listFiles()) {
						if (f2.isDirectory() && f2.getName().equals("build")) {
							buildDir = f2;
						}
					}

				}
			}

			// Here we check out the build - this contains the latest build application version
			updateClient.doCheckout(SVNURL.parseURIDecoded(SVN_VERSION_ROOT + "build"), buildDir, SVNRevision.HEAD,
					SVNRevision.HEAD, true, true);

			// fromFileHandle stays null when the checkout has no applicationversion.xml. fromFile
			// then returns null, and the method ends with FileNotFoundException. An SVNException
			// leads to the same result, because it is only printed.
			for (File f3 : buildDir.listFiles()) {
				if (f3.isFile() && f3.getName().equals("applicationversion.xml")) {
					fromFileHandle = f3;
				}
			}

		} catch (SVNException ex) {
			System.out.println(ex.getMessage());
		}
		System.out.println("fromFile appName --> " + appName);
		Version v = fromFile(fromFileHandle);
		if (v != null) {
			// Setting the build name from appName makes a later svnCommit or toVersionFile write
			// under user.dir/appName.
			v.setBuildName(appName); // Set the build name
			System.out.println("After fromFile appName -->" + v.getAppName());
			System.out.println("After fromFile buildname -->" + v.getBuildName());
			return v;
		}
		throw new FileNotFoundException("Can't retrieve version from repository");
	}

	/**
	 * Method which commits the version file which stores the latest version of the application to be built via a
	 * call to : doCommit(File[], boolean, String, boolean, boolean)
	 * 
	 * @param v
	 * @throws IOException
	 */
	public static void svnCommit(Version v) throws IOException {

		// The version file is written first so the commit sends the current component value. An
		// SVNException is rethrown as an IOException that keeps the original as its cause.
		File commitFile = VersionControl.toVersionFile(v);

		ISVNOptions options = SVNWCUtil.createDefaultOptions(true);

		// Set the user credentials to use for authentication
		ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager();

		// Get the client manager with the options & the authentication manager
		SVNClientManager ourClientManager = SVNClientManager.newInstance(options, authManager);

		SVNCommitClient commitClient = ourClientManager.getCommitClient();

		StringBuffer commitString = new StringBuffer();
		commitString.append("svn commit ").append(VersionControl.appNameToAbsolutePath(v.getBuildName(),
				"applicationversion.xml")).append(" ");

		try {
			// Commits only the single version file, with a fixed message.
			SVNCommitInfo result = commitClient.doCommit(new File[] { commitFile }, true, "'Version1'", false, false);
			System.out.println("Committed new revision is " + result.getNewRevision());

		} catch (SVNException e) {
			System.out.println("SVNException during commit - : " + e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}

	private static boolean hasSpaces(String path) {
		return path.contains(" ");
	}

	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty directory.
	 * Failures are logged at error level rather than thrown, so a partial delete ends silently.
	 */
	private static void deleteAll(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				for (File x : f.listFiles()) {
					deleteAll(x);
				}
			}
			if (!f.exists()) {
				logger.debug(f.getAbsolutePath() + " does not exist");
			} else if (!f.delete()) {
				logger.error(f.getAbsolutePath() + " cannot be deleted");
			}
		}
	}

	/**
	 * Plain concatenation, so with user.dir "/work" and appName "app1" the result is "/work/app1".
	 */
	private static String appNameToAbsoluteDirectory(String appName) {
		StringBuffer sb = new StringBuffer();
		sb.append(System.getProperty("user.dir")).append(File.separator).append(appName);
		return sb.toString();
	}

	/**
	 * With user.dir "/work", appName "app1" and fileName "applicationversion.xml", the result is
	 * "/work/app1/applicationversion.xml".
	 */
	private static String appNameToAbsolutePath(String appName, String fileName) {
		StringBuffer sb = new StringBuffer();
		sb.append(System.getProperty("user.dir")).append(File.separator).append(appName).append(File.separator).append(
				fileName);
		System.out.println("fappNameToAbsolutePath--> " + sb.toString());
		return sb.toString();
	}

	/**
	 * Searches the whole document in order, and returns the full text content of the first
	 * matching element, including any nested text. Returns null when the tag is absent.
	 */
	private static String getFirstTag(Document doc, String tagName) {
		NodeList nodeLst = doc.getElementsByTagName(tagName);
		for (int s = 0; s < nodeLst.getLength(); s++) {

			Node fstNode = nodeLst.item(s);

			if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

				Element fstElmnt = (Element) fstNode;
				return fstElmnt.getTextContent();
			}
		}
		return null;
	}
}

/*
 * Holds an application's name, build path, release and build names and a major.minor.component
 * version number, and serves as a command-line tool whose first argument picks a subcommand.
 * Loading and saving a Version goes through VersionControl. The release commands find
 * application.xml in a sibling project's build folder and read a Version from it. They then place
 * the build output and application.xml under <directory>/release/<version>, strip jars whose names
 * start with listed prefixes, and delete the build folder. The hydra release also copies the
 * output to a working "root" folder and tars it into root.tar.
 */
package com.welvevia.buildtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class Version {

	private static Logger logger = Logger.getLogger(Version.class);
	/**
	 * Name of Application
	 */
	private String appName = "unknown";

	/**
	 * Path to files which were built
	 */
	private String buildPath = "unknown";

	/**
	 * name of release (i.e. code name)
	 */
	private String releaseName;

	/**
	 * Major version number
	 */
	private int major;

	/**
	 * Minor version number
	 */
	private int minor;

	/**
	 * Component version number
	 */
	private int component;

	/**
	 * full name of this build
	 */
	private String buildName;

	/**
	 * Returns whatever VersionControl.svnCheckout yields, or null when it throws
	 * FileNotFoundException; being static synchronized, concurrent callers in one JVM run it one
	 * at a time.
	 */
	public static synchronized Version getCurrentVersion(String appName, String appFolder) {
        try {
            return VersionControl.svnCheckout(appName, appFolder);
        } catch (FileNotFoundException ex) {
            return null;
        }
	}

	/**
	 * Hands this instance to VersionControl.svnCommit; any IOException from it reaches the caller.
	 */
	public void commit() throws IOException {
        System.out.println("IN v.commit");
		VersionControl.svnCommit(this);
	}

	/**
	 * Writes through two VersionControl calls in order; if the first throws, the second is never
	 * reached.
	 */
	public void save() throws IOException {
		VersionControl.toVersionFile(this);
		VersionControl.toApplicationFile(this);
	}

	/**
	 * Same two-step pattern as save, but both writers receive the given path, and the second is
	 * skipped if the first throws.
	 */
	public void saveAs(String path) throws IOException {
		VersionControl.toApplicationVersionXmlFile(this, path);
		VersionControl.toApplicationXmlFile(this, path);
	}

	@Override
	public String toString() {
        // For appName "app", version 1.2.3 and buildName "b" this gives "app v1.2.3 Build b".
        return appName + " v" + getVersion() +" Build " + getBuildName();
	}
	
	/**
	 * Joins the three numbers with dots, so major 1, minor 2, component 3 gives "1.2.3".
	 */
	public String getVersion() {
		return major + "." + minor + "." + component;
	}
	
	/**
	 * Lower parts reset, so 1.4.7 becomes 2.0.0.
	 */
	public void nextMajor() {
        major++;
        minor = 0;
        component = 0;

	}
	
	/**
	 * Major is kept and component reset, so 1.4.7 becomes 1.5.0.
	 */
	public void nextMinor() {
		minor++;
        component = 0;
	}

	/**
	 * Only the last part moves, so 1.4.7 becomes 1.4.8.
	 */
	public void nextComponent() {
		component++;
	}
	
	public int getMajor() {
		return major;
	}
	
	public int getMinor() {
		return minor;
	}
	
	public int getComponent() {
		return component;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public String getBuildPath() {
		return buildPath;
	}

	public String getBuildName() {
		return buildName;
	}

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

	public String getReleaseName() {
		return releaseName;
	}

	public void setReleaseName(String releaseName) {
		this.releaseName = releaseName;
	}

	/**
	 * Leaves appName and buildPath at "unknown", all numbers at 0, and releaseName and buildName
	 * null.
	 */
	Version() {
	}
	
	/**
	 * Release and build names both start as the application name, while buildPath keeps its
	 * "unknown" default.
	 */
	Version(String appName, int major, int minor, int component) {
		this();
		this.appName = appName;
		this.releaseName = appName;
		this.buildName = appName;
		this.major = major;
		this.minor = minor;
		this.component = component;
	}
	
	/**
	 * These setters are package-private, so the numbers and names can only be set directly from
	 * within this package; other callers use the next* methods.
	 */
	void setMinor(int minor) {
		this.minor = minor;
	}
	
	void setMajor(int major) {
		this.major = major;
	}
	
	void setComponent(int component) {
		this.component = component;
	}
	
	void setAppName(String appName) {
		this.appName = appName;
	}
	
	void setBuildPath(String buildPath) {
		this.buildPath = buildPath;
	}
	
	
	/**
	 * Commands match case-insensitively on the first argument; no arguments or "help" prints the
	 * help text, and an unrecognised command does nothing and returns.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			doHelp();
		}else if("help".equalsIgnoreCase(args[0])) {
			doHelp();
		}else if("delete".equalsIgnoreCase(args[0])) {
			doDelete(args);
		}else if("jconsoleallocateversion".equalsIgnoreCase(args[0])) {
			doJConsoleAllocateVersion(args);
		}else if("increment".equalsIgnoreCase(args[0])) {
			doIncrement(args);
		}else if("show".equalsIgnoreCase(args[0])) {
			doShow(args);
		}else if("deskpanelrelease".equalsIgnoreCase(args[0])) {
			doDeskPanelRelease(args);
		}else if("hydrarelease".equalsIgnoreCase(args[0])) {
			doHydraRelease(args);
		}
	}
	
	/**
	 * The resource URL's path is opened as an ordinary file, so help.txt has to sit on the file
	 * system rather than inside a jar; each line is echoed to standard output.
	 */
	private static void doHelp() {
		try {
			URL helpFile = Version.class.getResource("/help.txt");
			File f = new File(helpFile.getPath());
			BufferedReader r = new BufferedReader(new FileReader(f));
			String s = null;
			while ((s = r.readLine()) != null) {
				System.out.println(s);
			}
			r.close();
		}catch(FileNotFoundException e) {
			System.out.println("Can't find help file");
		}catch(IOException e) {
			System.out.println("Error reading help file");
		}
	}
	
	private static void doDelete(String[] args) {
		// Passes the second argument, so at least two arguments are needed.
		VersionControl.delete( args[1] );
	}
	
	// Searches <parent of user.dir>/<targetApplication>/<parentDirectory> for a file named fileName
	private static File locateTargetFile( String fileName, String parentDirectory, String targetApplication ) {
		File currentDirectory = new File(System.getProperty("user.dir"));

		// Stays null when no match exists, and callers dereference it directly.
		File result = null;
		File parent = currentDirectory.getParentFile();
		// Walks exactly three levels; with user.dir /work/proj, target application "app", folder
		// "build" and name "application.xml", it finds /work/app/build/application.xml.
		for(File f : parent.listFiles()) {
			if (f.isDirectory()) {
				if (f.getName().equals( targetApplication )) {
					  for(File f2 : f.listFiles()) {
						  if (f2.isDirectory()) {
							  if (f2.getName().equals( parentDirectory )) {
								  for(File f3 : f2.listFiles()) {
									  if (!f3.isDirectory()) {
										  if (f3.getName().equals( fileName )) {
											  // Looping continues after a match, but names inside
											  // one directory are unique, so at most one file can
											  // match.
											  result = f3;
										  }
									  }
								  }
							  }
						  }
					  }
				  }
			}
		}
		return result;
	}
	

	/**
	 * Takes 3 or 4 arguments: args[2] is the destination file and the optional args[3] names the
	 * project folder to search; the build folder is deleted only after the copy succeeds.
	 */
	private static void doJConsoleAllocateVersion(String[] args) {
		
		if (args.length != 3 && args.length != 4) {
			System.out.println("USAGE: Version get <appName> [path] [folder]");
			// Wrong argument counts end the process with status 0.
			System.exit(0);
		}
		else {
			File targetFile = null;
			
			// With three arguments the current directory's own name is used, so from /work/proj
			// the file searched is /work/proj/build/application.xml.
			targetFile = locateTargetFile( "application.xml", "build", args.length == 4 ? args[3] : new File(System.getProperty("user.dir")).getName() );
			System.out.println("Target file is > " +  targetFile.getAbsolutePath());
			System.out.println("Destination path is > " + args[2]);

			try {
				System.out.println("copying application.xml file to :" + args[2] );
				FileUtils.copyFile(targetFile, new File(args[2]));
			} catch(IOException e) {
				System.out.println("EXCEPTION DURING save / saveAs : " + e.getMessage());
				System.exit(1);
			}
			
			System.out.println("build done, deleting temporary directory : " + targetFile.getParentFile());
			try {
				// Removes the whole folder containing application.xml, not just the file; failure
				// here is reported but does not change the exit status.
				FileUtils.deleteDirectory( targetFile.getParentFile() );
			}catch(IOException ex) {
				System.out.println("Error deleting temporary directory : " + ex.getMessage());
			}
		}

	}
	
	private static void doIncrement(String[] args) {
        System.out.println("args[1] -->" + args[1]);
        // Setting -DnoIncrement=true skips the whole increment, including the commit and the
        // application file write.
        if ("true".equalsIgnoreCase(System.getProperty("noIncrement", "false"))){
            System.out.println("-DnoIncrement set to true - Not incrementing version");
        } else {
		// expected: increment, <appName>, <major|minor|component>, <version>, <release name>, <appFolder>, <build path>, <app name>
		if (args.length == 8) {
            System.out.println("Doing getCurrentVersion(" + args[1] + "," + args[5] + ")");
            // The order matters: the version is loaded first, args[3] then overrides major and
            // minor, and only then is the chosen part incremented.
            Version v = getCurrentVersion(args[1], args[5]);
            if (args[3] != null) {
                setVersionMajorMinor(v, args[3]);
            }
			// Example: current 1.4.7, args[3] "2.5" and args[2] "minor" gives 2.6.0; with
			// "component" it gives 2.5.8, since component keeps its loaded value. Any other word
			// leaves the number as set by args[3].
			if("major".equalsIgnoreCase(args[2])) {
				v.nextMajor();
			}else if("minor".equalsIgnoreCase(args[2])) {
				v.nextMinor();
			}else if("component".equalsIgnoreCase(args[2])) {
				v.nextComponent();
			}
            if(args[4] != null) {
                v.setReleaseName(args[4]);
            }
            if (args[7] != null){
                v.setAppName(args[7]);
            }
            if(args[6] != null) {
                v.setBuildPath(args[6]);
            }
            try {
                System.out.println("calling v.commit()");
                // Commit happens before the application file is written, so a failed commit exits
                // with status 1 and no file is written.
                v.commit();
            } catch (IOException ex) {
            System.out.println("IOException during commit : " + ex.getMessage());
            System.exit(1);
            }

            System.out.println(v);
			try {
				VersionControl.toApplicationFile(v);
			} catch (IOException ex) {
				System.out.println("Exception saving application.xml file : " + ex.getMessage());
				System.exit(1);
			}
		}
		else {
			System.out.println("USAGE: Version increment <appName> [major|minor|component]+ buildPath appName");
			System.exit(0);
		}
        }
	}

    /**
     * Splits on a literal dot, since split takes a regular expression, and uses only the first two
     * parts; component is never touched. "3" or "x.1" ends the process with status 1.
     */
    private static void setVersionMajorMinor(Version v, String newVersion) {
        System.out.println("args[3] set -->" + newVersion);
        String[] nums = newVersion.split("\\.");
        try {
            v.setMajor(Integer.parseInt(nums[0]));
        } catch (Exception ex) {
            System.out.println("Got exception setting major version in file : " + ex.getMessage());
            System.exit(1);
        }
        try {
            v.setMinor(Integer.parseInt(nums[1]));
        } catch (Exception ex) {
            System.out.println("Got exception setting minor version in file : " + ex.getMessage());
            System.exit(1);
        }
    }
    
    private static void doShow(String[] args) {
		// Expects exactly <appName> <appFolder>; the loaded version is printed and then handed to
		// VersionControl.delete.
		if(args.length == 3) {
		    Version v = getCurrentVersion(args[1], args[2]);
		    System.out.println(v);
		
		    VersionControl.delete( v );			
		}
		else {
			System.out.println("USAGE: Version show <appName> <appFolder>");
			System.exit(0);
		}
    }
	/**
	 * Takes 4 arguments: args[2] is the output base directory and args[3] the project whose
	 * build/application.xml supplies the version and build path.
	 */
	private static void doDeskPanelRelease(String[] args) {
		if(args.length == 4) {
			File targetFile = null;
		
			System.out.println("Locating : application.xml, build, " + args[3]);
			targetFile = locateTargetFile( "application.xml", "build", args[3] );
			System.out.println("Target file is > " +  targetFile.getAbsolutePath());
			System.out.println("Destination path is > " + args[3]);

			// Everything that follows depends on this Version's build path and version string read
			// from the located file.
			final Version v = VersionControl.getAppVersionFromFile( targetFile );


		StringBuffer targetPath = new StringBuffer();
		targetPath.append( args[2] ).append( File.separator ).append( v.getBuildPath() ).append( File.separator ).append( "application.xml" );

		System.out.println( "package target path --> " + targetPath );
		
		File f = new File(args[2] + File.separator + v.getBuildPath());
		System.out.println( "package " + f.getAbsolutePath() + " --> " + f.exists() );

		File newDirectory = new File(args[2] + File.separator + "release");
		// Only the last level is created, so args[2] must already exist; an existing release
		// folder is left as is.
		newDirectory.mkdir();
		
		String moveDest = args[2] + File.separator + "release" + File.separator + v.getVersion();		

		// move build directory to new directory
		String moveSrc = args[2] + File.separator + v.getBuildPath();
			// The move destination must not already exist, so repeating a release for the same
			// version fails here.
			try {
				System.out.println("Moving directory : " + moveSrc + " to :" + moveDest);
				FileUtils.moveDirectory( new File( moveSrc ) , new File( moveDest  ) );
			} catch (IOException ex) {
				// On failure the move is retried from the source path cut at its last ".dir"; for
				// example "/out/app.dir" becomes "/out/app".
				String trimmedMoveSrc = moveSrc.substring(0,moveSrc.lastIndexOf(".dir"));
				try {
					System.out.println("Caught exception, retrying move directory : " + trimmedMoveSrc + " to :" + moveDest);
					FileUtils.moveDirectory( new File( trimmedMoveSrc ) , new File( moveDest ) );
				} catch (IOException ex2) {
					System.out.println("IOException moving directory : " + ex2.getMessage());
					System.exit(1);
				}
			}
			// Strips jars from <release>/<version>/lib; this throws when nothing matched, which
			// aborts before application.xml is copied and before the build folder is removed.
			deleteJarsFromRelease(moveDest);
			
			// copy application.xml to new directory
			try {
				System.out.println("copying application.xml file to :" + moveDest);
				FileUtils.copyFile( targetFile, new File( moveDest + File.separator + "application.xml" ) );
			} catch(IOException e) {
				System.out.println("Error copying application.xml " + e.getMessage());
				System.exit(1);
			}
			
			System.out.println("build done, deleting temporary directory : " + targetFile.getParentFile());
			try {
				FileUtils.deleteDirectory( targetFile.getParentFile() );
			}catch(IOException ex) {
				System.out.println("Error deleting temporary directory : " + ex.getMessage() );
			}
		}
		else {
			System.out.println("USAGE: Version package <appName> <directory>");
			System.exit(0);
		}
	}

	/**
	 * Looks only in the "lib" subfolder of the given path; a missing or empty folder, or one with
	 * no matching names, leaves the list empty and raises a RuntimeException.
	 */
	private static void deleteJarsFromRelease(String moveDest) {
		System.out.println("Prepare to delete files " + moveDest);
		
		File destinationDirectory = new File(moveDest+File.separator + "lib");
		System.out.println("Exists destinationDirectory " + destinationDirectory.exists());
		
		File[] destFiles = (destinationDirectory.listFiles());
		List<File> filesToDelete = new ArrayList<>();
		String[] fileNames = { "SVNKIT", "SQLJET", "TRILEAD-SSH2","JSCH.AGENTPROXY", "SEQUENCE-LIBRARY" };
		
		System.out.println("destFiles " + destFiles);
		if (destFiles != null){
			// List of destination files.
			for (String fileName : fileNames) {
				for (File file : destFiles) {
					System.out.println("file " + file);
					if (file.getName().toUpperCase().startsWith(fileName)) {
						// If one of the listed names is the start of a filename.
						filesToDelete.add(file);//delete them all.
					}
				}
			}
		}
		// Throwing before any delete means a release with none of these jars stops instead of
		// silently continuing.
		if (filesToDelete.isEmpty()) {	
			throw new RuntimeException("Failed to delete unlicenced jars from the release ");
		}
		for (File file : filesToDelete) {
			// delete unlicensed jars
			System.out.println("Delete " + file.getName());
			// The boolean result of delete is not checked, so a file that cannot be removed is
			// still reported as deleted.
			file.delete();
		}
	}
		
	
	
	//
	//  Written for the command for making a hydra release
	//
	private static void doHydraRelease(String[] args) {
		// Takes 7 arguments: args[2] is the output base, args[3] the build subfolder under it, and
		// args[6] the project whose build/application.xml is read.
		if(args.length == 7) {
			
			File targetFile = null;
			
			System.out.println("Locating : application.xml, build, " + args[6] );
			//	locate application.xml to package for release
					targetFile = locateTargetFile( "application.xml", "build", args[6] );
					System.out.println("Target file is > " +  targetFile.getAbsolutePath());
					System.out.println("Destination path is > " + args[3]);
					Version v = VersionControl.getAppVersionFromFile( targetFile );

					System.out.println(" user.dir  " + System.getProperty("user.dir") );

		// create the release directory and the release/$version directory
		File releaseFolder = new File(args[2] + File.separator + "release");
		System.out.println("Creating folder : " + releaseFolder.getPath() );
		// The release folder is made before the numbered one because mkdir creates only a single
		// level.
		releaseFolder.mkdir();
		
		File numberedVersionFolder = new File(args[2] + File.separator + "release" + File.separator + v.getVersion() );
		System.out.println("Creating folder : " + numberedVersionFolder.getPath() );
		numberedVersionFolder.mkdir();
				
				// The copy goes to "root" in the working directory, so the tar's top-level entries
				// start with "root/".
				File buildDirectory = new File(args[2]+File.separator+args[3]);
				// copy resulting structure to root directory under the calling project directory.
				// delete the unlicensed jars.
				File rootDir = new File("root");
				try {
					FileUtils.copyDirectory( buildDirectory, rootDir);
				} catch (IOException ex) {
					System.out.println("IOException copying directory : " + ex.getMessage());
					System.exit(1);
				}
				
				// Passing root/WEB-INF makes the jar scan run in root/WEB-INF/lib.
				deleteJarsFromRelease(rootDir.getAbsolutePath()+File.separator+"WEB-INF");
				// tar root directory
				File destTarFile = new File("root.tar");
				
				try {
					//create the recursive tar file.
					createTar(destTarFile, rootDir);
				} catch (IOException ex) {
					System.out.println("IOException creating root.tar : " + ex.getMessage());
					System.exit(1);
				}
				
				// move root.tar to release/$version
				try {
					System.out.println("moving tar to output folder --> " + args[2] + File.separator + "release" + File.separator + v.getVersion());
					// The tar is created in the working directory and then moved into
					// release/<version>; a failed move exits with status 1.
					FileUtils.moveFile( new File("root.tar") , new File( args[2] + File.separator + "release" + File.separator + v.getVersion() + File.separator + "root.tar" )  );
				} catch (IOException ex) {
					System.out.println("IOException moving tar : " + ex.getMessage());
					System.exit(1);
				}
				
				try {
					System.out.println("deleting root directory > "+ rootDir.getAbsolutePath());
					// The working copy is removed only after the tar has been moved; failure here
					// is reported but not fatal.
					FileUtils.deleteDirectory(rootDir);					
					
				} catch (IOException ex) {
					System.out.println("IOException deleting root directory : " + ex.getMessage());	
				}
				
				StringBuffer filePath = new StringBuffer();
					filePath.append(args[2]).append(File.separator).append("release").append(File.separator).append(v.getVersion());
					filePath.append(File.separator).append("application.xml");
					File xmlOutputFile = new File(filePath.toString() );
				System.out.println("Copying application.xml");
				try {
					FileUtils.copyFile( targetFile, xmlOutputFile );
				} catch (IOException e) {
					System.out.println("IOException copying application.xml : " + e.getMessage());
					System.exit(1);
				}
				
				
				// unpack.sh and configure.xml are read relative to the working directory, so the
				// command has to be run from the project root that holds src/main/build.
				File unpackSrc = new File("src"+File.separator+"main"+File.separator+"build"+File.separator+"unpack.sh");
				File unpackDest = new File(args[2] + File.separator+"release"+File.separator+v.getVersion()+File.separator+"unpack.sh");
				System.out.println("Copying unpack.sh");
				try {
					FileUtils.copyFile( unpackSrc, unpackDest );
				} catch (IOException e) {
					System.out.println("IOException copying unpack.sh : " + e.getMessage());
					System.exit(1);
				}
				
				
				File configureSrc = new File("src"+File.separator+"main"+File.separator+"build"+File.separator+"configure.xml");
				File configureDest = new File(args[2] + File.separator+"release"+File.separator+v.getVersion()+File.separator+"configure.xml");
				System.out.println("Copying configure.xml");
				try {
					FileUtils.copyFile( configureSrc, configureDest );
				} catch (IOException e) {
					System.out.println("IOException copying configure.xml : " + e.getMessage());
					System.exit(1);
				}
				
				// remove extraneous directory
				File parentDir = targetFile.getParentFile();
				try {
					System.out.println("tidy up build directory");
					// Done last so the located application.xml is still there for the earlier
					// copy.
					FileUtils.deleteDirectory( parentDir );
				} catch(IOException e) {
					System.out.println("Error deleting temporary directory : " + e.getMessage() );
				}
				
		}
		else {
			System.out.println("USAGE: Version package <appName> <directory>");
			System.exit(0);
		}
		
	}

	private static String getOsName() {
		return System.getProperty("os.name");
	}

	private static boolean isWindows() {
		return getOsName().startsWith("Windows");
	}

	/**
	 * The tar stream is finished and closed in finally, so the archive trailer is written and the
	 * file released even when adding entries fails.
	 */
	private static void createTar(File tarFile, File directory) throws IOException {
        FileOutputStream fos = new FileOutputStream(tarFile);
        TarArchiveOutputStream tos = null;
		try {
			tos = new ArchiveStreamFactory().createArchiveOutputStream("tar", fos);
		} catch (ArchiveException e) {
			System.out.println("ArchiveException creating tar : " + e.getMessage());
		}
        try {
			createTarEntries(tos, directory, "");
        } finally {
            tos.finish();
            tos.close();
        }
	}
	
	/**
	 * Recurses depth-first, prefixing each name with its parent's path plus "/". A directory gets
	 * an empty entry that is closed at once, a file gets its bytes, and a tree
	 * root/WEB-INF/lib/a.jar yields entries root, root/WEB-INF, root/WEB-INF/lib,
	 * root/WEB-INF/lib/a.jar.
	 */
	private static void createTarEntries(TarArchiveOutputStream tOut, File target, String base) throws IOException {

		String entryName = base + target.getName();
		TarArchiveEntry tarEntry = new TarArchiveEntry(target, entryName);
		// GNU long-name mode lets entry names exceed the basic tar header's 100-character name
		// field instead of causing an error.
		tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
		tOut.putArchiveEntry(tarEntry);

		if (target.isFile()) {
			FileInputStream fis = new FileInputStream(target);

			IOUtils.copy(fis, tOut);

			// Each entry's content has to be fully written before closeArchiveEntry, and the next
			// putArchiveEntry can only follow that close.
			tOut.closeArchiveEntry();
			fis.close();
		} else {
			tOut.closeArchiveEntry();
			File[] children = target.listFiles();
			if (children != null) {
				for (File child : children) {
					createTarEntries(tOut, child, entryName + "/");
				}
			}
		}
	}
	
}

/*
 * Parses command-line switches into one mode of operation plus its settings, fills any gaps from a
 * properties file, and then runs that one operation against a directory: dump a portal object to a
 * zip file, rebuild a portal from such a zip, set a portal password, write a report from a zip, or
 * extend the schema. main drives everything and keeps all run state in locals; the static helpers
 * share no fields and receive only the connection, names and option flags they need. For read,
 * write, set-password and extend, main logs in through PortalConnection before the operation and
 * logs out after it, whether the operation succeeded or raised PortalDirectoryException. The log
 * is closed last, once the operation has run.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.LoginException;
import com.novell.vo.authentication.LogoutException;
import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds only constants and static methods, so there is no instance state; every value a run needs
 * travels as a local of main or as a method argument.
 */
public class SimplCon {
	/**
	 * A bare file name like this one is later prefixed with the user.dir system property, while
	 * the output file default is used as given, relative to the working directory.
	 */
	public final static String DEFAULT_PROP_FILE = "NPSDump.properties";
	public final static String DEFAULT_OP_FILE = "NPSDump.zip";

	// State machine for parameter processing
	public final static int CMD_STATE_READ = 1;
	/**
	 * Each nonzero CMD_STATE value tells the parser which variable the next plain argument fills;
	 * main uses 0 to mean that no switch is waiting for a value.
	 */
	public final static int CMD_STATE_WRITE = 2;
	public final static int CMD_STATE_PROPERTIES = 3;
	public final static int CMD_STATE_FILE = 4;
	public final static int CMD_STATE_LOG = 5;
	public final static int CMD_STATE_SP_PORTAL = 6;
	public final static int CMD_STATE_SP_PASSWORD = 7;
	public final static int CMD_STATE_SERVER_NAME = 8;
	public final static int CMD_STATE_USER_NAME = 9;
	public final static int CMD_STATE_USER_PASSWORD = 10;

	// Mode of operation
	public final static int MODE_READ = 1;
	/**
	 * main uses 0 for "no mode yet"; only one of these may be chosen per run, either on the
	 * command line or from the properties file.
	 */
	public final static int MODE_WRITE = 2;
	public final static int MODE_VIEW = 3;
	public final static int MODE_EXTEND = 4;
	public final static int MODE_SET_PASSWORD = 5;
	
	/**
	 * Tag passed as the first argument of every DumpLog.log call made by this class.
	 */
	private final static String DT = "SimplCon";

	/**
	 * Main entry point for Simple Console application
	 * 
	 * @param args 
	 *            Command line arguments
	 */
	public static void main(String args[]) {
		int i;
		String s = null;
		String portalObjectName = null;
		String portalPassword = null;
		String propFile = DEFAULT_PROP_FILE;
		String opFile = DEFAULT_OP_FILE;
		String server = null, user = null, passwd = null;
		String userDir = null;
		// Reset to 0 after each value is consumed, so a plain argument that does not follow a
		// value-taking switch is rejected.
		int cmdState = 0;
		int mode = 0;
		// Bit set of DumpPortal.OPTION_RW and DumpPortal.OPTION_SS, passed unchanged to whichever
		// operation runs.
		int flags = 0;
		// These four flags record which settings came from the command line, so the properties
		// file never overrides them.
		boolean bLogSet = false;
		boolean bFileSet = false;
		boolean bProcRW = false;
		boolean bProcSS = false;
		Properties props;
		PortalConnection con = null;
		boolean bLoadedPropFile = false;
		boolean bLoggedIn = false;
		String errorMessage = null;

		// Get the user's directory
		userDir = System.getProperty("user.dir");

		// use args?
		for (i = 0; i < args.length; i++) {

			// Get the argument
			s = args[i];

			// Help?
			if (s.equalsIgnoreCase("/?") || s.equalsIgnoreCase("?") ||
					s.equalsIgnoreCase("-?") ||
					s.equalsIgnoreCase("/h") || s.equalsIgnoreCase("-h")) {
				// Help ends the run wherever it appears, but switches before it have already been
				// processed, so "-l out /?" has already initialized the log.
				displayUsage();
				return;
			}

			// 	Look for a new switch?
			// ------------------------------------------------------------*
			if (s.equalsIgnoreCase("-r")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				// Check for conflicts
				if (mode != 0) {
					DumpLog.log(DT, "Invalid syntax: Another mode has already been specified.");
					displayUsage();
					return;
				}

				// Sets both the pending value and the mode; for "-r Portal1 -f out.zip", -r sets
				// CMD_STATE_READ, Portal1 lands in portalObjectName and resets the state, then -f
				// waits for out.zip.
				cmdState = CMD_STATE_READ;
				mode = MODE_READ;
			}
			else if (s.equalsIgnoreCase("-w")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				// Check for conflicts
				if (mode != 0) {
					DumpLog.log(DT, "Invalid syntax: Another mode has already been specified.");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_WRITE;
				mode = MODE_WRITE;
			}
			else if (s.equalsIgnoreCase("-sp")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				// Check for conflicts
				if (mode != 0) {
					DumpLog.log(DT, "Invalid syntax: Another mode has already been specified.");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_SP_PORTAL;
				mode = MODE_SET_PASSWORD;
			}
			else if (s.equalsIgnoreCase("-pwd")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				// Only sets the pending value, not a mode, so -pwd combines with any mode; with -w
				// as well, whichever password comes later in the arguments wins.
				cmdState = CMD_STATE_SP_PASSWORD;
			}
			else if (s.equalsIgnoreCase("-v")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				// Check for conflicts
				if (mode != 0) {
					DumpLog.log(DT, "Invalid syntax: Another mode has already been specified.");
					displayUsage();
					return;
				}

				// View and extend take no value, so cmdState stays 0 and the next argument must be
				// a switch.
				mode = MODE_VIEW;
			}
			else if (s.equalsIgnoreCase("-x")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				// Check for conflicts
				if (mode != 0) {
					DumpLog.log(DT, "Invalid syntax: Another mode has already been specified.");
					displayUsage();
					return;
				}

				mode = MODE_EXTEND;
			}
			else if (s.equalsIgnoreCase("-p")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_PROPERTIES;
			}
			else if (s.equalsIgnoreCase("-f")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_FILE;
				bFileSet = true;
			}
			else if ((s.equalsIgnoreCase("-l")) || (s.equalsIgnoreCase("-log"))) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_LOG;
				bLogSet = true;
			}
			else if (s.equalsIgnoreCase("+rw")) {
				// Process read/write records
				flags |= DumpPortal.OPTION_RW;
				// These toggles are matched before the state switch, so they are accepted even
				// while a value is pending: "-f +rw out.zip" sets OPTION_RW and still takes
				// out.zip as the file.
				bProcRW = true;
			}
			else if (s.equalsIgnoreCase("+ss")) {
				// Process secret store records
				flags |= DumpPortal.OPTION_SS;
				bProcSS = true;
			}
			else if (s.equalsIgnoreCase("-server")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_SERVER_NAME;
			}
			else if (s.equalsIgnoreCase("-user")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_USER_NAME;
			}
			else if (s.equalsIgnoreCase("-password")) {
				// Make sure state machine is ready
				if (cmdState != 0) {
					DumpLog.log(DT, "Invalid syntax: Check the order of parameters");
					displayUsage();
					return;
				}

				cmdState = CMD_STATE_USER_PASSWORD;
			}
			else {
				// Use the state machine to process the verb
				switch (cmdState) {
				// The value just read goes to whatever the preceding switch asked for; -r and -sp
				// both fill portalObjectName, while -w and -pwd both fill portalPassword.
				case CMD_STATE_READ:
					portalObjectName = s;
					break;
				case CMD_STATE_WRITE:
					portalPassword = s;
					break;
				case CMD_STATE_PROPERTIES:
					propFile = s;
					break;
				case CMD_STATE_FILE:
					opFile = s;
					break;
				case CMD_STATE_LOG:
					setupLogOptions(s);
					break;
				case CMD_STATE_SP_PORTAL:
					portalObjectName = s;
					break;
				case CMD_STATE_SP_PASSWORD:
					portalPassword = s;
					break;
				case CMD_STATE_SERVER_NAME:
					server = s;
					break;
				case CMD_STATE_USER_NAME:
					user = s;
					break;
				case CMD_STATE_USER_PASSWORD:
					passwd = s;
					break;
				default:
					System.out.println("Invalid argument: [" + s + "]");
					displayUsage();
					return;
				}
				// Clearing the state means a second plain value in a row falls into the default
				// branch and stops the run.
				cmdState = 0;
			}
		}

		// Read the property file and get the options
		props = null;
		// Stays false when the file is missing or unreadable; later code uses it to decide whether
		// to report the file or create a default one.
		bLoadedPropFile = false;
		// Only a name with no separator is rebased, so NPSDump.properties becomes user.dir plus
		// separator plus NPSDump.properties, while a name containing a path is left as given.
		if (propFile.indexOf(File.separator) == -1) {
			// Add the user's directory
			propFile = userDir + File.separator + propFile;
		}
		try {
			// The stream is handed to DumpPortal.loadProperties; if opening it throws
			// FileNotFoundException, every default below is skipped.
			props = DumpPortal.loadProperties(new FileInputStream(propFile));
			bLoadedPropFile = true;
			// Set defaults
			if (mode == 0) {
				// The file supplies a mode only when the command line gave none; keys are tried in
				// the order r, w, sp, v, x and the first one present wins, with r and sp giving
				// the object name and w the password.
				if ((s = props.getProperty("r")) != null) {
					mode = MODE_READ;
					portalObjectName = s;
				}
				else if ((s = props.getProperty("w")) != null) {
					mode = MODE_WRITE;
					portalPassword = s;
				}
				else if ((s = props.getProperty("sp")) != null) {
					mode = MODE_SET_PASSWORD;
					portalObjectName = s;
				}
				else if ((s = props.getProperty("v")) != null) {
					mode = MODE_VIEW;
				}
				else if ((s = props.getProperty("x")) != null) {
					mode = MODE_EXTEND;
				}
			}
			// A command-line -l wins; otherwise the key l is preferred over log.
			if (!bLogSet) {
				s = props.getProperty("l");
				if (s == null) {
					s = props.getProperty("log");
				}
				if (s != null) {
					// Set up log file options
					setupLogOptions(s);
				}
			}
			if (!bFileSet) {
				s = props.getProperty("f");
				if (s != null) {
					opFile = s;
				}
			}
			// Presence alone enables an option, so rw=false in the file still sets OPTION_RW.
			if (!bProcRW) {
				s = props.getProperty("rw");
				if (s != null) {
					// Process read/write records
					flags |= DumpPortal.OPTION_RW;
				}
			}
			if (!bProcSS) {
				s = props.getProperty("ss");
				if (s != null) {
					// Process secret store records
					flags |= DumpPortal.OPTION_SS;
				}
			}
			// Fills the password for both write and set-password modes when neither -w nor -pwd
			// supplied it.
			if (portalPassword == null) {
				portalPassword = props.getProperty("pwd");
			}

			if (server == null) {
				// Only the server name is trimmed; User and Password are used exactly as stored.
				server = props.getProperty("Server");
				if (server != null) {
					server = server.trim();
				}
			}

			if (user == null) {
				user = props.getProperty("User");
			}

			if (passwd == null) {
				passwd = props.getProperty("Password");
			}
		} catch (FileNotFoundException fnfe) {
			// Do not actually do anything, we'll deal with this later
		} catch (IOException ioe) {
		}

		// Print the state of the log
		DumpLog.printState();

		// Neither the arguments nor the properties file named a mode.
		if (mode == 0) {
			System.out.println("Invalid command, you must specify read or write.");
			displayUsage();
			return;
		}

		// Each mode checks only the values it needs; view and extend need none beyond the file and
		// connection settings.
		if (mode == MODE_READ) {
			if (portalObjectName == null) {
				System.out.println("Missing parameter: [portalObjectName]");
				displayUsage();
				return;
			}
			DumpLog.log(DT, "Reading portal configuration:");
			DumpLog.log(DT, "  Portal object: [" + portalObjectName + "]");
			DumpLog.log(DT, "  Output file: [" + opFile + "]");
		}
		else if (mode == MODE_WRITE) {
			if (portalPassword == null) {
				System.out.println("Missing parameter: [portalPassword]");
				displayUsage();
				return;
			}
			DumpLog.log(DT, "Writing portal configuration:");
			DumpLog.log(DT, "  Input file: [" + opFile + "]");
			// The password is masked so it never reaches the log.
			DumpLog.log(DT, "  Portal password: [********]");
		}
		else if (mode == MODE_VIEW) {
			DumpLog.log(DT, "View portal report:");
			DumpLog.log(DT, "  Input file: [" + opFile + "]");
		}
		else if (mode == MODE_EXTEND) {
			DumpLog.log(DT, "Extend Schema:");
		}
		else if (mode == MODE_SET_PASSWORD) {
			if (portalObjectName == null) {
				System.out.println("Missing parameter: [portalObjectName]");
				displayUsage();
				return;
			}
			if (portalPassword == null) {
				System.out.println("Missing parameter: [portalPassword]");
				displayUsage();
				return;
			}
			DumpLog.log(DT, "Setting portal password:");
			DumpLog.log(DT, "  Portal object: [" + portalObjectName + "]");
			DumpLog.log(DT, "  Portal password: [********]");
		}
		// View mode skips this block, so it never logs in and con stays null when it reaches
		// viewPortalCfg.
		if ((mode == MODE_READ) || (mode == MODE_WRITE) ||
				(mode == MODE_EXTEND) || (mode == MODE_SET_PASSWORD)) {
			if (bLoadedPropFile) {
				// Report the properties file
				DumpLog.log(DT, "  Directory configuration: [" + propFile + "]");
			}
			else {
				// A default file is written only when none was loaded and none of the three
				// connection settings came from the command line; the server check below then
				// fails, so the user fills in the new file and reruns.
				if ((server == null) && (user == null) && (passwd == null)) {
					// Nothing was specified, create a default properties file
					createDefaultPropertiesFile(propFile);
					DumpLog.log(DT, "A default properties file has been created in :" + propFile);
				}
			}

			// Are the parameters valid?
			if ((server == null) || (server.length() == 0)) {
				DumpLog.log(DT, "You must specify a server name in [" + propFile + "]");
				DumpLog.log(DT, "Include the DNS name or IP address of the LDAP server under " +
						"Server=");
				return;
			}
			if ((user == null) || (user.length() == 0)) {
				DumpLog.log(DT, "You must specify a user name in [" + propFile + "]");
				DumpLog.log(DT, "Include the name of the LDAP user under " +
						"User=");
				return;
			}
			if ((passwd == null) || (passwd.length() == 0)) {
				DumpLog.log(DT, "You must specify a password in [" + propFile + "]");
				DumpLog.log(DT, "Include the password for the LDAP user under " +
						"Password=");
				return;
			}
			// Create an instance of the portal connection class
			con = new PortalConnection(server, user, passwd);
			// Let's login to the LDAP interface
			// Display status
			DumpLog.log();
			DumpLog.log(DT, "Authenticating to [" + server + "] as [" + user + "]..."); 
			try {
				// The flag is set only after login succeeds, so logout is attempted only for a
				// session that exists.
				con.login();
				bLoggedIn = true;
			} catch (LoginException le) {
				// Display exception
				DumpLog.log(DT, le.getLocalizedMessage());
				DumpLog.log(DT, le);
				return;
			}
			// Display status
			DumpLog.log(DT, "Authenticated!");
			DumpLog.log();
		}

		// Do the requested operation
		try {
			if (mode == MODE_READ) {
				// Set before each call so the shared catch block can say which operation failed.
				errorMessage ="reading portal configuration: ";
				readPortalCfg(con, portalObjectName, opFile, flags);
			}
			else if (mode == MODE_WRITE) {
				errorMessage ="writing portal configuration: ";
				writePortalCfg(con, portalPassword, opFile, flags);
			}
			else if (mode == MODE_VIEW) {
				// The report name is fixed and is resolved relative to the working directory.
				String report = "npsdump.xml";
				errorMessage ="generating portal configuration report: ";
				viewPortalCfg(con, opFile, report, flags);
			}
			else if (mode == MODE_EXTEND) {
				errorMessage ="extending portal schema: ";
				extendSchema(con, flags);
			}
			else if (mode == MODE_SET_PASSWORD) {
				errorMessage ="setting portal password: ";
				writePortalPassword(con, portalObjectName, portalPassword, flags);
			}
		} catch (PortalDirectoryException pde) {
			// Display the exception
			DumpLog.log(DT, "Error while " + errorMessage);
			DumpLog.log(DT, pde);
		}
		// Runs after the operation completes or after its PortalDirectoryException has been
		// logged, so a failed operation still ends the session.
		if (bLoggedIn) {
			try {
				// Security logout
				con.logout();
				// Reset the login flag
				bLoggedIn = false;
			} catch (LogoutException le) {
				// Display exception
				DumpLog.log(DT, le.getLocalizedMessage());
				DumpLog.log(DT, le);
			}
		}

		// Close the log file
		DumpLog.close();
	}

	/**
	 * Creates a default properties file
	 * 
	 * @param fileName
	 * 			Name of the default properties file to create
	 */
	public static void createDefaultPropertiesFile(String fileName) {
		// Errors are logged rather than thrown, so main continues to its server check even if the
		// file could not be written.
		Properties tmpProp;
		try {
			tmpProp = new Properties();
			// Empty values give the user the three keys main requires for login.
			tmpProp.setProperty("Server", "");
			tmpProp.setProperty("User", "");
			tmpProp.setProperty("Password", "");
			// try-with-resources closes the stream whether or not store throws.
			try (FileOutputStream out = new FileOutputStream(fileName)) {
				tmpProp.store(out, null);
			}
		} catch (FileNotFoundException fnfe) {
			// Display error message
			DumpLog.log(DT, "File: " + fileName);
			DumpLog.log(DT, fnfe.getLocalizedMessage());
		} catch (IOException ioe){
			DumpLog.log(DT, "File: " + fileName);
			DumpLog.log(DT, ioe.getLocalizedMessage());
		}
	}

	/**
	 * Verifies the object, reads the whole portal into memory, then replaces the output file; it
	 * handles every failure itself and never throws to main.
	 */
	public static void readPortalCfg(PortalConnection con,
			String portalObjectName, String fileName, int flags)  {
		DumpPortal dmpPortal = null;
		ZipOutputStream zos = null;
		String s;

		// Make sure the object is a portal
		try {
			s = con.getObjectType(portalObjectName);
			// Any object type other than bhPortal, compared case-insensitively, stops the dump
			// before anything is read or written.
			if (! s.equalsIgnoreCase("bhPortal")) {
				DumpLog.log(DT, "Object: [" + portalObjectName + "] is not a portal object.");
				return;
			}			
		} catch (PortalDirectoryException pde) {
			// 	Display error message
			DumpLog.log(DT, "Portal [" + portalObjectName + "] not found.");
			// Any lookup failure is reported as "not found", whatever the directory's actual error
			// was.
			return;
		}

		try {
			// Read the data from the directory
			DumpLog.log(DT, "Reading portal information from the directory...");
			// The directory read finishes before the output file is touched, so a failed read
			// returns here and leaves any existing file as it was.
			dmpPortal = new DumpPortal(con, portalObjectName, flags);
			DumpLog.log(DT, "Finished reading portal information.");
			DumpLog.log();
		} catch (PortalDirectoryException pde) {
			DumpLog.log(DT, "Unable to read portal configuration: [" +
					portalObjectName + "]");
			DumpLog.log(DT, pde);
			return;
		}

		try {
			// Delete the file, if it exists
			File f = new File(fileName);
			// The result is not checked; FileOutputStream would replace the file's contents in any
			// case.
			f.delete();
			// Create an output stream to the new zip file
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			DumpLog.log(DT, "Writing portal information file: [" +
					fileName + "]");
			// Write the data to the zip file
			dmpPortal.writeZip(zos, flags);
			// Closing here writes the zip's final directory before success is logged; the close in
			// finally covers paths where an exception skipped this line.
			zos.close();
			DumpLog.log(DT, "Finished creating portal information file: [" +
					fileName + "]");
		} catch (ZipException ze) {
			String msg = ze.getLocalizedMessage();
			DumpLog.log(DT, "Error writing to output file: ");
			DumpLog.log(DT, msg);
			DumpLog.log(DT, ze);
		} catch (IOException ioe) {
			String msg = ioe.getLocalizedMessage();
			DumpLog.log(DT, "Error writing to output file: ");
			DumpLog.log(DT, msg);
			DumpLog.log(DT, ioe);
		} catch (Exception e) {
			String msg = e.getLocalizedMessage();
			DumpLog.log(DT, "Error writing to output file: ");
			DumpLog.log(DT, msg);
			DumpLog.log(DT, e);
		} finally {
			close(zos);
		}
	}

	/**
	 * Parses the zip into a DumpPortal, then creates the portal in the directory with the given
	 * password; file errors are logged here, while PortalDirectoryException propagates to main's
	 * handler.
	 */
	public static void writePortalCfg(PortalConnection con,
			String portalPassword,
			String fileName,
			int flags)
			throws PortalDirectoryException {
		DumpPortal dmpPortal = null;
		ZipFile zf = null;
		File zFile = null;

		try {
			zFile = new File(fileName);
			zf = new ZipFile(zFile);
			DumpLog.log(DT, "Reading portal information file: [" +
					fileName + "]");
			// Read the data from the file
			dmpPortal = new DumpPortal(zf, flags);
			DumpLog.log(DT, "Finished reading portal information file.");
			DumpLog.log();

			DumpLog.log(DT, "Creating portal in the directory...");
			dmpPortal.writeObject(con, portalPassword, flags);
			// The explicit close happens after writeObject; on failure the finally block closes
			// the zip instead.
			zf.close();
			DumpLog.log(DT, "Finished creating portal.");
		} catch (IOException ioe) {
			String s = ioe.getLocalizedMessage();
			DumpLog.log(DT, "Error writing to output file: ");
			DumpLog.log(DT, s);
			DumpLog.log(DT, ioe);
		} finally {
			close(zf);
		}
	}

	/** Closes a file that an error left open; the error itself is already logged. */
	private static void close(Closeable c) {
		try {
			// The null check lets callers pass a resource that was never opened because an earlier
			// step threw.
			if (c != null) c.close();
		} catch (IOException e) {
			// Nothing more to report than the error that left it open.
		}
	}

	/**
	 * Looks up the object's GUID and passes it to setPassword along with the new password; a
	 * failure at either step propagates as PortalDirectoryException to main.
	 */
	public static void writePortalPassword(PortalConnection con,
			String portalObjectName,
			String portalPassword,
			int flags)
			throws PortalDirectoryException {
		String guid;

		DumpLog.log(DT, "Reading portal information: [" +
				portalObjectName + "]");
		// Get the GUID for the portal object
		guid = con.getObjectGUID(portalObjectName);

		DumpLog.log(DT, "Setting portal password in the directory...");
		con.setPassword(portalObjectName, null, portalPassword, guid);
		DumpLog.log(DT, "Finished setting portal password.");
	}

	/**
	 * Parses the zip and has DumpPortal write the report through a UTF-8 writer; IOExceptions are
	 * logged here and directory errors propagate to main.
	 */
	public static void viewPortalCfg(PortalConnection con,
			String fileName, String reportFileName,
			int flags)
			throws PortalDirectoryException {
		DumpPortal dmpPortal = null;
		ZipFile zf = null;
		File zFile = null;
		BufferedWriter writer = null;

		try {
			// Open the file
			zFile = new File(fileName);
			// Create an input stream to the zip file
			zf = new ZipFile(zFile);
			DumpLog.log(DT, "Reading portal information file: [" +
					fileName + "]");
			// Read the data from the file
			dmpPortal = new DumpPortal(zf, flags);
			DumpLog.log(DT, "Finished reading portal information file.");
			DumpLog.log();

			DumpLog.log(DT, "Creating portal report in [" + reportFileName + "]...");
			// "UTF8" is a charset alias Java accepts for UTF-8.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(reportFileName), "UTF8"));
			dmpPortal.writeReport(con, writer, flags);
			zf.close();
			writer.close();
			DumpLog.log(DT, "Finished creating portal report.");
		} catch (IOException ioe) {
			DumpLog.log(DT, "Error writing to output file: ");
			DumpLog.log(DT, ioe);
		} finally {
			// The writer is closed before the zip; each close swallows its own IOException, so one
			// failing does not stop the other.
			close(writer);
			close(zf);
		}
	}

	/**
	 * Delegates entirely to PortalConnection; any failure propagates to main's handler for
	 * logging.
	 */
	public static void extendSchema(PortalConnection con, int flags)
	throws PortalDirectoryException {
		DumpLog.log(DT, "Extending portal schema");
		con.extendSchema();
		DumpLog.log(DT, "Finished extending portal schema.");
	}

	// Set up the log options
	public static void setupLogOptions(String str) {
		// Lowercasing plus substring search means matching ignores case and position: "File,OUT"
		// enables LOG_FILE and LOG_OUT, "stdout" matches out, and a string with none of the words
		// passes 0 to DumpLog.init.
		String s = str.toLowerCase();
		int i = 0;
		if (s.indexOf("out") != -1) {
			// Standard out
			i |= DumpLog.LOG_OUT;
		}
		if (s.indexOf("err") != -1) {
			// Standard error
			i |= DumpLog.LOG_ERR;
		}
		if (s.indexOf("file") != -1) {
			// Log file
			i |= DumpLog.LOG_FILE;
		}
		DumpLog.init(i);
	}

	/**
	 * Displays the usage information on System.out
	 */
	public static void displayUsage() {
		// Prints to System.out directly rather than through DumpLog, so usage appears whatever log
		// options are set.
		System.out.println();
		System.out.println("NPSDump vVO 1.6.2 (20060815)");
		System.out.println();
		System.out.println("  A directory data import/export utility for Novell Portal Services.");
		System.out.println();
		System.out.println("Usage:");
		System.out.println("  NPSDump -r portalObjectName [-p propertiesFile] [-f file] [+rw] [+ss]");
		System.out.println("  NPSDump -w portalPassword [-p propertiesFile] [-f file] [+rw] [+ss]");
		System.out.println("  NPSDump -sp portalObjectName -pwd portalPassword [-p propertiesFile]");
		System.out.println("  NPSDump -v [-f file]");
		System.out.println("  NPSDump -x [-p propertiesFile]");
		System.out.println("    -r portalObjectName - read the portal configuration starting with the");
		System.out.println("        portal object specified.");
		System.out.println("      portalObjectName - name of portal object to read.");
		System.out.println("    -w portalPassword - write the portal configuration to the directory.");
		System.out.println("      portalPassword - password to set on the portal object.");
		System.out.println("    -sp portalObjectName -pwd portalPassword - set the portal password.");
		System.out.println("      portalObjectName - name of portal object.");
		System.out.println("      portalPassword - password to set on the portal object.");
		System.out.println("    -v - view portal report.");
		System.out.println("      Report file name: npsdump.html");
		System.out.println("    -x - vo portal schema.");
		System.out.println("    Note: -r, -w, -sp, -v, or -x must be specified.");
		System.out.println("    -p propertiesFile - name of properties file to use.");
		System.out.println("      propertiesFile must contain the following settings:");
		System.out.println("      Server=, User=, and Password=.  These settings are used to authenticate");
		System.out.println("        to the directory.");
		System.out.println("      Default is: " + DEFAULT_PROP_FILE + ".");
		System.out.println("    -f file - file to use for reading or writing.");
		System.out.println("      Default is " + DEFAULT_OP_FILE);
		System.out.println("    -l \"logOptions\" - log message to file, standard error, or standard out.");
		System.out.println("      logOptions - any combination of file, err, or out");
		System.out.println("        Note: The file out is recorded in npsdump.log");
		System.out.println("    +rw - process read/write records.");
		System.out.println("    +ss - process secret store records.");
		System.out.println();
	}

}

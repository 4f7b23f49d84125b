package com.novell.vo.dump;

import com.novell.vo.debug.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Static logger shared by the whole dump tool. m_iOptions is a bitmask of the LOG_* flags, and it
 * holds LOG_OUT alone until init is called.
 */
public class DumpLog {
    public static final int LOG_ERR = 0x1;
    public static final int LOG_OUT = 0x2;
    public static final int LOG_FILE = 0x4;
    public static final int LOG_DEBUG = 0x8;
    public static String m_sLogFile = null;
    private static int m_iOptions = LOG_OUT;
    private static File m_fLog = null;
    private static PrintWriter m_p = null;

    static {
        m_sLogFile = "NPSDUMP.LOG";
    }

    /**
     * Constructor for DumpLog.
     */
    public DumpLog() {
        super();
    }

    /**
     * iOptions replaces the current mask. Flags combine by OR, e.g. LOG_OUT | LOG_FILE = 0x6 logs
     * to both standard out and the file.
     */
    public static void init(int iOptions) {
        m_iOptions = iOptions;

        // Log to a file?
        if ((m_iOptions & LOG_FILE) != 0) {
            m_fLog = new File(m_sLogFile);
            // Any log left from an earlier run is discarded, so the file holds only this run's
            // messages.
            m_fLog.delete();
            try {
                FileOutputStream f = new FileOutputStream(m_fLog);
                // The file is always written as UTF-8, whatever the platform default is.
                m_p = new PrintWriter(new OutputStreamWriter(f, "UTF8"));
                m_p.println("");
            } catch (IOException e) {
                // Clearing the bit makes log() and printState() skip the file from now on, while
                // the other destinations keep working.
                m_iOptions &= ~LOG_FILE;
                System.err.println("Unable to open logging file:");
                System.err.print(e.toString());
            }
        }
    }

    public static void close() {
        // If we are logging to a file, then stop writing that file.
        if ((m_iOptions & LOG_FILE) != 0) {
            if (m_p != null) {
                m_p.flush();
                m_p.close();
            }
        }
    }

    /**
     * Writes a line holding only "DumpLog: ". Because the message is empty, the debugger never
     * receives it.
     */
    public static void log() {
        log("DumpLog", "");
    }
    public static void log(String sClass, String sMsg) {

        // Log to a file?
        if ((m_iOptions & LOG_FILE) != 0) {
            if (m_p != null) {
                m_p.println(sClass + ": " + sMsg);

                // Flush to ensure that the message is written to the file.
                m_p.flush();
            }
        }

        // Log to the standard output?
        if ((m_iOptions & LOG_OUT) != 0) {
            System.out.println(sClass + ": " + sMsg);
        }

        // Log to the standard error?
        if ((m_iOptions & LOG_ERR) != 0) {
            System.err.println(sClass + ": " + sMsg);
        }

        // Log to the debugger, for later viewing on the portal connector?
        if (sMsg != null && sMsg.length() > 0) {
            if ((m_iOptions & LOG_DEBUG) != 0) {
                Debug.log(sClass, 3, sMsg); 
            }
        }
    }
    public static void log(String sClass, Exception e) {

        // Log to a file?
        if ((m_iOptions & LOG_FILE) != 0) {
            if (m_p != null) {
                // There is no flush here, so the trace reaches the file on the next message's
                // flush or on close().
                e.printStackTrace(m_p);
            }
        }

        // Log to the standard output?
        if ((m_iOptions & LOG_OUT) != 0) {
            e.printStackTrace(System.out);
        }

        // Log to the standard error?
        if ((m_iOptions & LOG_ERR) != 0) {
            e.printStackTrace(System.err);
        }

        // Log to the debugger, for later viewing on the portal connector?
        if ((m_iOptions & LOG_DEBUG) != 0) {
            Debug.log(sClass, 3, e); 
        }
    }
    public static void printState() {
        System.out.println("Messages will be logged to: ");

        // Log to a file?
        if ((m_iOptions & LOG_FILE) != 0) {
            System.out.println("  File: " + m_sLogFile);
        }

        // Log to the standard output?
        if ((m_iOptions & LOG_OUT) != 0) {
            System.out.println("  Standard Out");
        }

        // Log to the standard error?
        if ((m_iOptions & LOG_ERR) != 0) {
            System.out.println("  Standard Error");
        }
        
        // Log to the debugger, for later viewing on the portal connector?
        if ((m_iOptions & LOG_DEBUG) != 0) {
            System.out.println(" Portal system logging");
        }
    }
}

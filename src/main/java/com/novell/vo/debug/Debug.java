/*
 * Every diagnostic message goes through one threshold check, and the threshold is read once when
 * the class loads, so changing the system property later has no effect. The message overloads
 * differ only in argument order and all end in log(int, String, String). Throwables go through
 * log(String, int, Throwable), which also prints the stack trace when the threshold is 1. All
 * output goes to System.err in the same bracketed-level format.
 */
package com.novell.vo.debug;

/**
 * Static diagnostic logging to {@code System.err}. Every message has a level, higher meaning more
 * important: 1 details, 2 general information, 3 errors. A message is written when its level is
 * at least the threshold, the system property {@code com.novell.vo.debug.level} (default 3:
 * errors only); 1 writes everything, 4 nothing. Messages without a level are level 2;
 * throwables without a level are level 3. A throwable is written as one line (its class and
 * message), followed by its stack trace when details (level 1) are written. Line format:
 * {@code [level] tag: message}.
 */
public class Debug
{
	/**
	 * Integer.getInteger falls back to 3 when the property is missing or not an integer. For
	 * example, -Dcom.novell.vo.debug.level=1 gives 1, which makes isLoggable(1) true, and then
	 * stack traces are printed.
	 */
	private static final int s_level = Integer.getInteger("com.novell.vo.debug.level", 3).intValue();

	/**
	 * Tells whether messages of a level are written.
	 *
	 * @param level the message level.
	 * @return true when the level is at least the threshold.
	 */
	public static boolean isLoggable(int level)
	{
		// With threshold 3, level 2 gives false and level 3 gives true. With threshold 4, none of
		// the levels 1 to 3 passes.
		return level >= s_level;
	}

	/**
	 * Writes a level 2 message.
	 *
	 * @param tag the writer's tag.
	 * @param msg the message.
	 */
	public static void log(String tag, String msg)
	{
		log(2, tag, msg);
	}

	/**
	 * Writes a throwable at level 3.
	 *
	 * @param tag the writer's tag.
	 * @param t the throwable.
	 */
	public static void log(String tag, Throwable t)
	{
		log(tag, 3, t);
	}

	/**
	 * Writes a message at a level.
	 *
	 * @param tag the writer's tag.
	 * @param level the message level.
	 * @param msg the message.
	 */
	public static void log(String tag, int level, String msg)
	{
		log(level, tag, msg);
	}

	/**
	 * Writes a throwable at a level, with its stack trace when level 1 is written.
	 *
	 * @param tag the writer's tag.
	 * @param level the message level.
	 * @param t the throwable.
	 */
	public static void log(String tag, int level, Throwable t)
	{
		if (!isLoggable(level)) {
			return;
		}
		// Holding the System.err lock across both writes keeps a throwable's line and its stack
		// trace next to each other when several threads log at once.
		synchronized (System.err) {
			// Concatenation prints a null throwable as "null" and otherwise uses its toString,
			// which is the class name followed by the message.
			System.err.println("[" + level + "] " + tag + ": " + t);
			// The stack trace needs both a non-null throwable and a threshold of 1, even when the
			// throwable itself was logged at level 3.
			if (t != null && isLoggable(1)) {
				t.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Writes a message at a level.
	 *
	 * @param level the message level.
	 * @param tag the writer's tag.
	 * @param msg the message.
	 */
	public static void log(int level, String tag, String msg)
	{
		if (isLoggable(level)) {
			System.err.println("[" + level + "] " + tag + ": " + msg);
		}
	}
}

/*
 * A checked exception for gadget failures. Both constructors hand straight to Exception, so the
 * only data it carries is the optional message code a caller may branch on.
 */
package com.novell.vo.gadgetManager;

/**
 * Thrown by a gadget instance when it cannot handle a request or produce its data; the message,
 * when present, is a code the caller may act on (e.g. "WEBCONTENT-FRAMES").
 */
public class GadgetInstanceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** Creates the exception without a message. */
	public GadgetInstanceException()
	{
		super();
	}

	/**
	 * Creates the exception with a message.
	 *
	 * @param message the message.
	 */
	public GadgetInstanceException(String message)
	{
		super(message);
	}
}

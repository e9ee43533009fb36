/*
 * Turns dates into and out of the stored text form, always in UTC and with US digits, so texts
 * written on any device compare and sort alike.
 */
package com.Talrivia.jennie.solo.offline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The feed's stored dates: "yyyy-MM-dd HH:mm:ss" in UTC, whose text order is date order.
 */
final class FeedDateUtils
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private FeedDateUtils()
	{
	}
	
	/**
	 * Builds a new formatter on each call, so no SimpleDateFormat is shared between threads; the
	 * fixed UTC zone keeps the device's own zone out of the stored text.
	 */
	private static SimpleDateFormat format()
	{
		final SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
	
	static String now()
	{
		return format(new Date());
	}
	
	static String format(Date date)
	{
		return format().format(date);
	}
	
	/** The date a stored text names, or null when it names none. */
	static Date parse(String text)
	{
		try
		{
			return format().parse(text);
		}
		catch (ParseException e)
		{
			// A text that doesn't match the pattern yields null rather than an exception, so
			// callers must check for null.
			return null;
		}
	}
}

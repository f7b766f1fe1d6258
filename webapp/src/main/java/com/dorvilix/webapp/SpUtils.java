package com.dorvilix.webapp;

import java.util.Calendar;
import java.util.Date;

/**
 * Provides a library of common functions.
 */
public class SpUtils
{
	/**
	 * Converts a String to one in which all embedded spaces
	 * are escaped for use in Web URLs.
	 */
	public static String toHttp(String strInput)
	{
		return doFindReplace(strInput, ' ', "%20");
	} // toHttp


	/**
	 * Converts a String to one in which the characters that HTML gives
	 * a meaning are escaped for use as text in Web pages.
	 */
	public static String toHtml(String strInput)
	{
		String strResult = doFindReplace(strInput, '&', "&amp;");
		strResult = doFindReplace(strResult, '<', "&lt;");
		strResult = doFindReplace(strResult, '>', "&gt;");
		strResult = doFindReplace(strResult, '"', "&quot;");
		return doFindReplace(strResult, '\'', "&#39;");
	} // toHtml


	/**
	 * Replaces all occurrences of a character in a String
	 * with another String.
	 * Typically used to escape special characters
	 * in Web URLs.
	 */
	protected static String doFindReplace(String strInput, char ch, String replacement)
	{
		return doFindReplace(strInput, ch, replacement, 0);
	} // doFindReplace/3


	/**
	 * Replaces some or all occurrences of a character in a String
	 * with another String.
	 * Typically used to escape special characters
	 * in Web URLs.
	 */
	protected static String doFindReplace(String strInput, char ch, String replacement, int nMax)
	{
		String strResult = "";
		int nStart = 0;
		int nNext = 0;
		int nCount = 0;
		int nIndex = strInput.indexOf(ch);	
		while (nIndex >= 0)
		{
			strResult += strInput.substring(nNext, nIndex);
			strResult += replacement;
			nStart = nIndex + 1;
			nNext = nStart;
			if (nMax > 0)
			{
				++nCount;
				if (nCount == nMax)
				{
					break;
				} // endif
			} // endif
			nIndex = strInput.indexOf(ch, nNext);
		} // endwhile
		if (nStart < strInput.length())
		{
			strResult += strInput.substring(nStart);
		} // endif
		return strResult;
	} // doFindReplace/4
	
	/**
	 * Returns the next Date (with a new date assigned) that has the specified wallclock time,
	 * where the wallclock time has the specified hours and minutes.
	 * @param nHour the hour component of the wall clock time, in international 
	 *   (24-hour) format (for example, for 2:00PM use 14 for the value of this 
	 *   parameter)
	 * @param nMinutes the minute component of the wall clock time (for 
	 *  example, for 2:30PM use 30 for the value of this parameter) 
	 */
	public static Date nextDateAtTime(int nHour, int nMinutes)
	{
		Calendar calNow = Calendar.getInstance();
		Calendar calNextTime = (Calendar) (calNow.clone());

		// adjust the Calendar's date to next occurrence 
		calNextTime.set(Calendar.HOUR_OF_DAY, nHour);
		calNextTime.set(Calendar.MINUTE, nMinutes);
		calNextTime.set(Calendar.SECOND, 0);
		calNextTime.set(Calendar.MILLISECOND, 0);
		if (calNextTime.before(calNow))
		{
			calNextTime.add(java.util.Calendar.DAY_OF_MONTH, 1);
		} // endif
		
		// return the adjusted Date time
		return calNextTime.getTime();	
	} // nextDateAtTime/2
	
	
	/**
	 * Returns the next Date (with a new date assigned) that has the specified wallclock time.
	 * The date part of the timeOfDay parameter is ignored; only its time of day
	 * is used.
	 * @param timeOfDay the date from which the time of day is retrieved 
	 */
	public static Date nextDateAtTime(Date timeOfDay)
	{
		Calendar calNow = Calendar.getInstance();
		Calendar calNextTime = (Calendar) (calNow.clone());

		// adjust the Calendar's date to the next occurrence
		calNextTime.setTime(timeOfDay);
		calNextTime.set(Calendar.YEAR, calNow.get(java.util.Calendar.YEAR));
		calNextTime.set(Calendar.DAY_OF_YEAR, calNow.get(java.util.Calendar.DAY_OF_YEAR));
		if (calNextTime.before(calNow))
		{
			calNextTime.add(java.util.Calendar.DAY_OF_MONTH, 1);
		} // endif
		
		// return the adjusted Date time
		return calNextTime.getTime();	
	} // nextDateAtTime/1
	
} // SpUtils

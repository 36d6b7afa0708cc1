/*
 * Converts between date strings and Date objects with SimpleDateFormat patterns, and computes
 * dates counted back from now, ages, short day counts and Lithuanian month forms. Most helpers
 * accept an optional SimpleDateFormat and Calendar so one instance can be reused. A given
 * formatter has its pattern replaced through applyPattern, so it is left holding the last pattern
 * used and keeps its own locale. A null template defaults to dateSQLTemplate2 and a null locale to
 * the device default. The higher-level helpers chain getDateFromTempl into getDateStrFromTempl and
 * return an empty string when the input is empty or unparsable.
 */
package lt.jalvazo.fuelprice.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
	private static final boolean DEBUG = false;
	private static final String TAG = "gpstats.date_utils";
	
	private DateUtils(){}

	/**
	 * Read once when the class loads, so a later change to the device locale is not seen here.
	 */
	public final static Locale defaultLocale = Locale.getDefault();
	public final static String dateTimeFullTemplate = "HH:mm, EEEE, d MMMM yyyy"; 
	public final static String dateTimeFullTemplateNews = "HH:mm, EEEE, d MMMM yyyy";
	public final static String dateTimeFullTemplateNews2 = "HH:mm, EEEE,\nd MMMM yyyy";
	public final static String dateTimeFullTemplateWOYear = "HH:mm, EEEE, d MMMM";
	public final static String dateTimeFullTemplateWOTimeYear = "EEEE, d MMMM";
	public final static String dateTimeFullTemplateWOTimeYear2 = "EEEE, MMMM d";
	public final static String dateFullTemplate = "EEEE, d MMMM yyyy";
	public final static String dateFullTemplate2 = "EEE, MMM d, yyyy HH:mm z";
	public final static String dateFullTemplate3 = "EEE, d MMM yyyy HH:mm:ss z";
	public final static String dateTimeTemplate = "dd MMMM yyyy HH:mm Z";
	public final static String dateTemplate = "dd MMMM yyyy";
	public final static String dateTemplate2 = "yyyy MMMM d";
	public final static String dateTemplate3 = "d MMMM, yyyy";
	public final static String timeTemplate = "HH:mm";
	public final static String dateSQLTemplate = "yyyy-MM-dd HH:mm:ss.SSS";
	public final static String dateSQLTemplate2 = "yyyy-MM-dd HH:mm Z";
	public final static String dateSQLTemplateDate = "yyyy-MM-dd";

	
	
	/**
	 * Returns null for a null string or for any parse failure, because the exception is swallowed.
	 * When df is passed, only its pattern changes: its own locale is kept and loc is ignored.
	 */
	public static Date getDateFromTempl(final String template, final String date_str, final Locale loc, SimpleDateFormat df) {
		Date date = null;		
		if (date_str != null) {
			
			Locale newLoc = loc;
			if (newLoc == null) newLoc = defaultLocale;
			
			String newTemplate = template; 
			if (newTemplate == null) newTemplate = dateSQLTemplate2;
			
			if (df == null) df = new SimpleDateFormat(newTemplate, newLoc);
			else df.applyPattern(newTemplate);
			
			try { date = df.parse(date_str); } 
			catch (Exception ex) {
			}	
		}
		return date;
	}
	
	/**
	 * Returns an empty string for a null date; otherwise it formats with the template, or with
	 * dateSQLTemplate2 when the template is null.
	 */
	public static String getDateStrFromTempl(final String template, final Date date, Locale loc, SimpleDateFormat df) {
		String res = "";
		if (date != null) {
			String newTemplate = template; 	
			if (newTemplate == null) newTemplate = dateSQLTemplate2;
			
			Locale newLoc = loc;
			if (newLoc == null) newLoc = defaultLocale;

			if (df == null) df = new SimpleDateFormat(newTemplate, newLoc);
			else df.applyPattern(newTemplate);
			
			res = df.format(date);
		}		
		return res;
	}
	
	/**
	 * Formats the current moment by the same rules as the Date overload.
	 */
	public static String getDateStrFromTempl(final String template, final Locale loc, SimpleDateFormat df) {
		String res = "";
		Date date =  new Date();
		if (date != null) {
			String newTemplate = template; 	
			if (newTemplate == null) newTemplate = dateSQLTemplate2;
			
			Locale newLoc = loc;
			if (newLoc == null) newLoc = defaultLocale;

			if (df == null) {
				df = new SimpleDateFormat(newTemplate, newLoc);
			}
			else df.applyPattern(newTemplate);
			
			res = df.format(date);
		}		
		return res;
	}
	
	
	/**
	 * Goes back compare months, or 3 when compare converts to 0, then back a further days days if
	 * days is positive. For example, compare "2" with days 5 gives now minus two months minus five
	 * days, formatted with the template.
	 */
	public static String getDateStrFromTemplMonth(final String template, Locale loc, SimpleDateFormat df, final String compare, final int days) {
		String res = "";
		Calendar cal = Calendar.getInstance();
		int mi = MiscUtils.toInt(compare);
		if (mi == 0) mi = 3;
		cal.add(Calendar.MONTH, mi*-1);
		
		if (days > 0) cal.add(Calendar.DATE, days*-1);
		
		Date date = new Date(cal.getTimeInMillis());		
		
		if (date != null) {
			String newTemplate = template; 	
			if (newTemplate == null) newTemplate = dateSQLTemplate2;
			
			if (loc == null) loc = defaultLocale;

			if (df == null) df = new SimpleDateFormat(newTemplate, loc);
			else df.applyPattern(newTemplate);
			
			res = df.format(date);
		}		
		return res;
	}
	
	/**
	 * datel must not be null, because it is unboxed to build the Date; a null value throws instead
	 * of giving an empty string.
	 */
	public static String getDateStrFromTempl(final String template, final Long datel, Locale loc, SimpleDateFormat df) {
		Date date = new Date(datel);
		String newTemplate = template; 	
		if (newTemplate == null) newTemplate = dateSQLTemplate2;
		
		if (loc == null) loc = defaultLocale;

		if (df == null) df = new SimpleDateFormat(newTemplate, loc);
		else df.applyPattern(newTemplate);
		
		return df.format(date);
	}	
	
	/**
	 * Only the month field is compared, so the same month in different years counts as equal; cal
	 * is reused and is left set to date2.
	 */
	public static boolean isMonthTheSame(final Date date1, final Date date2, Calendar cal) {
		int m1, m2;
		
		if (cal == null) cal = Calendar.getInstance();
		cal.setTime(date1);
		m1 = cal.get(Calendar.MONTH)+1;
		
		cal.setTime(date2);
		m2 = cal.get(Calendar.MONTH)+1;
		
		return (m1 == m2);
	}
	
	/**
	 * A given cal is reused and is left holding date.
	 */
	public static String getDay(final Date date, Calendar cal) {
		if (cal == null) cal = Calendar.getInstance();
		cal.setTime(date);
		return  String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public static String getHour(final Date date, Calendar cal) {
		if (cal == null) cal = Calendar.getInstance();
		cal.setTime(date);
		return  String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
	}
	
	/**
	 * Parses the input as dateTemplate2 (year, month name, day) in the default locale and rewrites
	 * it with template; a shared df ends up with template's pattern.
	 */
	public static String getStrFromTempl(final String template, final String dateStr, SimpleDateFormat df) {
		String res = "";
		if ((dateStr != null) && (dateStr.length() != 0)) {
			Date date = getDateFromTempl(dateTemplate2, dateStr, null, df);
			if (date != null) {
				res = getDateStrFromTempl(template, date, null,  df);
			}
		}
		return res;
	}
	
	/**
	 * Same as getStrFromTempl, except the input must match yyyy-MM-dd.
	 */
	public static String getStrFromTempl2(final String template, final String dateStr, SimpleDateFormat df) {
		String res = "";
		if ((dateStr != null) && (dateStr.length() != 0)) {
			Date date = getDateFromTempl(dateSQLTemplateDate, dateStr, null, df);
			if (date != null) {
				res = getDateStrFromTempl(template, date, null,  df);
			}
		}
		return res;
	}
	
	/**
	 * Parses dateSQLTemplate2 text. An hour of 0 yields "TBC, " followed by weekday, day and month
	 * without a time; any other hour gives time, weekday, day and month. Neither form includes the
	 * year.
	 */
	public static String getGPEventDate(String dateStr, SimpleDateFormat df, Calendar cal) {
		String res = "", tme = "";
		if ((dateStr != null) && (dateStr.length() != 0)) {
			Date date = getDateFromTempl(dateSQLTemplate2, dateStr, null, df);			
			if (date != null) {
				tme = getHour(date, cal);
				if (tme.equalsIgnoreCase("0")) res = "TBC, " + getDateStrFromTempl(dateTimeFullTemplateWOTimeYear, date, null,  df);
				else res = getDateStrFromTempl(dateTimeFullTemplateWOYear, date, null,  df);
			}			
		}
		return res;
	}
	
	/**
	 * Behaves like getStrFromTempl2, with the same two arguments in the other order.
	 */
	public static String getDifrFormat(final String dateStr, final String template, SimpleDateFormat df) {
		String res = "";
		if ((dateStr != null) && (dateStr.length() != 0)) {
			Date date = getDateFromTempl(dateSQLTemplateDate, dateStr, null, df);			
			if (date != null) {
				res = getDateStrFromTempl(template, date, null,  df);				
			}			
		}
		return res;
	}
	
	/**
	 * Applies the same hour-0 rule as getGPEventDate, starting from a Date instead of text.
	 */
	public static String getGPEventDateStr(Date date, SimpleDateFormat df, Calendar cal) {
		String res = "", tme = "";
		if (date != null) {
			tme = getHour(date, cal);
			if (tme.equalsIgnoreCase("0")) res = "TBC, " + getDateStrFromTempl(dateTimeFullTemplateWOTimeYear, date, null,  df);
			 else res = getDateStrFromTempl(dateTimeFullTemplateWOYear, date, null,  df);
		}
		return res;
	}
	
	/**
	 * The result is in dateSQLTemplate2, the default for a null template.
	 */
	public static String dateMinusD(final int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days*-1);
		return getDateStrFromTempl(null, cal.getTime(), null, null);
	}
	
	/**
	 * Packs the date that lies days back from today as year*10000 + month*100 + day, so values
	 * compare in date order. For example, the 5th of March of year Y gives Y*10000 + 305.
	 */
	public static int dateMinusDInt(final int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, days*-1);
		int date = cal.get(Calendar.YEAR)*10000;
		int ti = cal.get(Calendar.MONTH)+1;
		date += ti*100;
		ti = cal.get(Calendar.DAY_OF_MONTH);		
		date += ti;		
		return date;
	}
	
	public static String dateMinusH(final int hours) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, hours*-1);
		return getDateStrFromTempl(null, cal.getTime(), null, null);
	}
	
	public static String dateMinusM(final int mins) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, mins*-1);
		return getDateStrFromTempl(null, cal.getTime(), null, null);
	}
	
	/**
	 * Reads text that matches dateFullTemplate3 in the default locale and rewrites it in
	 * dateSQLTemplate2.
	 */
	public static String getNewsDate(final String dateStr, SimpleDateFormat df, Calendar cal) {
		String res = "";
		if ((dateStr != null) && (dateStr.length() != 0)) {
			Date	date = getDateFromTempl(dateFullTemplate3, dateStr, null, df);			
			if (date != null) {
				res = getDateStrFromTempl(dateSQLTemplate2, date, null,  df);				
			}			
		}
		return res;
	}
	
	/**
	 * month is 1-based and is converted to Calendar's 0-based field. The age is the difference in
	 * years, lowered by one if today's month and day come before the birth month and day. For
	 * example, with birth month 5 day 20, on month 5 day 19 the year difference drops by one.
	 */
	public static String getAge(int year, int month, int day) {
		Calendar dob = Calendar.getInstance();  
		Calendar today = Calendar.getInstance();

		dob.set(year, month-1, day);  

		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

		if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
		  age--;  
		} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
		    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
		  age--;  
		}
		
		return String.valueOf(age);
	}
	
	/**
	 * Uses the same rule, but measures to the given end date instead of today.
	 */
	public static String getAge(int year, int month, int day, int year_to, int month_to, int day_to) {
		Calendar dob = Calendar.getInstance();  
		Calendar today = Calendar.getInstance();

		dob.set(year, month-1, day);
		today.set(year_to, month_to-1, day_to);

		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

		if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
		  age--;  
		} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
		    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
		  age--;  
		}
		
		return String.valueOf(age);
	}
	
	/**
	 * Turns Lithuanian nominative month names into their genitive forms. The lookahead stops an
	 * already converted gegužės from gaining another s.
	 */
	public static String getLTMonth(final String date) {
		return date.replaceAll("sausis", "sausio")
		.replaceAll("vasaris", "vasario")
		.replaceAll("kovas", "kovo")
		.replaceAll("balandis", "balandžio")
		.replaceAll("gegužė(?!s)", "gegužės")
		.replaceAll("birželis", "birželio")
		.replaceAll("liepa", "liepos")
		.replaceAll("rugpjūtis", "rugpjūčio")
		.replaceAll("rugsėjis", "rugsėjo")
		.replaceAll("spalis", "spalio")
		.replaceAll("lapkritis", "lapkričio")
		.replaceAll("gruodis", "gruodžio");
	}
	
	/**
	 * Computes the same whole-year difference as getAge(year, month, day).
	 */
	public static String getDay(int year, int month, int day) {
		Calendar dob = Calendar.getInstance();  
		Calendar today = Calendar.getInstance();

		dob.set(year, month-1, day);  

		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

		if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
		  age--;  
		} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
		    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
		  age--;  
		}
		
		return String.valueOf(age);
	}
	
	/**
	 * Returns -100 when the year, month or day converts to 0.
	 */
	public static int countDays(String year, String month, String day) {
		int nbJours = -100;
		
		int y = MiscUtils.toInt(year), 
			m = 0, 
			d = 0;
		
		if (y != 0) {
			m = MiscUtils.toInt(month);
			if (m != 0) {
				d = MiscUtils.toInt(day);
				if (d != 0) {
					// from keeps the current time fields until they are zeroed below, so both ends
					// sit at midnight and only whole days are counted.
					Calendar from = Calendar.getInstance();
					from.set(Calendar.YEAR, y);
					from.set(Calendar.MONTH, m-1);
					from.set(Calendar.DAY_OF_MONTH, d);
					
					Calendar to = Calendar.getInstance();
					from.set(Calendar.MILLISECOND, 0);
					from.set(Calendar.SECOND, 0);
					from.set(Calendar.MINUTE, 0);
					from.set(Calendar.HOUR_OF_DAY, 0);
					
					to.set(Calendar.MILLISECOND, 0);
					to.set(Calendar.SECOND, 0);
					to.set(Calendar.MINUTE, 0);
					to.set(Calendar.HOUR_OF_DAY, 0);
					
					// A date three days ago gives 3 and a date three days ahead gives -3. Counting
					// stops once the count passes 9, so results lie between -10 and 10.
					nbJours = 0;
					Calendar c = from;

					while (c.before(to)) {
					    // Add one day until we find the "to" date.
					    nbJours++;
					    if ((nbJours > 9) || (nbJours < -9)) break;
					    c.add(Calendar.DATE, 1);
					}
					
					// This is the same object the first loop advanced, so this loop only runs when
					// the given date was after today.
					c = from;
					
					while (c.after(to)) {
					    // Subtract one day until we find the "to" date.
					    nbJours--;
					    if ((nbJours > 9) || (nbJours < -9)) break;
					    c.add(Calendar.DATE, -1);
					}
				}
			}
		}
		
		return nbJours;
	}
}

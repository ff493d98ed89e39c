package au.gov.wa.transport.rightmoveperth.util;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.ReadablePeriod;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import java.util.Locale;

/**
 * Text for periods and date ranges.
 */
public final class DateTimeFormat {
	private static final PeriodFormatter PERIOD = new PeriodFormatterBuilder()
			.appendDays().appendSuffix(" day", " days").appendSeparator(" ")
			.appendHours().appendSuffix(" hr", " hrs").appendSeparator(" ")
			.appendMinutes().appendSuffix(" min", " mins").appendSeparator(" ")
			.printZeroRarelyLast().appendSeconds().appendSuffix(" sec", " secs")
			.toFormatter();
	private static final DateTimeFormatter DAY_TIME = org.joda.time.format.DateTimeFormat
			.forPattern("EEE d MMM, h:mm a").withLocale(Locale.ENGLISH);
	private static final DateTimeFormatter TIME = org.joda.time.format.DateTimeFormat
			.forPattern("h:mm a").withLocale(Locale.ENGLISH);

	private DateTimeFormat() {
	}

	/**
	 * A duration in milliseconds, e.g. "1 hr 5 mins".
	 */
	public static String printPeriod(long millis) {
		return printPeriod(new Period(millis), false);
	}

	/**
	 * @param largestOnly true to print only the largest field that is not zero, e.g. "3 days"
	 */
	public static String printPeriod(ReadablePeriod period, boolean largestOnly) {
		Period normal = period.toPeriod().normalizedStandard(PeriodType.dayTime());
		if (largestOnly) {
			if (normal.getDays() > 0) {
				normal = Period.days(normal.getDays());
			} else if (normal.getHours() > 0) {
				normal = Period.hours(normal.getHours());
			} else if (normal.getMinutes() > 0) {
				normal = Period.minutes(normal.getMinutes());
			} else {
				normal = Period.seconds(normal.getSeconds());
			}
		} else if (normal.getDays() > 0 || normal.getHours() > 0 || normal.getMinutes() > 0) {
			normal = normal.withSeconds(0).withMillis(0);
		}
		return PERIOD.print(normal);
	}

	/**
	 * e.g. "Tue 3 Mar, 9:00 AM - 11:30 AM", with the end's day shown when it differs.
	 */
	public static String printDateRange(long beginMillis, long endMillis) {
		DateTime begin = new DateTime(beginMillis);
		DateTime end = new DateTime(endMillis);
		boolean sameDay = begin.toLocalDate().equals(end.toLocalDate());
		return DAY_TIME.print(begin) + " - " + (sameDay ? TIME : DAY_TIME).print(end);
	}
}

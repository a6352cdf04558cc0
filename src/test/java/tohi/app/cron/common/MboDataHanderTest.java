/*
 * Checks MboDataHander.hander against the database that MXServer opens. Each test builds a PERIOD,
 * its PERIODDATE times and a CRONMANAGE row, calls hander, then reads the stored rows back through
 * fresh sets. The default zone is pinned for the whole class so that local time is midday, which
 * decides which schedule times count as passed; the zone is restored afterwards.
 */
package tohi.app.cron.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;

public class MboDataHanderTest {

	private static TimeZone original;

	/** A fixed zone in which it is now midday: a row at 06:00 has passed today, one at 18:00 has not. */
	@BeforeClass
	public static void midday() {
		original = TimeZone.getDefault();
		// Example: at 15:xx UTC the offset is 12 − 15 = −3, so local time is 12:xx. Offsets run
		// from +12 to −11, inside the ±18 hours that ZoneOffset accepts.
		int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)));
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(original);
	}

	/** A CRONMANAGE row on a new PERIOD whose PERIODDATE rows are {hour, WEEKVALUE, DAYVALUE, MONTHVALUE}. */
	private static MboRemote cronmanage(String unit, int[]... rows) throws Exception {
		MXServer mx = MXServer.getMXServer();
		MboSetRemote periods = mx.getMboSet("PERIOD", mx.getSystemUserInfo());
		MboRemote period = periods.add();
		period.setValue("UNIT", unit);
		// The period is saved first because its PERIODID, read back after the save, goes into the
		// PERIODDATE and CRONMANAGE rows.
		periods.save();
		MboSetRemote dates = mx.getMboSet("PERIODDATE", mx.getSystemUserInfo());
		for (int[] row : rows) {
			Calendar runtime = Calendar.getInstance();
			// Only the hour varies; the date is fixed at 1 January 2000 and the seconds stay as
			// now, so results are compared to the minute.
			runtime.set(2000, Calendar.JANUARY, 1, row[0], 0);
			MboRemote date = dates.add();
			date.setValue("PERIODID", period.getInt("PERIODID"));
			date.setValue("RUNTIME", runtime.getTime());
			date.setValue("WEEKVALUE", row[1]);
			date.setValue("DAYVALUE", row[2]);
			date.setValue("MONTHVALUE", row[3]);
		}
		dates.save();
		MboSetRemote crons = mx.getMboSet("CRONMANAGE", mx.getSystemUserInfo());
		MboRemote cron = crons.add();
		cron.setValue("PERIODID", period.getInt("PERIODID"));
		cron.setValue("NAME", unit + " check");
		cron.setValue("CONTENT", "Check the pumps");
		cron.setValue("WORKMAN", "ZHANG");
		crons.save();
		return cron;
	}

	private static MboRemote find(String table, String attr, String value) throws Exception {
		MXServer mx = MXServer.getMXServer();
		MboSetRemote set = mx.getMboSet(table, mx.getSystemUserInfo());
		for (int i = 0;; i++) {
			MboRemote row = set.getMbo(i);
			// Returns null when nothing matches, so a missing row surfaces as a
			// NullPointerException in the caller's getters.
			if (row == null || row.getString(attr).equals(value)) {
				return row;
			}
		}
	}

	private static void hander(MboRemote cron, int isinitflow) throws Exception {
		MboDataHander.hander(cron, "CRONMANAGE", isinitflow, (long) cron.getInt("PERIODID"),
				(long) cron.getInt("CRONMANAGEID"));
	}

	/** The NEXTDATE that hander gives a new schedule, to the minute. */
	private static String nextDate(String unit, int[]... rows) throws Exception {
		MboRemote cron = cronmanage(unit, rows);
		hander(cron, 0);
		// A fresh set is read so the check sees NEXTDATE as stored in the table.
		MboRemote saved = find("CRONMANAGE", "CRONMANAGEID", cron.getString("CRONMANAGEID"));
		return toMinute(saved.getDate("NEXTDATE"));
	}

	/**
	 * Moves the passed calendar itself to hour:00 of its day, so callers hand over a calendar they
	 * no longer need.
	 */
	private static String at(Calendar day, int hour) {
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, 0);
		return toMinute(day.getTime());
	}

	private static String toMinute(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	@Test
	public void handerCreatesWorkTaskAndStartsWorkflow() throws Exception {
		MboRemote cron = cronmanage("DAY", new int[] { 18, 0, 0, 0 });
		// The name carries the id and is set on the row object only, so the WORKTASK lookup finds
		// this test's task, not an earlier one.
		cron.setValue("NAME", "task of " + cron.getString("CRONMANAGEID"));
		hander(cron, 1);
		MboRemote task = find("WORKTASK", "NAME", cron.getString("NAME"));
		assertEquals("ZHANG", task.getString("WORKMAN"));
		assertEquals("Check the pumps", task.getString("CONTENT"));
		assertEquals("APPR1", task.getString("STATUS"));
		assertNotNull(task.getDate("STATUSDATE"));
	}

	@Test
	public void dayTakesNextTimeTodayElseFirstTimeTomorrow() throws Exception {
		// At midday 06:00 has passed and 18:00 has not, so today 18:00 is expected; with 01:00 and
		// 02:00 both passed, tomorrow at 01:00, the first row's time.
		assertEquals(at(Calendar.getInstance(), 18), nextDate("DAY", new int[] { 6, 0, 0, 0 }, new int[] { 18, 0, 0, 0 }));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(at(tomorrow, 1), nextDate("DAY", new int[] { 1, 0, 0, 0 }, new int[] { 2, 0, 0, 0 }));
	}

	@Test
	public void weekTakesNearestWeekdayAfterToday() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		int weekday = tomorrow.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, and weekday % 7 + 1 is the day after tomorrow; a
		// Saturday (7) tomorrow gives Sunday (1). Tomorrow's row is expected although the other
		// row's hour is earlier.
		assertEquals(at(tomorrow, 18), nextDate("WEEK", new int[] { 6, weekday % 7 + 1, 0, 0 },
				new int[] { 18, weekday, 0, 0 }));
	}

	@Test
	public void monthTakesNextDayThisMonthElseFirstRowsDayNextMonth() throws Exception {
		int today = Calendar.getInstance().get(Calendar.DATE);
		assertEquals(at(Calendar.getInstance(), 18),
				nextDate("MONTH", new int[] { 6, 0, 1, 0 }, new int[] { 18, 0, today, 0 }));
		// List order does not decide: today at 18:00 is expected ahead of the first-listed day
		// today + 2.
		assertEquals(at(Calendar.getInstance(), 18),
				nextDate("MONTH", new int[] { 6, 0, today + 2, 0 }, new int[] { 18, 0, today, 0 }));
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.set(Calendar.DATE, 1);
		nextMonth.add(Calendar.MONTH, 1);
		// Day 1 at 06:00 and today at 07:00 have both passed by midday, so the first row's day and
		// hour in the next month are expected.
		assertEquals(at(nextMonth, 6), nextDate("MONTH", new int[] { 6, 0, 1, 0 }, new int[] { 7, 0, today, 0 }));
	}

	@Test
	public void yearTakesNextDateThisYearElseFirstRowsDateNextYear() throws Exception {
		Calendar now = Calendar.getInstance();
		Calendar lastDay = Calendar.getInstance();
		lastDay.set(now.get(Calendar.YEAR), Calendar.DECEMBER, 31);
		// MONTHVALUE counts months from 0, as Calendar.MONTH does, so 11 is December.
		assertEquals(at(lastDay, 18), nextDate("YEAR", new int[] { 6, 0, 1, 0 }, new int[] { 18, 0, 31, 11 }));
		assertEquals(at(Calendar.getInstance(), 18), nextDate("YEAR",
				new int[] { 6, 0, now.get(Calendar.DATE) + 2, now.get(Calendar.MONTH) },
				new int[] { 18, 0, now.get(Calendar.DATE), now.get(Calendar.MONTH) }));
		Calendar firstDay = Calendar.getInstance();
		firstDay.set(now.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
		// Both rows have passed by midday, so the first row's date, 1 January at 06:00, is
		// expected in the next year.
		assertEquals(at(firstDay, 6), nextDate("YEAR", new int[] { 6, 0, 1, 0 },
				new int[] { 7, 0, now.get(Calendar.DATE), now.get(Calendar.MONTH) }));
	}
}

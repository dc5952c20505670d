/*
 * Checks TimeUtil's conversions between local time and UTC, its time comparisons and parsing, and
 * JSONHelper's reading of a downloaded push config. The default zone is set to Asia/Shanghai,
 * eight hours east of UTC, before each test and restored after, so every expected value rests on
 * that offset.
 */
package com.valbevan.vssmobile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.vssmobile.entity.PushConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

public class TimeUtilTest {
	private TimeZone saved;

	@Before
	public void eightHoursEastOfUtc() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void localAndUtcTimesConvertBothWaysAcrossMidnight() {
		// A local 07:30 falls at 23:30 on the previous day in UTC, and transTime brings it back.
		assertEquals("2026-11-30 23:30:00", TimeUtil.transUTC("2026-12-01 07:30:00"));
		assertEquals("2026-12-01 07:30:00", TimeUtil.transTime("2026-11-30 23:30:00"));
		// Hours alone wrap without a date: 00:00 local is 16:00 UTC.
		assertEquals("16:00:00", TimeUtil.transUTCHour("00:00:00"));
		assertEquals("00:00:00", TimeUtil.transHour("16:00:00"));
		assertEquals("2026-12-01 23:59:00", TimeUtil.transTime(TimeUtil.transUTC("2026-12-01 23:59:00")));
	}

	@Test
	public void beginMustBeBeforeEnd() {
		assertTrue(TimeUtil.compareTime("00:00", "23:59"));
		// The comparison is strict, so equal times give false.
		assertFalse(TimeUtil.compareTime("10:30", "10:30"));
		assertFalse(TimeUtil.compareTime("10:31", "09:45"));
		assertTrue(TimeUtil.compareTimeWithS("00:00:00", "23:59:59"));
		assertFalse(TimeUtil.compareTimeWithS("08:00:00", "08:00:00"));
		assertArrayEquals(new int[] { 7, 5, 9 }, TimeUtil.parseFromText("07:05:09"));
	}

	@Test
	public void downloadedPushConfigIsReadInLocalTime() {
		PushConfig config = JSONHelper.parseDownLoadConfig(
				"{\"state\":0,\"bsleeptime\":\"14:00:00\",\"esleeptime\":\"22:30:00\",\"pushenable\":true,\"sleepenable\":false}");
		// The config's UTC times are shifted to local: 14:00 gives 22:00 and 22:30 gives 06:30; a
		// state of -1 yields null.
		assertEquals("22:00:00", config.getBsleeptime());
		assertEquals("06:30:00", config.getEsleeptime());
		assertTrue(config.getPushenable());
		assertFalse(config.getSleepenable());
		assertNull(JSONHelper.parseDownLoadConfig("{\"state\":-1}"));
	}
}

/*
 * Keeps a do-not-disturb on/off flag plus a start and an end time of day, and writes all three
 * into a map and reads them back through ISRUtil under the keys isOn, startClock and endClock.
 */
package com.ws.up.base.services;

import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Do not disturb service.
 */
public class DoNotDisturbDetector implements ISaveRestore
{
	private static final String TAG = DoNotDisturbDetector.class.getSimpleName();
	/**
	 * Fixed at 07:30:00 GMT, with the end at 22:00:00 below; set leaves milliseconds untouched, so
	 * they keep the value taken from the clock at construction.
	 */
	private Calendar startClock = new GregorianCalendar(TimeZone.getTimeZone("GMT")) {{ set(0, 0, 0, 7, 30, 0); }};
	private Calendar endClock = new GregorianCalendar(TimeZone.getTimeZone("GMT")) {{ set(0, 0, 0, 22, 0, 0); }};
	private boolean isOn;

	public DoNotDisturbDetector(boolean isOn) { this.isOn = isOn; }

	@Override
	public void save(Map<String, Object> out)
	{
		ISRUtil.saveValue(isOn, "isOn", out);
		ISRUtil.saveValue(startClock.getTime(), "startClock", out);
		ISRUtil.saveValue(endClock.getTime(), "endClock", out);
	}

	public void setOn(boolean newOnVal) { isOn = newOnVal; }

	@Override
	public Object restore(Map<String, Object> in)
	{
		isOn = ISRUtil.restoreValue(isOn, "isOn", in);
		startClock.setTime(ISRUtil.restoreValue(startClock.getTime(), "startClock", in));
		endClock.setTime(ISRUtil.restoreValue(endClock.getTime(), "endClock", in));
		return this;
	}
}

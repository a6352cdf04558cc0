/*
 * A single no-argument method, hander, that implementing classes supply.
 */
package tohi.app.cron.common;

public interface DataHander {
	public void hander();
}

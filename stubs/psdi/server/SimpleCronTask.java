// Stand-in for the host server's SimpleCronTask: the base class whose cronAction() the cron manager calls.
package psdi.server;

/**
 * Declares only cronAction, without the server class's parameter methods.
 */
public abstract class SimpleCronTask {

	public abstract void cronAction();
}

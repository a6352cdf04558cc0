// The host's part of a cron start, as the server's cron manager does it: loads the named SimpleCronTask class and
// calls cronAction(). Run: java -cp <classpath> examples/CronHost.java tohi.app.crontask.RunCronTask
import psdi.server.SimpleCronTask;

/**
 * Starts one cron task from the command line: builds the class named by the first argument through
 * its no-argument constructor, casts it to SimpleCronTask and runs cronAction once.
 */
public class CronHost {

	public static void main(String[] args) throws Exception {
		SimpleCronTask task = (SimpleCronTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		task.cronAction();
	}
}

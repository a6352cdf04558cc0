// Runs one scheduled work task as a calling cron task would: loads the CRONMANAGE row and hands it to
// MboDataHander.hander. Run: java -cp <classpath> -Dmxe.db.url=... examples/HanderExample.java <cronmanageid> <isinitflow>
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import tohi.app.cron.common.MboDataHander;

/**
 * Walks the whole CRONMANAGE set until getMbo gives null and stops at the row whose CRONMANAGEID
 * equals the first argument. It then calls hander once, passing that row, the second argument as
 * the isinitflow flag, and the row's PERIODID and id. If no row matches, it prints a notice.
 */
public class HanderExample {

	public static void main(String[] args) throws Exception {
		MXServer mx = MXServer.getMXServer();
		MboSetRemote cronmanage = mx.getMboSet("CRONMANAGE", mx.getSystemUserInfo());
		MboRemote row;
		for (int i = 0; (row = cronmanage.getMbo(i)) != null; i++) {
			if (row.getString("CRONMANAGEID").equals(args[0])) {
				MboDataHander.hander(row, "CRONMANAGE", Integer.parseInt(args[1]), (long) row.getInt("PERIODID"),
						Long.valueOf(args[0]));
				return;
			}
		}
		System.out.println("no CRONMANAGE row " + args[0]);
	}
}

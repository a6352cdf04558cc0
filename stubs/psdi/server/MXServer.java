// Stand-in for the host server: one shared instance on the H2 database that the system property mxe.db.url names.
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.workflow.WorkFlowServiceRemote;

/**
 * lookup answers only WORKFLOW and throws MXException for any other service name, which the host
 * server would resolve.
 */
public class MXServer {

	private static MXServer server;
	private final Connection conn;

	private MXServer(Connection conn) {
		this.conn = conn;
	}

	public static synchronized MXServer getMXServer() throws RemoteException, MXException {
		if (server == null) {
			try {
				server = new MXServer(DriverManager.getConnection(System.getProperty("mxe.db.url")));
			} catch (SQLException e) {
				throw new MXException(e);
			}
		}
		return server;
	}

	public MboSetRemote getMboSet(String name, UserInfo userInfo) throws RemoteException, MXException {
		return new MboSetRemote(name, userInfo, conn);
	}

	public UserInfo getSystemUserInfo() throws RemoteException, MXException {
		return new UserInfo();
	}

	public Date getDate() throws RemoteException, MXException {
		return new Date();
	}

	public Object lookup(String name) throws RemoteException, MXException {
		if (!name.equalsIgnoreCase("WORKFLOW")) {
			throw new MXException("no service " + name);
		}
		return new WorkFlowServiceRemote();
	}
}

// Stand-in for the host server's MboSetRemote: the rows of the H2 table of the same name, keyed by its column NAMEID.
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * add appends the new row at the end, exactly as addAtEnd does, unlike the host server, whose add
 * puts a new row at the start of the set.
 */
public class MboSetRemote {

	final String name;
	final UserInfo userInfo;
	final Connection conn;
	String where = "";
	List<Object> params = new ArrayList<>();
	private String orderBy = "";
	private List<MboRemote> rows;

	public MboSetRemote(String name, UserInfo userInfo, Connection conn) {
		this.name = name;
		this.userInfo = userInfo;
		this.conn = conn;
	}

	public void setWhere(String where) throws RemoteException, MXException {
		this.where = where;
		params = new ArrayList<>();
		rows = null;
	}

	public void setOrderBy(String orderBy) throws RemoteException, MXException {
		this.orderBy = orderBy;
		rows = null;
	}

	public int count() throws RemoteException, MXException {
		return rows().size();
	}

	/** The row at index i, or null past the end. */
	public MboRemote getMbo(int i) throws RemoteException, MXException {
		return i < rows().size() ? rows().get(i) : null;
	}

	public MboRemote add() throws RemoteException, MXException {
		MboRemote mbo = new MboRemote(this, true);
		rows().add(mbo);
		return mbo;
	}

	public MboRemote addAtEnd() throws RemoteException, MXException {
		return add();
	}

	/** Inserts the new rows and updates the changed ones. */
	public void save() throws RemoteException, MXException {
		try {
			for (MboRemote mbo : rows()) {
				mbo.save();
			}
		} catch (SQLException e) {
			throw new MXException(e);
		}
	}

	public void close() throws RemoteException, MXException {
		rows = null;
	}

	private List<MboRemote> rows() throws MXException {
		if (rows == null) {
			String sql = "select * from " + name + (where.isBlank() ? "" : " where " + where)
					+ (orderBy.isBlank() ? "" : " order by " + orderBy);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (int i = 0; i < params.size(); i++) {
					ps.setObject(i + 1, params.get(i));
				}
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				rows = new ArrayList<>();
				while (rs.next()) {
					MboRemote mbo = new MboRemote(this, false);
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						mbo.values.put(meta.getColumnName(c), rs.getObject(c));
					}
					rows.add(mbo);
				}
			} catch (SQLException e) {
				throw new MXException(e);
			}
		}
		return rows;
	}
}

// Stand-in for the host server's MboRemote: one row of an MboSetRemote, its attributes named case-insensitively.
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * Unlike the host server, which gives a new row its unique id when the row is added, a row here
 * gets its TABLEID only when its set is saved, read back as the generated key. Also unlike the
 * server, setValue runs no field validation or access checks, and getMboSet builds a new set on
 * every call instead of reusing the related set.
 */
public class MboRemote {

	final Map<String, Object> values = new HashMap<>();
	private final Set<String> changed = new LinkedHashSet<>();
	private final MboSetRemote owner;
	private boolean isNew;

	MboRemote(MboSetRemote owner, boolean isNew) {
		this.owner = owner;
		this.isNew = isNew;
	}

	public String getString(String attr) throws RemoteException, MXException {
		Object value = values.get(attr.toUpperCase());
		return value == null ? "" : value.toString();
	}

	public int getInt(String attr) throws RemoteException, MXException {
		Object value = values.get(attr.toUpperCase());
		return value == null ? 0 : ((Number) value).intValue();
	}

	public Date getDate(String attr) throws RemoteException, MXException {
		return (Date) values.get(attr.toUpperCase());
	}

	/** Takes the String, Date and double values that the code passes. */
	public void setValue(String attr, Object value) throws RemoteException, MXException {
		values.put(attr.toUpperCase(), value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
		changed.add(attr.toUpperCase());
	}

	/** The access flags are ignored. */
	public void setValue(String attr, Object value, long accessFlags) throws RemoteException, MXException {
		setValue(attr, value);
	}

	public UserInfo getUserInfo() throws RemoteException, MXException {
		return owner.userInfo;
	}

	/** The related rows, from the MAXRELATIONSHIP row of this table; its :attr names are bound from this row. */
	public MboSetRemote getMboSet(String relationship) throws RemoteException, MXException {
		try (PreparedStatement ps = owner.conn.prepareStatement(
				"select CHILD, WHERECLAUSE from MAXRELATIONSHIP where PARENT = ? and NAME = ?")) {
			ps.setString(1, owner.name.toUpperCase());
			ps.setString(2, relationship.toUpperCase());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new MXException("no relationship " + relationship + " on " + owner.name);
			}
			MboSetRemote set = new MboSetRemote(rs.getString(1), owner.userInfo, owner.conn);
			Matcher attr = Pattern.compile(":(\\w+)").matcher(rs.getString(2));
			while (attr.find()) {
				set.params.add(values.get(attr.group(1).toUpperCase()));
			}
			set.where = attr.replaceAll("?");
			return set;
		} catch (SQLException e) {
			throw new MXException(e);
		}
	}

	void save() throws SQLException {
		if (!isNew && changed.isEmpty()) {
			return;
		}
		String id = owner.name.toUpperCase() + "ID";
		List<String> attrs = new ArrayList<>(changed);
		String sql = isNew
				? "insert into " + owner.name + " (" + String.join(", ", attrs) + ") values ("
						+ String.join(", ", Collections.nCopies(attrs.size(), "?")) + ")"
				: "update " + owner.name + " set " + String.join(" = ?, ", attrs) + " = ? where " + id + " = ?";
		try (PreparedStatement ps = owner.conn.prepareStatement(sql, new String[] { id })) {
			for (int i = 0; i < attrs.size(); i++) {
				ps.setObject(i + 1, values.get(attrs.get(i)));
			}
			if (!isNew) {
				ps.setObject(attrs.size() + 1, values.get(id));
			}
			ps.executeUpdate();
			if (isNew) {
				ResultSet keys = ps.getGeneratedKeys();
				keys.next();
				values.put(id, keys.getObject(1));
			}
		}
		isNew = false;
		changed.clear();
	}

	@Override
	public String toString() {
		return owner.name + " " + values.get(owner.name.toUpperCase() + "ID");
	}
}

/*
 * Creates a work task from a scheduled record and then moves that schedule's NEXTDATE to its next
 * run. hander first calls runTask, which adds and saves a WORKTASK row copied from the given
 * record. It then loads the CRONMANAGE row by id, the first PERIOD row and that period's
 * PERIODDATE rows, and picks the next run by the period's unit of DAY, WEEK, MONTH or YEAR.
 * NEXTDATE is saved before any workflow starts, and the WORKTASK workflow is started on the new
 * task only when isinitflow is 1.
 */
package tohi.app.cron.common;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.workflow.WorkFlowServiceRemote;

/**
 * 定时任务基础类
 * 
 */
public class MboDataHander {

	/**
	 * 执行定时任务对应的MBO
	 * 
	 * @param mbo
	 */
	public static void hander(MboRemote mbo, String tbname, int isinitflow,
			Long periodid, Long cronmanageid) {

		System.out.println(tbname + "======tbname===========");
		System.out.println("进入执行-----");
		// 执行任务实例
		MboRemote workTaskmbo = null;
		// If task creation fails the error is printed and the schedule is left as it is, so the run
		// is tried again.
		try {
			// The task row is saved inside runTask, before any schedule work, so a later failure
			// in this method leaves the task in place.
			workTaskmbo = runTask(mbo);
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return;
		} catch (MXException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			MXServer mxservers = MXServer.getMXServer();

			// 更新当前执行任务的下次执行时间
			MboSetRemote CRONMANAGEMboSet = mxservers.getMboSet("CRONMANAGE",
					mbo.getUserInfo());
			// Selects the schedule row by its id; getMbo(0) takes the first row of the result.
			CRONMANAGEMboSet.setWhere("cronmanageid =" + cronmanageid + " ");
			MboRemote CRONMANAGEMbo = CRONMANAGEMboSet.getMbo(0);

			// The schedule's PERIOD relation supplies the unit, and only its first row is used.
			MboRemote PERIODMbo = CRONMANAGEMbo.getMboSet("PERIOD").getMbo(0);
			String unit = PERIODMbo.getString("unit");

			MboSetRemote PERIODDATEMboSet = PERIODMbo.getMboSet("PERIODDATE");
			// The DAY, MONTH and YEAR loops below take the first row after now, and their rollovers
			// row 0, so the rows go in date order and then by RUNTIME.
			PERIODDATEMboSet.setOrderBy(unit.equalsIgnoreCase("YEAR") ? "MONTHVALUE asc, DAYVALUE asc, RUNTIME asc"
					: unit.equalsIgnoreCase("MONTH") ? "DAYVALUE asc, RUNTIME asc" : "RUNTIME asc");

			Calendar calendar = null;
			Calendar calendar1 = null;
			// 天 判断 （逻辑：循环当前执行时间 与其他数据比较）
			if (unit.equalsIgnoreCase("DAY")) {
				boolean flag = false;
				// 设置下一个时间
				calendar = Calendar.getInstance();
				calendar1 = Calendar.getInstance();
				for (int i = 0; i < PERIODDATEMboSet.count(); i++) {
					MboRemote PERIODDATEMbo = PERIODDATEMboSet.getMbo(i);
					Calendar calendar2 = Calendar.getInstance();
					Date runtime = PERIODDATEMbo.getDate("RUNTIME");
					// Only the hour and minute of RUNTIME are used, read with Date's local-time
					// getters; its date part is ignored.
					calendar2.set(Calendar.HOUR_OF_DAY, runtime.getHours());
					calendar2.set(Calendar.MINUTE, runtime.getMinutes());

					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DATE),
							calendar2.get(Calendar.HOUR_OF_DAY),
							calendar2.get(Calendar.MINUTE));

					// 还没有到这一天的任务执行日期
					if (calendar.after(calendar1)) {
						System.out.println("下一个到期日为====" + calendar.getTime());
						flag = true;
						break;
					}
				}

				// 没有获取到下一天的日期，设置下一天的第一条为执行任务
				if (flag) {
					System.out.println("设置日期1111---" + calendar.getTime());
					CRONMANAGEMbo.setValue("NEXTDATE", calendar.getTime());
				} else {
					// 获取同一天的第一条任务执行时间
					MboRemote PERIODDATEMbo = PERIODDATEMboSet.getMbo(0);
					Date runtime = PERIODDATEMbo.getDate("RUNTIME");

					// No row is later today, so row 0's time is set on tomorrow: at 15:00 with
					// rows 08:00 and 14:00, NEXTDATE becomes 08:00 tomorrow. The lenient Calendar
					// carries day 32 into the next month, so 31 January plus one is 1 February.
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DATE) + 1,
							runtime.getHours(), runtime.getMinutes());
					System.out.println("设置日期3333---" + calendar.getTime());
					CRONMANAGEMbo.setValue("NEXTDATE", calendar.getTime());
				}
			} else if (unit.equalsIgnoreCase("WEEK")) {
				boolean flag = false;
				// 设置下一个时间
				calendar = Calendar.getInstance();
				calendar1 = Calendar.getInstance();

				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and WEEKVALUE is compared
				// on that scale.
				int weekNowNum = calendar1.get(Calendar.DAY_OF_WEEK);

				for (int i = 0; i < PERIODDATEMboSet.count(); i++) {
					MboRemote PERIODDATEMbo = PERIODDATEMboSet.getMbo(i);
					Calendar calendar2 = Calendar.getInstance();
					Date runtime = PERIODDATEMbo.getDate("RUNTIME");
					int WEEKVALUE = PERIODDATEMbo.getInt("WEEKVALUE");

					int day = 0;
					// On a Wednesday (4), WEEKVALUE 6 gives 2 days, WEEKVALUE 2 gives 2 + 3 = 5
					// days and WEEKVALUE 4 gives 7 days, so a row for today's weekday moves a full
					// week ahead whatever its time.
					if (weekNowNum < WEEKVALUE) {
						day = WEEKVALUE - weekNowNum;
					} else {
						day = WEEKVALUE + (7 - weekNowNum);
					}

					calendar2.add(Calendar.DATE, day);

					calendar2.set(Calendar.HOUR_OF_DAY, runtime.getHours());
					calendar2.set(Calendar.MINUTE, runtime.getMinutes());

					// Rows are not in weekday order: keep the nearest run found so far.
					if (flag && !calendar2.before(calendar)) {
						continue;
					}
					calendar.set(calendar2.get(Calendar.YEAR),
							calendar2.get(Calendar.MONTH),
							calendar2.get(Calendar.DATE),
							calendar2.get(Calendar.HOUR_OF_DAY),
							calendar2.get(Calendar.MINUTE));

					System.out.println("下一个到期日为====" + calendar.getTime());

					// 还没有到这一天的任务执行日期
					if (calendar.after(calendar1)) {
						flag = true;
					}
				}

				// 没有获取到下一天的日期，设置下一天的第一条为执行任务
				if (flag) {
					CRONMANAGEMbo.setValue("NEXTDATE", calendar.getTime());
				}
			} else if (unit.equalsIgnoreCase("MONTH")) {
				boolean flag = false;
				// 设置下一个时间 获取当前月的日期
				calendar = Calendar.getInstance();
				calendar1 = Calendar.getInstance();
				for (int i = 0; i < PERIODDATEMboSet.count(); i++) {
					MboRemote PERIODDATEMbo = PERIODDATEMboSet.getMbo(i);
					Calendar calendar2 = Calendar.getInstance();
					Date runtime = PERIODDATEMbo.getDate("RUNTIME");
					calendar2.set(Calendar.HOUR_OF_DAY, runtime.getHours());
					calendar2.set(Calendar.MINUTE, runtime.getMinutes());

					int DAYVALUE = PERIODDATEMbo.getInt("DAYVALUE");

					// DAYVALUE is set into this month, and the lenient Calendar moves a day past
					// the month's end forward, so DAYVALUE 31 in April gives 1 May.
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH), DAYVALUE,
							calendar2.get(Calendar.HOUR_OF_DAY),
							calendar2.get(Calendar.MINUTE));

					System.out.println("下一个到期日为====" + calendar.getTime());

					// 还没有到这一天的任务执行日期
					if (calendar.after(calendar1)) {
						flag = true;
						break;
					}
				}

				// 没有获取到下一天的日期，设置下一天的第一条为执行任务
				if (flag) {
					CRONMANAGEMbo.setValue("NEXTDATE", calendar.getTime());
				} else {
					// 获取同一天的第一条任务执行时间
					MboRemote PERIODDATEMbo = PERIODDATEMboSet.getMbo(0);
					Date runtime = PERIODDATEMbo.getDate("RUNTIME");
					
					// No day is left this month, so row 0's day and time go into next month;
					// December plus one month becomes January of the next year.
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH) + 1,
							PERIODDATEMbo.getInt("DAYVALUE"),
							runtime.getHours(), runtime.getMinutes());
					CRONMANAGEMbo.setValue("NEXTDATE", calendar.getTime());
				}
			} else if (unit.equalsIgnoreCase("YEAR")) {

				boolean flag = false;
				// 设置下一个时间 获取当前月的日期
				calendar = Calendar.getInstance();
				calendar1 = Calendar.getInstance();

				for (int i = 0; i < PERIODDATEMboSet.count(); i++) {
					MboRemote PERIODDATEMbo = PERIODDATEMboSet.getMbo(i);
					Calendar calendar2 = Calendar.getInstance();
					Date runtime = PERIODDATEMbo.getDate("RUNTIME");
					calendar2.set(Calendar.HOUR_OF_DAY, runtime.getHours());
					calendar2.set(Calendar.MINUTE, runtime.getMinutes());

					int DAYVALUE = PERIODDATEMbo.getInt("DAYVALUE");
					int MONTHVALUE = PERIODDATEMbo.getInt("MONTHVALUE");

					// Calendar months count from 0, so MONTHVALUE is used as that index: 0 is
					// January, 11 is December, and 12 rolls into January of the following year.
					calendar.set(calendar.get(Calendar.YEAR), MONTHVALUE,
							DAYVALUE, calendar2.get(Calendar.HOUR_OF_DAY),
							calendar2.get(Calendar.MINUTE));

					System.out.println("下一个到期日为====" + calendar.getTime());

					// 还没有到这一天的任务执行日期
					if (calendar.after(calendar1)) {
						flag = true;
						break;
					}
				}

				// 没有获取到下一天的日期，设置下一天的第一条为执行任务
				if (flag) {
					CRONMANAGEMbo.setValue("NEXTDATE", calendar.getTime());
				} else {

					// 获取同一天的第一条任务执行时间
					MboRemote PERIODDATEMbo = PERIODDATEMboSet.getMbo(0);
					Date runtime = PERIODDATEMbo.getDate("RUNTIME");
					// Every date this year has passed, so row 0's month, day and time are set in
					// the next year.
					calendar.set(calendar.get(Calendar.YEAR) + 1,
							PERIODDATEMbo.getInt("MONTHVALUE"),
							PERIODDATEMbo.getInt("DAYVALUE"), runtime.getHours(),
							runtime.getMinutes());
					CRONMANAGEMbo.setValue("NEXTDATE", calendar.getTime());
				}

			}

			// Saving here commits NEXTDATE. An exception before this point leaves the schedule row
			// unsaved, while the task from runTask already exists.
			CRONMANAGEMboSet.save();
			CRONMANAGEMboSet.close();
			System.out.println("任务创建完成");

			// PM 自动发起流程
			if (isinitflow == 1) {
				WorkFlowServiceRemote lookup = null;
				try {
					lookup = (WorkFlowServiceRemote) MXServer.getMXServer()
							.lookup("WORKFLOW");
					// The workflow is started on the row that runTask saved and returned.
					lookup.initiateWorkflow("WORKTASK", workTaskmbo);
					System.out.println("工作流开启完成-------");
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (MXException e) {
					e.printStackTrace();
				}
			}
			
			
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (MXException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 
	 * 任务实例创建
	 * 
	 * @param createMbo
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static MboRemote runTask(MboRemote createMbo) throws RemoteException,
			MXException {
		System.out.println("执行任务实例");
		// Adds one WORKTASK row under the caller's user info, copies WORKMAN, NAME and CONTENT
		// from createMbo, and sets STATUSDATE to the server's date and STATUS to APPR1.
		MXServer mxservers = MXServer.getMXServer();

		// 执行对应执行动作
		MboSetRemote WORKTASKMboSet = mxservers.getMboSet("WORKTASK",
				createMbo.getUserInfo());
		MboRemote mboWo = WORKTASKMboSet.add();
		mboWo.setValue("WORKMAN", createMbo.getString("WORKMAN"), 11L);
		mboWo.setValue("STATUSDATE", mxservers.getDate(), 11L);
		mboWo.setValue("NAME", createMbo.getString("NAME"), 11L);
		mboWo.setValue("CONTENT", createMbo.getString("CONTENT"), 11L);
		mboWo.setValue("STATUS", "APPR1", 11L);
		// The row is saved before it is returned, so the task exists even if hander fails
		// afterwards, and the workflow gets a stored row.
		WORKTASKMboSet.save();

		return mboWo;
	}

}

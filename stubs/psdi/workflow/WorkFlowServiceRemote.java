// Stand-in for the host server's workflow service: starting a process only prints which one, on which record.
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Returns void, while the server's initiateWorkflow returns the started instance.
 */
public class WorkFlowServiceRemote {

	public void initiateWorkflow(String processName, MboRemote mbo) throws RemoteException, MXException {
		System.out.println("workflow " + processName + " started on " + mbo);
	}
}

// Stand-in for the host platform's API (kd.bos.*): the workflow service (a class, so that the service
// factory can create it).
package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;

public class WorkflowService {
	public RepositoryService getRepositoryService() {
		return new RepositoryService();
	}
}

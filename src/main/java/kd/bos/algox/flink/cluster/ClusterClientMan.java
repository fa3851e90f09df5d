package kd.bos.algox.flink.cluster;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.translate.Translate;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.api.common.Plan;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.client.FlinkPipelineTranslationUtil;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.CoreOptions;
import org.apache.flink.runtime.jobgraph.JobGraph;

public class ClusterClientMan {

	private ClusterClientMan() {
	}

	/**
	 * Translates the job's sinks into a Flink plan and that into a JobGraph; the parallelism is the
	 * setting algox.job.parallelism, else the cluster's default.
	 */
	public static JobGraph createJobGraph(JobContext context, Configuration configuration) {
		// The setting wins when present; the cluster's DEFAULT_PARALLELISM is only the fallback.
		int parallelism = ConfigurationUtil.getInteger("algox.job.parallelism", configuration.getInteger(CoreOptions.DEFAULT_PARALLELISM));
		// A fresh environment used only to build the plan; the job runs wherever the JobGraph is
		// submitted.
		ExecutionEnvironment env = new ExecutionEnvironment(new Configuration());
		env.setParallelism(parallelism);
		new Translate(context).translate(env, context.getDataSinks());
		Plan plan = env.createProgramPlan(context.getJobName());
		// The same parallelism goes to the graph translation as to the plan.
		return FlinkPipelineTranslationUtil.getJobGraph(plan, configuration, parallelism);
	}

}

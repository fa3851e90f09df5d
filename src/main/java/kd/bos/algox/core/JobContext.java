package kd.bos.algox.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a job carries: its name, title, region, the read/write mode of the thread that commits it
 * and its sinks. The sinks stay in the committing JVM.
 */
public class JobContext implements Serializable {

	private static final long serialVersionUID = -3361526457622658394L;

	private final String jobName;

	private String title;

	private String region;

	private String readWriteMode;

	/**
	 * Transient: a deserialized copy has dataSinks null, so getDataSinks, addDataSink and clear
	 * work only in the JVM that built the context.
	 */
	private transient List<DataSinkX> dataSinks = new ArrayList<>();

	public JobContext(String jobName) {
		this.jobName = jobName;
	}

	public String getJobName() {
		return jobName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getReadWriteMode() {
		return readWriteMode;
	}

	public void setReadWriteMode(String readWriteMode) {
		this.readWriteMode = readWriteMode;
	}

	public List<DataSinkX> getDataSinks() {
		return dataSinks;
	}

	/**
	 * Package-private so sinks get here by DataSinkX's constructor.
	 */
	void addDataSink(DataSinkX sink) {
		dataSinks.add(sink);
	}

	/**
	 * Drops only the sinks; name, title, region and mode stay.
	 */
	public void clear() {
		dataSinks.clear();
	}

}

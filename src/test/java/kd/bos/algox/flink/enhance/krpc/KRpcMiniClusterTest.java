/*
 * Runs a small AlgoX job on the MiniCluster with the krpc RPC services switched on, then reads the
 * job's output back to check the result. The job reads the rows 1, 2 and 3 from a collection,
 * keeps those passing the filter "n > 1", and writes them to a data set output, whose id opens the
 * channel the test reads.
 */
package kd.bos.algox.flink.enhance.krpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.DataChannels;

/** A local AlgoX job runs on the MiniCluster whose RPC services are krpc's. */
class KRpcMiniClusterTest {

    @Test
    void localJobRunsOnKRpc() {
        // Set before RpcServiceFactory is asked; the next assertion confirms the factory now
        // reports krpc.
        System.setProperty("algox.krpc.force-enable", "true");
        assertTrue(RpcServiceFactory.usingKRpc());
        JobSession session = new JobSession("krpc");
        RowMeta meta = new RowMeta(new Field("n", DataType.INTEGER));
        List<Object[]> rows = Arrays.asList(new Object[] { 1 }, new Object[] { 2 }, new Object[] { 3 });
        DataSetOutput output = new DataSetOutput();
        // Source, filter and sink are chained through their constructors; nothing is read back
        // until the session has been committed.
        new DataSinkX(new FilterDataSetX(new DataSourceX(session, new CollectionInput(meta, rows)), "n > 1", null), output);
        session.commit(60, 60, TimeUnit.SECONDS);

        // The output's id names the data channel the sink wrote to, so the rows can be read after
        // the job ends.
        ChannelInput in = DataChannels.openChannelInput(output.getId());
        in.open();
        int sum = 0;
        while (in.hasNext()) {
            Row row = in.next();
            sum += (Integer) row.get(0);
        }
        in.close();
        // Only 2 and 3 pass "n > 1", so the sum is 2 + 3 = 5.
        assertEquals(5, sum);
    }
}

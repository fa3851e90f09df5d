/*
 * Builds an AlgoX job on four in-memory orders: it keeps those of at least 5, then sums and counts
 * the amounts per customer and writes the result to a data channel. commit runs the job, and after
 * that the channel is opened by the output's id and each row is printed before the process exits.
 */
package kd.bos.algox.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.core.AggField;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.DataChannels;

/**
 * Orders filtered by an expression, then the amount and count of each customer, run on the local
 * Flink cluster and read back.
 */
public class LocalExample {

	public static void main(String[] args) {
		RowMeta meta = new RowMeta(new Field("customer", DataType.STRING), new Field("amount", DataType.BIGDECIMAL));
		JobSession session = new JobSession("orders by customer");
		DataSourceX orders = new DataSourceX(session, new CollectionInput(meta, Arrays.asList(
				new Object[] { "ann", new BigDecimal("12.50") }, new Object[] { "bob", new BigDecimal("3.00") },
				new Object[] { "ann", new BigDecimal("7.25") }, new Object[] { "bob", new BigDecimal("40.00") })));
		// With min 5, only bob's 3.00 order is dropped.
		FilterDataSetX large = new FilterDataSetX(orders, "amount >= :min", Collections.singletonMap("min", 5));
		// For these orders the expected totals are ann 12.50 + 7.25 = 19.75 in 2 orders and bob
		// 40.00 in 1.
		AggregatorDataSetX totals = new AggregatorDataSetX(large, new Grouper("customer"),
				Arrays.asList(new AggField(AggField.SUM, "amount", "total"), new AggField(AggField.COUNT, "amount", "orders")));
		DataSetOutput output = new DataSetOutput();
		new DataSinkX(totals, output);
		session.commit(60, 60, TimeUnit.SECONDS);

		ChannelInput rows = DataChannels.openChannelInput(output.getId());
		rows.open();
		while (rows.hasNext()) {
			Row row = rows.next();
			System.out.println(row.get(0) + ": total " + row.get(1) + " in " + row.get(2) + " orders");
		}
		rows.close();
		System.exit(0);
	}

}

/*
 * Translates a join node into a Flink join between its first two sources. Both sides are
 * translated, and each on-pair is resolved to key positions on its own side. The join type selects
 * Flink's inner or outer join entry point. A join function chosen by createJoin then combines the
 * matched rows. All join types use the repartition sort-merge hint.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.JoinSelectedField;
import kd.bos.algox.flink.core.myfunc.MyJoinFunction;
import kd.bos.algox.flink.core.myfunc.MyJoinFunction2;
import kd.bos.algox.flink.core.myfunc.MyJoinFunction3;

import org.apache.flink.api.common.functions.RichJoinFunction;
import org.apache.flink.api.common.operators.base.JoinOperatorBase;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.JoinOperator;
import org.apache.flink.api.java.operators.join.JoinOperatorSetsBase;

public class JoinTranslator extends Translator<JoinDataSetX> {

    public JoinTranslator(JoinDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs1 = x.getSource();
        DataSet<RowX> source1 = translate.translateDataSet(env, xs1, dup);
        // The second input comes from index 1 of getSources(), so a join node needs at least two
        // sources.
        DataSetX xs2 = x.getSources().get(1);
        DataSet<RowX> source2 = translate.translateDataSet(env, xs2, dup);

        int onSize = x.getOnList().size();
        // The join needs at least one pair of key fields, so an empty on list fails early with an
        // AlgoException.
        if (onSize == 0) {
            throw new AlgoException("Join on required.");
        }
        int[] whereFields = new int[onSize];
        int[] equalsFields = new int[onSize];
        // The key arrays stay aligned pair by pair. For example, on [(a, x), (b, y)] gives where
        // [left index of a, left index of b] and equalTo [right index of x, right index of y].
        for (int i = 0; i < onSize; i++) {
            Tuple2<String, String> tuple = x.getOnList().get(i);
            whereFields[i] = xs1.getRowMeta().getFieldIndex(tuple.t1);
            equalsFields[i] = xs2.getRowMeta().getFieldIndex(tuple.t2);
        }

        RichJoinFunction<RowX, RowX, RowX> func = createJoin();

        JoinOperatorSetsBase joinBase;
        // For left, right and full outer joins, Flink passes null for the side that has no match.
        // The join function therefore receives rows where the left or right input may be missing.
        switch (x.getJoinType()) {
            case INNER:
                // REPARTITION_SORT_MERGE makes Flink partition both inputs on the keys and
                // sort-merge them, instead of choosing a strategy such as broadcast on its own.
                joinBase = source1.join(source2,
                        JoinOperatorBase.JoinHint.REPARTITION_SORT_MERGE);
                break;
            case LEFT:
                joinBase = source1.leftOuterJoin(source2,
                        JoinOperatorBase.JoinHint.REPARTITION_SORT_MERGE);
                break;
            case RIGHT:
                joinBase = source1.rightOuterJoin(source2,
                        JoinOperatorBase.JoinHint.REPARTITION_SORT_MERGE);
                break;
            case FULL:
                joinBase = source1.fullOuterJoin(source2,
                        JoinOperatorBase.JoinHint.REPARTITION_SORT_MERGE);
                break;
            // Any join type other than the four handled cases raises an AlgoException.
            default:
                throw new AlgoException("not support join type now.");
        }

        JoinOperator<RowX, RowX, RowX> operator = joinBase
                .where(whereFields)
                .equalTo(equalsFields)
                .with(func);

        operator.name("Join at " + x.getLocation());

        return operator;
    }

    /**
     * Picks the join function. A user function is used when the node has one. Otherwise the
     * function is built from the output row meta, adding the selected fields' positions and sides
     * when a selection exists.
     */
    private RichJoinFunction<RowX, RowX, RowX> createJoin() {
        if (x.getFunc() != null) {
            return new MyJoinFunction(x.getFunc());
        } else {
            if (x.getSelectFields().isEmpty()) {
                return new MyJoinFunction3(x.getRowMeta());
            } else {
                // Entry i pairs a field index with a flag for the side it comes from. For example,
                // selections (2, left) and (0, right) give indexes [2, 0] and lefts [true, false].
                int[] indexes = new int[x.getSelectFields().size()];
                boolean[] lefts = new boolean[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    JoinSelectedField sf = x.getSelectFields().get(i);
                    indexes[i] = sf.fieldIndex;
                    lefts[i] = sf.left;
                }
                return new MyJoinFunction2(x.getRowMeta(), indexes, lefts);
            }
        }
    }
}

/*
 * Maps a sink's Output description onto the Flink RichOutputFormat that writes the rows of a
 * translated data set. The public translate method picks a builder by the runtime class of the
 * output. Most builders fall back to the source DataSetX's row layout when the output carries no
 * RowMeta of its own. The print and ignore formats always take the source's layout.
 */
package kd.bos.algox.flink.core.translate;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.output.PrintOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.core.inout.CustomizedOutputFormat;
import kd.bos.algox.flink.core.inout.DBOutputFormat;
import kd.bos.algox.flink.core.inout.DataChannelOutputFormat;
import kd.bos.algox.flink.core.inout.DataSetCacheOutputFormat;
import kd.bos.algox.flink.core.inout.IgnoreOutputFormat;
import kd.bos.algox.flink.core.inout.PrintOutputFormat;
import kd.bos.algox.flink.core.inout.SingleCustomizedOutputFormat;
import kd.bos.algox.flink.core.inout.SingleDBOutputFormat;

import org.apache.flink.api.common.io.RichOutputFormat;

public class OutputTranslate {

    /**
     * The first matching instanceof check wins. Any other output class ends in an AlgoException,
     * and a null output fails earlier, in getClass, with a NullPointerException.
     */
    public static RichOutputFormat<RowX> translate(DataSetX source, Output output) {
        if(output instanceof DbOutput){
            return translateDB(source, (DbOutput) output);
        }else if(output instanceof DataSetOutput){
            return translateDataSet(source, (DataSetOutput) output);
        }else if(output instanceof DataSetCacheOutput){
            return translateDataSetCache(source, (DataSetCacheOutput) output);
        }else if(output instanceof PrintOutput){
            return translatePrint(source, (PrintOutput) output);
        }else if(output instanceof IgnoreOutput){
            return translateIgnore(source, (IgnoreOutput) output);
        }else if(output instanceof CustomizedOutput){
            return translateCustomized(source, (CustomizedOutput) output);
        }else{
            throw new AlgoException("Unimplements output type: " + output.getClass());
        }
    }

    /**
     * Only the single-parallel flag chooses between the two format classes; the source is not read
     * here.
     */
    private static RichOutputFormat<RowX> translateCustomized(DataSetX source, CustomizedOutput output) {
        if(output.isSingleParallel()) {
            return new SingleCustomizedOutputFormat(output);
        }else{
            return new CustomizedOutputFormat(output);
        }
    }

    private static RichOutputFormat<RowX> translateIgnore(DataSetX source, IgnoreOutput output) {
        return new IgnoreOutputFormat(source.getRowMeta());
    }

    private static RichOutputFormat<RowX> translatePrint(DataSetX source, PrintOutput output) {
        return new PrintOutputFormat(source.getRowMeta());
    }

    /**
     * A null RowMeta on the output means the sink keeps the source's layout; the output's id is
     * handed to the format along with it.
     */
    private static RichOutputFormat<RowX> translateDataSet(DataSetX source, DataSetOutput output) {
        RowMeta rowMeta = output.getRowMeta();
        if(rowMeta == null){
            rowMeta = source.getRowMeta();
        }
        return new DataChannelOutputFormat(rowMeta, output.getId());
    }

    /**
     * Same layout fallback as translateDataSet, with the output's cache hint passed to the format
     * as well.
     */
    private static RichOutputFormat<RowX> translateDataSetCache(DataSetX source, DataSetCacheOutput output) {
        RowMeta rowMeta = output.getRowMeta();
        if(rowMeta == null){
            rowMeta = source.getRowMeta();
        }
        return new DataSetCacheOutputFormat(rowMeta, output.getId(), output.getCacheHint());
    }

    /**
     * The single-parallel flag picks the class, both built from request context, route key and
     * SQL; the shared settings below are then applied to whichever was made.
     */
    private static RichOutputFormat<RowX> translateDB(DataSetX source, DbOutput output) {
        RowMeta rowMeta = output.getRowMeta();
        if(rowMeta == null){
            rowMeta = source.getRowMeta();
        }
        DBOutputFormat dbo;
        if(output.isSingleParallel()) {
            dbo = new SingleDBOutputFormat(output.getRequestContext(), output.getRouteKey(), output.getSql());
        }else{
            dbo = new DBOutputFormat(output.getRequestContext(), output.getRouteKey(), output.getSql());
        }

        dbo.setNeedTx(output.isNeedTx());
        dbo.setBatchInterval(output.getBatchInterval());
        // Data types follow the chosen layout, so without an output RowMeta they are the source's
        // types.
        dbo.setDataTypes(rowMeta.getDataTypes());
        // setSqlTypes is called only when the output supplies SQL types.
        if(output.getSqlTypes() != null){
            dbo.setSqlTypes(output.getSqlTypes());
        }
        return dbo;
    }
}

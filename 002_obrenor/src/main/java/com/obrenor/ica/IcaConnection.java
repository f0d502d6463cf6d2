package com.obrenor.ica;

import com.obrenor.raapi.info.PipeInteger;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request writes the entries of in and fills out from the reply. The LinkedHashMap overload
 * carries byte[] values and the Map overloads carry strings. On a nonzero status, out is left
 * unfilled.
 */
public interface IcaConnection
{

    /**
     * 请求处理并返回处理结果。
     * 
     * @param in
     *            输入数据。
     * @param out
     *            输出结果。
     * @return 处理状态码。
     */
    public long request(LinkedHashMap in, LinkedHashMap out) throws IOException;

    /**
     * 请求处理并返回处理结果。
     * 
     * @param in
     *            输入数据。
     * @param out
     *            输出结果。
     * @return 处理状态码。
     */
    public long request(Map in, Map out) throws IOException;

    /**
     * 请求处理并返回处理结果。
     * 
     * @param in
     *            必须存在以下键
     *            <table>
     *            <tr>
     *            <td valign="top">TOTAL_TAG</td>
     *            <td>到达结果结尾的标识</td>
     *            </tr>
     *            <tr>
     *            <td valign="top">NEXT_RESULT_TAG</td>
     *            <td>结果开始标识</td>
     *            </tr>
     *            </table>
     * @param out
     *            输出数据。其中SQL_RECORDS_COUNT, SQL_RECORDS_INDEX,
     *            SQL_SCRIPT_RUNTIME键的值在每个元素中均可以获得。
     * @param total
     *            取得的元素个数。
     * @param sqlOut
     *            SQL运行结果。
     * @return 序列的状态值，0表示正常。
     */
    public long request(Map in, Collection out, PipeInteger total, Map sqlOut)
	    throws IOException;

    /**
     * 关闭连接
     */
    public void close();
}

// Stand-in for the maker's blocking library (qunar.blocking.filter.Response): the result a blocked
// call gets.
package qunar.blocking.filter;

import com.alibaba.dubbo.rpc.Result;

public class Response {
    public Result ret;
}

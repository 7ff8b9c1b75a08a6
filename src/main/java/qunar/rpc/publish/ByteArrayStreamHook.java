/*
 * Wraps the published data as an in-memory byte array, so the whole content travels inside the
 * serialized hook. Each openInputStream call returns a fresh stream over the same array. length
 * and openInputStream need setArray to have been called first.
 */
package qunar.rpc.publish;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayStreamHook implements StreamHook {
    private static final long serialVersionUID = 5256339994030589105L;
    private long              createTime       = System.currentTimeMillis();
    private byte[]            array;

    public byte[] getArray() {
        return array;
    }

    public void setArray(byte[] array) {
        this.array = array;
    }
    @Override
    public InputStream openInputStream() {
        return new ByteArrayInputStream(array);
    }
    @Override
    public long length() {
        return array.length;
    }
    @Override
    public long getCreateTime() {
        return createTime;
    }
    public void setCreateTime(long time) {
    	createTime=time;
    }
}

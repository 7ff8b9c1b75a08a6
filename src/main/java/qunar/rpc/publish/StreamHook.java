/*
 * Serializable handle to published content that a receiver can open as an InputStream, with its
 * length and creation time.
 */
package qunar.rpc.publish;

import java.io.InputStream;
import java.io.Serializable;

public interface StreamHook extends Serializable{

    InputStream openInputStream();
    
    long length();
    
    long getCreateTime();
}

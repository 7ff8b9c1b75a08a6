/*
 * Points at a published gzip file by its path and a list of host:port entries, and fetches it over
 * HTTP on demand. openInputStream takes a client from the "RPCSuiteClient" pool and sends a GET to
 * each host in order. It returns the first 200 response body wrapped in a GZIPInputStream, which
 * the caller must close. A non-200 body is drained and the next host is tried; if every host
 * fails, the method returns null.
 */
package qunar.rpc.publish.netty;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qunar.QunarServer;
import qunar.hc.HttpPool;
import qunar.rpc.publish.StreamHook;

public class HttpHook implements StreamHook {
	private static final Logger log = LoggerFactory.getLogger(HttpHook.class);
	private static final long serialVersionUID = 3737017074603605372L;
	private List<String> hosts;
	private String path;
	/**
	 * The compressed size on the server as set by the publisher, not the number of bytes the
	 * returned stream yields after unzipping.
	 */
	private long length;
	private long createTime=System.currentTimeMillis();

	@Override
	public InputStream openInputStream() {
		HttpPool pool = QunarServer.getService("RPCSuiteClient");
		HttpClient client=pool.getClient();
		for (String host : hosts) {
			final String url="http://" + host + "/" + path;
			HttpEntity entity = null;
			try {
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				StatusLine status = response.getStatusLine();
				entity = response.getEntity();
				if (status.getStatusCode() == 200) {
					return new GZIPInputStream(entity.getContent());
				} else {
					try {
						// Draining the body frees the pooled connection before the next host is
						// tried.
						EntityUtils.consume(entity);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// A 200 body that is not gzip is read away so its connection returns to the pool.
				EntityUtils.consumeQuietly(entity);
				log.error("文件获取错误:"+url, e);
			} 
		}
		return null;
	}

	@Override
	public long length() {
		return length;
	}

	public List<String> getHosts() {
		return hosts;
	}

	public void setHosts(List<String> hosts) {
		this.hosts = hosts;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLength(long length) {
		this.length = length;
	}

	@Override
	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long time) {
		createTime=time;
	}

}

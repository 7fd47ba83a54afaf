/*
 * Pushes the locally saved upload to FastDFS through FdfsUtil, with size, name and extension as
 * metadata. It then replaces relativePath in the shared map with the returned path and deletes the
 * local file on a separate thread.
 */
package com.up72.component.upload.callback;

import com.up72.component.upload.util.FdfsUtil;

import java.io.File;
import java.util.Map;

import org.csource.common.NameValuePair;

public class UploadCallbackImpl implements IUploadCallback {

	public void callback(Map<String, Object> fileInfo) throws Exception {
		final String absolutePath = (String) fileInfo.get("absolutePath");
		NameValuePair[] nvp = { new NameValuePair("size", fileInfo.get("size").toString()),
				new NameValuePair("name", fileInfo.get("originalName").toString()),
				new NameValuePair("ext", fileInfo.get("extension").toString()) };
		// If this throws, the map keeps the local relativePath and the local file is not deleted.
		String relativePath = FdfsUtil.uploadFile(absolutePath, nvp);
		fileInfo.put("relativePath", relativePath);
		new Thread(new Runnable() {
			public void run() {
				File file = new File(absolutePath);
				if (file.exists()) {
					file.delete();
				}
			}
		}).start();
	}

}

/*
 * Uploads, downloads, deletes and reads metadata of files on a FastDFS storage server through the
 * csource client. Every public method first calls initFdfsClient, which loads the client settings
 * once from the web root. Each call then opens its own tracker connection, makes one StorageClient
 * request and closes the connection in a finally block. Stored files are addressed by
 * "/group/path" strings: uploadFile builds one from the ids the server returns, and the other
 * methods check it with isLegalPath and split it with getFdfsInfoArrByRelativePath.
 */
package com.up72.component.upload.util;

import com.up72.component.upload.ctrl.UploadCtrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

public class FdfsUtil {
	/**
	 * 文件上传
	 * @param filePath 上传文件的绝对路径
	 * @param extraParam 扩展参数，可以为null
	 * @return  文件的网络访问路径
	 * @throws Exception
	 */
	public static String uploadFile(String filePath, NameValuePair[] extraParam) throws Exception {
		File file = new File(filePath);
		// A missing local file returns "" without contacting the server.
		if (!file.exists()) {
			return "";
		}
		initFdfsClient();
		// Extension is taken after the last dot of the file name, e.g. "/tmp/a.jpg" gives "jpg".
		// A name with no dot gives "".
		String ext = getFileExt(file.getName());

		TrackerClient tracker = new TrackerClient();
		TrackerServer trackerServer = tracker.getConnection();
		StorageClient storageClient = new StorageClient(trackerServer, null);

		String[] fileIds = null;// 保存成功后，返回的数据
		try {
			fileIds = storageClient.upload_file(FdfsUtil.getBytes(file), ext, extraParam);// 保存到存储服务器
		} finally {
			trackerServer.close();
		}

		// The server returns the group name first and the remote file name second; they are joined
		// as "/group1/M00/00/00/x.jpg", the form the other methods accept.
		String fdfsGroup = fileIds[0];
		String fdfsPath = fileIds[1];

		return "/" + fdfsGroup + "/" + fdfsPath;
	}

	/**
	 * 删除文件
	 * @param filePath 文件的网络访问访问， [注意filePath层次]
	 * @return 是否删除成功
	 * @throws Exception
	 */
	public static boolean delFile(String filePath) throws Exception {
		// A path that fails the "/group/path" check returns false without opening a connection.
		if (!isLegalPath(filePath)) {
			return false;
		}
		initFdfsClient();
		String[] fdfsArr = getFdfsInfoArrByRelativePath(filePath);
		int i = -1;
		TrackerClient tracker = new TrackerClient();
		TrackerServer trackerServer = tracker.getConnection();
		StorageClient storageClient = new StorageClient(trackerServer, null);
		try {
			i = storageClient.delete_file(fdfsArr[0], fdfsArr[1]);// 删除文件
		} finally {
			trackerServer.close();
		}
		// delete_file reports success as 0, so any other code, or -1 if no result was set, gives
		// false.
		return i == 0;
	}

	/**
	 * 文件下载
	 * @param filePath 文件的网络访问访问，[注意filePath层次]
	 * @return 文件内容数据 没传参数或filePath不合法时会返回null
	 * @throws Exception
	 */
	public static byte[] downloadFile(String filePath) throws Exception {
		if (!isLegalPath(filePath)) {
			return null;
		}
		initFdfsClient();
		TrackerClient tracker = new TrackerClient();
		TrackerServer trackerServer = tracker.getConnection();
		StorageClient storageClient = new StorageClient(trackerServer, null);

		String[] fdfsArr = getFdfsInfoArrByRelativePath(filePath);
		byte[] b = null;
		try {
			b = storageClient.download_file(fdfsArr[0], fdfsArr[1]);// 下载文件
		} finally {
			trackerServer.close();
		}
		return b;
	}

	/**
	 * 查询文件信息
	 * @param filePath 文件的网络访问访问， [注意filePath层次]
	 * @return 文件信息 没传参数或filePath不合法时会返回null
	 * @throws Exception
	 */
	public static Map<String, String> getFileInfo(String filePath) throws Exception {
		if (!isLegalPath(filePath)) {
			return null;
		}
		initFdfsClient();
		String[] fdfsArr = getFdfsInfoArrByRelativePath(filePath);
		TrackerClient tracker = new TrackerClient();
		TrackerServer trackerServer = tracker.getConnection();
		StorageClient storageClient = new StorageClient(trackerServer, null);
		NameValuePair[] nvpArr = null;
		try {
			nvpArr = storageClient.get_metadata(fdfsArr[0], fdfsArr[1]);// 文件信息
		} finally {
			trackerServer.close();
		}
		// No stored metadata gives an empty map, while an illegal path gives null, so callers can
		// tell the two cases apart.
		Map<String, String> map = new HashMap<String, String>();
		if (nvpArr != null && nvpArr.length > 0) {
			for (NameValuePair nvp : nvpArr) {
				map.put(nvp.getName(), nvp.getValue());
			}
		}
		return map;
	}

	/**
	 * 通过relativePath截取出fastdfs存储服务器中的group和path
	 * @param relativePath
	 * @return
	 */
	private static String[] getFdfsInfoArrByRelativePath(String relativePath) {
		relativePath = relativePath.substring(1);
		int index = relativePath.indexOf("/");
		String fdfsGroup = relativePath.substring(0, index);
		String fdfsPath = relativePath.substring(index + 1);
		return new String[] { fdfsGroup, fdfsPath };
	}

	/**
	 * 判断文件的网络访问访问是否满足/group/relativePath的形式
	 * @param relativePath
	 * @return
	 */
	private static boolean isLegalPath(String relativePath) {
		// Needs a leading slash and at least one more slash after it: "/group1" fails because its
		// last slash is at index 0, while "/group1/x" passes.
		if (relativePath != null && relativePath.startsWith("/") && relativePath.lastIndexOf("/") != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks; if reading fails, the trace is printed and
	 * null is returned.
	 */
	private static byte[] getBytes(File file) {
		byte[] buffer = null;
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		try {
			fis = new FileInputStream(file);
			bos = new ByteArrayOutputStream(1024);
			int n = -1;
			byte[] b = new byte[1024];
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);

			}
			buffer = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bos = null;
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fis = null;
			}
		}
		return buffer;
	}

	/**
	 * Stays null until ClientGlobal.init has succeeded, so it serves as the "already initialised"
	 * flag for initFdfsClient.
	 */
	public static String confPath = null;

	/**
	 * Synchronized so that concurrent first calls initialise only once. On failure the path is
	 * reset to null before rethrowing, so the next call tries again.
	 */
	private static synchronized void initFdfsClient() throws Exception {
		if (confPath != null) {
			return;
		}
		confPath = UploadCtrl.getWebRootPath() + "/WEB-INF/classes/fdfs_client.properties";
		try {
			ClientGlobal.init(confPath);
		} catch (Exception e) {
			System.out.println("请检查配置文件：" + confPath);
			confPath = null;
			throw e;
		}
	}

	/**
	 * 得到文件的扩展名(不含点)
	 * @param fileName
	 * @return
	 */
	private static String getFileExt(String fileName) {
		// A blank name or a name without a dot gives "", and "a.tar.gz" gives "gz".
		String ext = "";
		if (StringUtils.isBlank(fileName)) {
			ext = "";
		} else if (fileName.indexOf(".") != -1) {
			ext = fileName.substring(fileName.lastIndexOf(".") + 1);
		}
		return ext;
	}

}

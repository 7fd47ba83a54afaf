/*
 * Checks the FastDFS side of the upload component against a local server process from
 * stubs/FastDfsStandIn.java: the uploadify callback that copies a stored file into FastDFS and
 * then removes the local copy, the downloadByFastDFS endpoint, and FdfsUtil's upload, download,
 * metadata and delete calls. startStandIn launches the process once for the class and waits until
 * its port accepts connections. stopStandIn ends it after the last test. The server keeps its
 * files in a folder under the class-wide temporary folder of WebAppTestBase.
 */
package com.up72.component.upload;

import com.fasterxml.jackson.databind.JsonNode;
import com.up72.component.upload.util.FdfsUtil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.csource.common.NameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** Runs against stubs/FastDfsStandIn.java on the tracker port of fdfs_client.properties. */
public class FastDfsTest extends WebAppTestBase {

	/**
	 * Child JVM running the server, shared by every test in the class; set in startStandIn and
	 * ended in stopStandIn.
	 */
	private static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// folder is a class rule, so it already exists when this method runs. The server runs as a
		// single-file source program on the same JDK as the tests, with a fresh storage folder.
		// inheritIO sends its output to the test log.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FastDfsStandIn.java",
				folder.newFolder("fdfs").getPath()).inheritIO().start();
		// Polls every 100 ms until a connection succeeds. The throw comes on the 302nd failed
		// attempt (i = 301), after 301 sleeps, about 30 seconds.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", 22122)) {
				return;
			} catch (IOException e) {
				if (i > 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		// waitFor blocks until the child has exited, so the server does not outlive this class.
		standIn.destroy();
		standIn.waitFor();
	}

	/**
	 * Puts the bytes in a new temporary file and uploads it with size and name metadata, returning
	 * the path FdfsUtil gives back.
	 */
	private static String uploadToFastDfs(byte[] content, String name) throws Exception {
		File file = folder.newFile();
		FileUtils.writeByteArrayToFile(file, content);
		NameValuePair[] meta = { new NameValuePair("size", String.valueOf(content.length)), new NameValuePair("name", name) };
		return FdfsUtil.uploadFile(file.getPath(), meta);
	}

	@Test
	public void uploadCallbackMovesFileToFastDfs() throws Exception {
		byte[] png = image(30, 20, "png");
		// remoteCallbackClass names the callback the controller runs after storing the file
		// locally; this one is expected to push the file into FastDFS.
		JsonNode data = uploadify(uploadifyRequest(png, "a.png").param("originalName", "a.png")
				.param("remoteCallbackClass", "com.up72.component.upload.callback.UploadCallbackImpl")).get("data");
		assertEquals("true", data.get("remoteCallbackSuccess").asText());
		String relativePath = data.get("relativePath").asText();
		assertTrue(relativePath, relativePath.startsWith("/group1/"));
		assertArrayEquals(png, FdfsUtil.downloadFile(relativePath));
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("size", String.valueOf(png.length));
		meta.put("name", "a.png");
		meta.put("ext", ".png");
		// getFileInfo must return exactly these three entries; the callback adds ext, which
		// uploadToFastDfs never sends.
		assertEquals(meta, FdfsUtil.getFileInfo(relativePath));
		File local = new File(data.get("absolutePath").asText());
		// The local copy may still exist when the response arrives, so this waits up to 50 × 100
		// ms, about 5 seconds, before asserting.
		for (int i = 0; local.exists() && i < 50; i++) {
			Thread.sleep(100);
		}
		assertFalse("local copy deleted", local.exists());
	}

	@Test
	public void downloadByFastDfsSendsStoredFile() throws Exception {
		byte[] content = "hello fastdfs".getBytes(StandardCharsets.UTF_8);
		String relativePath = uploadToFastDfs(content, "b.txt");
		MockHttpServletResponse response = mvc.perform(get(URL + "downloadByFastDFS").param("relativePath", relativePath))
				.andReturn().getResponse();
		// With no fileName parameter, the attachment name comes from the name metadata, b.txt; the
		// second request shows that fileName overrides it.
		assertEquals("attachment; filename=b.txt", response.getHeader("Content-Disposition"));
		assertEquals(content.length, response.getContentLength());
		assertArrayEquals(content, Arrays.copyOf(response.getContentAsByteArray(), content.length));

		response = mvc.perform(get(URL + "downloadByFastDFS").param("relativePath", relativePath).param("fileName", "c.txt"))
				.andReturn().getResponse();
		assertEquals("attachment; filename=c.txt", response.getHeader("Content-Disposition"));
	}

	@Test
	public void downloadByFastDfsAnswersBlankAndMissingPaths() throws Exception {
		// The second path is in group1, but the server names uploads by a hex counter, so no such
		// file exists.
		assertRefused("downloadByFastDFS", new String[][] { { "", "下载路径不能为空" }, { "/group1/M00/00/00/none.txt", "文件不存在" } });
	}

	@Test
	public void fdfsUtilUploadsReadsAndDeletes() throws Exception {
		byte[] content = "some bytes".getBytes(StandardCharsets.UTF_8);
		String relativePath = uploadToFastDfs(content, "d.txt");
		assertTrue(relativePath, relativePath.matches("/group1/.+"));
		assertEquals("d.txt", FdfsUtil.getFileInfo(relativePath).get("name"));
		assertArrayEquals(content, FdfsUtil.downloadFile(relativePath));
		// delete answers true once. After that, download yields null and a second delete answers
		// false.
		assertTrue(FdfsUtil.delFile(relativePath));
		assertNull(FdfsUtil.downloadFile(relativePath));
		assertFalse("deleted twice", FdfsUtil.delFile(relativePath));
	}

	@Test
	public void fdfsUtilRefusesIllegalPaths() throws Exception {
		// Each malformed input gives null, false or an empty string rather than an exception: a
		// bare group, a path without its leading slash, a null path, and a local file that does
		// not exist.
		assertFalse(FdfsUtil.delFile("/group1"));
		assertNull(FdfsUtil.downloadFile("group1/M00/a.txt"));
		assertNull(FdfsUtil.getFileInfo(null));
		assertEquals("missing local file", "", FdfsUtil.uploadFile(new File(root, "none.txt").getPath(), null));
	}
}

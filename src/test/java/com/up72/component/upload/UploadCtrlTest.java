/*
 * Drives UploadCtrl through MockMvc against the temporary web root from WebAppTestBase, reading
 * stored files back from disk by the relativePath each answer returns. It covers multipart
 * uploadify, resizing to JPEG, refusal of server-side script names, remote callbacks, base64Upload
 * with optional head cropping, and download with its path checks. The FastDFS callback test here
 * expects no FastDFS server to be listening, and the upload must still succeed.
 */
package com.up72.component.upload;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class UploadCtrlTest extends WebAppTestBase {

	@Test
	public void uploadifyStoresFileUnderTodaysFolder() throws Exception {
		byte[] png = image(30, 20, "png");
		// originalName is sent percent-encoded UTF-8; the answer must carry it decoded.
		JsonNode result = uploadify(uploadifyRequest(png, "a.png").param("originalName", "%E5%9B%BE.png"));
		assertTrue(result.get("success").asBoolean());
		JsonNode data = result.get("data");
		String relativePath = data.get("relativePath").asText();
		// Stored path: today's date folders, then 16 word characters and the original extension.
		assertTrue(relativePath, relativePath.matches("/upload/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/\\w{16}\\.png"));
		// absolutePath is the web root joined with relativePath, because WEB_ROOT_PATH was set to
		// root.
		assertEquals(root + relativePath, data.get("absolutePath").asText());
		assertArrayEquals(png, Files.readAllBytes(new File(root + relativePath).toPath()));
		assertEquals("图.png", data.get("originalName").asText());
		assertEquals(String.valueOf(png.length), data.get("size").asText());
		assertEquals(".png", data.get("extension").asText());
		assertEquals("image/png", data.get("contentType").asText());
	}

	@Test
	public void uploadifyResizeAfterUploadRewritesAsJpg() throws Exception {
		// resizeAfterUpload rewrites the PNG as a JPEG at the same width, 30. The source stays on
		// disk unless deleteSourceFile is also sent.
		JsonNode data = uploadify(uploadifyRequest(image(30, 20, "png"), "a.png").param("originalName", "a.png")
				.param("resizeAfterUpload", "true")).get("data");
		BufferedImage jpg = ImageIO.read(new File(root + data.get("relativePath").asText()));
		assertEquals(30, jpg.getWidth());
		assertTrue(data.get("relativePath").asText().endsWith(".jpg"));
		assertTrue(new File(data.get("absolutePathOfSource").asText()).exists());

		File dir = new File(data.get("absolutePath").asText()).getParentFile();
		// Counts today's folder before the second upload. With deleteSourceFile, only the new JPEG
		// remains, so the count grows by exactly one.
		int files = dir.list().length;
		data = uploadify(uploadifyRequest(image(30, 20, "png"), "a.png").param("originalName", "a.png")
				.param("resizeAfterUpload", "true").param("resizeAfterQuality", "0.9").param("deleteSourceFile", "true")).get("data");
		assertTrue(new File(data.get("absolutePath").asText()).exists());
		assertFalse(data.has("absolutePathOfSource"));
		assertEquals("only the jpg stays", files + 1, dir.list().length);
	}

	@Test
	public void uploadifyAnswersWithoutStoring() throws Exception {
		// With resizeBeforeUpload, uploadify answers this bare word instead of JSON, so the test
		// reads plain text.
		assertEquals("resizeBeforeUpload", uploadifyText(uploadifyRequest(image(3, 2, "png"), "a.png").param("resizeBeforeUpload", "true")));

		// Without originalName, the upload fails with the generic system-error message.
		JsonNode result = uploadify(uploadifyRequest(image(3, 2, "png"), "a.png"));
		assertFalse(result.get("success").asBoolean());
		assertEquals("系统错误，请重新上传", result.get("message").asText());
	}

	private JsonNode base64Upload(byte[] content, String... params) throws Exception {
		// MIME Base64, broken into lines as the old decoder took it
		String imgStr = "data:image/jpeg;base64," + Base64.getMimeEncoder().encodeToString(content);
		// params are name/value pairs taken two at a time; an odd count throws
		// ArrayIndexOutOfBoundsException at params[i + 1].
		MockHttpServletRequestBuilder request = post(URL + "base64Upload").param("imgStr", imgStr);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// request.param appends a value, and getParameter returns the first value given, so an
		// originalName passed in params wins over this one.
		request.param("originalName", "b.jpg"); // read only when params hold none
		return json(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	public void base64UploadStoresDecodedImage() throws Exception {
		byte[] jpg = image(40, 30, "jpg");
		// size is sent as the byte length and echoed back as data.size; without it the upload
		// fails.
		JsonNode result = base64Upload(jpg, "size", String.valueOf(jpg.length));
		assertTrue(result.get("success").asBoolean());
		JsonNode data = result.get("data");
		assertArrayEquals(jpg, Files.readAllBytes(new File(root + data.get("relativePath").asText()).toPath()));
		assertEquals(jpg.length, data.get("size").asLong());
		assertEquals(".jpg", data.get("extension").asText());
	}

	@Test
	public void base64UploadCropsHeadFromShownOrOriginalSize() throws Exception {
		byte[] jpg = image(800, 400, "jpg");
		// shown at most 400x300, that is at half size: 10_10_100_50 on screen is 20_20_200_100 on the original
		JsonNode data = base64Upload(jpg, "size", "1", "cropPosition", "400_300_10_10_100_50", "cropType", "cropOnOriginal").get("data");
		BufferedImage head = ImageIO.read(new File(root + data.get("relativeHeadPath").asText()));
		assertEquals(200, head.getWidth());
		assertEquals(100, head.getHeight());
		// The head image is stored beside the full image, under the full image's path with
		// _head.jpg appended.
		assertEquals(data.get("absolutePath").asText() + "_head.jpg", data.get("absoluteHeadPath").asText());

		// Without cropType, the box is cut as given: 100x50.
		data = base64Upload(jpg, "size", "1", "cropPosition", "400_300_10_10_100_50").get("data");
		head = ImageIO.read(new File(data.get("absoluteHeadPath").asText()));
		assertEquals(100, head.getWidth());
		assertEquals(50, head.getHeight());
	}

	@Test
	public void uploadifyRefusesServerScripts() throws Exception {
		// uploadifyRequest always sends content type image/png, so the refusal here rests on the
		// .jsp name.
		JsonNode result = uploadify(uploadifyRequest("<%= 6 * 7 %>".getBytes(StandardCharsets.UTF_8), "a.jsp").param("originalName", "a.jsp"));
		assertFalse(result.get("success").asBoolean());
		assertEquals("不允许上传该类型的文件", result.get("message").asText());
	}

	@Test
	public void base64UploadRefusesScriptsAndTakesNoPathFromName() throws Exception {
		// The refusal also holds for an upper-case extension such as .JSPX.
		JsonNode result = base64Upload(image(4, 3, "jpg"), "originalName", "a.JSPX", "size", "1");
		assertFalse(result.get("success").asBoolean());
		assertEquals("不允许上传该类型的文件", result.get("message").asText());

		// A name whose last dot is followed by a slash gives an empty extension. The stored path
		// is only the date folders and 16 word characters, with nothing taken from the name.
		JsonNode data = base64Upload(image(4, 3, "jpg"), "originalName", "a.b/c", "size", "1").get("data");
		assertEquals("", data.get("extension").asText());
		assertTrue(data.get("relativePath").asText(), data.get("relativePath").asText().matches("/upload/\\d{4}/\\d\\d/\\d\\d/\\w{16}"));
	}

	@Test
	public void base64UploadWithoutSizeFails() throws Exception {
		JsonNode result = base64Upload(image(4, 3, "jpg"));
		assertFalse(result.get("success").asBoolean());
		assertEquals("系统错误，请重新上传", result.get("message").asText());
	}

	@Test
	public void remoteCallbackTakesOnlyUploadCallbacks() throws Exception {
		// A class that is not an upload callback gives remoteCallbackSuccess false and its class
		// name as the message, while the file stays stored.
		JsonNode data = uploadify(uploadifyRequest(image(3, 2, "png"), "a.png").param("originalName", "a.png")
				.param("remoteCallbackClass", "java.lang.String")).get("data");
		assertEquals("false", data.get("remoteCallbackSuccess").asText());
		assertEquals("java.lang.String", data.get("remoteCallbackMessage").asText());
		assertTrue(new File(root + data.get("relativePath").asText()).exists());
	}

	@Test
	public void uploadStillSucceedsWhenFastDfsIsDown() throws Exception {
		// the message, quoted by Java, is escaped in uploadify's JSON
		JsonNode result = uploadify(uploadifyRequest(image(3, 2, "png"), "a.png").param("originalName", "a.png")
				.param("remoteCallbackClass", "com.up72.component.upload.callback.UploadCallbackImpl"));
		// The upload succeeds even though its FastDFS callback fails.
		assertTrue(result.get("success").asBoolean());
		JsonNode data = result.get("data");
		assertEquals("false", data.get("remoteCallbackSuccess").asText());
		assertTrue(new File(root + data.get("relativePath").asText()).exists());
	}

	@Test
	public void downloadSendsFileAsAttachment() throws Exception {
		byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
		FileUtils.writeByteArrayToFile(new File(root, "upload/d/a.txt"), content);
		// no User-Agent header
		MockHttpServletResponse response = mvc.perform(get(URL + "download").param("relativePath", "/upload/d/a.txt"))
				.andReturn().getResponse();
		// Without a User-Agent header, the file name goes into the header as plain text.
		assertEquals("attachment; filename=a.txt", response.getHeader("Content-Disposition"));
		assertEquals(content.length, response.getContentLength());
		assertArrayEquals(content, Arrays.copyOf(response.getContentAsByteArray(), content.length));
	}

	@Test
	public void downloadRefusesBlankOutsideAndMissingPaths() throws Exception {
		String outside = "下载路径不能随意指定，只能是/upload/下的文件";
		// The third path starts with /upload/ but climbs out with .., and must get the same
		// refusal as /WEB-INF/web.xml, so a prefix test alone would not satisfy it.
		assertRefused("download", new String[][] { { "", "下载路径不能为空" }, { "/WEB-INF/web.xml", outside },
				{ "/upload/../WEB-INF/classes/fdfs_client.properties", outside }, { "/upload/none.txt", "文件不存在" } });
	}
}

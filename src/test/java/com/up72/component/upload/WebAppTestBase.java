/*
 * Shared base for the web tests. It loads the webapp's own Spring MVC config as a web context and
 * points UploadCtrl's static WEB_ROOT_PATH at a class-wide temporary folder. It copies
 * fdfs_client.properties into that folder and builds a fresh MockMvc before each test. The class
 * rule creates the folder before pointWebRootAtFolder runs, so root is set before any test. The
 * helpers make images, build uploadify requests, turn uploadify's URL-encoded answers into JSON
 * and check refusals.
 */
package com.up72.component.upload;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.up72.component.upload.ctrl.UploadCtrl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

/**
 * The webapp's own Spring config, with the web root pointed at a temporary folder that holds
 * WEB-INF/classes/fdfs_client.properties as the war does.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/spring-mvc.xml")
public abstract class WebAppTestBase {

	/**
	 * Controller prefix; helpers append the endpoint name.
	 */
	protected static final String URL = "/component/upload/";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	protected static String root;

	@Autowired
	protected WebApplicationContext wac;
	protected MockMvc mvc;

	@BeforeClass
	public static void pointWebRootAtFolder() throws IOException {
		root = folder.getRoot().getAbsolutePath();
		// Every later request to UploadCtrl resolves stored and downloaded paths under this
		// class's folder.
		UploadCtrl.WEB_ROOT_PATH = root;
		// Both this path and the context location are relative to the working directory, so tests
		// must run from the project root.
		FileUtils.copyFile(new File("src/main/resources/fdfs_client.properties"),
				new File(root, "WEB-INF/classes/fdfs_client.properties"));
	}

	@Before
	public void setUpMvc() {
		// A new MockMvc for each test; subclasses may replace it after this runs.
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** A red picture of the given size and format. */
	protected static byte[] image(int width, int height, String format) throws IOException {
		// RGB without alpha, which ImageIO's JPEG writer requires.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, format, bos);
		return bos.toByteArray();
	}

	protected static JsonNode json(String text) throws IOException {
		return new ObjectMapper().readTree(text);
	}

	protected static MockMultipartHttpServletRequestBuilder uploadifyRequest(byte[] content, String name) {
		// The part is always named Filedata with content type image/png, whatever name is given.
		return multipart(URL + "uploadify").file(new MockMultipartFile("Filedata", name, "image/png", content));
	}

	/** uploadify answers URL-encoded text. */
	protected String uploadifyText(RequestBuilder request) throws Exception {
		// The answer is URL-encoded ASCII, so reading it in the response's default charset loses
		// nothing before it is decoded as UTF-8.
		return URLDecoder.decode(mvc.perform(request).andReturn().getResponse().getContentAsString(), "UTF-8");
	}

	protected JsonNode uploadify(RequestBuilder request) throws Exception {
		return json(uploadifyText(request));
	}

	/** Each {relativePath, message}: the endpoint answers success false with that message. */
	protected void assertRefused(String endpoint, String[][] cases) throws Exception {
		for (String[] c : cases) {
			// The response is read as UTF-8 because the refusal messages hold non-ASCII text; c[0]
			// in the assertion names the failing case.
			JsonNode result = json(mvc.perform(get(URL + endpoint).param("relativePath", c[0]).header("User-Agent", "curl"))
					.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
			assertFalse(result.get("success").asBoolean());
			assertEquals(c[0], c[1], result.get("message").asText());
		}
	}
}

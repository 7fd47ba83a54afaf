package com.up72.component.upload;

import com.up72.component.upload.web.UploadFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

public class UploadFilterTest extends WebAppTestBase {

	@Before
	public void setUpFilter() throws Exception {
		UploadFilter filter = new UploadFilter();
		MockFilterConfig config = new MockFilterConfig();
		// Empty entries from the leading and trailing commas leave two sizes, 100x100 and
		// 2100x100.
		config.addInitParameter("allowSizes", ",100x100,2100x100,");
		filter.init(config);
		// JUnit runs the base class's @Before first, so this MockMvc with the filter replaces the
		// plain one.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilter(filter, "/upload/*").build();
		// Source is a 300x150 red JPEG.
		FileUtils.writeByteArrayToFile(new File(root, "upload/t/a.jpg"), image(300, 150, "jpg"));
	}

	@Test
	public void thumbnailIsPaddedWhiteBesideItsSource() throws Exception {
		MockHttpServletResponse response = mvc.perform(get("/upload/t/a.jpg.100x100.jpg")).andReturn().getResponse();
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
		assertEquals(100, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
		// 300x150 in a 300x300 white square: white bands above and below, red in the middle
		assertTrue(Integer.toHexString(thumb.getRGB(50, 5)), (thumb.getRGB(50, 5) & 0xffffff) > 0xf0f0f0);
		// The low byte is blue, which stays near zero in red pixels.
		assertTrue(Integer.toHexString(thumb.getRGB(50, 50)), (thumb.getRGB(50, 50) & 0xff) < 0x20);
		assertTrue(new File(root, "upload/t/a.jpg.100x100.jpg").exists());
		// once made it is served by the container
		assertEquals("default", mvc.perform(get("/upload/t/a.jpg.100x100.jpg")).andReturn().getResponse().getForwardedUrl());
	}

	@Test
	public void unmadeSizesPassOnToTheContainer() throws Exception {
		// 2100x100 is listed, yet it is expected not to be made from this 300x150 source, just
		// like the unlisted size and the missing source.
		String[] uris = { "/upload/t/a.jpg.150x150.jpg", "/upload/t/a.jpg.2100x100.jpg", "/upload/t/none.jpg.100x100.jpg" };
		for (String uri : uris) {
			assertEquals(uri, "default", mvc.perform(get(uri)).andReturn().getResponse().getForwardedUrl());
			assertFalse(uri, new File(root + uri).exists());
		}
	}
}

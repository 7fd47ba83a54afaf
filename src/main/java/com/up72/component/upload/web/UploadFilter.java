/*
 * Servlet filter that makes thumbnails on demand for requests named like "photo.jpg.200x150.jpg"
 * under the web root. It checks the name pattern, the allowed sizes and the size limits, and that
 * both files resolve inside the root. It then has ImgCropUtil write the thumbnail and streams it
 * back. Any request it does not handle, including a thumbnail that already exists, goes on down
 * the chain unchanged.
 */
package com.up72.component.upload.web;

import com.up72.component.upload.ctrl.UploadCtrl;
import com.up72.component.upload.util.ImgCropUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadFilter implements Filter {

	/**
	 * Taken from the allowSizes init parameter. Each entry must be wrapped in commas, as in
	 * ",100x100,200x150,", because the check searches for ",WxH,".
	 */
	public static String allowSizes = "";
	/**
	 * A missing or blank parameter, or "*", turns the size check off, so any size is allowed.
	 */
	private static boolean isCheckSize = true;

	/**
	 * 图片名规则：任意字符.长x宽.扩展名
	 */
	private static final Pattern RESIZE_PATTERN = Pattern.compile(".+\\.([0-9]+)x([0-9]+)\\.[^.]+");

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		allowSizes = filterConfig.getInitParameter("allowSizes");
		if (allowSizes == null || allowSizes.trim().equals("") || allowSizes.equals("*")) {
			isCheckSize = false;
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String uri = request.getRequestURI();
		// Removing the context path leaves a path relative to the web root, so it can be appended
		// to getWebRootPath.
		uri = uri.substring(request.getContextPath().length());
		String format = "";
		if (uri.endsWith(ImgCropUtil.JPG_FORMAT)) {
			format = ImgCropUtil.JPG_FORMAT;
		} else if (uri.endsWith(ImgCropUtil.PNG_FORMAT)) {
			format = ImgCropUtil.PNG_FORMAT;
		} else {
			chain.doFilter(request, response);
			return;
		}
		if (!RESIZE_PATTERN.matcher(uri).matches()) {
			chain.doFilter(request, response);
			return;
		}
		// For "/img/a.jpg.100x80.jpg", every ".jpg" is removed, giving "/img/a.100x80", and the
		// last dot segment "100x80" is the requested size.
		String[] tempArr = uri.replace(format, "").split("\\.");
		String area = tempArr[tempArr.length - 1];

		if (isCheckSize && !allowSizes.contains("," + area + ",")) { // 默认值校验开启时，只允许特定的尺寸。
			chain.doFilter(request, response);
			return;
		}

		String rootPath = UploadCtrl.getWebRootPath();
		String filePath = rootPath + uri;
		// Joining the root and the uri can double a slash, and collapsing it keeps the later
		// string replacement and file lookup working.
		filePath = filePath.replaceAll("//", "/");
		File thumbFile = new File(filePath);
		if (!isInsideRoot(rootPath, thumbFile)) {
			chain.doFilter(request, response);
			return;
		}
		if (thumbFile.exists()) {
			chain.doFilter(request, response);
			return;
		}

		String[] areaArr = area.split("x");
		int width = Integer.parseInt(areaArr[0]);
		int height = Integer.parseInt(areaArr[1]);
		// Sizes of 0 or over 2000 on either side are not generated.
		if (width == 0 || height == 0 || width > 2000 || height > 2000) {
			chain.doFilter(request, response);
			return;
		}
		// Removing ".100x80.jpg" from the thumbnail path gives the source path, "…/img/a.jpg".
		String srcImgFilePath = filePath.replace("." + area + format, "");
		File srcImgFile = new File(srcImgFilePath);
		if (!isInsideRoot(rootPath, srcImgFile) || !srcImgFile.exists()) {
			chain.doFilter(request, response);
			return;
		}

		// 制作缩略图并把图片写入response
		ImgCropUtil.crop(srcImgFile, width, height, format);

		// crop writes the file at exactly thumbFile's path; when it could not, the chain answers.
		if (!thumbFile.exists()) {
			chain.doFilter(request, response);
			return;
		}
		writeImgIntoResponse(response, thumbFile);
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The trailing
	 * separator on the prefix keeps a root "/web" from also matching "/web2/x".
	 */
	private static boolean isInsideRoot(String rootPath, File file) throws IOException {
		String base = new File(rootPath + "/").getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Copies the file to the response in 4 KB blocks and closes both streams even when copying
	 * fails.
	 */
	private void writeImgIntoResponse(HttpServletResponse response, File thumbFile) throws IOException {
		FileInputStream is = null;
		ServletOutputStream os = null;
		try {
			is = new FileInputStream(thumbFile);
			os = response.getOutputStream();
			int flag = 0;
			byte[] buff = new byte[4096];
			while ((flag = is.read(buff, 0, buff.length)) != -1) {
				os.write(buff, 0, flag);
			}
			os.flush();
		} finally {
			if (os != null) {
				os.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	@Override
	public void destroy() {

	}

}

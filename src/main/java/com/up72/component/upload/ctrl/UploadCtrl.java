/*
 * Spring MVC endpoints that save uploaded files under the web root in per-day folders, optionally
 * post-process them, and stream them back for download. Each upload builds a fileInfo map that
 * passes through remoteCallback, then resize, then (Base64 uploads only) crop. Each step reads the
 * current absolutePath and relativePath and may replace them, so this order decides which file the
 * later steps work on. uploadify writes a hand-built JSON string that is URL-encoded; base64Upload
 * and the download endpoints return UploadResult through @ResponseBody. A target whose path ends
 * in a slash gets a random 16-character file name, and any file already at the target is first
 * renamed to a bak-timestamp backup.
 */
package com.up72.component.upload.ctrl;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.up72.component.upload.callback.IUploadCallback;
import com.up72.component.upload.cnst.UploadCnst;
import com.up72.component.upload.dto.UploadResult;
import com.up72.component.upload.util.FdfsUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping("/component/upload")
public class UploadCtrl {

	/**
	 * Static and read on every request, so one assignment at startup moves every upload and
	 * download. A non-blank value wins over the location that getWebRootPath derives.
	 */
	public static String WEB_ROOT_PATH = "";
	
	
	/**
	 * @description 文件上传
	 * 
	 */
	@RequestMapping("/uploadify")
	public void uploadify(HttpServletRequest request, HttpServletResponse response) {
		// Starts as a failure and only uploadByRelativePath sets success, so any early return
		// inside it keeps success false along with its message.
		UploadResult result = new UploadResult(false);
		Map<String, Object> fileInfo = new HashMap<String, Object>();
		StringBuilder json;
		try {
			String temp = request.getParameter("resizeBeforeUpload");
			// A request with resizeBeforeUpload=true is only a probe: it gets this literal text
			// back and no file part is read.
			if ("true".equals(temp)) {
				response.getWriter().print("resizeBeforeUpload");
				return;
			}
			// originalName is required; if the parameter is missing, decode throws and the request
			// ends in the generic error JSON.
			String originalName = URLDecoder.decode(request.getParameter("originalName"), "UTF-8");
			fileInfo.put("originalName", originalName);
			String remoteCallbackClass = request.getParameter("remoteCallbackClass");
			// The cast needs the request to have been resolved as multipart, and the file part
			// must be named Filedata.
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			MultipartFile multipartFile = multipartRequest.getFile("Filedata");
			// A per-day folder such as /upload/yyyy/MM/dd/; the trailing slash makes
			// uploadByRelativePath generate the file name.
			String relativePath = UploadCnst.UPLOAD_ROOT + UploadCnst.SDF.format(new Date()) + "/";
			uploadByRelativePath(relativePath, multipartFile, result, fileInfo);
			// The callback runs before resize, so it sees the unconverted upload, and resize then
			// reads whatever absolutePath the callback left.
			if (result.isSuccess() && StringUtils.isNotBlank(remoteCallbackClass)) {
				remoteCallback(remoteCallbackClass, fileInfo);
			}
			temp = request.getParameter("resizeAfterUpload");
			if ("true".equals(temp)) {
				String resizeAfterQuality = request.getParameter("resizeAfterQuality");
				String deleteSourceFile = request.getParameter("deleteSourceFile");
				resize(fileInfo, resizeAfterQuality, deleteSourceFile);
			}
			json = getResultJson(result, fileInfo);
		} catch (Exception e) {
			e.printStackTrace();
			result.setMessage("系统错误，请重新上传");
			// The error reply is built directly with no data object, because fileInfo may be only
			// partly filled.
			json = new StringBuilder("{\"success\":false").append(",\"message\":\"").append(result.getMessage())
					.append("\"}");
		}
		try {
			// The whole JSON text is URL-encoded (spaces become +), so the client must URL-decode
			// it before parsing.
			response.getWriter().print(URLEncoder.encode(json.toString(), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @description 拼接返回结果json
	 */
	private StringBuilder getResultJson(UploadResult result, Map<String, Object> fileInfo) {
		// Produces {"success":…,"message":"…","data":{…}}; every non-null value is written as an
		// escaped JSON string, so a size of 1024 becomes "1024" and Boolean true becomes "true".
		StringBuilder json = new StringBuilder("{\"success\":").append(result.isSuccess()).append(",\"message\":\"")
				.append(result.getMessage()).append("\",\"data\":{");
		// Keys come out in HashMap iteration order, not insertion order.
		Set<String> keys = fileInfo.keySet();
		for (String key : keys) {
			Object obj = fileInfo.get(key);
			if (obj == null) {
				json.append("\"").append(key).append("\":null,");
			} else {
				json.append("\"").append(key).append("\":\"").append(JsonStringEncoder.getInstance().quoteAsString(obj.toString())).append("\",");
			}
		}
		// Removes the comma after the last entry; this relies on fileInfo holding at least one
		// key, which uploadify ensures by putting originalName first.
		json.deleteCharAt(json.length() - 1);
		json.append("}}");
		return json;
	}

	/**
	 * @description 图片压缩
	 */
	private void resize(Map<String, Object> fileInfo, String resizeAfterQuality, String deleteSourceFile) {
		try {
			String absolutePath = (String) fileInfo.get("absolutePath");
			String relativePath = (String) fileInfo.get("relativePath");
			// Quality falls back to 0.6 when the parameter is missing, cannot be parsed or lies
			// outside 0..1, e.g. "1.5" gives 0.6 and "0.8" gives 0.8.
			double quality = 0.6;
			try {
				quality = Double.parseDouble(resizeAfterQuality);
			} catch (Exception e) {
			}
			if (quality < 0 || quality > 1) {
				quality = 0.6;
			}
			String uuid = getUUID();
			// Everything after the last slash is replaced, so /upload/d/ab.png becomes /upload/d/
			// plus 16 random characters plus .jpg; both paths must contain a slash.
			String newAbsolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("/")) + "/" + uuid + ".jpg";
			String newRelativePath = relativePath.substring(0, relativePath.lastIndexOf("/")) + "/" + uuid + ".jpg";
			// scale(1f) keeps the pixel size, so only the format and compression change. Any
			// failure is only logged, which leaves fileInfo pointing at the source.
			Thumbnails.of(absolutePath).scale(1f).outputQuality(quality).outputFormat("jpg").toFile(newAbsolutePath);
			fileInfo.put("absolutePath", newAbsolutePath);
			fileInfo.put("relativePath", newRelativePath);
			// Unless deleteSourceFile is exactly "true", the original is kept and reported as
			// absolutePathOfSource.
			if ("true".equals(deleteSourceFile)) {
				new File(absolutePath).delete();
			} else {
				fileInfo.put("absolutePathOfSource", absolutePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Six underscore-separated integers maxW_maxH_x_y_w_h: a bound the image was shown within,
	 * then the selection.
	 */
	private static Pattern cropPositionPattern = Pattern.compile("\\d+_\\d+_\\d+_\\d+_\\d+_\\d+");
	// 服务器会执行的脚本类型，不允许上传
	private static Pattern scriptExtPattern = Pattern.compile("\\.(jsp|jspx|jspf|xsp)\\b.*", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Writes the crop to the current absolutePath plus _head.jpg, so after resize it crops the
	 * re-encoded copy. It records the head paths only on success. A spec that fails the pattern
	 * returns with no head keys.
	 */
	private void crop(Map<String, Object> fileInfo, String cropPosition, String cropType) {
		try {
			if (!cropPositionPattern.matcher(cropPosition).matches()) {
				return;
			}
			String absolutePath = (String) fileInfo.get("absolutePath");
			String suffix = "_head.jpg";
			String[] cropPositionArr = cropPosition.split("_");
			File srcFile = new File(absolutePath);
			File trgtFile = new File(absolutePath + suffix);
			BufferedImage bufferedImage = getBufferedImage(srcFile);
			int srcW = bufferedImage.getWidth();
			int srcH = bufferedImage.getHeight();
			int maxW = Integer.parseInt(cropPositionArr[0]);
			int maxH = Integer.parseInt(cropPositionArr[1]);
			int x = Integer.parseInt(cropPositionArr[2]);
			int y = Integer.parseInt(cropPositionArr[3]);
			int w = Integer.parseInt(cropPositionArr[4]);
			int h = Integer.parseInt(cropPositionArr[5]);
			// The image fits the bound, so the selection is already in source pixels and is used
			// as is.
			if (srcW <= maxW && srcH <= maxH) {//源图尺寸 <═ 最大显示尺寸
				Thumbnails.of(srcFile).sourceRegion(x, y, w, h).size(w, h).toFile(trgtFile);
			} else {//源图尺寸 > 最大显示尺寸
				if ("cropOnOriginal".equals(cropType)) {//根据原图裁剪
					// zoomInRate is the factor that fits the tighter side to the bound. For a
					// 2000x1000 source in 800x600: srcRate 2 > maxRate 1.33, zoomInRate 0.4,
					// zoomInW 800, zoomOutRate 2.5, so the selection 100,40 200x200 maps to
					// 250,100 500x500.
					double srcRate = (double)srcW / srcH;
					double maxRate = (double)maxW / maxH;
					double zoomInRate = 1;//放大倍率
					if (srcRate <= maxRate) { //高 - 更接近界面上限
						zoomInRate = (double)maxH / srcH;
					} else {//宽 - 更接近界面上限
						zoomInRate = (double)maxW / srcW;
					}
					int zoomInW = (int)(zoomInRate * srcW);//放大到图片当前显示宽度
					double zoomOutRate = (double)srcW / zoomInW;
					x = (int)(zoomOutRate * x);
					y = (int)(zoomOutRate * y);
					w = (int)(zoomOutRate * w);
					h = (int)(zoomOutRate * h);
					Thumbnails.of(srcFile).sourceRegion(x, y, w, h).size(w, h).toFile(trgtFile);
				} else {//根据当前显示界面裁剪
					// Here the source is first scaled to its shown size and written to the target,
					// then the selection is cut from that file and written over it. The same
					// 2000x1000 example gives an 800x400 intermediate and a 200x200 head.
					double srcRate = (double)srcW / srcH;
					double maxRate = (double)maxW / maxH;
					double zoomInRate = 1;//放大倍率
					if (srcRate <= maxRate) { //高 - 更接近界面上限
						zoomInRate = (double)maxH / srcH;
					} else {//宽 - 更接近界面上限
						zoomInRate = (double)maxW / srcW;
					}
					int zoomInW = (int)(zoomInRate * srcW);//放大到图片当前显示宽度
					int zoomInH = (int)(zoomInRate * srcH);//放大到图片当前显示高度
					Thumbnails.of(srcFile).size(zoomInW, zoomInH).toFile(trgtFile);
					Thumbnails.of(trgtFile).sourceRegion(x, y, w, h).size(w, h).toFile(trgtFile);
				}
			}
			fileInfo.put("absoluteHeadPath", absolutePath + suffix);
			// Mirrors the absolute name, e.g. /upload/d/ab.jpg becomes /upload/d/ab.jpg_head.jpg.
			fileInfo.put("relativeHeadPath", fileInfo.get("relativePath") + suffix);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @description 获取BufferedImage
	 */
    public static BufferedImage getBufferedImage(File file)
    {
        // Returns null when the file cannot be opened or ImageIO has no reader for it; errors are
        // logged, not thrown, and the stream is closed in every case.
        InputStream is = null;
        BufferedImage img = null;
        try
        {
            is = new FileInputStream(file);
            img = ImageIO.read(is);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(is != null)
                    is.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return img;
    }

	/**
	 * @description 上传后回调
	 * @see IUploadCallback
	 */
	private void remoteCallback(String remoteCallbackClass, Map<String, Object> fileInfo) {
		try {
			// 先不初始化加载类，只接受IUploadCallback的实现类
			Class clazz = Class.forName(remoteCallbackClass, false, UploadCtrl.class.getClassLoader());
			if (!IUploadCallback.class.isAssignableFrom(clazz)) {
				throw new ClassCastException(remoteCallbackClass);
			}
			// newInstance needs an accessible no-arg constructor. Any failure, including the
			// callback's own exception, sets remoteCallbackSuccess to false with the message,
			// while the upload itself stays successful.
			IUploadCallback callback = (IUploadCallback) clazz.newInstance();
			callback.callback(fileInfo);
			fileInfo.put("remoteCallbackSuccess", true);
		} catch (Exception e) {
			e.printStackTrace();
			fileInfo.put("remoteCallbackSuccess", false);
			fileInfo.put("remoteCallbackMessage", e.getMessage());
		}
	}

	/**
	 * @description 上传到服务器
	 */
	private void uploadByRelativePath(final String relativePath, MultipartFile multipartFile, UploadResult result,
			Map<String, Object> fileInfo) throws Exception {
		//获取文件后缀
		String extension = getFileExt(multipartFile.getOriginalFilename());
		// A refused extension leaves result unsuccessful and fileInfo without paths or size.
		if (scriptExtPattern.matcher(extension).matches()) {
			result.setMessage("不允许上传该类型的文件");
			return;
		}
		String relativePathTemp = relativePath.replaceAll("\\\\", "/").replaceAll("//", "/");
		// The backup name starts with bak, a millisecond timestamp and a dash; the displaced
		// file's name is appended only when a file is actually moved.
		String renameFilePath = "bak" + UploadCnst.SDF_MILLIS.format(new Date()) + "-";
		String absolutePath = getWebRootPath() + relativePathTemp;
		absolutePath = absolutePath.replaceAll("//", "/");
		if (absolutePath.endsWith("/")) {//如果路径以/结尾，则自动生成文件名称
			//目前支持按照上传日期自动生成的存放路径
			String uuidFileName = getUUID();
			// The same random name and original extension are added to both paths, so they keep
			// pointing at one file.
			absolutePath += uuidFileName + extension;
			relativePathTemp += uuidFileName + extension;
		} else {//如果路径有指定文件名称，则备份原始文件，同时用上传文件覆盖
			// Only this branch gives renameFilePath a directory; in the other branch it stays a
			// bare name, which File resolves against the working directory.
			renameFilePath = absolutePath.substring(0, absolutePath.lastIndexOf("/")) + "/" + renameFilePath;
		}
		File file = new File(absolutePath);
		// An existing file at the target is moved aside before it is written again, e.g. to bak
		// plus a timestamp plus -ab.png in the same folder.
		if (file.exists()) {
			renameFilePath += file.getName();
			file.renameTo(new File(renameFilePath));
		}
		// createFile also returns true when the file already exists, so only a failed mkdirs or
		// createNewFile stops here.
		boolean createFileSuccess = createFile(absolutePath);
		if (!createFileSuccess) {
			result.setMessage("创建文件失败，请检查路径是否正确");
			return;
		}
		FileUtils.copyInputStreamToFile(multipartFile.getInputStream(), new File(absolutePath));
		//建立文件信息
		fileInfo.put("size", multipartFile.getSize()); //文件大小
		fileInfo.put("extension", extension);//文件拓展名 格式比如.wmv
		fileInfo.put("relativePath", relativePathTemp);//相对路径
		fileInfo.put("absolutePath", absolutePath);//绝对路径
		fileInfo.put("contentType", multipartFile.getContentType());
		// Reported even when nothing was backed up; it then holds just the prefix.
		fileInfo.put("renameFilePath", renameFilePath);
		result.setSuccess(true).setMessage("上传成功");
	}

	/**
	 * @description Base64编码文件上传
	 */
	@ResponseBody
	@RequestMapping("/base64Upload")
	public UploadResult base64Upload(HttpServletRequest request) {
		UploadResult result = new UploadResult(false);
		try {
			String imgStr = request.getParameter("imgStr");
			// Drops everything up to the first comma, stripping a header such as
			// data:image/png;base64,; with no comma indexOf is -1 and the whole string is kept.
			int startIndex = imgStr.indexOf(",");
			imgStr = imgStr.substring(startIndex + 1);
			Map<String, Object> fileInfo = new HashMap<String, Object>();
			String remoteCallbackClass = request.getParameter("remoteCallbackClass");
			String originalName = request.getParameter("originalName");
			// Decodes only names with at least two percent signs, e.g. a%20b%20c.png becomes "a b
			// c.png" but a%20b.png stays as given.
			if (originalName.indexOf("%") > -1 && originalName.lastIndexOf("%") > -1 && originalName.indexOf("%") != originalName.lastIndexOf("%")) {
				originalName = URLDecoder.decode(originalName, "UTF-8");
			}
			// The extension comes from the client-supplied name, not from the decoded bytes.
			String extension = getFileExt(originalName);
			if (scriptExtPattern.matcher(extension).matches()) {
				return result.setMessage("不允许上传该类型的文件");
			}
			String renameFilePath = "bak" + UploadCnst.SDF_MILLIS.format(new Date()) + "-";
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so wrapped input still decodes.
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] byteArr = decoder.decode(imgStr);
			for (int i = 0; i < byteArr.length; i++) {
				if (byteArr[i] < 0) {
					byteArr[i] += 256;
				}
			}
			InputStream is = new ByteArrayInputStream(byteArr);
			String relativePath = UploadCnst.UPLOAD_ROOT + UploadCnst.SDF.format(new Date()) + "/";
			// This path always ends in a slash, so a random file name is generated.
			String absolutePath = getWebRootPath() + relativePath;
			absolutePath = absolutePath.replaceAll("//", "/");
			if (absolutePath.endsWith("/")) {//如果路径以/结尾，则自动生成文件名称
				//目前支持按照上传日期自动生成的存放路径
				String uuidFileName = getUUID();
				absolutePath += uuidFileName + extension;
				relativePath += uuidFileName + extension;
			} else {//如果路径有指定文件名称，则备份原始文件，同时用上传文件覆盖
				renameFilePath = absolutePath.substring(0, absolutePath.lastIndexOf("/")) + "/" + renameFilePath;
			}
			File file = new File(absolutePath);
			if (file.exists()) {
				renameFilePath += file.getName();
				file.renameTo(new File(renameFilePath));
			}
			boolean createFileSuccess = createFile(absolutePath);
			if (!createFileSuccess) {
				return result.setMessage("创建文件失败，请检查路径是否正确");
			}
			FileUtils.copyInputStreamToFile(is, new File(absolutePath));
			//建立文件信息
			fileInfo.put("size", Long.parseLong(request.getParameter("size"))); //文件大小
			fileInfo.put("originalName", originalName); //文件原始名称
			fileInfo.put("extension", extension);//文件拓展名 格式比如.wmv
			fileInfo.put("relativePath", relativePath);//相对路径
			fileInfo.put("absolutePath", absolutePath);//绝对路径
			fileInfo.put("contentType", "");
			fileInfo.put("renameFilePath", renameFilePath);
			result.setSuccess(true).setMessage("上传成功");
			// The callback, resize and crop steps run in that order, each on the paths the
			// previous step left in fileInfo.
			if (StringUtils.isNotBlank(remoteCallbackClass)) {
				remoteCallback(remoteCallbackClass, fileInfo);
			}
			String temp = request.getParameter("resizeAfterUpload");
			if ("true".equals(temp)) {
				String resizeAfterQuality = request.getParameter("resizeAfterQuality");
				String deleteSourceFile = request.getParameter("deleteSourceFile");
				resize(fileInfo, resizeAfterQuality, deleteSourceFile);
			}
			if (StringUtils.isNotBlank(request.getParameter("cropPosition"))) {
				crop(fileInfo, request.getParameter("cropPosition"), request.getParameter("cropType"));
			}
			// Unlike uploadify, fileInfo is returned as the result's data and serialized by the
			// message converter.
			return result.setSuccess(true).setData(fileInfo);
		} catch (Exception e) {
			e.printStackTrace();
			result.setMessage("系统错误，请重新上传");
		}
		return result;
	}

	/**
	 * @description 获取文件拓展名称
	 */
	public static String getFileExt(String fileName) {
		String ext = "";
		if (StringUtils.isBlank(fileName)) {
			ext = "";
		} else {
			// getName strips the directory part first, so dir.v2/readme gives no extension and
			// dir/a.tar.gz gives .gz; a blank or dotless name gives an empty result.
			fileName = FilenameUtils.getName(fileName);//只取文件名，去掉路径
			if (fileName.indexOf(".") != -1) {
				ext = fileName.substring(fileName.lastIndexOf("."));
			}
		}
		return ext;
	}

	/**
	 * @description 获取根目录真实路径
	 */
	public static String getWebRootPath() {
		if (StringUtils.isNotBlank(WEB_ROOT_PATH)) {
			return WEB_ROOT_PATH;
		}
		// Derives the root from this class's package directory: passing it through URI decodes
		// escapes such as %20, and cutting at /WEB-INF turns /srv/app/WEB-INF/classes/… into
		// /srv/app. If /WEB-INF is absent, indexOf returns -1 and substring throws.
		String rootPath = URI.create(UploadCtrl.class.getResource("").getPath()).getPath();
		rootPath = rootPath.replace("file:", "").replaceAll("\\\\", File.separator);
		rootPath = rootPath.substring(0, rootPath.indexOf("/WEB-INF"));
		return rootPath;
	}

	/**
	 * @description 创建文件
	 */
	public static boolean createFile(String filePath) {
		// Returns true for a blank path or an existing file without touching it; otherwise true
		// only if the missing parents and the file were created.
		boolean result = true;
		try {
			if (StringUtils.isNotBlank(filePath)) {
				File file = new File(filePath);
				if (!file.exists()) {
					//创建路径
					if (!file.getParentFile().exists()) {
						//如果父级目录不存在，就创建目录
						result = file.getParentFile().mkdirs();
					}
					if (result) {
						//创建文件
						result = file.createNewFile();
						// 设置文件权限：所有人可读，不可执行
						file.setReadable(true, false);
						file.setExecutable(false);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private static final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/**
	 * @description 获取16位随机字符串
	 */
	private static String getUUID() {
		// Draws 16 characters from the 62 letters and digits using the shared Random, giving names
		// like aZ3k9QxP0bLm7TyR.
		String id = "";
		for (int i = 0; i < 16; i++) {
			id += chars.charAt(UploadCnst.RAN.nextInt(chars.length()));
		}
		return id;
	}

	@ResponseBody
	@RequestMapping("/download")
	public UploadResult download(HttpServletRequest request, HttpServletResponse response) {
		UploadResult result = new UploadResult(false);
		InputStream is = null;
		OutputStream os = null;
		try {
			String relativePath = request.getParameter("relativePath");
			if (StringUtils.isBlank(relativePath)) {
				return result.setMessage("下载路径不能为空");
			}
			// The path must start with /upload/ and contain no ".." anywhere, so /upload/a/../x is
			// refused and so is a name like a..b.txt.
			if (!relativePath.startsWith(UploadCnst.UPLOAD_ROOT) || relativePath.contains("..")) {
				return result.setMessage("下载路径不能随意指定，只能是" + UploadCnst.UPLOAD_ROOT + "下的文件");
			}
			String absolutePath = getWebRootPath() + relativePath;
			absolutePath = absolutePath.replaceAll("//", "/");
			File file = new File(absolutePath);
			if (!file.exists()) {
				return result.setMessage("文件不存在");
			}
			if (!file.canRead()) {
				return result.setMessage("文件不允许读取");
			}
			// Headers are set before any body bytes, because they can no longer change once the
			// response is committed.
			response.setContentLength((int) file.length());
			String fileName = getFileName(request, absolutePath);
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
			if (fileName.endsWith("apk")) {
				response.setContentType("application/vnd.android.package-archive");
			}
			is = new FileInputStream(file);
			os = response.getOutputStream();
			int flag = 0;
			byte[] buff = new byte[4 * 1024];
			// Copies in 4 KB chunks until read returns -1; the streams are closed in finally.
			while ((flag = is.read(buff, 0, buff.length)) != -1) {
				os.write(buff, 0, flag);
			}
			os.flush();
			result.setSuccess(true).setMessage("下载成功");
		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false).setMessage("系统错误，请重试");
		} finally {
			closeStream(is, os);
		}
		// After the file body is written the response is committed, so null is returned and
		// nothing more is written; validation failures return before that and are rendered as
		// JSON.
		return response.isCommitted() ? null : result;
	}
	
	@ResponseBody
	@RequestMapping("/downloadByFastDFS")
	public UploadResult downloadByFastDFS(HttpServletRequest request, HttpServletResponse response) {
		UploadResult result = new UploadResult(false);
		OutputStream os = null;
		try {
			String relativePath = request.getParameter("relativePath");
			if (StringUtils.isBlank(relativePath)) {
				return result.setMessage("下载路径不能为空");
			}
			// Reads the whole stored file into memory; null is reported as a missing file.
			byte[] byteArr = FdfsUtil.downloadFile(relativePath);
			if (byteArr == null) {
				return result.setMessage("文件不存在");
			}
			Map<String, String> fileInfo = FdfsUtil.getFileInfo(relativePath);
			// Size and name come from FdfsUtil.getFileInfo; a missing size makes parseInt throw
			// into the catch.
			response.setContentLength(Integer.parseInt(fileInfo.get("size")));
			String fileName = request.getParameter("fileName");
			if (StringUtils.isBlank(fileName)) {
				fileName = fileInfo.get("name");
			}
			if (StringUtils.isBlank(fileName)) {
				fileName = "无名称";
			}
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
			if (fileName.endsWith("apk")) {
				response.setContentType("application/vnd.android.package-archive");
			}
			os = response.getOutputStream();
			os.write(byteArr);
			os.flush();
			result.setSuccess(true).setMessage("下载成功");
		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false).setMessage("系统错误，请重试");
		} finally {
			closeStream(null, os);
		}
		return response.isCommitted() ? null : result;
	}

	private void closeStream(InputStream is, OutputStream os) {
		// Each stream is closed on its own, so a failure closing one still lets the other close.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			is = null;
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			os = null;
		}
	}

	/**
	 * @description 获取文件名称
	 */
	private String getFileName(HttpServletRequest request, String absolutePath) throws Exception {
		// The fileName parameter wins; otherwise the last path segment is used, and "无名称" if both
		// are blank.
		String fileName = request.getParameter("fileName");
		if (StringUtils.isBlank(fileName)) {
			int index = absolutePath.lastIndexOf("/");
			if (index != -1) {
				fileName = absolutePath.substring(index + 1);
			}
		}
		if (StringUtils.isBlank(fileName)) {
			fileName = "无名称";
		}
		String userAgent = StringUtils.defaultString(request.getHeader("user-agent")).toLowerCase();
		// Firefox gets the GB2312 bytes reinterpreted as ISO-8859-1, so the header carries those
		// raw bytes. Other agents get UTF-8 form encoding, where "a b.txt" becomes a+b.txt.
		if (userAgent.contains("firefox")) {
			fileName = new String(fileName.getBytes("GB2312"), "ISO-8859-1");
		} else {
			fileName = URLEncoder.encode(fileName, "UTF-8");
		}
		return fileName;
	}

	/**
	 * 解决图片居中显示并且大小一样可以看下面的代码
	 * 
	 */
	public static void main(String[] args) {
		// A standalone demo that makes a 400x300 JPEG from fixed paths. An exact 4:3 source is
		// resized directly; a wider image is scaled to height 300 and other images to width 400,
		// then the centre 400x300 region is cut out.
		try {
			String imagePath = "F:/1.jpg";
			BufferedImage image = ImageIO.read(new File(imagePath));
			Thumbnails.Builder<BufferedImage> builder = null;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			if (0.75f == (float)imageWidth / imageHeight) {
				builder = Thumbnails.of(image).size(400, 300);
			} else {
				if (imageWidth > imageHeight) {
					image = Thumbnails.of(imagePath).height(300).asBufferedImage();
					builder = Thumbnails.of(image).sourceRegion(Positions.CENTER, 400, 300)
							.size(400, 300);
				} else {
					image = Thumbnails.of(imagePath).width(400).asBufferedImage();
					builder = Thumbnails.of(image).sourceRegion(Positions.CENTER, 400, 300)
							.size(400, 300);
				}
			}
			builder.outputFormat("jpg").toFile("F:/2.jpg");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

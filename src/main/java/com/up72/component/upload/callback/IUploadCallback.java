package com.up72.component.upload.callback;

import java.util.Map;

/**
 * @description 文件上传后回调接口
 */
public interface IUploadCallback {

	/**
	 * @description fileInfo包括以下内容：
	 * <p>
	 * fileInfo.get("originalName"); //字符串，上传文件原始名称
	 * <p>
	 * fileInfo.get("size");//长整型，上传文件大小，单位byte
	 * <p>
	 * fileInfo.get("extension");//字符串，上传文件后缀（如.avi）
	 * <p>
	 * fileInfo.get("relativePath");//字符串，相对路径
	 * <p>
	 * fileInfo.get("absolutePath");//字符串，绝对路径，回调中上传文件完成后会从服务器删除该绝对路径下的文件！！！
	 * <p>
	 * fileInfo.get("contentType");//字符串，用于多媒体文件
	 * <p>
	 * fileInfo.get("renameFilePath");//字符串，重命名文件完整路径（包括文件名）
	 * <p>
	 * 自定义传递过来的参数请从request里面获取
	 * <p>
	 * 请求参数示例：
	 * &remoteCallbackClass=com.up72.component.upload.callback.NewClassWithPkg
	 */
	public void callback(Map<String, Object> fileInfo) throws Exception;

}

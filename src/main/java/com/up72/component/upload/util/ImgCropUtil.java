/*
 * Makes a fixed-size copy of an image without distorting it. It pads the source onto a white
 * canvas with the target's aspect ratio and then scales that canvas down or up to the exact size.
 * The output is written next to the source under a name that carries the size, which the upload
 * filter later looks up.
 */
package com.up72.component.upload.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片处理 切割
 * 
 */
public class ImgCropUtil {

	public static final String JPG_FORMAT = ".jpg";
	public static final String PNG_FORMAT = ".png";

	/**
	 * Pads the image with white to the target aspect ratio, centred, then scales it to width x
	 * height. It writes "<source path>.<w>x<h><format>" beside the source. IOExceptions are only
	 * printed; an image no reader can decode writes nothing.
	 */
	public static void crop(File imgFile, int width, int height, String format) {
		try {
			Image src = ImageIO.read(imgFile);
			if (src == null) { // 没有能读取该图片的解码器
				return;
			}
			int oldWidth = src.getWidth(null);
			int oldHeight = src.getHeight(null);

			// Each ratio is how many source pixels map to one target pixel on that axis; the
			// larger one decides which axis fills the canvas.
			double ratioW = (oldWidth * 1.0) / (width * 1.0);
			double ratioH = (oldHeight * 1.0) / (height * 1.0);

			// Example: a 1200x600 source for a 600x600 target gives ratioW 2 and ratioH 1, so the
			// canvas is 1200x1200 and the image sits at y = 300 with white bands above and below.
			// Equal ratios take the else branch with offset 0, so nothing is padded.
			if (ratioW > ratioH) {
				int whitePicWidth = (int) Math.round(width * ratioW);
				int whitePicHeight = (int) Math.round(height * ratioW);

				BufferedImage oldPic = new BufferedImage(whitePicWidth, whitePicHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = oldPic.createGraphics();
				g.setColor(Color.white); // 白色的底板
				g.fillRect(0, 0, whitePicWidth, whitePicHeight); // 先用白色铺底
				// The white background colour also fills any transparent source pixels, since the
				// canvas has no alpha channel.
				g.drawImage(src, 0, (whitePicHeight - oldHeight) / 2, oldWidth, oldHeight, Color.white, null);
				g.dispose();

				BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				bufferedImage.getGraphics().drawImage(oldPic.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);

				// The writer name is the format without its dot, ".png" giving "png".
				String newFormat = format.substring(format.indexOf(".") + 1);
				// Backslashes become forward slashes, so "F:\1.jpg" at 600x600 in ".jpg" is
				// written as "F:/1.jpg.600x600.jpg".
				String newFilePath = imgFile.getAbsolutePath().replaceAll("\\\\", "/") + "." + width + "x" + height + format;
				bufferedImage.flush();
				ImageIO.write(bufferedImage, newFormat, new File(newFilePath));

			} else {
				// Taller source: the canvas takes the height ratio, and the image is centred
				// horizontally with white bands left and right.
				int whitePicWidth = (int) Math.round(width * ratioH);
				int whitePicHeight = (int) Math.round(height * ratioH);

				BufferedImage oldPic = new BufferedImage(whitePicWidth, whitePicHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = oldPic.createGraphics();
				g.setColor(Color.white); // 白色的底板
				g.fillRect(0, 0, whitePicWidth, whitePicHeight); // 先用白色铺底
				g.drawImage(src, (whitePicWidth - oldWidth) / 2, 0, oldWidth, oldHeight, Color.white, null);
				g.dispose();

				BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				bufferedImage.getGraphics().drawImage(oldPic.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);

				String newFormat = format.substring(format.indexOf(".") + 1);
				String newFilePath = imgFile.getAbsolutePath().replaceAll("\\\\", "/") + "." + width + "x" + height + format;
				bufferedImage.flush();
				ImageIO.write(bufferedImage, newFormat, new File(newFilePath));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes 600x600 copies of one local image in both formats.
	 */
	public static void main(String[] args) {

		try {
			File file = new File("F:/1.jpg");
			crop(file, 600, 600, ImgCropUtil.JPG_FORMAT);
			crop(file, 600, 600, ImgCropUtil.PNG_FORMAT);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

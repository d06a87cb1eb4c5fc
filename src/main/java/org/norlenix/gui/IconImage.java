/*
 * Turns file names into JavaFX icons chosen by file extension, using two static caches keyed by
 * that extension. get asks the Swing system file view for the icon of a temporary file with that
 * extension and falls back to a bundled image. getBig first maps three internal extensions to
 * bundled images. createImage converts an AWT image to a JavaFX image by encoding it as PNG in
 * memory. Fallback images are cached as well; on IOException null is returned and nothing is
 * cached.
 */
package org.norlenix.gui;

import garnono.Main;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

import org.norlenix.core.others.FileUtils;
import org.norlenix.core.others.OSUtils;
import org.norlenix.core.util.Log;

public class IconImage {
	private static final HashMap<String, Image> cache = new HashMap<>();
	private static final HashMap<String, Image> cacheBig = new HashMap<>();
	
	public static Image get(String filename) {
		// Names without an extension share the "ftnone" key, so "README" and "Makefile" get the
		// same cached icon.
		String ext = FileUtils.getFileExtension(new File(filename));
		if (ext == null || ext.isEmpty())
			ext = "ftnone";
		
		if (cache.containsKey(ext))
			return cache.get(ext);
		try {
			// The temporary file exists only so the system view can look up an icon for its
			// extension; it is deleted as soon as the icon is fetched.
			File file = File.createTempFile("FTtmp", "." + ext);
			ImageIcon icon = null;
			// On macOS the system view is not asked, icon stays null, and the bundled 16new.png is
			// used.
			if (!OSUtils.isMacOSX())
				icon =  (ImageIcon) FileSystemView.getFileSystemView().getSystemIcon(file);
			file.delete();
			Image img;
			if (icon == null)
				img = new Image(Main.class.getResourceAsStream("images/16new.png"));
			else {
				java.awt.Image image = icon.getImage(); 
				img = createImage(image);
			}
			cache.put(ext, img);
			return img;
		} catch (IOException ex) {
			Log.error("IconImage Exception: " + ex.getMessage());
			return null;
		}
	}
	public static Image getBig(String filename) {
		String ext = FileUtils.getFileExtension(new File(filename));
		if (ext == null || ext.isEmpty())
			ext = "ftnone";
		
		if (cacheBig.containsKey(ext))
			return cacheBig.get(ext);
		try {
			Image img;
			// "ftlist", "ftmeta" and "ftlog" use bundled images and never touch the file system.
			switch (ext) {
			case "ftlist":
				img = new Image(Main.class.getResourceAsStream("images/16list2.png"));
				break;
			case "ftmeta":
				img = new Image(Main.class.getResourceAsStream("images/16list-meta.png"));
				break;
			case "ftlog":
				img = new Image(Main.class.getResourceAsStream("images/16log.png"));
				break;
			default:
				File file = File.createTempFile("FTtmp", "." + ext);
				ImageIcon icon =  (ImageIcon) FileSystemView.getFileSystemView().getSystemIcon(file);
				file.delete();
				img = icon == null ? null : createImage(icon.getImage());
				if (img == null)
					img = new Image(Main.class.getResourceAsStream("images/16new.png"));
				break;
			}
			cacheBig.put(ext, img);
			return img;
		} catch (IOException ex) {
			Log.error("IconImage(big) Exception: %s  for file: %s", ex.getMessage(), filename);
			return null;
		}
	}
	public static Image createImage(java.awt.Image image) throws IOException {
		// Images that are not RenderedImage are painted into an ARGB BufferedImage of the same
		// width and height, so ImageIO can encode them.
		if (!(image instanceof RenderedImage)) {
			BufferedImage bufferedImage = new BufferedImage(
				image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bufferedImage.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = bufferedImage;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PNG bytes are read back from memory into a JavaFX Image, with no file on disk.
		ImageIO.write((RenderedImage)image, "png", out);
		out.flush();
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		return new Image(in);
	}
}

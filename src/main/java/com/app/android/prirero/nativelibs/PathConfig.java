/*
 * Builds and creates storage paths for photos and videos under a "Prirero" folder, writes image
 * data to disk, lists image and video-thumbnail files, reports free and total storage in
 * megabytes, and deletes folder trees. Each path method picks its root from the shared static
 * sdcardItem: the first external path for BUILT_IN, the second for EXTERNAL, and it returns null
 * when an EXTERNAL root is missing. Timestamped names use "yyyyMMddHHmmss", so calls within one
 * second get the same base name. Video listing fills the shared static videoList through recursive
 * helpers.
 */
package com.app.android.prirero.nativelibs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StatFs;
import android.util.Log;

import com.prirero.mouthcam.config.SdCardUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PathConfig {
	
	public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 0X001;
	
	public static final String PARENTFOLDER = "Prirero";
	
	private static final String PHOTOS = "Photo";
	public static final String PHOTOS_PATH = "/Prirero/Photos";
	
	private static final String VIDEOS = "Video";
	public static final String VIDEOS_PATH = "/Prirero/Videos";
	
	/**
	 * Shared by every instance and every static method. A change through setSdcardItem switches
	 * the root for all later path, save and size calls.
	 */
	public static SdcardSelector sdcardItem = SdcardSelector.BUILT_IN;
	
	/**
	 * An instance method that writes the static field, so any PathConfig instance changes the
	 * storage choice for the whole class.
	 */
	public void setSdcardItem(SdcardSelector item) {
		sdcardItem = item;
	}
	
	public static enum SdcardSelector {
		BUILT_IN,
		EXTERNAL
		
	}
	
	/**
	 * Filled only through getVideosList, which clears it first. The same list object is returned
	 * to callers, so a later call empties and refills a list that a caller may still hold.
	 */
	private static List<String> videoList = new ArrayList<String>();

	/**
	 * 获取照片的目录 Get photo path
	 */
	public static String getPhotoPath() {

		// Any exception while building the folder is printed and swallowed, and the method then
		// returns null.
		String photo_path = null;
		try {
			String sdcard_path = null;
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				sdcard_path = SdCardUtils.getFirstExternPath();
			} else {
				sdcard_path = SdCardUtils.getSecondExternPath();
				if (sdcard_path == null) {
					return null;
				}
			}
			String fatherPath = sdcard_path + "/" + PARENTFOLDER + "/" + PHOTOS
					+ "/";
			File tmpDir = new File(fatherPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			// Names have one-second resolution, so two calls within the same second return the
			// same path, e.g. ".../Prirero/Photo/20240101120000.jpg" twice. This method only
			// builds the path; it does not create the file.
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss", Locale.getDefault());
			java.util.Date date = new java.util.Date(
					System.currentTimeMillis());
			String time = sDateFormat.format(date);
			String img_path = fatherPath + time + ".jpg";
			photo_path = new File(img_path).getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return photo_path;
	}

	/**
	 * 获取视频的目录 Get video path
	 */
	public String getVideoPath(String parentPath, String fileName) {

		// Unlike the timestamped variants, parentPath is placed directly under the root. An empty
		// file is created if none exists, so the returned path always names an existing file
		// unless an exception occurred.
		String video_path = null;
		try {
			String sdcard_path = null;
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				sdcard_path = SdCardUtils.getFirstExternPath();
			} else {
				sdcard_path = SdCardUtils.getSecondExternPath();
				if (sdcard_path == null) {
					return null;
				}
			}
			String fatherPath = sdcard_path + "/" + parentPath + "/";
			File tmpDir = new File(fatherPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			String vd_path = fatherPath + fileName;
			File video = new File(vd_path);
			if (!video.exists()) {
				video.createNewFile();
			}
			video_path = video.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return video_path;
	}

	/**
	 * This builds the same Photo-style path as getPhotoPath, but in the "Video" folder with
	 * ".mp4". The file itself is not created.
	 */
	public static String getVideoPath() {

		String video_path = null;
		try {
			String sdcard_path = null;
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				sdcard_path = SdCardUtils.getFirstExternPath();
			} else {
				sdcard_path = SdCardUtils.getSecondExternPath();
				if (sdcard_path == null) {
					return null;
				}
			}
			String fatherPath = sdcard_path + "/" + PARENTFOLDER + "/" + "Video"
					+ "/";
			File tmpDir = new File(fatherPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}

			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss", Locale.getDefault());
			java.util.Date date = new java.util.Date(
					System.currentTimeMillis());
			String time = sDateFormat.format(date);
			String vd_path = fatherPath + time + ".mp4";
			video_path = new File(vd_path).getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return video_path;
	}
	/**
	 * This matches getVideoPath() except for the ".avi" extension. A call in the same second as
	 * getVideoPath() gives the same base name with a different extension.
	 */
	public static String getAVIPath() {

		String video_path = null;
		try {
			String sdcard_path = null;
			if (sdcardItem == SdcardSelector.BUILT_IN) {
				sdcard_path = SdCardUtils.getFirstExternPath();
			} else {
				sdcard_path = SdCardUtils.getSecondExternPath();
				if (sdcard_path == null) {
					return null;
				}
			}
			String fatherPath = sdcard_path + "/" + PARENTFOLDER + "/" + "Video"
					+ "/";
			File tmpDir = new File(fatherPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}

			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss", Locale.getDefault());
			java.util.Date date = new java.util.Date(
					System.currentTimeMillis());
			String time = sDateFormat.format(date);
			String vd_path = fatherPath + time + ".avi";
			video_path = new File(vd_path).getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return video_path;
	}

	/**
	 * Unlike the path builders, this returns the bare root without appending PARENTFOLDER or
	 * creating folders. Callers use a null result as the signal that storage is unavailable.
	 */
	public static String getRootPath() {
		String rootPath = null;
			if (sdcardItem == SdcardSelector.BUILT_IN) {   
				rootPath = SdCardUtils.getFirstExternPath();   
			} else {
				rootPath = SdCardUtils.getSecondExternPath();
				if (rootPath == null) {
					return null;
				}
			}
		return rootPath;
	}
	
	public static void savePhoto(Context context, String parentPath, String fileName, byte[] imagedata) {
		String rootPath = getRootPath();
		if (rootPath == null) {
			return;
		}
		try {
			// parentPath is relative to the root, so "Prirero/Photo" resolves to
			// <root>/Prirero/Photo/.
			String fatherPath = rootPath + "/" + parentPath + "/";
			File tmpDir = new File(fatherPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			File file = new File(fatherPath, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			String img_path = file.getAbsolutePath();
			Log.e("path", img_path);
			// try-with-resources closes the stream even when the write fails. A null imagedata
			// throws NullPointerException, which neither catch clause handles.
			try (FileOutputStream outputStream = new FileOutputStream(img_path)) {
				outputStream.write(imagedata,0,imagedata.length);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The root is only checked for null here. parentPath is used as given, not joined to the root,
	 * so the caller must pass a full folder path. It is saved as JPEG at quality 90.
	 */
	public static void savePhotoBmp(Context context, String parentPath, String fileName, Bitmap bmp) {
		String rootPath = getRootPath();
		if (rootPath == null) {
			return;
		}
		try {
			File tmpDir = new File(parentPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			File file = new File(parentPath, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			String img_path = file.getAbsolutePath();
			Log.e("path", img_path);
			FileOutputStream outputStream = new FileOutputStream(img_path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			outputStream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Saves to <root>/Prirero/Photo/<yyyyMMddHHmmss>.jpg at quality 80 and returns the absolute
	 * path. It returns null on a missing root or an I/O error. A save within the same second
	 * overwrites the earlier file.
	 */
	public static String savePhoto(Context context, Bitmap bmp) {
		String rootPath = getRootPath();
		if (rootPath == null) {
			return null;
		}
		String img_path;
		try {
			
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			java.util.Date date = new java.util.Date(System.currentTimeMillis());
			String time = sDateFormat.format(date);
			
			String fatherPath = rootPath + "/" + PARENTFOLDER + "/" + "Photo";
			Log.d("PathConfig", "save file:" + fatherPath);
			File tmpDir = new File(fatherPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
				Log.d("PathConfig:", "create folder " + fatherPath);
			}
			String fileName = time + ".jpg";
			File file = new File(fatherPath, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			img_path = file.getAbsolutePath();
			Log.e("path", img_path);
			FileOutputStream outputStream = new FileOutputStream(img_path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return img_path;
	}

	/**
	 * The root check only decides whether to go on. The image is then written to the app's private
	 * files directory as <filesDir>/photo/<filename>.jpg at quality 100, so this still returns
	 * null when the selected card is missing, even though the card is not used.
	 */
	public static String savePhoto(Context context, Bitmap bmp, String filename) {
		String rootPath = getRootPath();
		if (rootPath == null) {
			return null;
		}
		String img_path;
		try {
			rootPath = context.getFilesDir().getAbsolutePath();
			String fatherPath = rootPath + File.separator + "photo";
			File tmpDir = new File(fatherPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			String fileName = filename + ".jpg";
			File file = new File(fatherPath, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			img_path = file.getAbsolutePath();
			Log.e("path", img_path);
			FileOutputStream outputStream = new FileOutputStream(img_path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return img_path;
	}

	/**
	 * The extension test is case-insensitive, so "A.JPG" is kept. listFiles returns null for a
	 * non-directory or an I/O error, and the null check turns that into an empty list. The order
	 * follows the file system listing, not name or date.
	 */
	public static List<String> getImagesList(final File photoPath) {
		List<String> photoArrayList = new ArrayList<String>();
		File[] imagelist = photoPath.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile() && ((pathname.getAbsolutePath().toLowerCase().endsWith(".bmp"))
							|| (pathname.getAbsolutePath().toLowerCase().endsWith(".jpg"))
							|| pathname.getAbsolutePath().toLowerCase().endsWith(".png"));
				}
			});
		if ((imagelist != null) && (imagelist.length > 0)) {
			for (File photofile : imagelist) {
				if (photoArrayList.indexOf(photofile.getAbsolutePath()) == -1) {
					photoArrayList.add(photofile.getAbsolutePath());
				}
			}
		}
		return photoArrayList;
	}

	/**
	 * getVideoList is used here, so the list holds .jpg thumbnails found beside .avi/.3gp/.mp4
	 * files, not the video files themselves.
	 */
	public static List<String> getVideosList(final File photoPath) {
		videoList.clear();
		getVideoList(photoPath);		
		return videoList;
	}
	
	/**
	 * Recurses like getVideoList but records the video files themselves, and it also accepts
	 * ".mkv". Duplicate checking uses a list local to each folder level, so it only removes
	 * duplicates within one folder.
	 */
	private static void getVideoListNew(final File path) {
		List<String> photoArrayList = new ArrayList<String>();
		File[] files = path.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					if ((files[i].getAbsolutePath().toLowerCase().endsWith(".avi"))
							|| (files[i]
									.getAbsolutePath().toLowerCase()
									.endsWith(".3gp"))
							|| (files[i]
								.getAbsolutePath().toLowerCase()
								.endsWith(".mp4"))
							|| (files[i]
									.getAbsolutePath().toLowerCase()
									.endsWith(".mkv"))) {
						String videoPath = files[i].getAbsolutePath();
						File videofile = new File(videoPath);
						if (videofile.exists()) {
							if (photoArrayList.indexOf(videofile.getAbsolutePath()) == -1) {
								photoArrayList.add(videofile.getAbsolutePath());
								videoList.add(videofile.toString());								
							}
						}
					}
				} else if (files[i].isDirectory() && files[i].getPath().indexOf("/.") == -1) {
					getVideoListNew(files[i]);
				}
			}
		}
	}
	
	// Collects the .jpg thumbnails lying next to video files, skipping hidden folders
	private static void getVideoList(final File path) {
		List<String> photoArrayList = new ArrayList<String>();
		File[] files = path.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					if ((files[i].getAbsolutePath().toLowerCase().endsWith(".avi"))
							|| (files[i]
									.getAbsolutePath().toLowerCase()
									.endsWith(".3gp"))
							|| (files[i]
								.getAbsolutePath().toLowerCase()
								.endsWith(".mp4"))) {
						// The extension is tested on the lowercased path, and its last four
						// characters, in any case, are swapped for ".jpg". The thumbnail is listed
						// only if that .jpg file exists.
						String thumbPath = files[i].getAbsolutePath().toLowerCase();
						String filePath = files[i].getAbsolutePath();
						// Every branch does the same replacement, so the branch chosen does not
						// matter. For "/x/Clip.MP4", the lowercased path contains ".mp4" and the
						// result is "/x/Clip" + ".jpg" = "/x/Clip.jpg".
						if (thumbPath.contains(".avi")) {
							thumbPath = filePath.substring(0, filePath.length() - 4) + ".jpg";
						} else if (thumbPath.contains(".mp4")) {
							thumbPath = filePath.substring(0, filePath.length() - 4) + ".jpg";
						} else if (thumbPath.contains(".3gp")) {
							thumbPath = filePath.substring(0, filePath.length() - 4) + ".jpg";
						}						
						File videofile = new File(thumbPath);
						if (videofile.exists()) {
							if (photoArrayList.indexOf(videofile
									.getAbsolutePath()) == -1) {
								photoArrayList.add(videofile.getAbsolutePath());
								videoList.add(videofile.toString());								
							}
						}
					}
				} else if (files[i].isDirectory()
						&& files[i].getPath().indexOf("/.") == -1) {
					getVideoList(files[i]);
				}
			}
		}
	}

	// 获取剩余存储卡容量
	public static int getSdcardAvilibleSize() {
		String rootPath = getRootPath();
		if (rootPath == null) {
			return 0;
		}
		File path = new File(rootPath);
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return (int) ((availableBlocks * blockSize) / 1024 / 1024);
	}

	// 获取存储卡容量
	public int getSdcardTotalSize() {
		String rootPath = getRootPath();
		if (rootPath == null) {
			return 0;
		}
		File path = new File(rootPath);
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return (int) ((totalBlocks * blockSize) / 1024 / 1024);
	}

	/**
	 * The list is sorted in place, oldest first by lastModified, and the same list object is
	 * returned. Files that do not exist report 0 and therefore sort to the front.
	 */
	public List<File> sortVideoList(List<File> photolist) {
		Collections.sort(photolist, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.compare(lhs.lastModified(), rhs.lastModified());
			}
		});
		return photolist;
	}

	/**
	 * The deletion is depth-first. Children are removed before their directory because File.delete
	 * fails on a non-empty directory. Return values are ignored, so a partial failure leaves files
	 * behind without any signal to the caller.
	 */
	public static void deleteFiles(File path) {
		if (!path.exists()) {
			return;
		}
		if (path.isFile()) {
			path.delete();
		} else if (path.isDirectory()) {
			File[] files = path.listFiles();
			for (int i=0; files != null && i<files.length; i++) {
				deleteFiles(files[i]);
			}
		}
		// This runs for files too. For a file it is a second, harmless delete attempt, and for a
		// directory it removes the folder once it is empty.
		path.delete();
	}

}

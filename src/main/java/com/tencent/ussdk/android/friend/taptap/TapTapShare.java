/*
 * Builds and launches TapTap shares for TapTapFriend. share() applies default title and content,
 * appends any link to the content, and either shares text at once or first downloads
 * comma-separated images and then shares them as footer image URIs obtained from a FileProvider.
 * The TapTap return value goes through handleShareResult, which turns it into a USSDKResult for
 * the listener; validation and download failures answer the listener early with their own codes.
 * The handle and share helpers form a second route that dispatches on the request type to text,
 * picture and link handling. Every launch casts the stored context to Activity, so it must be an
 * Activity.
 */
package com.tencent.ussdk.android.friend.taptap;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.taptap.sdk.share.TapTapShareBuilder;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * TapTap分享实现类
 * 使用TapTap Share SDK实现TapTap分享功能
 */
public class TapTapShare 
{
	/**
	 * Used both as the download context and as the Activity that the TapTap share is launched
	 * from.
	 */
	private Context	mCtx		= null; 	// !< 全局的Activity句柄
	
	/**
	 * 构造函数
	 * @param ctx Activity上下文
	 */
	public TapTapShare(Context ctx) {
		this.mCtx	= ctx;
	}
	
	/**
	 * 分享功能
	 * @param type 分享类型
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param link 分享链接
	 * @param thumbPath 缩略图路径
	 * @param imagePath 图片路径
	 * @param videoPath 视频路径
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	synchronized public void share(int type, final String title, final String content, String link, String thumbPath, final String imagePath, String videoPath, String extraJson, 
			final USSDKResultListener listener)
	{
		// 输出分享数据以便于调试
		IMLogger.d("TapTap share with type: " + type + " title: " + title + " content: " + content + 
				" link: " + link + " thumbPath: " + thumbPath + " imagePath: " + imagePath + 
				" videoPath: " + videoPath + " extraJson: " + extraJson);
		
		// 检查TapTap SDK是否已初始化
		if (!TapTapFriend.isInitialized) {
			// Re-checks the static flag owned by TapTapFriend, so a TapTapShare used on its own
			// still refuses with code 17 before the SDK is set up.
			IMLogger.e("TapTap SDK not initialized");
			if (listener != null) {
				USSDKResult result = new USSDKResult(17, "TapTap SDK not initialized");
				listener.onResult(result);
			}
			return;
		}
		
		// 设置标题、内容，未提供时使用默认文案
		String shareTitle = title != null ? title : "游戏分享";
		// A null title or content falls back to fixed default texts; an empty string is kept as it
		// is.
		String shareContent = content != null ? content : "快来一起玩这款有趣的游戏吧！";
		
		// 如果有链接，将其添加到内容中
		if (link != null && !link.isEmpty()) {
			// For example content "Hi" with link "L" becomes "Hi\nL"; a null or empty link leaves
			// the content unchanged.
			shareContent += "\n" + link;
		}
		
		// 检查是否有图片路径
		if (!T.ckIsEmpty(imagePath)) {
			// 解析图片路径，可能包含多张图片，用逗号分隔
			String[] imagePaths = imagePath.split(",");
			// split drops trailing empty strings, so an input made only of commas such as ",,"
			// gives length 0 and ends here with code 11, while "a,,b" keeps an empty middle entry.
			if (imagePaths.length == 0) {
				IMLogger.e("No valid image paths found");
				if (listener != null) {
					listener.onResult(new USSDKResult(11, "No valid image paths"));
				}
				return;
			}
			
			// 下载图片
			final String linkedContent = shareContent;
			MediaDownloadTools.download(mCtx, imagePaths, new MediaDownloadTools.OnMediaDownloadListener() {
				@Override
				public void onAllMediaDownloaded(List<String> localPath) {
					IMLogger.d("All media files downloaded, start sharing images: " + localPath);

					// Passes the raw title, not shareTitle; shareImages applies the same defaults
					// itself.
					shareImages(localPath, title, linkedContent, extraJson, listener);
				}

				@Override
				public void onMediaDownloadFailed(String errMsg) {
					IMLogger.e("Media file download failed: " + errMsg);
					if (listener != null) {
						// Download failure is reported with code 21 and the downloader's message.
						listener.onResult(new USSDKResult(21, errMsg));
					}
				}
			});
			// Returns without a result; the listener is answered from one of the two download
			// callbacks.
			return;
		}
		
		// 构建分享内容
		TapTapShareBuilder shareBuilder = new TapTapShareBuilder()
			.addTitle(shareTitle)
			.addContents(shareContent)
			.addFailUrl("https://www.taptap.com");
		
		// 执行分享并处理返回结果
		int result = shareBuilder.build().share((Activity) mCtx);
		// Every share route in this class uses the same fixed fail URL and maps the builder's
		// return value through handleShareResult.
		handleShareResult(result, listener);
	}
	
	/**
	 * 分享图片
	 * @param imagePaths 图片路径列表
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	private void shareImages(List<String> imagePaths, String title, String content, String extraJson, USSDKResultListener listener) {
		IMLogger.d("Sharing images to TapTap: " + imagePaths + " Title: " + title);
		
		// 使用传入的标题和内容
		String shareTitle = title != null ? title : "游戏分享";
		String shareContent = content != null ? content : "快来一起玩这款有趣的游戏吧！";
		
		// 转换图片路径为URI列表
		List<Uri> imageUris = new ArrayList<>();
		for (String imagePath : imagePaths) {
			if (imagePath != null && !imagePath.isEmpty()) {
				File imageFile = new File(imagePath);
				// Null or empty local paths are skipped; getUriForFile needs a FileProvider
				// registered under the package name plus ".taptap.fileprovider" whose paths cover
				// each file, otherwise it throws IllegalArgumentException.
				Uri imageUri = androidx.core.content.FileProvider.getUriForFile(
					mCtx,
					mCtx.getPackageName() + ".taptap.fileprovider",
					imageFile
				);
				imageUris.add(imageUri);
			}
		}
		
		// Reached when every downloaded path was null or empty.
		if (imageUris.isEmpty()) {
			IMLogger.e("No valid image URIs found");
			if (listener != null) {
				listener.onResult(new USSDKResult(11, "No valid image URIs"));
			}
			return;
		}
		
		// 限制图片数量（最大9张）
		if (imageUris.size() > 9) {
			// At most nine images are shared: twelve URIs are cut to the first nine, in list
			// order.
			IMLogger.w("Too many images, limiting to 9: " + imageUris.size());
			// subList returns a view of the list, and the builder below receives a new ArrayList
			// copy of it.
			imageUris = imageUris.subList(0, 9);
		}
		
		// 构建分享内容
		TapTapShareBuilder shareBuilder = new TapTapShareBuilder()
			.addTitle(shareTitle)
			.addContents(shareContent)
			.addFailUrl("https://www.taptap.com")
			.addFooterImageUrls(new ArrayList<>(imageUris));
		
		// 执行分享并处理返回结果
		int result = shareBuilder.build().share((Activity) mCtx);
		handleShareResult(result, listener);
	}
	
	/**
	 * 处理分享结果
	 * @param result 分享结果
	 * @param listener 结果监听器
	 */
	private static void handleShareResult(int result, USSDKResultListener listener) {
		USSDKResult shareResult;
		String errMsg = "";
		
		// -1 maps to code 15 (not installed), 0 to code 1 (success), and any other value to 9999
		// with the raw value kept, so result 3 yields USSDKResult(9999, 3, message).
		switch (result) {
			case -1: {
				// 应用未安装
				errMsg = "TapTap分享失败：未安装TapTap应用";
				IMLogger.e(errMsg);
				shareResult = new USSDKResult(15, errMsg);
				break;
			}
			case 0: {
				// 分享成功
				errMsg = "TapTap分享成功";
				IMLogger.d(errMsg);
				shareResult = new USSDKResult(1, errMsg);
				break;
			}
			default: {
				// 应用不支持
				errMsg = "TapTap分享失败：应用不支持";
				IMLogger.e(errMsg);
				shareResult = new USSDKResult(9999, result, errMsg);
				break;
			}
		}
		
		// With no listener the outcome is only logged.
		if (listener != null) {
			listener.onResult(shareResult);
		}
	}
	
	/**
	 * 处理分享消息
	 * @param type 分享类型
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param link 分享链接
	 * @param thumbPath 缩略图路径
	 * @param imagePath 图片路径
	 * @param videoPath 视频路径
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	private void handleShareMessage(int type, String title, String content, String link, String thumbPath, String imagePath, String videoPath, String extraJson, USSDKResultListener listener) {
		// Only the dialog text, picture and link types are handled; silent types and any other
		// value are answered with code 7.
		switch (type) {
			case USSDKFriendReqInfo.TYPE_DIALOG_TEXT: {
				// 文本分享
				handleTextShare(title, content, extraJson, listener);
				break;
			}
			case USSDKFriendReqInfo.TYPE_DIALOG_PICTURE: {
				// 图片分享
				handleImageShare(imagePath, title, content, extraJson, listener);
				break;
			}
			case USSDKFriendReqInfo.TYPE_DIALOG_LINK: {
				// 链接分享
				handleLinkShare(link, title, content, thumbPath, extraJson, listener);
				break;
			}
			default: {
				IMLogger.e("Unsupported share type: " + type);
				if (listener != null) {
					listener.onResult(new USSDKResult(7, "Unsupported share type: " + type));
				}
				break;
			}
		}
	}
	
	/**
	 * 处理图片分享
	 * @param imagePath 图片路径
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	private void handleImageShare(String imagePath, String title, String content, String extraJson, USSDKResultListener listener) {
		IMLogger.d("Handling image share: " + imagePath);
		// Validates like share(): an empty path or a comma-only list ends with code 11.
		if (T.ckIsEmpty(imagePath)) {
			IMLogger.e("Empty image path for image share");
			if (listener != null) {
				listener.onResult(new USSDKResult(11, "Empty image path"));
			}
			return;
		}
		
		// 解析图片路径，可能包含多张图片，用逗号分隔
		String[] imagePaths = imagePath.split(",");
		if (imagePaths.length == 0) {
			IMLogger.e("No valid image paths found");
			if (listener != null) {
				listener.onResult(new USSDKResult(11, "No valid image paths"));
			}
			return;
		}
		
		// 下载图片
		MediaDownloadTools.download(mCtx, imagePaths, new MediaDownloadTools.OnMediaDownloadListener() {
			@Override
			public void onAllMediaDownloaded(List<String> localPath) {
				IMLogger.d("All media files downloaded, start sharing images: " + localPath);

				if (listener != null) {
					listener.onResult(new USSDKResult(11, "No valid image paths"));
				}
			}

			@Override
			public void onMediaDownloadFailed(String errMsg) {
				IMLogger.e("Media file download failed: " + errMsg);
				if (listener != null) {
					// Download failure here uses code 11, whereas share() uses 21.
					listener.onResult(new USSDKResult(11, errMsg));
				}
			}
		});
	}
	
	/**
	 * 处理链接分享
	 * @param link 链接
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param thumbPath 缩略图路径
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	private void handleLinkShare(String link, String title, String content, String thumbPath, String extraJson, USSDKResultListener listener) {
		IMLogger.d("Handling link share: " + link);
		// A link share needs a link; an empty one ends with code 11.
		if (T.ckIsEmpty(link)) {
			IMLogger.e("Empty link for link share");
			if (listener != null) {
				listener.onResult(new USSDKResult(11, "Empty link"));
			}
			return;
		}
		
		// 如果有缩略图，先下载缩略图
		if (!T.ckIsEmpty(thumbPath)) {
			// The thumbnail is optional: when its download fails the link is still shared, with a
			// null thumbnail path.
			String[] thumbPaths = {thumbPath};
			MediaDownloadTools.download(mCtx, thumbPaths, new MediaDownloadTools.OnMediaDownloadListener() {
				@Override
				public void onAllMediaDownloaded(List<String> localPath) {
					IMLogger.d("Thumbnail downloaded, start link share: " + localPath);
					// A single path was requested, so the first entry is the local thumbnail.
					String localThumbPath = localPath.get(0);
					shareLink(link, title, content, localThumbPath, extraJson, listener);
				}

				@Override
				public void onMediaDownloadFailed(String errMsg) {
					IMLogger.e("Thumbnail download failed: " + errMsg);
					shareLink(link, title, content, null, extraJson, listener);
				}
			});
		} else {
			shareLink(link, title, content, null, extraJson, listener);
		}
	}
	
	/**
	 * 处理文本分享
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	private void handleTextShare(String title, String content, String extraJson, USSDKResultListener listener) {
		IMLogger.d("Handling text share: " + content);
		// Empty content ends with code 11 here, so on this route shareText never has to apply its
		// content default.
		if (T.ckIsEmpty(content)) {
			IMLogger.e("Empty content for text share");
			if (listener != null) {
				listener.onResult(new USSDKResult(11, "Empty content"));
			}
			return;
		}
		
		shareText(title, content, extraJson, listener);
	}
	
	/**
	 * 分享链接
	 * @param link 链接
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param thumbPath 缩略图路径
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	private void shareLink(String link, String title, String content, String thumbPath, String extraJson, USSDKResultListener listener) {
		IMLogger.d("Sharing link: " + link + " Title: " + title);
		
		// 使用传入的标题和内容
		String shareTitle = title != null ? title : "游戏分享";
		String shareContent = content != null ? content : "快来一起玩这款有趣的游戏吧！";
		
		// 如果有链接，将其添加到内容中
		if (link != null && !link.isEmpty()) {
			// Same link appending as in share(): the content, a newline, then the link.
			shareContent += "\n" + link;
		}
		
		// 构建分享内容
		TapTapShareBuilder shareBuilder = new TapTapShareBuilder()
			.addTitle(shareTitle)
			.addContents(shareContent)
			.addFailUrl("https://www.taptap.com");
		
		// 执行分享并处理返回结果
		int result = shareBuilder.build().share((Activity) mCtx);
		handleShareResult(result, listener);
	}
	
	/**
	 * 分享文本
	 * @param title 分享标题
	 * @param content 分享内容
	 * @param extraJson 额外信息
	 * @param listener 结果监听器
	 */
	private void shareText(String title, String content, String extraJson, USSDKResultListener listener) {
		IMLogger.d("Sharing text: " + content + " Title: " + title);
		
		// 使用传入的标题和内容
		String shareTitle = title != null ? title : "游戏分享";
		String shareContent = content != null ? content : "快来一起玩这款有趣的游戏吧！";
		
		// 构建分享内容
		TapTapShareBuilder shareBuilder = new TapTapShareBuilder()
			.addTitle(shareTitle)
			.addContents(shareContent)
			.addFailUrl("https://www.taptap.com");
		
		// 执行分享并处理返回结果
		int result = shareBuilder.build().share((Activity) mCtx);
		handleShareResult(result, listener);
	}
}

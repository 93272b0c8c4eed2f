package com.tencent.ussdk.android.friend.taptap.common;

import androidx.core.content.FileProvider;

/**
 * taptap文件提供者
 */
public class TapTapFileProvider extends FileProvider {
}

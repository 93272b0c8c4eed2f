// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

import com.bytedance.sdk.open.aweme.base.openentity.Sticker;

import java.util.ArrayList;

public class StickersObject {
    public ArrayList<Sticker> stickers = new ArrayList<>();

    public synchronized void addSticker(Sticker sticker) {
        stickers.add(sticker);
    }
}

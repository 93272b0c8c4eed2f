package com.syrotro.gcloud.msdk.popup.style;

import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ButtonStyleUtils {

    /**
     * Parses a button style, a JSON array such as
     * [{"type":"positive","text":"Agree"},{"type":"negative","text":"Decline"}], into its buttons.
     * Entries of another type are skipped; an empty or broken style gives no buttons.
     */
    public static List<ButtonStyle> getButtons(String style) {
        List<ButtonStyle> buttons = new ArrayList<>();
        if (TextUtils.isEmpty(style)) {
            return buttons;
        }
        try {
            JSONArray array = new JSONArray(style);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String type = item.optString("type").toUpperCase(Locale.US);
                for (ButtonStyle.ButtonType buttonType : ButtonStyle.ButtonType.values()) {
                    if (buttonType.name().equals(type)) {
                        buttons.add(new ButtonStyle(buttonType, item.optString("text")));
                    }
                }
            }
        } catch (JSONException e) {
            MSDKPopupLog.e("ButtonStyleUtils.getButtons error: " + e.toString());
        }
        return buttons;
    }
}

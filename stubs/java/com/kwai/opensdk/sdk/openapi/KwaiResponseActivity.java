// Stand-in for the Kwai open SDK: the Activity that the Kwai app starts with its answer. It hands the answer to the
// listeners of the API that sent the request, and finishes.
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.os.Bundle;

import com.kwai.opensdk.sdk.model.base.BaseResp;

public class KwaiResponseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        KwaiOpenAPI api = extras == null ? null : KwaiOpenAPI.sApis.get(extras.getString("kwai_session_id", ""));
        if (api != null) {
            api.dispatch(new BaseResp(extras));
        }
        finish();
    }
}

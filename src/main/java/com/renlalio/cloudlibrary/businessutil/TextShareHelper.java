/*
 * Shares plain text through WeChat or QQ from a bottom popup. showShareDialog hides the keyboard,
 * inflates the popup and wires its three controls. The WeChat button sends the text to a chat
 * session through shareTextToWeChat. The QQ button sends an ACTION_SEND text intent to a fixed QQ
 * activity. The third control passes the click to the caller's listener. Each control closes the
 * popup after acting.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.AnchoredPopupWindow;

/**
 * 分享文本到微信或QQ
 * */
public class TextShareHelper {

    /**
     * Example: type "text" at millis 1234 gives "text1234", and a null type gives "1234"; two
     * calls in the same millisecond produce the same id.
     */
    public static String buildTransactionId(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }


    public static boolean isTextShareSupported(IWXAPI api) {
        int wxSdkVersion = api.getWXAppSupportAPI();
        // Compares the API level reported by the installed WeChat with the fixed threshold
        // 0x21020001; a level equal to or above it counts as supported.
        return wxSdkVersion >= 0x21020001;
    }

    public static void shareTextToQq(Context context, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");

        try {
            // An explicit component; if QQ or that activity is missing, startActivity throws and
            // the catch shows R.string.n8, the same toast QqShareHelper shows when QQ is not
            // installed.
            shareIntent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            context.startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.n8), Toast.LENGTH_SHORT).show();
        }
    }


    public static void shareTextToWeChat(final Context context, String text, boolean circle) {
        final String appId = SettingsHelper.getWeChatAppId(context);
        // A new API object is created and registered on every call; the true argument is the SDK's
        // checkSignature flag.
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);

        //初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        //用WXTextObject对象初始化一个WXMediaMessage对象，填写描述
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The shared text is reused as the message description.
        msg.description = text;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("text");
        req.message = msg;
        // true posts to Timeline and false to a chat session; showShareDialog below always passes
        // false.
        req.scene = circle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);

    }


    public static void showShareDialog(final Activity activity, final String text, final View.OnClickListener listener) {
        // Hides the soft keyboard before the popup is shown.
        com.renlalio.common.utils.AppUtils.hideKeyboard(activity);

        View layout = activity.getLayoutInflater().inflate(R.layout.k1, null);
        Button sendToWxBtn = (Button) layout.findViewById(R.id.c0);
        Button sendToQQBtn = (Button) layout.findViewById(R.id.U);
        TextView sendToPc = (TextView) layout.findViewById(R.id.V);

        final AnchoredPopupWindow popupWindow = new AnchoredPopupWindow(layout);

        sendToWxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTextToWeChat(activity, text, false);
                popupWindow.dismiss();
            }
        });

        sendToQQBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTextToQq(activity, text);
                popupWindow.dismiss();
            }
        });

        sendToPc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller decides what the third option does; the popup is closed after the
                // listener returns.
                listener.onClick(v);
                popupWindow.dismiss();
            }
        });

        // Anchored at bottom center to the activity's R.id.f5 view, which must exist in the
        // current layout.
        popupWindow.showAt(activity.findViewById(R.id.f5), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    }

}

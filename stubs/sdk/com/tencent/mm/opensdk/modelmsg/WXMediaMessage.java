// Stand-in for the WeChat open SDK's WXMediaMessage (only image messages are sent).
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public WXImageObject mediaObject;
}

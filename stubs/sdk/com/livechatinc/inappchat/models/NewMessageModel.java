// Stand-in for the LiveChat in-app chat's NewMessageModel (the stand-in receives no messages).
package com.livechatinc.inappchat.models;

public class NewMessageModel {
}

// Stand-in for the LiveChat in-app chat's ChatWindowErrorType (the stand-in reports no errors).
package com.livechatinc.inappchat;

public enum ChatWindowErrorType {
}

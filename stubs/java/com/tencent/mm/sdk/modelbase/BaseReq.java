// Stand-in for the WeChat SDK (com.tencent.mm.sdk), not the real one.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}

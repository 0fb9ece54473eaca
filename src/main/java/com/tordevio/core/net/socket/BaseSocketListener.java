/*
 * Implements every SocketListener callback by only logging it under the tag given to the
 * constructor, so subclasses can override just the callbacks they need.
 */
package com.tordevio.core.net.socket;

import com.tordevio.core.log.LogUtils;

public abstract class BaseSocketListener implements SocketListener {
    String tag;
    public BaseSocketListener(String tag){
        this.tag = tag;
    }

    @Override
    public void onConnectSuccess() {
        LogUtils.i(tag,"connSuccess = ");
    }

    @Override
    public void connClose() {
        LogUtils.d(tag,"connClose = ");
    }

    @Override
    public void connFaild(Throwable e) {
        // InterruptedException is logged only at debug level; every other failure is logged as a
        // warning.
        if (e instanceof InterruptedException){
            LogUtils.d(tag, "InterruptedException ");
        }else {
            LogUtils.w(tag,"connFaild = "+e);
        }
    }

    @Override
    public void recv(byte[] data,int offset,int size) {
        LogUtils.i(tag,"recv data length = "+data.toString()+" offset => "+offset+" | szie = "+size);
    }

    @Override
    public void writeSuccess(byte[] data) {
        LogUtils.d(tag,"writeSuccess = "+data.toString());
    }
}
